/*
 * Runs the app through UploadQueue's helpers (signIn, open, openRow, text, online, waitForNo) to
 * save while the network is down and then check what happens once it returns. The order of steps
 * matters in both tests. The data is loaded first, then the network is cut, then the saves are
 * made, then the network comes back. Last, each test waits until no upload is left PENDING, and
 * only then checks the list.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.activity.R;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.FormActivity;

/**
 * Saves made offline (an edit in BEST_AVAILABLE mode, an add in ASYNCHRONOUS mode) are listed as
 * pending, reach the stand-in after reconnecting, then show as sent.
 */
public class QueuedUploadsTest extends UploadQueue {
	@Test
	@Config(instrumentedPackages = "uploads.queue")
	public void offlineSavesAreSentWhenTheNetworkReturns() throws Exception {
		signIn();
		open("Lane Closures", 1400);
		FormActivity form = openRow("I-87 Exit 4");
		// Waits for the row's values before cutting the network, so that the edit below is the
		// only step done offline.
		app.waitFor("values", () -> app.findText("Left lanes closed") != null);
		online(false);
		// Sets control 14012 to 5 while offline. The last check on the list looks for this 5 once
		// the upload has gone through.
		text(form, 14012, "5");
		app.menu("Save");
		app.waitFor("the list", () -> app.screen() == 1400);
		app.menu("New Lane Closure");
		app.waitFor("the add form", () -> app.screen() == 1402);
		text((FormActivity) app.current, 14021, "NY-17 Exit 122");
		text((FormActivity) app.current, 14022, "1");
		app.menu("Save");
		// Only the offline add is announced by a toast. The offline edit just returns to the list.
		app.waitFor("the queued toast", () -> "Lane closure queued for upload.".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor("the list", () -> app.screen() == 1400);
		open("Upload Status", 1410);
		app.waitFor("the pending uploads", () -> app.findText("I-87 Exit 4") != null && app.findText("New Lane Closure") != null);
		app.screenshot("uploads-1-pending");
		online(true);
		// Both queued saves have reached the server once no cached upload is PENDING, so the Sent
		// tab and the list can be checked.
		waitForNo(Enums.EUploadCacheState.PENDING);
		app.tap(app.findText("Sent"));
		app.waitFor("the sent uploads", () -> app.findText("I-87 Exit 4") != null && app.findText("New Lane Closure") != null);
		app.screenshot("uploads-2-sent");
		open("Lane Closures", 1400);
		app.waitFor("the changes", () -> app.findText("5") != null && app.findText("NY-17 Exit 122") != null);
	}

	/** With property 97 set, the queued upload's file holds no plain value, and the upload still arrives. */
	@Test
	@Config(instrumentedPackages = "uploads.encrypted")
	public void queuedUploadsAreEncryptedWhenPropertySaysSo() throws Exception {
		signIn();
		ContentValues row = new ContentValues();
		row.put("PropertyID", 97);
		row.put("PropertyValue", "1");
		// Writes property 97 as 1 into the downloaded config table, replacing any row already
		// there.
		SQLiteHelper.getInstance("PyxisConfig.db").insert("AppPropertyConfig", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		// Drops DBConfig's held instance, and the app exits and signs in again, so that the new
		// property value is read.
		DBConfig.releaseInstance();
		app.menu(app.current.getString(R.string.menu_exit));
		signIn();
		online(false);
		open("Lane Closures", 1400);
		app.menu("New Lane Closure");
		app.waitFor("the add form", () -> app.screen() == 1402);
		text((FormActivity) app.current, 14021, "I-88 Exit 9");
		text((FormActivity) app.current, 14023, "Culvertwork");
		app.menu("Save");
		app.waitFor("the list", () -> app.screen() == 1400);
		// Queued uploads are files in the cache directory's UPLOADWAITING folder. Exactly one is
		// expected, because only one save was made offline.
		File[] queued = new File(RuntimeEnvironment.getApplication().getCacheDir(), "UPLOADWAITING").listFiles();
		assertEquals(1, queued.length);
		// ISO-8859-1 maps every byte to one character, so any file content decodes, and a plain
		// copy of the typed value would be found.
		assertFalse(new String(Files.readAllBytes(queued[0].toPath()), "ISO-8859-1").contains("Culvertwork"));
		online(true);
		waitForNo(Enums.EUploadCacheState.PENDING);
		open("Lane Closures", 1400);
		app.waitFor("the new closure", () -> app.findText("I-88 Exit 9") != null);
	}
}
