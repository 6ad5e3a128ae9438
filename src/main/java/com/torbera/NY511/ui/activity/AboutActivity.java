/*
 * Shows the about screen and, for an authenticated user, fills its options menu each time the menu
 * is prepared. The menu offers three actions: starting a new configuration through the view built
 * in create, clearing the cache, and deleting all records after a confirmation dialog. Delete-all
 * then logs out and closes this activity, while dispose drops the view reference.
 */
package com.torbera.NY511.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

import com.torbera.NY511.common.User;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.AboutView;

/**
 * @see AboutView
 */
public class AboutActivity extends BaseActivity {

	private AboutView aboutView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTag("2");
	}
	

	@Override
	public AboutView create(int initialViewID) {
		aboutView = new AboutView(this);
		markForDeath(true);
		return aboutView;
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		// The new-configuration menu action calls into this field, so that action relies on create
		// having set it.
		aboutView = null;
		super.dispose();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		menuController.setOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up across repeated prepares and leaves an
		// unauthenticated user with an empty menu.
		menuController.clearMenu(menu);
		if (User.Current().isAuthenticated()) {
			menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_NEW_CONFIG, getString(R.string.about_new_config)){
				@Override
				public void run() {
					aboutView.newConfiguration();
				}
			});
			
			menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_CLEAR_CACHE, 
					getString(R.string.about_clear_cache)) {
				@Override
				public void run() {
					AppController.getInstance().clearSystemCacheAsync(Enums.EClearDataPolicy.CACHE);
				}
			});				
			menuController.addMenuItem(menu, new SystemMenuItem(Enums.EMenuCommand.COMMAND_DELETE_ALL_RECORDS, 
					getString(R.string.about_delete_all_records)) {
				@Override 
				public void run() { 
					// Only the positive button acts, so cancel or any other result leaves cookies,
					// login and stored records untouched.
					PyxDialog.ResultListener deleteRecordsListener = 
							new PyxDialog.ResultListener() {
								@Override
								public void onResult(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// Cookies are turned off and the user is logged out before
										// every record is cleared asynchronously, and then this
										// activity finishes.
										AppController.getInstance().setCookiesEnabled(false);
										ScreenFlowManager.getInstance().logoutAndExit();
										AppController.getInstance().clearSystemCacheAsync(Enums.EClearDataPolicy.ALL_RECORDS, true);
										finish();
									}
								}
					};
			
					// AboutActivity.this is needed here because a bare this inside the anonymous
					// menu item refers to the item, not the activity.
					Dialog deleteConfirmationDialog = 
							PyxDialog.create(AboutActivity.this, 
									getString(R.string.delete_records_dialog_title), 
									getString(R.string.delete_records_dialog_message), 
									PyxDialog.MESSAGE_ALERT, 
									PyxDialog.DIALOG_OK_CANCEL, 
									deleteRecordsListener);
					deleteConfirmationDialog.show();
				}
			});							
		}
		return true;
	}	
}
