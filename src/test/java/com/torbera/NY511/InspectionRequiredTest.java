/*
 * Opens the add form, fills only a notes field and saves, expecting the required-field dialog and
 * no confirmation toast.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.torbera.NY511.ui.activity.FormActivity;

/** A missing required field is refused with the code's message, and nothing is sent. */
public class InspectionRequiredTest extends InspectionForms {
	@Test
	public void refusesAMissingRequiredField() throws Exception {
		openInspections();
		app.menu("New Inspection");
		app.waitFor("the add form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		text((FormActivity) app.current, 9205, "No inspector given.");
		app.menu("Save");
		assertEquals("You must enter a value for: Inspector", app.dialogMessage());
		// A null latest toast shows no save confirmation appeared during the test.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
