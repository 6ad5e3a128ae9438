/*
 * Lets one activity receive request results from another activity.
 */
package com.torbera.NY511.ui.activity;

import android.content.Intent;

public interface ActivityCallback {

	public void onActivityResult(BaseActivity fromActivity, int requestCode, Intent intent);
}
