/*
 * Pushes one record's controls past their limits in turn: the name's maximum length, the date's
 * range and the crew checklist's maximum, checking each refusal message. Each refused Save leaves
 * a managed error dialog, which dismissError both closes and removes so that the next refusal
 * builds it anew with its own message. pickDate opens the date picker, retrying one tap, and sets
 * only the year.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;

import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.FormActivity;

/** The limits the controls keep: refused with the code's messages, and nothing is sent. */
public class InspectionRulesTest extends InspectionForms {
	/** One inspection: the name's length, the date's range and the crew's maximum, each refused in turn; nothing is sent. */
	@Test
	public void refusesValuesOutsideTheirLimits() throws Exception {
		openInspections();
		FormActivity form = openInspection("K. Osei");
		// Waiting for a crew name and the list builder's load keeps a late load from resetting the
		// values changed below.
		waitForValues(form, "Luis Ortega");

		// The inspector's name keeps to its maximum length (20): longer typing is cut.
		text(form, 9101, "K. Osei-Mensah-Boateng");
		// Twenty of the 22 typed characters are kept; the rest are cut.
		assertEquals("K. Osei-Mensah-Boate", form.getFormControlByID(9101).getValue());

		// The inspection date must fall between its minimum (2020) and maximum (2030).
		pickDate(form, 2019);
		app.menu("Save");
		assertEquals("Inspected must be after Jan 01, 2020 12:00 AM.", app.dialogMessage());
		dismissError();
		pickDate(form, 2031);
		app.menu("Save");
		assertEquals("Inspected must be before Jan 01, 2030 12:00 AM.", app.dialogMessage());
		dismissError();

		// The association's checklist refuses all four crew, more than its maximum (3); three are taken.
		app.tap(app.findText("Luis Ortega"));
		app.waitFor("the checklist", () -> app.current instanceof AssociationListActivity && app.findText("Tom Becker") != null);
		app.menu("Select All"); // the menu is shown before the change, and Save is offered after it
		app.menu("Save");
		assertEquals("You can select at most 3 Crew Member.", app.dialogMessage());
		dismissError();
		// Unticking one of the four leaves three, within the maximum, so the next Save is
		// accepted.
		app.tap(app.findText("Tom Becker"));
		app.menu("Save");
		app.waitFor("the form", () -> app.current == form);
		// The checklist's accepted Save returns to the same form instance with the three crew ids
		// joined by commas.
		assertEquals("2,1,3", form.getFormControlByID(9113).getValue());
		// No toast at all shows that neither the refused nor the accepted steps sent the record.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Taps the inspection date and sets the year in its picker. */
	private void pickDate(FormActivity form, int year) {
		View field = form.getFormControlByID(9106).getInnerControl();
		app.tap(field);
		if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())
			app.tap(field); // a touch may only focus the field, as on a device
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker date = AppDriver.find(picker.getWindow().getDecorView(), DatePicker.class);
		// Only the year decides the range checks; month and day stay the same on each call.
		date.updateDate(year, 5, 1);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the positive click's handling set the control's value before Save reads it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Closes the error dialog. Robolectric prepares a managed dialog (its message) only when it first
	 * makes it, a device at each show: so the dialog (BaseActivity's error dialog, id 0) is dropped.
	 */
	private void dismissError() {
		ShadowDialog.getLatestDialog().dismiss();
		app.current.removeDialog(0);
	}

}
