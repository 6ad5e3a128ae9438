/*
 * Shows the options screen and guards against losing edits: pressing back with unsaved changes
 * opens a save prompt instead of leaving. Answering yes saves through the OptionsView built in
 * create() and returns to the login screen. A negative answer keeps the screen open, and any other
 * answer closes it without saving.
 */
package com.torbera.NY511.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.views.OptionsView;

public class OptionsActivity extends BaseActivity {
	private OptionsView optionsView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setActivityTag("3");
	}

	/**
	 * Stores the view in optionsView, which the save dialog and onBackPressed both read, so create
	 * must run before either is used.
	 */
	public OptionsView create(int initialViewID) {
		optionsView = new OptionsView(this);
		markForDeath(true);
		return optionsView;
	}

	public synchronized void dispose() {
		isDisposed = true;
		optionsView = null;
		super.dispose();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuController.setOptionsMenu(menu);
		return true;
	}

	/**
	 * Adds no menu items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	protected Dialog onCreateDialog(int id) {
    	Dialog createdDialog = null;

		switch(id) {
			case PyxDialog.SAVE_DIALOG:
				createdDialog = PyxDialog.create(this, getString(R.string.alert_save_title),getString(R.string.alert_save_text),PyxDialog.MESSAGE_ALERT,PyxDialog.DIALOG_YES_NO_CANCEL,
				new PyxDialog.ResultListener() {
					public void onResult(DialogInterface dialog, int result) {
						if (result != DialogInterface.BUTTON_NEGATIVE) {
							if (result == DialogInterface.BUTTON_POSITIVE) {
								// save the user preferences.
								optionsView.saveData();

								// return to the login screen
								Intent i = new Intent(OptionsActivity.this, LoginActivity.class);
								// FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginActivity in the
								// task to the front and closes the activities above it; this
								// screen then finishes as well.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
							finish();
						}
					}
				});
				break;
			default:
				createdDialog = super.onCreateDialog(id);
				break;
		}
		return createdDialog;
	}

	@Override
	public void onBackPressed() {
		if (optionsView.isDirty()) {
			showDialog(PyxDialog.SAVE_DIALOG);
		} else {
			super.onBackPressed();
		}
	}
}
