package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.SelectableListView;

/** The inspection form's controls that open other screens or the device's parts; each test its own sandbox. */
public class Issue9ControlsTest extends InspectionForms {
	/** Job 17: the lookup's search-and-pick list narrows by the typed text, and the picked event is stored. */
	@Test
	@Config(instrumentedPackages = "issue9.lookupSearchesAndPicks")
	public void lookupSearchesAndPicks() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the near event", () -> app.findText("Accident on I-87") != null);
		app.tap(app.findText("Accident on I-87"));
		app.waitFor("the pick list", () -> app.current instanceof LookupSearchActivity && app.findText("Bridge joint") != null);
		app.type(0x04000000 + SelectableListView.SEARCH_BAR_ID, "bridge");
		app.click(0x08000000 + SelectableListView.SEARCH_BAR_ID);
		app.waitFor("the found event alone", () -> app.findText("Paving") == null && app.findText("Bridge joint") != null);
		app.screenshot("9-lookup-search");
		app.tap(app.findText("Bridge joint"));
		app.waitFor("the form", () -> app.current == form);
		assertEquals("4", form.getFormControlByID(9112).getValue());
		assertEquals("Bridge joint repair on I-90 near Exit 24", form.getFormControlByID(9112).getDisplayValue());
	}

	/** Job 18: the association's checklist refuses fewer than its minimum and more than its maximum, and saves a count between. */
	@Test
	@Config(instrumentedPackages = "issue9.associationKeepsItsCounts")
	public void associationKeepsItsCounts() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the crew", () -> app.findText("Dana Whitfield") != null);
		app.tap(app.findText("Dana Whitfield"));
		app.waitFor("the checklist", () -> app.current instanceof AssociationListActivity && app.findText("Tom Becker") != null);
		app.tap(app.findText("Dana Whitfield"));
		app.tap(app.findText("Priya Natarajan"));
		app.menu("Save");
		assertEquals("You must select at least 1 Crew Member.", app.dialogMessage());
		dismissError();
		app.menu("Select All");
		app.back(); // the unsaved-changes prompt: Yes saves
		yes();
		assertEquals("You can select at most 3 Crew Member.", app.dialogMessage());
		dismissError();
		app.menu("Clear All");
		app.tap(app.findText("Tom Becker"));
		app.screenshot("9-association");
		app.back();
		yes();
		app.waitFor("the form", () -> app.current == form);
		assertEquals("4", form.getFormControlByID(9113).getValue());
	}

	/** Job 19: the list builder shows the stored rows, adds a row with the add button and deletes one from its row's menu. */
	@Test
	@Config(instrumentedPackages = "issue9.listBuilderRows")
	public void listBuilderRows() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the values", () -> app.findText("212-555") != null && app.findText("Dana Whitfield") != null);
		ListBuilderControl tasks = (ListBuilderControl) form.getFormControlByID(9114);
		ListBuilderView rows = (ListBuilderView) tasks.getBaseView();
		app.waitFor("the rows", () -> app.findText("Cone setup") != null && app.findText("Sweep") != null);
		app.tap(find(rows.getTitleView(), ImageButton.class, 0));
		app.waitFor("a new row", () -> tasks.getRowCount() == 3);
		EditText added = find(rows, EditText.class, 2);
		added.requestFocus();
		shadowOf(form).setCurrentFocus(added);
		added.setText("Signs posted");
		View sweep = app.findText("Sweep");
		sweep.requestFocus();
		shadowOf(form).setCurrentFocus(sweep); // Robolectric's activity reports only the focus a test gives it
		sweep.showContextMenu();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", String.valueOf(menu.getListView().getItemAtPosition(0)));
		shadowOf(menu).clickOnItem(0);
		app.waitFor("the row gone", () -> app.findText("Sweep") == null);
		app.screenshot("9-list-builder");
		assertEquals("9801~Cone setup^Signs posted;9802~1^", tasks.getValue()); // the new row's box was never set
	}

	/** The index-th view of that class inside the view, depth first. */
	private static <T extends View> T find(View in, Class<T> type, int index) {
		java.util.List<T> found = new java.util.ArrayList<>();
		collect(in, type, found);
		return found.get(index);
	}

	private static <T extends View> void collect(View in, Class<T> type, java.util.List<T> found) {
		if (type.isInstance(in))
			found.add(type.cast(in));
		if (in instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) in).getChildCount(); i++)
				collect(((ViewGroup) in).getChildAt(i), type, found);
	}

	/**
	 * Closes the error dialog. Robolectric prepares a managed dialog (its message) only when it first
	 * makes it, a device at each show: so the dialog (BaseActivity's error dialog, id 0) is dropped.
	 */
	private void dismissError() {
		ShadowDialog.getLatestDialog().dismiss();
		app.current.removeDialog(0);
	}

	/** Answers Yes to the dialog shown. */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
