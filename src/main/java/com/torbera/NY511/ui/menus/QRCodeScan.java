/*
 * Starts a ZXing barcode scan from a menu item, first storing the item's target screen and view on
 * the activity so the scan result, which is returned to that activity, can be routed there.
 */
package com.torbera.NY511.ui.menus;

import com.google.zxing.integration.android.IntentIntegrator;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.BaseActivity;

public class QRCodeScan extends SystemMenuItem
{
    public QRCodeScan(Enums.EMenuCommand command, String title, BaseActivity activity)
    {
        super(command, title, activity, null, 0, null);
    }

    @Override
    public void run()
    {
        mActivity.setScanTargetScreen(getTargetScreenID());
        mActivity.setScanTargetView(getTargetViewID());
        new IntentIntegrator(mActivity).initiateScan(); //(mActivity) sets the activity to return the scan back to
    }

}
