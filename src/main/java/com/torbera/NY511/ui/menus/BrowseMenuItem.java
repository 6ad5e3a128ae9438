/*
 * Opens the menu item's field value as a web address through an ACTION_VIEW intent, so any app
 * that handles the URI can show it.
 */
package com.torbera.NY511.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;

public class BrowseMenuItem extends SystemMenuItem {
	
	public BrowseMenuItem(String title,
						   BaseActivity activity,
						   IContextValues contextValues,
						   int clickToColumnIndex,
						   String controlData){
		super(Enums.EMenuCommand.COMMAND_BROWSE, title, activity, contextValues, clickToColumnIndex, controlData);
	}

	@Override
	public void run() {
		// Create the web page intent
		String value = getFieldValue();
		if( value == null || value.length() == 0 )
		{
			return;
		}
		
		if( value.contains("://") == false )
		{
			value = "http://" + value;
		}
		Uri uri = Uri.parse(value);
		mActivity.startActivity( new Intent( android.content.Intent.ACTION_VIEW, uri ) );
	}

}
