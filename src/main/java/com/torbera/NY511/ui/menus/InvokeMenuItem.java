/*
 * Launches another installed app whose package name is the item's field value. It asks the
 * activity's package manager for that package's launch intent and starts it; an empty value, an
 * unknown package or a failed start is only logged.
 */
package com.torbera.NY511.ui.menus;

import android.content.Intent;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.PyxisLog;

/**
 * Runs an Intent of another app as configured by another app's package name as being set.
 */
public class InvokeMenuItem extends SystemMenuItem {

	public InvokeMenuItem(Enums.EMenuCommand command, String menuName) {
		super(Enums.EMenuCommand.COMMAND_INVOKE, menuName);
	}

	public InvokeMenuItem(String menuName, BaseActivity activity, IContextValues contextSource, int clickToColumnIndex, String controlData) {
		super(Enums.EMenuCommand.COMMAND_INVOKE, menuName, activity, contextSource, clickToColumnIndex, controlData);
	}

	@Override
	public void run() {
		String pkg = getFieldValue();

		if(pkg != null && pkg.length() > 0) {
			// The package manager gives back null when no installed package by that name has a
			// launch entry, so that case is logged instead of started.
			Intent i = mActivity.getPackageManager().getLaunchIntentForPackage(pkg);
			if(i != null) {
				// Any exception from startActivity is caught and logged, so a bad target never
				// escapes from run.
				try {
					mActivity.startActivity(i);
				} catch(Exception e) {
					PyxisLog.d("AcmeMenus", "Exception while invoking "+pkg+" "+e.getMessage());
				}
			} else {
				PyxisLog.d("AcmeMenus", "Invoke can't find Intent for "+pkg);
			}
		} else {
			PyxisLog.d("AcmeMenus", "Invoke can't open, value is empty");
		}
	}	
}
