/*
 * Tests the find form, quick-find inside a list, and global search, each after a fresh sign-in
 * through AppDriver. The helper shown collects the shown views of one type breadth-first, so index
 * 0 is the shallowest match and tests can pick fields and buttons by order without knowing IDs.
 * Each test waits on the expected activity type and on texts that are present or absent, so both
 * navigation and filtering are checked.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.torbera.NY511.ui.activity.FindActivity;
import com.torbera.NY511.ui.activity.GlobalSearchActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.views.SearchBarView;

/**
 * Find with a search form, quick-find in a list, global search. The
 * stand-in's screens are in stubs/server/data/config-find.sql.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindSearchTest {
	private AppDriver app;

	/**
	 * Each call makes a new AppDriver, which waits for the server and signs in.
	 */
	private void signIn() throws Exception {
		signIn("jsmith", "traffic1");
	}

	private void signIn(String user, String password) throws Exception {
		app = new AppDriver();
		app.signIn(user, password);
	}

	/** The shown views of a type on the current screen, in layout order. */
	private <T extends View> List<T> shown(Class<T> type) {
		// Breadth-first through a queue: views nearer the root come first, and siblings keep their
		// child order. Hidden views are left out, but their children are still queued.
		List<T> found = new ArrayList<>();
		ArrayDeque<View> views = new ArrayDeque<>();
		views.add(app.current.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View v = views.poll();
			if (type.isInstance(v) && v.isShown())
				found.add(type.cast(v));
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					views.add(((ViewGroup) v).getChildAt(i));
		}
		return found;
	}

	/** Opens "Find Events" and picks its search-result view, which opens the find form first; finds the road. */
	private void findRoad(String road) throws Exception {
		// Selecting position 1 of the first shown spinner picks the search-result view, which
		// opens the find form before any results.
		app.menu("Find Events");
		app.waitFor("the events list", () -> app.findText("Exit 7") != null);
		shown(Spinner.class).get(0).setSelection(1);
		// The form is ready when it shows two edit texts. The road goes into the first one, and
		// the first shown button submits the form.
		app.waitFor("the find form first", () -> app.current instanceof FindActivity && shown(EditText.class).size() == 2);
		shown(EditText.class).get(0).setText(road);
		shown(Button.class).get(0).performClick();
	}

	@Test
	@Config(instrumentedPackages = "find.findReturnsTheMatchingEventsAndKeepsTheValues")
	public void findReturnsTheMatchingEventsAndKeepsTheValues() throws Exception {
		signIn();
		findRoad("I-87");
		app.waitFor("the found events", () -> app.current instanceof ListActivity && app.findText("Exit 7") != null);
		app.screenshot("find-results");
		// A result for another road must not appear among the matches.
		assertNull(app.findText("Paving"));
		app.menu("Find");
		app.waitFor("the find form again", () -> app.current instanceof FindActivity && shown(EditText.class).size() == 2);
		// Reopening the form from the results keeps the value entered before.
		assertEquals("I-87", shown(EditText.class).get(0).getText().toString());
	}

	@Test
	@Config(instrumentedPackages = "find.findWithNoMatchShowsTheMessageAndReturnsToTheForm")
	public void findWithNoMatchShowsTheMessageAndReturnsToTheForm() throws Exception {
		signIn();
		findRoad("Z-999");
		app.waitFor("the results screen", () -> app.current instanceof ListActivity);
		android.app.Activity list = app.current;
		// The empty-result message arrives on a later looper turn, so the test waits until it is
		// showing.
		app.waitFor("the empty message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No data available.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		// Presses whichever of the positive or neutral buttons is shown, so the test passes with
		// either dialog layout.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL})
			if (dialog.getButton(which) != null && dialog.getButton(which).isShown())
				dialog.getButton(which).performClick();
		// Dismissing the dialog must finish the results list, and followStarts then brings back
		// the find form.
		app.waitFor("the way back to the form", () -> list.isFinishing() && app.current instanceof FindActivity);
	}

	/** The search bar's target picker: picking the list "Events" sends the search to that list instead of the result screen. */
	@Test
	@Config(instrumentedPackages = "find.pickedTargetGetsTheSearch")
	public void pickedTargetGetsTheSearch() throws Exception {
		signIn();
		app.menu("Browse Events");
		app.waitFor("the events", () -> app.findText("Exit 7") != null);
		SearchBarView global = (SearchBarView) app.current.findViewById(2);
		global.findViewById(0x02000002).performClick();
		// The target picker is a popup window, so it is searched through the application's latest
		// popup. The click goes to the parent of the first Events text, which is its row.
		View picker = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ArrayList<View> items = new ArrayList<>();
		picker.findViewsWithText(items, "Events", View.FIND_VIEWS_WITH_TEXT);
		((View) items.get(0).getParent()).performClick();
		AutoCompleteTextView text = (AutoCompleteTextView) global.findViewById(0x04000002);
		text.setText("I-90");
		text.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		// The results must land in the picked list, screen 1005, showing I-90's event and not
		// I-87's.
		app.waitFor("the picked list's results", () -> app.current instanceof ListActivity && app.screen() == 1005
			&& app.findText("Exit 24") != null && app.findText("Exit 7") == null);
		app.screenshot("find-picked-target");
	}

	/** The sign-in reply says kwong's finds cross territories: his global search sends AddTerrFilter=true, and the stand-in keeps to his roads. */
	@Test
	@Config(instrumentedPackages = "find.searchOfAUserWithATerritoryKeepsToItsRoads")
	public void searchOfAUserWithATerritoryKeepsToItsRoads() throws Exception {
		// Signs in as the second account, whose sign-in reply limits its searches to its own
		// roads.
		signIn("kwong", "thruway8");
		app.menu("Browse Events");
		app.waitFor("the events", () -> app.findText("Exit 7") != null);
		AutoCompleteTextView text = (AutoCompleteTextView) app.current.findViewById(2).findViewById(0x04000002);
		text.setText("I-");
		// A hardware keyboard's Enter, down and up, runs one search.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		app.waitFor("only the events on his roads", () -> app.current instanceof GlobalSearchActivity && app.findText("Exit 24") != null);
		// I-87's event lies outside this account's roads, so the search for I- must not list it.
		assertNull(app.findText("Exit 7"));
		// Back must return to the events list and not to a blank or closed screen.
		app.back();
		app.waitFor("the events again", () -> app.current instanceof ListActivity);
	}

	@Test
	@Config(instrumentedPackages = "find.quickFindNarrowsTheListAndGlobalSearchOpensTheMatchingEvents")
	public void quickFindNarrowsTheListAndGlobalSearchOpensTheMatchingEvents() throws Exception {
		signIn();
		app.menu("Browse Events");
		app.waitFor("the events", () -> app.findText("Exit 7") != null);
		// Presses every shown image button that does not sit directly in a search bar, before the
		// quick-find bar's field is used.
		for (ImageButton button : shown(ImageButton.class))
			if (!(button.getParent() instanceof SearchBarView))
				button.performClick();
		SearchBarView bar = (SearchBarView) app.current.findViewById(0);
		((EditText) bar.findViewById(0x04000000)).setText("I-90");
		app.waitFor("the narrowed list", () -> app.findText("Exit 7") == null && app.findText("Exit 24") != null);
		app.screenshot("find-quick-find");

		// Global search from the same list: a suggestion from the server, then the search.
		bar.stopSearch();
		SearchBarView global = (SearchBarView) app.current.findViewById(2);
		AutoCompleteTextView text = (AutoCompleteTextView) global.findViewById(0x04000002);
		text.setText("87");
		// Suggestions come from the server on a background thread, so the test waits until the
		// adapter has an item.
		app.waitFor("a suggestion", () -> text.getAdapter().getCount() > 0);
		assertEquals("I-87 Major Deegan Expressway", text.getAdapter().getItem(0).toString());
		// Takes the suggestion's text and runs the search from the keyboard.
		text.setText(text.getAdapter().getItem(0).toString());
		text.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		app.waitFor("the global search results", () -> app.current instanceof GlobalSearchActivity && app.findText("Exit 7") != null);
		app.screenshot("find-global-search");
		assertNull(app.findText("Paving"));
		// The result screen's hosted list is tall enough to show its row whole.
		Rect seen = new Rect();
		app.findText("Exit 7").getGlobalVisibleRect(seen);
		assertEquals(app.findText("Exit 7").getHeight(), seen.height());
	}
}
