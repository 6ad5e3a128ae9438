/*
 * Opens the phone dialer with the menu item's field value as a tel: URI, so the number is filled
 * in but no call is placed until the user confirms it.
 */
package com.torbera.NY511.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;

public class DialMenuItem extends SystemMenuItem {
	
	public DialMenuItem(String title,
						  BaseActivity activity,
						  IContextValues contextValues,
						  int clickToColumnIndex,
						  String controlData) {
		super(Enums.EMenuCommand.COMMAND_DIAL, title, activity, contextValues, clickToColumnIndex, controlData);		
	}

	@Override
	public void run() {
		// Create the telephone intent
		mActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+getFieldValue())));
	}

}
