/*
 * Runs one scenario in a fixed order, each step waiting for the screen id or text that the step
 * before leads to. A lane closure saved with 12 lanes is refused with "A road has at most 8
 * lanes.", and its notification is followed through sign-in after leaving the app. The failed
 * upload is then checked against Snapshot, Retry All, Edit and Delete.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.LoginView;

/**
 * An upload the stand-in refuses raises the failed-upload notification, which opens sign-in and
 * then the failed view (the app left meanwhile); a Snapshot is refused then; Retry All resends, Edit reopens the form filled in, Delete removes it.
 */
public class UploadStatusTest extends UploadQueue {
	@Test
	public void aRefusedUploadIsListedAsFailedAndCanBeRetriedEditedAndDeleted() throws Exception {
		signIn();
		open("Lane Closures", 1400);
		app.menu("New Lane Closure");
		app.waitFor("the add form", () -> app.screen() == 1402);
		text((FormActivity) app.current, 14021, "I-84 Exit 11");
		text((FormActivity) app.current, 14022, "12");
		app.menu("Save");
		// Once no upload is PENDING, the send has been tried, so the refusal and its notification
		// can follow.
		waitForNo(Enums.EUploadCacheState.PENDING);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		app.waitFor("the notification", () -> shadowOf(notifications).getNotification(2) != null);
		// The notification's PendingIntent is read back as the Intent it wraps, so the test can
		// start it directly instead of tapping the notification.
		Intent open = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());

		app.back();
		app.menu(app.current.getString(R.string.menu_exit));
		// Starting an activity from the application context, outside any activity, needs
		// FLAG_ACTIVITY_NEW_TASK.
		RuntimeEnvironment.getApplication().startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		app.waitFor("sign-in", () -> app.current instanceof LoginActivity);
		app.type(LoginView.USER_ID, "jsmith");
		app.type(LoginView.PASSWORD_ID, "traffic1");
		app.click(LoginView.BTN_ID);
		app.waitFor("the failed upload", () -> app.screen() == 1410 && app.findText("A road has at most 8 lanes.") != null);
		app.screenshot("uploads-3-failed");
		// With no snapshot yet the local list has no data; a snapshot is refused while an upload
		// has failed, and the answer opens the failed view.
		open("Offline Closures", 1420);
		answer("from the local database", DialogInterface.BUTTON_POSITIVE);
		app.menu("Snapshot");
		answer(app.current.getString(R.string.pending_or_failed_uploads), DialogInterface.BUTTON_POSITIVE);
		app.waitFor("the failed view", () -> app.screen() == 1410 && app.findText("A road has at most 8 lanes.") != null);

		app.menu("Retry All Uploads");
		// The server refuses the resent upload again, so after Refresh it is still listed, now
		// with a try count of 2.
		waitForNo(Enums.EUploadCacheState.PENDING);
		app.menu("Refresh");
		app.waitFor("the second try", () -> app.findText("Tries") != null && app.findText("2") != null);

		contextMenu("New Lane Closure", "Edit Upload");
		// The road name typed at the start shows that the form is filled from the stored upload.
		app.waitFor("the form with the upload's values", () -> app.screen() == 1402 && app.findText("I-84 Exit 11") != null);
		app.back();
		app.waitFor("upload status", () -> app.screen() == 1410);
		contextMenu("New Lane Closure", "Delete Upload");
		app.waitFor("no failed upload", () -> app.findText("No failed uploads.") != null);
	}
}
