package com.torbera.NY511.ui.menus;

import android.content.Intent;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;

/**
 * Menu item that opens an email composer via ACTION_SEND. Subject and body come from the context
 * values, or from the current view's default values when the context has none.
 */
public class EmailMenuItem extends SystemMenuItem
{
	protected String mSubject;
	protected String mBody;

	public EmailMenuItem(String menuName, BaseActivity activity,
			IContextValues contextSource, int clickToColumnIndex, String controlData) {
		super(Enums.EMenuCommand.COMMAND_EMAIL, menuName, activity, contextSource, clickToColumnIndex, controlData);
	}

	//Constants used to set from the DefaultValues/CurrentValues section in the configuration XML.
	//EmailBody
	//EmailSubject
	public static final String bodyColName = "EmailBody";
	public static final String subjColName = "EmailSubject";	
		
	@Override
	public void setupMenuItem(IContextValues contextSource) {
		super.setupMenuItem(contextSource);
		// The base setup runs first, then subject and body are read from the same context source.
		setSubjectAndBody(contextSource);
	}
	
	/**
	 * Initializes subject and body variables.
	 * @param contextSource
	 */
	protected void setSubjectAndBody(IContextValues contextSource)
	{
		// A null context leaves subject and body unset, so the getters fall back to the view
		// defaults.
		if (contextSource != null)
		{
			mSubject = contextSource.getValue(subjColName);
			mBody = contextSource.getValue(bodyColName);
		}				
	}
	
	public String getSubject()
	{
		//Fall back to the view's default values.
		if (mSubject == null)
		{
			// The default is cached once found. If it is also null, it is looked up again on every
			// call.
			mSubject = mActivity.getCurrentViewConfig().getDefaultValues().get(subjColName);
		}
		
		return mSubject;
	}
	
	public String getBody()
	{
		if (mBody == null)
		{
			mBody = mActivity.getCurrentViewConfig().getDefaultValues().get(bodyColName);
		}
		
		return mBody;		
	}
	
	/**
	 * @see Runnable.run()
	 */
	@Override
	public void run()
	{
	
		Intent send = new Intent(Intent.ACTION_SEND);
		String[] email = { getFieldValue() };
		
		// The recipient extra is added only for a non-null field value; otherwise the composer
		// opens with no recipient.
		if (email[0] != null)
		{
			send.putExtra(Intent.EXTRA_EMAIL, email);
		}
		send.putExtra(Intent.EXTRA_SUBJECT, getSubject());
		//Get the body of the email from the context or default values
		send.putExtra(Intent.EXTRA_TEXT, getBody());
		send.setType("text/plain");
		mActivity.startActivity(send);
	}
};
