/*
 * Signs in as jsmith through AppDriver and checks when screens fetch their data. One screen opens
 * from cache until Refresh and another polls the server; a list refreshes a set time after a save,
 * a list pages on a swipe, and a shortcut key opens a screen. serverSets changes a record on the
 * server directly, so a test can see whether and when the app picks the change up. Each test names
 * its own instrumented package, so the app's static state starts fresh.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.controls.TextControl;

/**
 * A view's data from the cache, by its poll and after a save; a list paged by a swipe;
 * a hot key; the recent items. Starts as jsmith on the events list; the detour screens are those
 * of config-screen-data.sql, their records (records-screen-data.sql) only this class reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDataTest {
	private AppDriver app;

	/** Signs in and opens the detour board. */
	private void start() throws Exception {
		// A new driver for each test, since each test runs in its own sandbox.
		app = new AppDriver();
		app.signIn("jsmith", "traffic1");
		open("Detours", 851);
	}

	/** Picks the options-menu item and waits for its screen. */
	private void open(String item, int screenID) throws Exception {
		app.menu(item);
		app.waitFor("screen " + screenID, () -> app.screen() == screenID);
	}

	private void waitForText(String text) throws Exception {
		app.waitFor("'" + text + "'", () -> app.findText(text) != null);
	}

	/** The list that shows the text. */
	private AdapterView<?> listOf(String text) {
		View view = app.findText(text);
		// Walks up the parents from the text's view to the first AdapterView. The text must sit
		// inside a list, or the walk runs past the root and the cast fails.
		while (!(view instanceof AdapterView))
			view = (View) view.getParent();
		return (AdapterView<?>) view;
	}

	/** Another device's save reaches the stand-in: the detour gets that status (an upload of the detour form, view 854). */
	private static void serverSets(int detour, String status) throws Exception {
		// Posts an upload in the form the app sends. It carries the signed-in user's session ID
		// and encrypted user ID, so the server accepts it as that user's change. Field 8543 holds
		// the status.
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/mdmController.aspx").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("ViewID=854&op=U&DetourID=" + detour + "&8543=" + status + "&SessionID=" + User.Current().getSessionID()
			+ "&UserID=" + URLEncoder.encode(User.Current().getEncryptedUserID(), "UTF-8")).getBytes("UTF-8"));
		// The test stops here unless the server answers 200.
		assertEquals(200, post.getResponseCode());
	}

	@Test
	@Config(instrumentedPackages = "screendata.aCachedViewShowsItsCacheFirst")
	public void aCachedViewShowsItsCacheFirst() throws Exception {
		start();
		// Waiting for the board's data means it is cached before the screen is left and the
		// server's copy changes.
		waitForText("Open");
		app.back();
		serverSets(1, "Closed");
		// The board (manual refresh) opens again from its cache, without asking; Refresh asks.
		open("Detours", 851);
		waitForText("Route 9W");
		// The reopened board still shows the cached status, not the new one.
		assertNull(app.findText("Closed"));
		app.menu("Refresh");
		waitForText("Closed");
	}

	@Test
	@Config(instrumentedPackages = "screendata.anAutoPollViewShowsWhatTheServerChanged")
	public void anAutoPollViewShowsWhatTheServerChanged() throws Exception {
		start();
		open("Detour Watch", 852);
		waitForText("Detour in place");
		serverSets(2, "Reopened");
		// Polled each second, with nothing done here; leaving stops the poll.
		waitForText("Reopened");
		app.back();
	}

	@Test
	@Config(instrumentedPackages = "screendata.aSaveRefreshesTheListAfterProperty41")
	public void aSaveRefreshesTheListAfterProperty41() throws Exception {
		// Property 41 (seconds to the refresh after a save), in this test's downloaded config only.
		app = new AppDriver();
		app.signIn("jsmith", "traffic1");
		ContentValues row = new ContentValues();
		row.put("PropertyID", 41);
		row.put("PropertyValue", "2");
		// Property 41 is set to 2 seconds. Releasing DBConfig and signing in again makes the app
		// read the new value.
		SQLiteHelper.getInstance("PyxisConfig.db").insert("AppPropertyConfig", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		DBConfig.releaseInstance();
		app.signIn("jsmith", "traffic1");
		open("Detours", 851);
		open("Detour Log", 853);
		app.tap(app.findText("Route 6"));
		app.waitFor("the detour", () -> app.screen() == 854 && app.findText("Lane shift") != null);
		((TextControl) ((FormActivity) app.current).getFormControlByID(8543)).getTextView().setText("Cleared");
		app.menu("Save");
		// Back on the log (manual refresh), which shows the saved value after the property's time.
		app.waitFor("the log", () -> app.screen() == 853 && app.findText("Lane shift") != null);
		waitForText("Cleared");
	}

	@Test
	@Config(instrumentedPackages = "screendata.aSwipeFetchesTheNextPage")
	public void aSwipeFetchesTheNextPage() throws Exception {
		start();
		open("Detour Pages", 855);
		// Its rows draw their text themselves: the list holds the first page's two, then More.
		waitForText("More detours");
		AdapterView<?> list = listOf("More detours");
		// The row count before the swipe. The wait below expects exactly two more rows.
		int rows = list.getCount();
		// A finger moves quickly right to left across the list.
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// The gesture starts 10 pixels in from the list's top right corner. It moves 150 and then
		// 300 pixels left within 40 ms.
		float y = at[1] + 10f, x = at[0] + list.getWidth() - 10f;
		// All three events share one down time taken from the uptime clock, so the list sees them
		// as one gesture.
		long now = SystemClock.uptimeMillis();
		View root = list.getRootView();
		// Sent through the root view, so the events reach the list by the same dispatch path a
		// screen touch takes.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x - 150, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x - 300, y, 0));
		app.waitFor("the next page's two rows", () -> list.getCount() == rows + 2);
		app.screenshot("screen-data-swiped");
	}

	@Test
	@Config(instrumentedPackages = "screendata.aHotKeyOpensItsTarget")
	public void aHotKeyOpensItsTarget() throws Exception {
		start();
		// Ctrl+L on a keyboard, which the system offers the window as a shortcut.
		assertTrue(app.current.getWindow().getDecorView().dispatchKeyShortcutEvent(
			new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L, 0, KeyEvent.META_CTRL_ON)));
		app.waitFor("the detour log", () -> app.screen() == 853);
	}


	/** Whether the view, or one under it, shows exactly that text. */
	private static boolean shows(View view, String text) {
		// A TextView is judged by its own text alone. Any other ViewGroup is searched depth first
		// through its children, and any other view gives false.
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView) view).getText().toString().equals(text);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	@Test
	@Config(instrumentedPackages = "screendata.recentItemsKeepProperty220Many")
	public void recentItemsKeepProperty220Many() throws Exception {
		// The site "recent" sets property 220 to 11 in its config.
		app = new AppDriver();
		// AppPreferences is set up before the base URI is stored, in the same order
		// SignInTest.start uses.
		AppPreferences.init(RuntimeEnvironment.getApplication());
		BaseConfig.setBaseURI("http://127.0.0.1:" + AppDriver.PORT + "/recent/");
		app.signIn("jsmith", "traffic1");
		open("Detours", 851);
		open("Detour Legs", 857);
		waitForText("(leg 1)");
		// Twelve legs opened a second apart, each a recent item; leg 1 is opened again before leg 12.
		for (int leg : new int[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 12}) {
			// Each opening is a second after the last, so the recent items have a strict order by
			// time.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			// Spinner positions start at zero, so leg n sits at position n - 1.
			app.find(Spinner.class).setSelection(leg - 1);
			String text = "(leg " + leg + ")";
			app.waitFor(text, () -> app.findText(text) != null);
		}
		app.back();
		open("Recent Items", 856);
		waitForText("Leg 12");
		app.screenshot("screen-data-recent");
		// The last eleven, newest first: leg 1, opened again, is second, and leg 2 went.
		AdapterView<?> list = listOf("Leg 12");
		// Legs 1 to 12 were all opened, and 1 was opened again just before 12. The newest eleven
		// are therefore 12, 1, 11, 10 down to 3, and leg 2 is dropped.
		assertEquals(11, list.getCount());
		assertTrue(shows(list.getChildAt(0), "Leg 12"));
		assertTrue(shows(list.getChildAt(1), "Leg 1"));
		// Only laid-out rows have child views, so the list is scrolled to its last position before
		// the oldest row is checked.
		list.setSelection(10);
		app.waitFor("the oldest kept, Leg 3", () -> shows(list.getChildAt(list.getChildCount() - 1), "Leg 3"));
		app.tap(app.findText("Leg 12"));
		// Tapping the recent item must reopen the legs screen showing leg 12.
		app.waitFor("leg 12 again", () -> app.screen() == 857 && app.view() == 871 && app.findText("(leg 12)") != null);
	}
}
