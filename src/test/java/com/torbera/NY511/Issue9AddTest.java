package com.torbera.NY511;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;

/** Adding a record: op I, the server's confirmation, the list shows the new record. */
public class Issue9AddTest extends InspectionForms {
	@Test
	public void addsARecord() throws Exception {
		openInspections();
		app.menu("New Inspection");
		app.waitFor("the add form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		FormActivity form = (FormActivity) app.current;
		text(form, 9201, "M. Chen");
		text(form, 9205, "Shoulder swept.");
		app.menu("Save");
		app.waitFor("the confirmation", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Inspection \\d+ added\\."));
		app.waitFor("the list with the new record", () -> app.current instanceof ListActivity && app.findText("M. Chen") != null);
	}
}
