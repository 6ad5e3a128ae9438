package com.torbera.NY511;

import static com.torbera.NY511.Issue9ControlsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.ui.views.SignatureView;

/** Editing and saving: each control takes a new value, Save sends them (op U), and the reopened record shows them. */
public class Issue9EditTest extends InspectionForms {
	/** Inspection 3, changed in each editable control type (others read 1 and 2). */
	@Test
	public void editsAndSavesARecord() throws Exception {
		openInspections();
		FormActivity form = openInspection("T. Brandt");
		ListBuilderControl tasks = (ListBuilderControl) form.getFormControlByID(9114);
		// The pick list shows the lookup's own rows, loaded with the name of its event.
		app.waitFor("values", () -> app.findText("Disabled vehicle") != null && ((ListGridView) tasks.getBaseView()).getDataTableAdapter().getFirstDataTable() != null);
		app.tap(app.findText("Disabled vehicle"));
		app.waitFor("the pick list", () -> app.current instanceof LookupSearchActivity && app.findText("Bridge joint") != null);
		app.tap(app.findText("Bridge joint"));
		app.waitFor("the form", () -> app.current == form && app.findText("Refreshing") == null);
		int[] ids = {9101, 9102, 9103, 9104, 9120, 9105, 9106, 9108, 9109, 9110, 9112, 9113, 9114};
		String[] typed = {"T. Brandt-Ruiz", "315-555-0199", "3", "8642", "Shoulder closed."};
		for (int i = 0; i < typed.length; i++)
			text(form, ids[i], typed[i]);
		app.tap(form.getFormControlByID(9105).getInnerControl());
		AlertDialog picker = dialog(form, 9106);
		find(picker.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2026, 2, 14);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.tap(form.findViewById(0x02000000 + 9107)); // the Findings region's title opens it
		// Robolectric shows no spinner drop-down: choices set on the spinners.
		((Spinner) form.getFormControlByID(9108).getInnerControl()).setSelection(2); // Damaged
		ShadowLooper.idleMainLooper();
		((Spinner) form.getFormControlByID(9109).getInnerControl()).setSelection(2); // Cracking, from Damaged's list
		AlertDialog hazards = dialog(form, 9110);
		shadowOf(hazards).clickOnItem(0);
		shadowOf(hazards).clickOnItem(2);
		hazards.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.tap(app.findText("Luis Ortega"));
		app.waitFor("the checklist", () -> app.current instanceof AssociationListActivity && app.findText("Tom Becker") != null);
		app.tap(app.findText("Tom Becker"));
		app.menu("Save");
		app.waitFor("the form", () -> app.current == form);
		app.tap(find(tasks.getBaseView().getTitleView(), ImageButton.class).get(0));
		app.waitFor("a new row", () -> tasks.getRowCount() == 1);
		EditText task = find(tasks.getBaseView(), EditText.class).get(0);
		focus(form, task);
		task.setText("Close lane");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Uri picked = Uri.parse("content://media/42");
		shadowOf(form.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png(64, 48)));
		dialog(form, 9115);
		shadowOf(form).receiveResult(contextItem("Select Picture"), Activity.RESULT_OK, new Intent().setData(picked));
		View signature = form.getFormControlByID(9116).getInnerControl();
		int[] at = new int[2];
		signature.getLocationInWindow(at);
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10, 10}, {MotionEvent.ACTION_MOVE, 60, 30}, {MotionEvent.ACTION_UP, 60, 30}})
			signature.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], at[0] + touch[1], at[1] + touch[2], 0));
		app.menu("Save");
		app.waitFor("the confirmation", () -> "Inspection 3 saved.".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor("the list with the change", () -> app.current instanceof ListActivity && app.findText("T. Brandt-Ruiz") != null);

		FormActivity again = openInspection("T. Brandt-Ruiz");
		app.waitFor("the values", () -> app.findText("Tom Becker") != null && app.findText("Close lane") != null);
		app.screenshot("9-edited-inspection");
		StringBuilder values = new StringBuilder();
		for (int id : ids)
			values.append(again.getFormControlByID(id).getValue()).append('|');
		assertEquals("T. Brandt-Ruiz|315-555-0199|3|8642|Shoulder closed.|1|639091188000000000|DMG|CRK|DEB,OIL|4|2,4|9801~Close lane;9802~|", values.toString());
		assertEquals("16x12", shownSize(again, 9115)); // the picked photo as the app sent it, scaled down
		assertEquals(0xFF000000, ((SignatureView) again.getFormControlByID(9116).getInnerControl()).getBitmap().getPixel(35, 20)); // on the stroke

		// The reopened record saves again with a hazard taken off: the hazards it was given (their names) are still its own.
		app.tap(again.findViewById(0x02000000 + 9107)); // the Findings region opens again
		AlertDialog fewer = dialog(again, 9110);
		shadowOf(fewer).clickOnItem(0);
		fewer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		int toasts = ShadowToast.shownToastCount();
		app.menu("Save");
		app.waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts || app.dialogMessage() != null);
		assertEquals("Inspection 3 saved.", app.dialogMessage() != null ? app.dialogMessage() : ShadowToast.getTextOfLatestToast());
	}

	/** Taps the control until its dialog or menu shows: a first touch may only focus it. */
	private AlertDialog dialog(FormActivity form, int id) {
		for (int i = 0; i < 2 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
			app.tap(form.getFormControlByID(id).getInnerControl());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
