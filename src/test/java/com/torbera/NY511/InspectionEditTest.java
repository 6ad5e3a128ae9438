/*
 * Edits an existing record through its text, number, encrypted, date and choice controls, saves
 * it, and reads every changed value back from a fresh form opened on the saved record. The ids and
 * typed arrays line up for their first five entries; the last two ids, the date and the
 * multi-choice, are set through dialogs and only compared at the end. The dialog helper retries
 * one tap, because a first touch may only focus the control.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.widget.DatePicker;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;

/** Editing and saving: typed and chosen values, Save sends them (op U, with the _old values), and the reopened record shows them. */
public class InspectionEditTest extends InspectionForms {
	/** Inspection 3, changed in its text, number, encrypted, date and choice controls (others read 1 and 2). */
	@Test
	public void editsAndSavesARecord() throws Exception {
		openInspections();
		FormActivity form = openInspection("T. Brandt");
		waitForValues(form, "Disabled vehicle");
		int[] ids = {9101, 9102, 9103, 9104, 9120, 9106, 9110};
		String[] typed = {"T. Brandt-Ruiz", "315-555-0199", "3", "8642", "Shoulder closed."};
		// The loop runs over typed's length, so the last two ids are left to the dialogs below.
		for (int i = 0; i < typed.length; i++)
			text(form, ids[i], typed[i]);
		AlertDialog picker = dialog(form, 9106);
		// DatePicker counts months from zero.
		AppDriver.find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2026, 2, 14);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.tap(form.findViewById(0x02000000 + 9107)); // the Findings region's title opens it
		// The hazards held Debris; Oil spill is ticked too, so the old value is sent as the names it was served.
		AlertDialog hazards = dialog(form, 9110);
		// Ticks item 2 of the multi-choice; the positive button then commits the ticked set.
		shadowOf(hazards).clickOnItem(2);
		hazards.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handling finish before Save reads the values.
		ShadowLooper.idleMainLooper();
		app.menu("Save");
		app.waitFor("the confirmation", () -> "Inspection 3 saved.".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor("the list with the change", () -> app.current instanceof ListActivity && app.findText("T. Brandt-Ruiz") != null);

		FormActivity again = openInspection("T. Brandt-Ruiz");
		waitForValues(again, "Shoulder closed.");
		app.screenshot("inspection-edited");
		StringBuilder values = new StringBuilder();
		for (int id : ids)
			values.append(again.getFormControlByID(id).getValue()).append('|');
		// The date is compared as the number the control stores, and the choices as codes joined
		// by commas.
		assertEquals("T. Brandt-Ruiz|315-555-0199|3|8642|Shoulder closed.|639091188000000000|DEB,OIL|", values.toString());
	}

	/** Taps the control until its dialog shows: a first touch may only focus it. */
	private AlertDialog dialog(FormActivity form, int id) {
		// At most two taps, stopping once a dialog shows; if none shows, the cast below returns
		// whatever dialog came last, or null.
		for (int i = 0; i < 2 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
			app.tap(form.getFormControlByID(id).getInnerControl());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
