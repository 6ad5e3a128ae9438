/*
 * Drives the add flow end to end through the shared AppDriver. It opens the inspections list, sets
 * a device position, fills the new form's text fields, a dropdown lookup and a location-ordered
 * lookup, then moves the device again and saves. It then checks the confirmation toast, the
 * positions logged for the upload and the values read back from the reopened record. sentLocations
 * reads the GPS log tag, and the log keeps every entry of the run, so the test counts entries
 * before Save and keeps only those added after it.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.widget.LinearLayout;
import android.widget.Spinner;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;

/** Adding a record: op I, the server's confirmation, the list shows the new record. */
public class InspectionAddTest extends InspectionForms {
	/** With a dropdown lookup's pick and a lookup's pick of the events near the device (Albany). */
	@Test
	public void addsARecord() throws Exception {
		openInspections();
		// This position is in force while the form is open and the near-events lookup orders its
		// rows; a second position follows before Save.
		app.position(42.70, -73.86);
		app.menu("New Inspection");
		app.waitFor("the add form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		FormActivity form = (FormActivity) app.current;
		text(form, 9201, "M. Chen");
		text(form, 9205, "Shoulder swept.");
		// The dropdown lookup's inner control is a LinearLayout whose first child is the Spinner;
		// the cast chain breaks if that layout changes.
		Spinner events = (Spinner) ((LinearLayout) form.getFormControlByID(9206).getInnerControl()).getChildAt(0);
		app.waitFor("the dropdown's events", () -> events.getCount() == 6); // "Select..." and the five active events
		events.setSelection(2); // Paving on I-495
		app.tap(app.findText("Current Location"));
		app.waitFor("the events near", () -> app.current instanceof LookupSearchActivity && app.findText("Paving") != null);
		// Each array receives x and y window coordinates; comparing index 1, the y value, checks
		// that the nearer event is drawn above the farther one.
		int[] nearest = new int[2], farther = new int[2];
		app.findText("Bridge joint").getLocationInWindow(nearest);
		app.findText("Paving").getLocationInWindow(farther);
		assertTrue("nearest first", nearest[1] < farther[1]);
		app.tap(app.findText("Bridge joint"));
		// Picking a row returns to the same FormActivity instance, which is why the wait compares
		// by identity.
		app.waitFor("the form", () -> app.current == form);
		// The form's view is GPS-enabled: the device moves after the form opened, and the upload
		// carries the fix got at the save, not the one from when the form opened.
		app.position(42.6526, -73.7562);
		// The tag's log grows through the whole test, so only entries after this count are
		// attributed to the save.
		int sentBefore = sentLocations().size();
		app.menu("Save");
		// String.valueOf turns a missing toast into the text "null", so the pattern fails instead
		// of throwing while no toast has shown.
		app.waitFor("the confirmation", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Inspection \\d+ added\\."));
		List<String> sent = sentLocations();
		sent = sent.subList(sentBefore, sent.size());
		assertFalse("the upload sends a position", sent.isEmpty());
		// Every position sent after Save must carry the second position; the trailing space in the
		// prefix stops a longer longitude from matching.
		for (String location : sent)
			assertTrue(location, location.startsWith("Sending Location: Lat 42.6526 - Long -73.7562 "));
		app.waitFor("the list with the new record", () -> app.current instanceof ListActivity && app.findText("M. Chen") != null);

		FormActivity added = openInspection("M. Chen");
		app.waitFor("the values", () -> app.findText("Shoulder swept.") != null);
		// Joining both values with a space checks the control's stored value and the context's
		// EventID in one assertion, so a failure shows both.
		assertEquals("2 4", added.getFormControlByID(9112).getValue() + " "
			+ added.getFormView().getCurrentDataView().getContextValues().getValue("EventID"));
	}

	/** The positions the app's requests have carried so far, as DataServer logs each one it adds. */
	private static List<String> sentLocations() {
		// Each ShadowLog item carries its msg; the prefix filter drops other messages logged under
		// the same tag.
		return ShadowLog.getLogsForTag("PyxisGPS").stream().map(item -> item.msg)
			.filter(msg -> msg.startsWith("Sending Location:")).collect(Collectors.toList());
	}
}
