/*
 * Signs in as jsmith, opens forms from the startup list's menu and waits for the labels, status
 * texts, dialogs and log entries that the server's scripts produce. Each of these shows that a
 * script ran at its point. signIn records the startup list, so a test can tell that a form has
 * closed when app.current is that activity again. answer and check act on dialogs and check boxes
 * the way a user would.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.LoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's configured Lua scripts (stubs/server/data/lua) on the form
 * "New Scripted Note" (screen 1300), reached from the startup list's menu, and the script API
 * they call.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own driver.
	 */
	private final AppDriver app;
	/**
	 * Set by signIn. Compared with app.current to see that a form has closed.
	 */
	private android.app.Activity startList;

	public ScriptsTest() throws Exception {
		app = new AppDriver();
	}

	/** The global, OnLoad, focus and OnSave scripts run where the app calls them; a save script cancels or allows the save. */
	@Test
	@Config(instrumentedPackages = "scripts.points")
	public void scriptsRunAtEachPoint() throws Exception {
		openNote(false);
		// The global script remembered the user at startup; the OnLoad script shows it.
		assertNotNull(app.findText("New note by jsmith"));
		assertNotNull(app.findText("since jsmith signed in"));
		// Moving focus to control 13003 runs the title's unfocus script, which sets the plain
		// label. Focusing the title again runs its focus script.
		AbstractFormElement title = control(13001);
		control(13003).setFocus();
		app.waitFor("the unfocus script", () -> "Title".equals(title.getLabel()));
		title.setFocus();
		app.waitFor("the focus script", () -> "Title (editing)".equals(title.getLabel()));

		((TextView) control(13003).getInnerControl()).setText("Road crew at Exit 7");
		app.menu("Save");
		answer("A note needs a title.", AlertDialog.BUTTON_POSITIVE);
		assertTrue(!app.current.isFinishing());

		((TextView) title.getInnerControl()).setText("Road crew");
		app.menu("Save");
		// With a title filled in, the save completes and the form closes back to the startup list.
		app.waitFor("the save to go through", () -> app.current == startList);
	}

	/** Ask blocks the change script until answered; the script changes a label and logs to the server; a faulty script is reported. */
	@Test
	@Config(instrumentedPackages = "scripts.api")
	public void changeScriptAsksAndLogs() throws Exception {
		// Debug sign-in raises the log level, which the failing script's dialog below depends on.
		openNote(true);
		check("Urgent");
		// The label changes only after the script's question is answered yes.
		answer("Mark this note urgent?", AlertDialog.BUTTON_POSITIVE);
		app.waitFor("the new label", () -> app.findText("URGENT") != null);
		// The engine drops a control's script while another still runs: the change script ends first.
		app.waitForScripts();
		// Checking Locked runs a script that fails: the engine shows it in a dialog at debug level.
		check("Locked");
		answer("Script failed: 1310", AlertDialog.BUTTON_POSITIVE);
		// Leaving the form saves it first; with a title the save script lets it through.
		((TextView) control(13001).getInnerControl()).setText("Urgent note");
		app.back();
		app.waitFor("the form to close", () -> app.current == startList);
		app.menu("Script Log");
		app.waitFor("the logged message", () -> app.current instanceof ListActivity && app.findText("Note marked urgent by jsmith") != null);
	}

	/** The OnLoad script keeps its count of openings in the property store. */
	@Test
	@Config(instrumentedPackages = "scripts.store")
	public void propertyStoreKeepsValuesBetweenRuns() throws Exception {
		openNote(false);
		// The count read now must reappear plus one when the form is opened again, which shows the
		// value was kept between runs.
		int opens = opens();
		app.back();
		app.waitFor("the form to close", () -> app.current == startList);
		app.menu("New Scripted Note");
		app.waitFor("the note form again", () -> app.current instanceof FormActivity && app.findText("Opened " + (opens + 1)) != null);
	}

	/** A list builder's row scripts run as a row is added and deleted. */
	@Test
	@Config(instrumentedPackages = "scripts.rows")
	public void rowScriptsRunOnAddAndDelete() throws Exception {
		signIn(false);
		app.menu("New Item List");
		app.waitFor("the item list", () -> app.current instanceof FormActivity && control(13004) != null);
		// An add screen's list builder adds its first row as it opens; the row scripts show their counts in its status.
		ListBuilderView items = (ListBuilderView) ((com.torbera.NY511.ui.controls.ListBuilderControl) control(13004)).getBaseView();
		// Worked example: opening adds the first row, taking the count from 0 to 1, which reads
		// "will add 0, added 1". The add button then takes it from 1 to 2.
		app.waitFor("the first row's scripts", () -> "will add 0, added 1".equals(items.getStatusText()));
		// The add button is the title view's last child.
		items.getTitleView().getChildAt(items.getTitleView().getChildCount() - 1).performClick(); // its add button
		app.waitFor("the added row's scripts", () -> "will add 1, added 2".equals(items.getStatusText()));
		// Long-pressing a row's field offers Delete in its context menu.
		android.view.View field = firstEditText(items);
		field.requestFocus();
		// Robolectric's Activity.getCurrentFocus only answers what its shadow was told.
		org.robolectric.Shadows.shadowOf(app.current).setCurrentFocus(field);
		assertTrue(field.performLongClick());
		android.widget.ListView menu = ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Delete", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		// Deleting one of the two rows gives "will delete 2, deleted 1".
		app.waitFor("the deleted row's scripts", () -> "will delete 2, deleted 1".equals(items.getStatusText()));
	}

	/** A find view's OnLoad script runs as it opens. */
	@Test
	@Config(instrumentedPackages = "scripts.find")
	public void findViewLoadScriptRuns() throws Exception {
		signIn(false);
		app.menu("Find Notes");
		app.waitFor("the find form's title", () -> app.findText("Find notes of jsmith") != null);
	}

	/**
	 * Depth first in child order: returns the first EditText found, or null when there is none.
	 */
	private static android.widget.EditText firstEditText(android.view.View view) {
		if (view instanceof android.widget.EditText)
			return (android.widget.EditText) view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			android.widget.EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private int opens() {
		// The text must read "Opened <n> times"; for example, "Opened 3 times" gives 3. findText
		// must find the view, or getText throws.
		Matcher m = Pattern.compile("Opened (\\d+) times").matcher(app.findText("Opened").getText());
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	private void openNote(boolean debug) throws Exception {
		signIn(debug);
		app.menu("New Scripted Note");
		app.waitFor("the note form", () -> app.findText("Opened") != null);
	}

	private void signIn(boolean debug) throws Exception {
		app.launch(LoginActivity.class);
		// The log level is set after a first launch, and the login screen is launched again so it
		// picks the level up when it opens.
		if (debug) {
			// As the Options screen's log level does; the login screen applies it when it opens.
			BaseConfig.setLogLevel("3");
			app.launch(LoginActivity.class);
		}
		app.type(LoginView.USER_ID, "jsmith");
		app.type(LoginView.PASSWORD_ID, "traffic1");
		app.click(LoginView.BTN_ID);
		// The startup list counts as ready once the I-87 event shows.
		app.waitFor("the startup list", () -> app.current instanceof ListActivity && app.findText("I-87") != null);
		startList = app.current;
	}

	/** Taps a check box's row, as a user does. */
	private void check(String label) {
		((android.view.View) app.findText(label).getParent()).performClick();
	}

	private AbstractFormElement control(int id) {
		// Assumes the current activity is a FormActivity; the cast fails otherwise.
		return ((FormActivity) app.current).getFormControlByID(id);
	}

	/** Waits for an alert whose title or message holds the text, and presses its button. */
	private void answer(String text, int button) throws Exception {
		app.waitFor("a dialog with " + text, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Message and title are joined, so text in either one matches. String.valueOf keeps a
			// null message from throwing.
			return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getMessage()) + shadowOf(d).getTitle()).contains(text);
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Waits for the dialog to close, so the next answer cannot pick up the same dialog while
		// it is still showing.
		app.waitFor("the dialog to close", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static ShadowAlertDialog shadowOf(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
