/*
 * Each test creates a new AppDriver, signs in through LoginActivity and waits for the events list,
 * screen 11, before moving on by options menu, taps and Back. app.screen() and app.view() report
 * the shown screen and view IDs. Every step waits on those IDs or on visible text, because screen
 * changes and data loads finish asynchronously. signInWith writes one property row into the
 * downloaded config database, releases the cached DBConfig so the row is read, and signs in a
 * second time. The nav-bar test swaps app.current between the tab host and its embedded activity,
 * because menu calls act on app.current.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.Carousel;
import com.torbera.NY511.ui.HorizontalListView;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.GNBActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.AsyncImageView;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.views.GraphImageView;
import com.torbera.NY511.ui.views.LoginView;

/**
 * Moving between screens by menu, button and Back; views of a screen picked by their
 * selector; the list display modes; paging; a form hosting sub-screens. Starts as jsmith on the
 * events list (screen 11); the screens are those of config-navigation.sql.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NavigationTest {
	private AppDriver app;

	// Types into the login view's fields by ID and presses its button without waiting, so callers
	// wait for the first screen themselves.
	private void signIn() {
		app.launch(LoginActivity.class);
		app.type(LoginView.USER_ID, "jsmith");
		app.type(LoginView.PASSWORD_ID, "traffic1");
		app.click(LoginView.BTN_ID);
	}

	/** Signs in, sets the app property in the downloaded config (for this test only), and signs in again. */
	private void signInWith(int property, String value) throws Exception {
		// The first sign-in downloads the config database this method writes into.
		// CONFLICT_REPLACE overwrites an existing row for that property, and releasing DBConfig
		// makes the second sign-in read the new value.
		open(null, 11);
		ContentValues row = new ContentValues();
		row.put("PropertyID", property);
		row.put("PropertyValue", value);
		SQLiteHelper.getInstance("PyxisConfig.db").insert("AppPropertyConfig", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		DBConfig.releaseInstance();
		signIn();
	}

	/** Signs in, then opens the screen of that options-menu item of the events list. */
	private void open(String item, int screenID) throws Exception {
		// A new driver on every call, so each test starts from a fresh sign-in.
		app = new AppDriver();
		signIn();
		app.waitFor("the events list", () -> app.current instanceof ListActivity && app.screen() == 11);
		// A null item stops once the events list shows, which is how signInWith uses it.
		if (item == null)
			return;
		app.menu(item);
		app.waitFor("screen " + screenID, () -> app.screen() == screenID);
	}

	private void waitForText(String text) throws Exception {
		app.waitFor("'" + text + "'", () -> app.findText(text) != null);
	}

	@Test
	@Config(instrumentedPackages = "navigation.menuOpensAScreenAndBackReturns")
	public void menuOpensAScreenAndBackReturns() throws Exception {
		open("Event Views", 801);
		waitForText("Paving on I-495");
		app.screenshot("navigation-1-list");
		app.back();
		assertEquals(11, app.screen());
		// Fails with the message "still on 801" only when both the row text and the List selector
		// are still found after Back.
		assertNull(app.findText("Paving on I-495") != null && app.findText("List") != null ? "still on 801" : null);
	}

	@Test
	@Config(instrumentedPackages = "navigation.selectorsSwitchViewsAndLoadTheirData")
	public void selectorsSwitchViewsAndLoadTheirData() throws Exception {
		open("Event Views", 801);
		waitForText("Paving on I-495");
		// The Grid selector switches the screen to view 802, which loads its own rows; the wait
		// uses a road name that only the grid shows.
		app.tap(app.findText("Grid"));
		waitForText("I-495 Long Island Expressway");
		assertEquals(802, app.view());
		app.screenshot("navigation-2-grid");
		app.back();
		// Back goes to the events list first, because its menu holds the next screen.
		app.menu("Road Strip");
		app.waitFor("screen 803", () -> app.screen() == 803);
		// The strip's rows show their records' road and severity (those past the screen's width scroll in).
		waitForText("I-87 Major Deegan Expressway");
		app.screenshot("navigation-3-strip");
		// Dragged left, back right and left again, past the rows that leave and come back at its left edge.
		HorizontalListView strip = app.find(HorizontalListView.class);
		// Left 250, right 150, then left 250, so rows leave at the left edge and come back; drag
		// asserts the row offsets on every move.
		drag(strip, -250);
		drag(strip, 150);
		drag(strip, -250);
		app.tap(app.findText("Chart"));
		// Waits for both view 806 and a drawable in the graph view, since the image arrives after
		// the view switch.
		app.waitFor("the chart image", () -> app.view() == 806 && app.find(GraphImageView.class).getDrawable() != null);
		app.screenshot("navigation-4-chart");
		app.back();
		app.menu("Gallery");
		app.waitFor("screen 802", () -> app.screen() == 802);
		// A picture is asked for when its view is first drawn (Robolectric draws a window only for a PNG).
		app.waitFor("the carousel", () -> app.find(AsyncImageView.class) != null);
		app.screenshot("navigation-5-carousel");
		// The second screenshot is taken only after every carousel picture comes from its URL; the
		// first one shows the carousel as it first appears.
		app.waitFor("the carousel's pictures", this::carouselShowsServerPictures);
		app.screenshot("navigation-5-carousel");
	}

	/**
	 * Drags the strip by dx as a finger would: down, a move past the touch slop (which starts the
	 * scroll), then 5-pixel moves and up. From the second 5-pixel move on, each row shown before
	 * and after a move moves as far as the finger did.
	 */
	private void drag(HorizontalListView strip, int dx) {
		int[] at = new int[2];
		strip.getLocationInWindow(at);
		// The drag starts 10 px inside the edge it moves away from, so the whole distance stays
		// within the strip: for dx = -250 it starts at width - 10.
		float x = at[0] + (dx < 0 ? strip.getWidth() - 10 : 10), y = at[1] + strip.getHeight() / 2f;
		int step = dx < 0 ? -5 : 5;
		View root = strip.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		java.util.Map<String, Integer> before = null;
		// The first move is six steps (30 px), past the touch slop; after that, moves go 5 px at a
		// time up to |dx|. For dx = -250 that is -30, -35, …, -250, 45 moves in all.
		for (int moved = 6 * step; Math.abs(moved) <= Math.abs(dx); moved += step) {
			root.dispatchTouchEvent(MotionEvent.obtain(now, now += 20, MotionEvent.ACTION_MOVE, x + moved, y, 0));
			ShadowLooper.idleMainLooper();
			// Rows are keyed by the text of a TextView found inside them and mapped to their left
			// edge after this move.
			java.util.Map<String, Integer> rows = new java.util.HashMap<>();
			for (int i = 0; i < strip.getChildCount(); i++)
				rows.put(AppDriver.find(strip.getChildAt(i), TextView.class).getText().toString(), strip.getChildAt(i).getLeft());
			// Only rows present both before and after the move are compared; rows scrolling in or
			// out are skipped.
			for (String row : rows.keySet())
				if (before != null && before.containsKey(row))
					assertEquals("row '" + row + "' after the move to " + moved, before.get(row) + step, (int) rows.get(row));
			// Positions after the slop-crossing move are not kept, so the first 5-pixel move is
			// not checked and the checks begin with the second.
			before = moved == 6 * step ? null : rows;
		}
		// Up is sent at x + dx, so the gesture ends at the full distance.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Whether each picture of the carousel is the one its row's URL names, no longer the blank default. */
	private boolean carouselShowsServerPictures() {
		Carousel carousel = app.find(Carousel.class);
		// Drawables loaded from the same resource share one ConstantState, so an identity check
		// shows whether an image still has the blank default.
		Drawable.ConstantState blank = app.current.getDrawable(R.drawable.default_blank_image).getConstantState();
		// With no carousel the loop is skipped and the result is false.
		for (int i = 0; carousel != null && i < carousel.getChildCount(); i++) {
			AsyncImageView image = (AsyncImageView) carousel.getChildAt(i);
			if (image.getImageURL() == null || image.getDrawable() == null || image.getDrawable().getConstantState() == blank)
				return false;
		}
		// An empty carousel also counts as not ready.
		return carousel != null && carousel.getChildCount() > 0;
	}

	@Test
	@Config(instrumentedPackages = "navigation.moreFetchesTheNextPage")
	public void moreFetchesTheNextPage() throws Exception {
		open("All Events", 804);
		waitForText("Disabled vehicle on NY-27");
		// The second page's row must not show before More is tapped.
		assertNull(app.findText("Bridge joint repair"));
		app.screenshot("navigation-6-page1");
		app.tap(app.findText("More events"));
		waitForText("Bridge joint repair");
		// The next page follows the first (the list holds both pages' rows); nothing remains after it, so More goes.
		android.view.ViewParent list = app.findText("Bridge joint repair").getParent();
		// Walks up from the row's text to its AdapterView, so getCount counts adapter rows and not
		// only visible ones.
		while (!(list instanceof android.widget.AdapterView))
			list = list.getParent();
		assertTrue(((android.widget.AdapterView<?>) list).getCount() > 3);
		app.waitFor("More to go", () -> app.findText("More events") == null);
		assertNotNull("the first page kept", app.findText("Disabled vehicle on NY-27"));
		app.screenshot("navigation-7-page2");
	}

	@Test
	@Config(instrumentedPackages = "navigation.aFormHostsAListAndAButtonOpensAScreen")
	public void aFormHostsAListAndAButtonOpensAScreen() throws Exception {
		open("Event Desk", 805);
		waitForText("FDR Drive");
		app.screenshot("navigation-8-desk");
		// A tapped row of the hosted list shows its record in the hosted detail.
		app.tap(app.findText("FDR Drive"));
		waitForText("Use First Avenue.");
		// A button inside the form opens screen 801, and Back returns to the form, 805.
		app.tap(app.findText("Event Views"));
		app.waitFor("screen 801", () -> app.screen() == 801);
		app.back();
		assertEquals(805, app.screen());
	}

	/** The activity the nav bar shows. */
	private BaseActivity shown() {
		// The tab host's current tag is also the key the LocalActivityManager uses for that tab's
		// activity.
		String tab = ((android.widget.TabHost) app.current.findViewById(android.R.id.tabhost)).getCurrentTabTag();
		return (BaseActivity) ((GNBActivity) app.current).getLocalActivityManager().getActivity(tab);
	}

	/** Waits until the nav bar shows that screen. */
	private void waitForTab(int screenID) throws Exception {
		// shown() is null until the tab's activity has been started, hence the null check before
		// the ID.
		app.waitFor("screen " + screenID + " in the nav bar", () -> shown() != null && shown().getScreenConfig().getID() == screenID);
	}

	/** The nav bar's tab of that name. */
	private TextView tab(String name) {
		android.widget.TabWidget tabs = app.current.findViewById(android.R.id.tabs);
		// Scans the tab views from index 0 and returns the first TextView with that exact text.
		for (int i = 0;; i++)
			if (tabs.getChildTabViewAt(i) instanceof TextView && name.equals(((TextView) tabs.getChildTabViewAt(i)).getText().toString()))
				return (TextView) tabs.getChildTabViewAt(i);
	}

	/** The colour at the middle of a nav bar tab's icon, as its state shows it. */
	private int icon(String name) {
		// Index 1 is the top compound drawable, and getCurrent resolves a state list to the
		// drawable for the tab's current state, so the colour changes when the tab is selected.
		return ((BitmapDrawable) tab(name).getCompoundDrawables()[1].getCurrent()).getBitmap().getPixel(12, 12);
	}

	@Test
	@Config(instrumentedPackages = "navigation.theNavBarSwitchesRootsAndResetsTheirTrails")
	public void theNavBarSwitchesRootsAndResetsTheirTrails() throws Exception {
		// With property 133 set to "1", sign-in leads to the tab host, GNBActivity, as the next
		// wait checks.
		signInWith(133, "1");
		app.waitFor("the nav bar", () -> app.current instanceof GNBActivity);
		waitForTab(11);
		GNBActivity gnb = (GNBActivity) app.current;
		assertEquals(View.VISIBLE, gnb.getTabVisibility());
		// The selected Events tab and the unselected Views tab show different icon colours; once
		// selected, Views shows a third value.
		assertEquals(0xFFFF8C00, icon("Events"));
		assertEquals(0xFF787878, icon("Views"));
		app.screenshot("navigation-9-navbar");
		// A screen opened in the Events tab, then the Views tab, then Events again: its root.
		Activity host = app.current;
		// app.menu acts on app.current, so the embedded activity is put there for the call and the
		// host is restored afterwards.
		app.current = shown();
		app.menu("Road Strip");
		app.current = host;
		waitForTab(803);
		app.tap(tab("Views"));
		waitForTab(801);
		assertEquals(0xFF0078FF, icon("Views"));
		app.tap(tab("Events"));
		// Back in Events, the tab shows 11 and not 803: switching tabs dropped the Road Strip that
		// had been opened there.
		waitForTab(11);
		// The gallery hides the bar; Back returns to the root, which shows it.
		app.current = shown();
		app.menu("Gallery");
		app.current = host;
		waitForTab(802);
		assertEquals(View.GONE, gnb.getTabVisibility());
		BaseActivity gallery = shown();
		gallery.onBackPressed();
		// Robolectric's finish only marks an activity; the framework hands an embedded one to its parent.
		assertTrue(gallery.isFinishing());
		// Once the host receives the child's finish, its tab returns to screen 11 and the bar
		// becomes visible again.
		gnb.finishFromChild(gallery);
		waitForTab(11);
		assertEquals(View.VISIBLE, gnb.getTabVisibility());
	}

	@Test
	@Config(instrumentedPackages = "navigation.leavingAChangedFormAsksToSave")
	public void leavingAChangedFormAsksToSave() throws Exception {
		open("Event Views", 801);
		app.tap(app.findText("Paving on I-495"));
		app.waitFor("the note", () -> app.screen() == 808 && app.findText("Paving on I-495") != null);
		((TextControl) ((FormActivity) app.current).getFormControlByID(8112)).getTextView().setText("Paving done");
		// Cancel stays on the form; Don't save leaves it, and the server keeps the record.
		app.back();
		// Back on a changed form shows the save prompt instead of leaving.
		app.waitFor("the prompt", () -> "Save your changes?".equals(app.dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waiting for the dialog to close before reading the screen ID makes sure the prompt has
		// been handled.
		app.waitFor("the prompt to close", () -> app.dialogMessage() == null);
		assertEquals(808, app.screen());
		app.back();
		app.waitFor("the prompt", () -> "Save your changes?".equals(app.dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button leaves without saving; the list still shows the row's old title.
		app.waitFor("the views list", () -> app.screen() == 801 && app.findText("Paving on I-495") != null);
	}

	@Test
	@Config(instrumentedPackages = "navigation.theBackStackKeepsPropertySizeScreens")
	public void theBackStackKeepsPropertySizeScreens() throws Exception {
		// With property 47 set to "1", the four screens are opened in order on top of the events
		// list.
		signInWith(47, "1");
		app.waitFor("the events list", () -> app.current instanceof ListActivity && app.screen() == 11);
		String[] items = {"Event Views", "Gallery", "Road Strip", "All Events"};
		int[] screens = {801, 802, 803, 804};
		for (int i = 0; i < items.length; i++) {
			app.menu(items[i]);
			int id = screens[i];
			app.waitFor("screen " + id, () -> app.screen() == id);
		}
		// The stack keeps its first two entries and one more under the shown screen: the gallery
		// fell out, so Back walks to the events list without it.
		java.util.List<Integer> trail = new java.util.ArrayList<>();
		// Presses Back until the events list shows and records each screen reached; each wait
		// needs the screen to change, so a Back that does nothing fails by timeout.
		while (app.screen() != 11) {
			int from = app.screen();
			app.back();
			app.waitFor("the screen under " + from, () -> app.screen() != from);
			trail.add(app.screen());
		}
		// The first screen under All Events (804) is the strip (803); the gallery (802) is never
		// in the trail.
		assertEquals(803, (int) trail.get(0));
		assertFalse(trail.contains(802));
	}

	@Test
	@Config(instrumentedPackages = "navigation.refreshShowsWhatTheServerChanged")
	public void refreshShowsWhatTheServerChanged() throws Exception {
		open("Road Conditions", 809);
		waitForText("Dry");
		app.tap(app.findText("Taconic"));
		// Tapping the row opens the condition form, screen 810, which shows the current value.
		app.waitFor("the condition", () -> app.screen() == 810 && app.findText("Dry") != null);
		((TextControl) ((FormActivity) app.current).getFormControlByID(8133)).getTextView().setText("Icy");
		app.menu("Save");
		// Back on the list, which keeps what it showed (manual refresh) until Refresh.
		app.waitFor("the list", () -> app.screen() == 809 && app.findText("Taconic") != null);
		// The list keeps its old rows after Save, so the new value must not show until Refresh.
		assertNull(app.findText("Icy"));
		app.menu("Refresh");
		waitForText("Icy");
	}


	@Test
	@Config(instrumentedPackages = "navigation.dropdownAndBubbleSelectorsSwitchViews")
	public void dropdownAndBubbleSelectorsSwitchViews() throws Exception {
		open("Gallery", 802);
		app.waitFor("the carousel", () -> app.view() == 803);
		// The second view, the card stack: the first record's card in front of its neighbours.
		android.widget.Spinner views = app.find(android.widget.Spinner.class);
		// Spinner positions 1 and 2 switch to views 804 and 815, and the carousel, 803, is the
		// view shown first.
		views.setSelection(1);
		app.waitFor("the card stack", () -> app.view() == 804 && app.findText("Accident on I-87 northbound") != null);
		app.screenshot("navigation-12-cardstack");
		views.setSelection(2);
		app.waitFor("the list view", () -> app.view() == 815 && app.findText("FDR Drive") != null);
		app.screenshot("navigation-10-dropdown");
		app.back();
		app.menu("All Events");
		app.waitFor("screen 804", () -> app.screen() == 804);
		// The Closed bubble switches the screen to view 808.
		app.tap(app.findText("Closed"));
		// No event is closed: the view shows its empty text.
		app.waitFor("the empty text", () -> app.view() == 808 && app.findText("No closed events.") != null);
		app.screenshot("navigation-11-bubble");
	}
}
