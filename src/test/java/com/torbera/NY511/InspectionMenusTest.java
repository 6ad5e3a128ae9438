/*
 * Checks form menu items through the app driver: Save & Dial saves and then starts the dialer,
 * Next and Previous move through the call list's rows, and an action-only item saves without
 * showing a form. Two tests reach their form through openCallBack, which goes from the inspections
 * list to the call list before opening a note.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;

/** Forms' menu items do what they say: Save & Dial, Next/Previous, an action-only screen. */
public class InspectionMenusTest extends InspectionForms {
	/** Save & Dial on a call-back note saves it, then starts the dialer with the inspector's phone. */
	@Test
	@Config(instrumentedPackages = "inspection.saveAndDialDials")
	public void saveAndDialDials() throws Exception {
		FormActivity note = openCallBack("K. Osei");
		text(note, 9503, "Asked about the paving schedule.");
		app.screenshot("inspection-call-back");
		app.menu("Save & Dial");
		// Waiting for the save toast first means the dial intent has been started by the time it
		// is read.
		app.waitFor("the confirmation", () -> "Inspection 2 saved.".equals(ShadowToast.getTextOfLatestToast()));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getDataString gives the URI as text, a tel: scheme followed by the number.
		assertEquals(Intent.ACTION_DIAL + " tel:518-555-0190", dial.getAction() + " " + dial.getDataString());
		app.waitFor("the call list", () -> app.current instanceof ListActivity);
	}

	/** Next and Previous load the list's neighbouring rows into the form. */
	@Test
	@Config(instrumentedPackages = "inspection.nextAndPreviousStep")
	public void nextAndPreviousStep() throws Exception {
		openCallBack("R. Alvarez");
		// The first note's phone confirms it has loaded before Next, so Next moves from a known
		// row.
		app.waitFor("the values", () -> app.findText("212-555-0147") != null);
		app.menu("Next");
		// Both the phone and the name must change, so a half-loaded neighbour does not pass.
		app.waitFor("the next inspection", () -> app.findText("518-555-0190") != null && app.findText("K. Osei") != null);
		app.menu("Previous");
		app.waitFor("the previous inspection", () -> app.findText("212-555-0147") != null && app.findText("R. Alvarez") != null);
	}

	/** An action-only screen's menu item saves its values for the record without showing a form. */
	@Test
	@Config(instrumentedPackages = "inspection.actionOnlyScreenSaves")
	public void actionOnlyScreenSaves() throws Exception {
		openInspections();
		openInspection("K. Osei");
		app.waitFor("the values", () -> app.findText("518-555-0190") != null);
		app.menu("Mark lanes reopened");
		app.waitFor("the confirmation", () -> "Inspection 2 saved.".equals(ShadowToast.getTextOfLatestToast()));
		// The form shows again after the action, and control 9105 reading "1" shows the saved
		// value has been read back.
		app.waitFor("the inspection reopened", () -> app.current instanceof FormActivity && "1".equals(((FormActivity) app.current).getFormControlByID(9105).getValue()));
	}

	/** Opens the call list from the inspections' menu, then the inspector's call-back note. */
	private FormActivity openCallBack(String inspector) throws Exception {
		openInspections();
		app.menu("Call list");
		app.waitFor("the call list", () -> app.current instanceof ListActivity && app.findText("518-555-0190") != null);
		app.tap(app.findText(inspector));
		// Requiring "Call notes" keeps the wait from passing on the call list, which shows the
		// inspector's name too.
		app.waitFor("the call-back note", () -> app.current instanceof FormActivity && app.findText("Call notes") != null && app.findText(inspector) != null);
		return (FormActivity) app.current;
	}
}
