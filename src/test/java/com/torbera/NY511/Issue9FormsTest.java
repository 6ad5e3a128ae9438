package com.torbera.NY511;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.os.Parcel;

import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.views.LoginView;

/** Issue 9: the inspection forms (view, edit and save, add) and the controls they hold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class Issue9FormsTest {
	private AppDriver app;

	/** Signs in and opens the Inspections list from the startup list's menu. */
	private void openInspections() throws Exception {
		app = new AppDriver();
		app.launch(LoginActivity.class);
		app.type(LoginView.USER_ID, "jsmith");
		app.type(LoginView.PASSWORD_ID, "traffic1");
		app.click(LoginView.BTN_ID);
		app.waitFor("the startup list", () -> app.current instanceof ListActivity && app.findText("I-87") != null);
		app.menu("Inspections");
		app.waitFor("the inspections", () -> app.findText("R. Alvarez") != null);
	}

	/** Opens the inspection form with the given key, as the list's drill-down does. */
	private FormActivity openInspection(String id) throws Exception {
		Parcel p = Parcel.obtain();
		p.writeStringArray(new String[] {id});
		p.writeStringArray(new String[] {"InspectionID"});
		p.writeStringArray(new String[] {"InspectionID"});
		p.writeBooleanArray(new boolean[] {false});
		p.writeString(null);
		p.writeInt(0);
		p.setDataPosition(0);
		ScreenFlowManager.getInstance().navigateToNextScreen(901, 901, null, new ContextValues(p), true, null);
		app.waitFor("the inspection form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		return (FormActivity) app.current;
	}

	@Test
	public void viewsARecord() throws Exception {
		openInspections();
		app.screenshot("9-inspections");
		FormActivity form = openInspection("1");
		app.waitFor("values", () -> app.findText("212-555") != null && app.findText("Dana Whitfield") != null);
		Thread.sleep(1000);
		app.waitFor("idle", () -> true);
		app.screenshot("9-inspection-form");
		for (int id = 9100; id <= 9121; id++) {
			com.torbera.NY511.ui.controls.AbstractFormElement c = form.getFormControlByID(id);
			System.out.println("CTRL " + id + " " + (c == null ? null : c.getClass().getSimpleName() + " v=" + String.valueOf(c.getValue()).substring(0, Math.min(40, String.valueOf(c.getValue()).length())) + " d=" + c.getDisplayValue()));
		}
	}
}
