/*
 * Builds on UploadQueue's helpers (signIn, open, openRow, online, text, contextMenu, answer and
 * waitForNo). The first test takes a Snapshot of the local screen 1420, goes offline, edits a row,
 * sees the change after Refresh, and goes back online until no upload is pending. It then edits a
 * row on the online screen 1400 and checks that a second Snapshot offers new data, which shows
 * both changes once reloaded. The second test queues an offline edit and deletes it from the
 * Upload Status screen, after which the local row shows its snapshot value again.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.content.DialogInterface;
import android.widget.TextView;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.views.BaseView;

/**
 * A Snapshot fills the LOCAL screens, which then work offline: an edit there is queued and reaches
 * the stand-in; after the stand-in's data changes, a Snapshot offers Reload, which shows the change.
 */
public class OfflineDataTest extends UploadQueue {
	@Test
	@Config(instrumentedPackages = "uploads.offline")
	public void localScreensWorkOfflineAndReloadAfterASnapshot() throws Exception {
		signIn();
		open("Offline Closures", 1420);
		app.menu("Snapshot");
		app.waitFor("the snapshot's rows", () -> app.findText("Bridge deck repair.") != null);
		// Goes offline only after the snapshot's rows show, so the local data exists before the
		// network is cut.
		online(false);
		FormActivity form = openRow("I-90 Exit 24");
		app.waitFor("the local values", () -> app.findText("Bridge deck repair.") != null);
		// The Notes' OnChange script keeps the notes with the script API's datastore, reads them back
		// and counts the synced rows: opening the record does not run it, typing into the field does.
		app.waitForScripts();
		// Scripts started by opening the form are allowed to finish first, so the null check shows
		// opening set no status.
		assertNull(app.findText("Kept:"));
		TextView notes = ((TextControl) form.getFormControlByID(14212)).getTextView();
		// Focus comes before the text, as it would when a user types.
		notes.requestFocus();
		notes.setText("Deck repaired.");
		// The closures' count depends on what other tests added on the server, but is never none.
		app.waitFor("the change script's status", () -> app.findText("Kept: Deck repaired. (") != null);
		assertFalse(app.findText("Kept:").getText().toString().contains("(0 closures)"));
		app.menu("Save");
		app.waitFor("the list", () -> app.screen() == 1420);
		app.menu("Refresh");
		app.waitFor("the local change", () -> app.findText("Deck repaired.") != null);
		app.screenshot("uploads-4-offline");
		online(true);
		// Back online, the queued edit uploads; the wait lasts until no upload is PENDING.
		waitForNo(Enums.EUploadCacheState.PENDING);

		open("Lane Closures", 1400);
		form = openRow("US-20 Albany");
		app.waitFor("the server's values", () -> app.findText("Utility work.") != null);
		text(form, 14013, "Utility work done.");
		app.menu("Save");
		app.waitFor("the list", () -> app.screen() == 1400);
		open("Offline Closures", 1420);
		app.waitFor("the old rows", () -> app.findText("Utility work.") != null);
		app.menu("Snapshot");
		// The second Snapshot finds the server's edit and shows its notification bar instead of
		// replacing the rows.
		app.waitFor("the bar", () -> app.findText("New data is available.") != null);
		app.screenshot("uploads-5-new-data");
		// The control with ID 2 inside the snapshot bar is the one tapped to reload.
		app.tap(app.current.findViewById(BaseView.SNAPSHOT_NOTIFICATION_ID).findViewById(2));
		// Both texts must show: the server's new value and the offline edit uploaded earlier.
		app.waitFor("the change", () -> app.findText("Utility work done.") != null && app.findText("Deck repaired.") != null);
	}

	/** Deleting a queued local change asks first; Yes drops it and undoes the change on the device. */
	@Test
	@Config(instrumentedPackages = "uploads.deleteLocal")
	public void deletingALocalUploadAsksAndUndoesTheChange() throws Exception {
		signIn();
		open("Offline Closures", 1420);
		app.menu("Snapshot");
		app.waitFor("the snapshot's rows", () -> app.findText("Shoulder work.") != null);
		online(false);
		FormActivity form = openRow("NY-9W Bear Mountain");
		app.waitFor("the local values", () -> app.findText("Shoulder work.") != null);
		text(form, 14212, "Shoulder work done.");
		app.menu("Save");
		app.waitFor("the list", () -> app.screen() == 1420);
		open("Upload Status", 1410);
		app.waitFor("the pending change", () -> app.findText("NY-9W Bear Mountain") != null);
		contextMenu("NY-9W Bear Mountain", "Delete Upload");
		// Confirms the prompt with the positive button, which drops the queued change.
		answer("Discard this pending change?", DialogInterface.BUTTON_POSITIVE);
		waitForNo(Enums.EUploadCacheState.PENDING);
		open("Offline Closures", 1420);
		// The row shows its snapshot text again, so the queued edit was undone on the device.
		app.waitFor("the change undone", () -> app.findText("Shoulder work.") != null);
	}
}
