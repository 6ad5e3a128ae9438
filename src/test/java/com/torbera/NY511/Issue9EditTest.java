package com.torbera.NY511;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;

/** Editing and saving: op U with the changed fields, the server's confirmation, the list shows the change. */
public class Issue9EditTest extends InspectionForms {
	@Test
	public void editsAndSavesARecord() throws Exception {
		openInspections();
		FormActivity form = openInspection("K. Osei");
		app.waitFor("values", () -> app.findText("518-555") != null);
		text(form, 9101, "K. Osei-Mensah");
		text(form, 9104, "7777");
		app.menu("Save");
		app.waitFor("the confirmation", () -> "Inspection 2 saved.".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor("the list with the change", () -> app.current instanceof ListActivity && app.findText("K. Osei-Mensah") != null);
	}
}
