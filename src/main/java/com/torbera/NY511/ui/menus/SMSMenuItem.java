/*
 * Opens the device's SMS app with recipients taken from the item's field value and an optional
 * message body. The body is resolved at setup: first the context values' SMSBody column, then the
 * SMSBody entry of the root view's default values.
 */
package com.torbera.NY511.ui.menus;

import android.content.Intent;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.Utilities;

public class SMSMenuItem extends SystemMenuItem
{
    private static final String ANDROID_ADDRESS = "address";
    private static final String ANDROID_SMS_BODY = "sms_body";
    
    public static final String BODY_COL_NAME  = "SMSBody";
    
    private String mMessageBody;
    
    
    public SMSMenuItem(String title, BaseActivity activity, IContextValues contextValues,
            int clickToColumnIndex, String controldata)
    {
        // The SystemMenuItem constructor calls setupMenuItem, so the message body is already
        // resolved when construction finishes.
        super(Enums.EMenuCommand.COMMAND_SMS, title, activity, contextValues, clickToColumnIndex, 
                controldata);
    }

    @Override
    public void run()
    {
        // Each ';'-separated part goes through Utilities.getDigitsFromString and the results are
        // rejoined with ';'; an empty leading result is replaced rather than prefixed, so parts
        // giving "" and "123" yield "123".
        String[] addrs = getFieldValue().split(";");
        String value = null;
        for (String addr:addrs) //loop through each just in case
        {
            if(value != null && value.length() > 0)
            {
                value = value + ";" + Utilities.getDigitsFromString(addr);
            }
            else
            {
                value = Utilities.getDigitsFromString(addr);
            }
        }
        
        Intent send = new Intent(Intent.ACTION_VIEW);
        send.setType("vnd.android-dir/mms-sms");
        send.putExtra(ANDROID_ADDRESS, value);
        if (mMessageBody != null)
        {
            send.putExtra(ANDROID_SMS_BODY, mMessageBody);
        }
        mActivity.startActivity(send);
    }
    
    @Override
    public void setupMenuItem(IContextValues contextValues)
    {
        super.setupMenuItem(contextValues);
        setMessageBody(contextValues);
    }
    
    protected void setMessageBody(IContextValues contaxtValue)
    {
        if (contaxtValue != null)
        {
            //special case.. if were using CONTEXTVALUES, first try the appropriate MessageBody from the ContextValues Object
            //if none defined, then try the App-level default or message
            mMessageBody = contaxtValue.getValue(BODY_COL_NAME);
        }
        // An empty SMSBody from the context counts as missing; when contextValues is null, a body
        // from an earlier setup is kept unless it is empty.
        if (mMessageBody == null || mMessageBody.length() < 1)
        {
            mMessageBody = mActivity.getRootBaseView().getDefaultValues().get(SMSMenuItem.BODY_COL_NAME);
        }
    }

}
