package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.views.ListBuilderView;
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

	/** Job 18: the association's checklist refuses fewer than its minimum and more than its maximum, and saves a count between. */
	@Test
	@Config(instrumentedPackages = "issue9.associationKeepsItsCounts")
	public void associationKeepsItsCounts() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the crew", () -> app.findText("Dana Whitfield") != null);
		app.tap(app.findText("Dana Whitfield"));
		app.waitFor("the checklist", () -> app.current instanceof AssociationListActivity && app.findText("Tom Becker") != null);
		app.tap(app.findText("Dana Whitfield"));
		app.tap(app.findText("Priya Natarajan"));
		app.menu("Save");
		assertEquals("You must select at least 1 Crew Member.", app.dialogMessage());
		dismissError();
		app.menu("Select All");
		app.back(); // the unsaved-changes prompt: Yes saves
		yes();
		assertEquals("You can select at most 3 Crew Member.", app.dialogMessage());
		dismissError();
		app.menu("Clear All");
		app.tap(app.findText("Tom Becker"));
		app.screenshot("9-association");
		app.back();
		yes();
		app.waitFor("the form", () -> app.current == form);
		assertEquals("4", form.getFormControlByID(9113).getValue());
	}

	/** Job 19: the list builder shows the stored rows, adds a row with the add button and deletes one from its row's menu. */
	@Test
	@Config(instrumentedPackages = "issue9.listBuilderRows")
	public void listBuilderRows() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the values", () -> app.findText("212-555") != null && app.findText("Dana Whitfield") != null);
		ListBuilderControl tasks = (ListBuilderControl) form.getFormControlByID(9114);
		ListBuilderView rows = (ListBuilderView) tasks.getBaseView();
		app.waitFor("the rows", () -> app.findText("Cone setup") != null && app.findText("Sweep") != null);
		app.tap(find(rows.getTitleView(), ImageButton.class, 0));
		app.waitFor("a new row", () -> tasks.getRowCount() == 3);
		EditText added = find(rows, EditText.class, 2);
		added.requestFocus();
		shadowOf(form).setCurrentFocus(added);
		added.setText("Signs posted");
		View sweep = app.findText("Sweep");
		sweep.requestFocus();
		shadowOf(form).setCurrentFocus(sweep); // Robolectric's activity reports only the focus a test gives it
		sweep.showContextMenu();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", String.valueOf(menu.getListView().getItemAtPosition(0)));
		shadowOf(menu).clickOnItem(0);
		app.waitFor("the row gone", () -> app.findText("Sweep") == null);
		app.screenshot("9-list-builder");
		assertEquals("9801~Cone setup^Signs posted;9802~1^", tasks.getValue()); // the new row's box was never set
	}

	/** Job 20: the photo's menu picks a picture from the gallery, takes one with the camera (sent at a quarter size) and clears it. */
	@Test
	@Config(instrumentedPackages = "issue9.imageFromGalleryCameraAndClear")
	public void imageFromGalleryCameraAndClear() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the values", () -> app.findText("212-555") != null);
		AbstractFormElement photo = form.getFormControlByID(9115);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
		Uri picked = Uri.parse("content://media/external/images/media/41");
		shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(64, 48)));
		app.tap(photo.getInnerControl());
		Intent gallery = contextItem("Select Picture");
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertSize(16, 12, photo.getValue());

		app.tap(photo.getInnerControl());
		Intent camera = contextItem("Take Picture");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(png(40, 40));
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		assertSize(10, 10, photo.getValue());

		app.tap(photo.getInnerControl());
		assertNull(contextItem("Clear Picture"));
		assertNull(photo.getValue());
	}

	/** Job 21: the QR field draws its value as a QR code, 70% of the screen's narrower side when no size is set. */
	@Test
	@Config(instrumentedPackages = "issue9.qrFieldDrawsItsValue")
	public void qrFieldDrawsItsValue() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the values", () -> "INSP-1".equals(form.getFormControlByID(9117).getValue()));
		ImageView image = find(form.getFormControlByID(9117).getInnerControl(), ImageView.class, 0);
		Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals("70% of the 360 px wide screen", 252, code.getWidth());
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		assertEquals("INSP-1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	/** Job 22: Save on a contact add screen opens the contact picker; the picked contact fills the form and is sent. */
	@Test
	@Config(instrumentedPackages = "issue9.contactPickerFillsTheForm")
	public void contactPickerFillsTheForm() throws Exception {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		openInspections();
		app.menu("New Crew Contact");
		app.waitFor("the contact form", () -> app.current instanceof FormActivity && app.findText("Phone") != null);
		FormActivity form = (FormActivity) app.current;
		app.menu("Save");
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_URI, pick.getAction() + " " + pick.getData());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Ana Reyes 518-555-0123", form.getFormControlByID(9601).getValue() + " " + form.getFormControlByID(9602).getValue());
		app.waitFor("the confirmation", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Crew Contact \\d+ added\\."));
	}

	/** The device's address book: one contact, Ana Reyes (id 7), with one mobile number. */
	public static class AddressBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			java.util.Map<String, Object> contact = new java.util.HashMap<>();
			contact.put(ContactsContract.Contacts._ID, 7);
			contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ana Reyes");
			contact.put(Phone.NUMBER, "518-555-0123");
			contact.put(Phone.TYPE, Phone.TYPE_MOBILE);
			contact.put(Phone.RAW_CONTACT_ID, 70);
			MatrixCursor cursor = new MatrixCursor(projection);
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : projection)
				row.add(contact.get(column));
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void assertSize(int width, int height, String base64) {
		byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(width + "x" + height, sent.getWidth() + "x" + sent.getHeight());
	}

	/** Picks the item of that title from the context menu shown, and returns the intent it started, if any. */
	private static Intent contextItem(String title) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				break;
			}
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The index-th view of that class inside the view, depth first. */
	private static <T extends View> T find(View in, Class<T> type, int index) {
		java.util.List<T> found = new java.util.ArrayList<>();
		collect(in, type, found);
		return found.get(index);
	}

	private static <T extends View> void collect(View in, Class<T> type, java.util.List<T> found) {
		if (type.isInstance(in))
			found.add(type.cast(in));
		if (in instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) in).getChildCount(); i++)
				collect(((ViewGroup) in).getChildAt(i), type, found);
	}

	/**
	 * Closes the error dialog. Robolectric prepares a managed dialog (its message) only when it first
	 * makes it, a device at each show: so the dialog (BaseActivity's error dialog, id 0) is dropped.
	 */
	private void dismissError() {
		ShadowDialog.getLatestDialog().dismiss();
		app.current.removeDialog(0);
	}

	/** Answers Yes to the dialog shown. */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
