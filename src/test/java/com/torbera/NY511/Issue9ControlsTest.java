package com.torbera.NY511;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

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
}
