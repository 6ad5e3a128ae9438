package com.torbera.NY511;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;

import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;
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
