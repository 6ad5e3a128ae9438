/*
 * Opens one inspection record with the helpers inherited from InspectionForms and waits until the
 * server's values appear. It then checks each control's raw value by control ID against a table of
 * expected strings. After that it checks the display text of two controls, one pixel of the
 * signature bitmap, an image's shown size and the HTML loaded into a web control. Last, it checks
 * that tapping the call control starts a dial intent.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.views.SignatureView;

/** Viewing a record: each control shows the server's value, matched by ControlName. */
public class InspectionViewTest extends InspectionForms {
	@Test
	public void viewsARecord() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		// The wait needs two separate fields to be filled, so the assertions below never run
		// against a partly loaded form.
		app.waitFor("the values", () -> app.findText("212-555") != null && app.findText("Dana Whitfield") != null);
		app.screenshot("inspection-form");
		// Each pair is a control ID and its raw value, which can differ from what is shown: 9110
		// holds "DEB,ICE" while its display value, checked below, is "Debris, Ice".
		String[][] expected = {{"9101", "R. Alvarez"}, {"9102", "212-555-0147"}, {"9104", "4821"}, {"9105", "1"},
			{"9106", "638400852000000000"}, {"9108", "DMG"}, {"9109", "POT"}, {"9110", "DEB,ICE"}, {"9112", "1"},
			{"9113", "1,3"}, {"9114", "9801~Cone setup^Sweep;9802~1^0"}, {"9117", "INSP-1"}, {"9120", "Right lanes patched."}};
		for (String[] e : expected)
			assertEquals(e[1], form.getFormControlByID(Integer.parseInt(e[0])).getValue());
		assertEquals("Debris, Ice", form.getFormControlByID(9110).getDisplayValue());
		assertEquals("Accident on I-87 northbound at Exit 7", form.getFormControlByID(9112).getDisplayValue());
		Bitmap signature = ((SignatureView) form.getFormControlByID(9116).getInnerControl()).getBitmap();
		// The signature bitmap must be black at (0, 20), so it holds drawn strokes and not an
		// empty image.
		assertEquals(Color.BLACK, signature.getPixel(0, 20));
		assertEquals("48x32", shownSize(form, 9115));
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the loaded
		// HTML can be read without rendering it.
		assertEquals("<h3>Inspection 1</h3>", shadowOf((WebView) form.getFormControlByID(9118).getInnerControl()).getLastLoadDataWithBaseURL().data);
		app.tap(form.getFormControlByID(9119).getInnerControl()); // the call button dials its target, the phone
		// getNextStartedActivity takes the next started intent the shadow application has not yet
		// handed out.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:212-555-0147", dial.getAction() + " " + dial.getDataString());
	}
}
