package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.views.SignatureView;
import com.torbera.NY511.ui.views.LoginView;

/** Issue 9: the inspection forms (view, edit and save, add) and the controls they hold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class Issue9FormsTest {
	private AppDriver app;

	/** Stops the app's services, as leaving the app does, so the next test's app starts clean. */
	@After
	public void leave() {
		AppController.getInstance().stopServices();
	}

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
		FormActivity form = openInspection("1");
		app.waitFor("the values", () -> app.findText("212-555") != null && app.findText("Dana Whitfield") != null);
		app.screenshot("9-inspection-form");
		String[][] expected = {{"9101", "R. Alvarez"}, {"9102", "212-555-0147"}, {"9104", "4821"}, {"9105", "1"},
			{"9106", "638400852000000000"}, {"9108", "DMG"}, {"9109", "POT"}, {"9110", "DEB,ICE"}, {"9112", "1"},
			{"9113", "1,3"}, {"9114", "9801~Cone setup^Sweep;9802~1^0"}, {"9117", "INSP-1"}, {"9120", "Right lanes patched."}};
		for (String[] e : expected)
			assertEquals(e[1], form.getFormControlByID(Integer.parseInt(e[0])).getValue());
		assertEquals("Debris, Ice", form.getFormControlByID(9110).getDisplayValue());
		assertEquals("Accident on I-87 northbound at Exit 7", form.getFormControlByID(9112).getDisplayValue());
		Bitmap signature = ((SignatureView) form.getFormControlByID(9116).getInnerControl()).getBitmap();
		assertEquals(Color.BLACK, signature.getPixel(0, 20));
	}

	@Test
	public void editsAndSavesARecord() throws Exception {
		openInspections();
		FormActivity form = openInspection("1");
		app.waitFor("values", () -> app.findText("212-555") != null);
		((TextControl) form.getFormControlByID(9101)).getTextView().setText("R. Alvarez Jr");
		((TextControl) form.getFormControlByID(9104)).getTextView().setText("7777");
		app.menu("Save");
		app.waitFor("the confirmation", () -> "Inspection 1 saved.".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor("the list with the change", () -> app.current instanceof ListActivity && app.findText("R. Alvarez Jr") != null);
	}

	@Test
	public void addsARecord() throws Exception {
		openInspections();
		app.menu("New Inspection");
		app.waitFor("the add form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		FormActivity form = (FormActivity) app.current;
		text(form, 9201, "M. Chen");
		text(form, 9205, "Shoulder swept.");
		app.menu("Save");
		app.waitFor("the confirmation", () -> "Inspection 3 added.".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor("the list with the new record", () -> app.current instanceof ListActivity && app.findText("M. Chen") != null);
	}

	@Test
	public void refusesAMissingRequiredField() throws Exception {
		openInspections();
		app.menu("New Inspection");
		app.waitFor("the add form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		text((FormActivity) app.current, 9205, "No inspector given.");
		app.menu("Save");
		assertEquals("You must enter a value for: Inspector", dialogMessage());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private static void text(FormActivity form, int id, String text) {
		((TextControl) form.getFormControlByID(id)).getTextView().setText(text);
	}

	private static String dialogMessage() {
		return String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}
