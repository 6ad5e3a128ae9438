package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.widget.LinearLayout;
import android.widget.Spinner;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;

/** Adding a record: op I, the server's confirmation, the list shows the new record. */
public class Issue9AddTest extends InspectionForms {
	/** With a dropdown lookup's pick and a lookup's pick of the events near the device (Albany). */
	@Test
	public void addsARecord() throws Exception {
		openInspections();
		app.position(42.70, -73.86);
		app.menu("New Inspection");
		app.waitFor("the add form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		FormActivity form = (FormActivity) app.current;
		text(form, 9201, "M. Chen");
		text(form, 9205, "Shoulder swept.");
		Spinner events = (Spinner) ((LinearLayout) form.getFormControlByID(9206).getInnerControl()).getChildAt(0);
		app.waitFor("the dropdown's events", () -> events.getCount() == 6); // "Select..." and the five active events
		events.setSelection(2); // Paving on I-495
		app.tap(app.findText("Current Location"));
		app.waitFor("the events near", () -> app.current instanceof LookupSearchActivity && app.findText("Paving") != null);
		int[] nearest = new int[2], farther = new int[2];
		app.findText("Bridge joint").getLocationInWindow(nearest);
		app.findText("Paving").getLocationInWindow(farther);
		assertTrue("nearest first", nearest[1] < farther[1]);
		app.tap(app.findText("Bridge joint"));
		app.waitFor("the form", () -> app.current == form);
		app.menu("Save");
		app.waitFor("the confirmation", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Inspection \\d+ added\\."));
		app.waitFor("the list with the new record", () -> app.current instanceof ListActivity && app.findText("M. Chen") != null);

		FormActivity added = openInspection("M. Chen");
		app.waitFor("the values", () -> app.findText("Shoulder swept.") != null);
		assertEquals("2 4", added.getFormControlByID(9112).getValue() + " "
			+ added.getFormView().getCurrentDataView().getContextValues().getValue("EventID"));
	}
}
