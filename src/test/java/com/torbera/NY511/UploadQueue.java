/*
 * Base for Robolectric tests that drive the app through the inherited app driver. signIn replaces
 * that driver with a newly signed-in one and must come first. open walks back to the startup list
 * before picking a screen, and the other helpers act on whatever activity app.current holds. Each
 * helper ends by idling the main looper or by waiting with app.waitFor, so the app has reacted
 * before the test's next step.
 */
package com.torbera.NY511;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.ui.activity.FormActivity;

/**
 * Queued uploads, the upload-status screen and offline work on synced data, driven as
 * jsmith against the stand-in server; one test class a job, as the app keeps its state in singletons.
 */
@org.robolectric.annotation.Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public abstract class UploadQueue extends InspectionForms {
	// Read once when the class loads, before any test has taken the network away, so online(true)
	// can give back the device's original NetworkInfo; read after online(false), it would be null.
	private static final ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
	private static final NetworkInfo connected = network.getActiveNetworkInfo();

	/** Takes the device's network away or gives it back, as the system tells the app. */
	protected static void online(boolean on) {
		shadowOf(network).setActiveNetworkInfo(on ? connected : null);
		// The app learns of the change only from this broadcast; setting the shadow alone would
		// not reach code that reacts to CONNECTIVITY_ACTION.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected void signIn() throws Exception {
		app = new AppDriver();
		app.signIn("jsmith", "traffic1");
	}

	/** Taps the row of the list that shows the text, which opens its form. */
	protected FormActivity openRow(String text) throws Exception {
		app.tap(app.findText(text));
		// The "Road" label is required as well as the activity type, so the form's fields exist
		// before the cast and return.
		app.waitFor("the form", () -> app.current instanceof FormActivity && app.findText("Road") != null);
		return (FormActivity) app.current;
	}

	/** Waits until no upload is in the given state. */
	protected void waitForNo(Enums.EUploadCacheState state) throws Exception {
		app.waitFor("no " + state + " upload", () -> DataServer.Instance().getCommManager().getUploads(state).isEmpty());
	}

	/** Long-presses the list row that shows the text and picks the item of that title from its context menu. */
	protected void contextMenu(String rowText, String title) {
		View row = app.findText(rowText);
		// findText gives the text's own view; climbing to the child directly under the AdapterView
		// reaches the row that owns the context menu.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		row.showContextMenu();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Items are matched by their string form, and every item with the title is clicked; a
		// title not in the menu clicks nothing.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i))))
				shadowOf(menu).clickOnItem(i);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Leaves for the startup list and opens one of its menu's screens. */
	protected void open(String item, int screenID) throws Exception {
		while (app.screen() != 11)
			app.back();
		app.menu(item);
		app.waitFor("screen " + screenID, () -> app.screen() == screenID);
	}

	/**
	 * Waits for a dialog saying the text and presses its button. Robolectric prepares an activity's
	 * managed dialog only when it first creates it, so the answered one is dropped: the next shows its own text.
	 */
	protected void answer(String text, int button) throws Exception {
		app.waitFor("a dialog saying " + text, () -> app.dialogMessage() != null && app.dialogMessage().contains(text));
		// The owner is taken before the click, because the button's action can make another
		// activity current.
		android.app.Activity owner = app.current;
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
		owner.removeDialog(shadowOf(owner).getLastShownDialogId());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
