/*
 * These tests open inspection record 1 through the inherited `app` driver and the opening helpers,
 * then work its lookup, crew checklist, task list builder, photo, QR and contact controls. Where a
 * control starts another activity, the test takes the started intent and answers it with
 * `receiveResult`, as the other app would. Control values are read by numeric id through `value`.
 * `contextItem` both picks a dialog item and takes the next started activity from the queue, so
 * each check has to read that intent before anything else starts one. `AddressBook` serves the
 * contact queries of the last test.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbera.NY511.adapter.DataTableAdapter;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.ui.views.SelectableListView;

/** The inspection form's controls that open other screens or the device's parts (record 1, not saved). */
public class InspectionControlsTest extends InspectionForms {
	/** The lookup's pick list narrows by a search, and the picked event is stored. */
	@Test
	@Config(instrumentedPackages = "inspection.lookupSearchesAndPicks")
	public void lookupSearchesAndPicks() throws Exception {
		// `openAlvarez` returns only once the crew name and the QR value have loaded, so the taps
		// below meet a filled form.
		FormActivity form = openAlvarez();
		app.tap(app.findText("Accident on I-87"));
		app.waitFor("the pick list", () -> app.current instanceof LookupSearchActivity && app.findText("Paving") != null);
		app.type(0x04000000 + SelectableListView.SEARCH_BAR_ID, "bridge");
		app.click(0x08000000 + SelectableListView.SEARCH_BAR_ID);
		// Waiting for Paving to disappear shows that the search ran, not just that the wanted row
		// exists.
		app.waitFor("the found event alone", () -> app.findText("Paving") == null && app.findText("Bridge joint") != null);
		app.tap(app.findText("Bridge joint"));
		app.waitFor("the form", () -> app.current == form);
		// The stored value and the display text are joined so one assert checks both: 4 is what
		// the field stores for the picked event.
		assertEquals("4 Bridge joint repair on I-90 near Exit 24", value(form, 9112) + " " + form.getFormControlByID(9112).getDisplayValue());
	}

	/** The association's checklist refuses fewer than its minimum with its message, then saves a valid pick. */
	@Test
	@Config(instrumentedPackages = "inspection.associationKeepsItsMinimum")
	public void associationKeepsItsMinimum() throws Exception {
		FormActivity form = openAlvarez();
		app.tap(app.findText("Dana Whitfield"));
		app.waitFor("the checklist", () -> app.current instanceof AssociationListActivity && app.findText("Tom Becker") != null);
		// These two taps leave the checklist below its minimum, so the first Save is refused with
		// the dialog checked next.
		app.tap(app.findText("Dana Whitfield"));
		app.tap(app.findText("Priya Natarajan"));
		app.menu("Save");
		assertEquals("You must select at least 1 Crew Member.", app.dialogMessage());
		// The refusal dialog is dismissed so that the next tap and menu act on the checklist
		// itself.
		ShadowDialog.getLatestDialog().dismiss();
		app.tap(app.findText("Tom Becker"));
		app.menu("Save");
		app.waitFor("the form", () -> app.current == form);
		assertEquals("4", value(form, 9113));
	}

	/**
	 * The list builder shows the stored rows, adds a row with its button and deletes one from a row's menu;
	 * a stored row with an empty task shows too.
	 */
	@Test
	@Config(instrumentedPackages = "inspection.listBuilderRows")
	public void listBuilderRows() throws Exception {
		FormActivity form = openAlvarez();
		ListBuilderControl tasks = (ListBuilderControl) form.getFormControlByID(9114);
		app.waitFor("the rows", () -> app.findText("Cone setup") != null && app.findText("Sweep") != null);
		// The first image button in the builder's title view adds a row; the count then goes from
		// the two stored rows to 3.
		app.tap(find(tasks.getBaseView().getTitleView(), ImageButton.class).get(0));
		app.waitFor("a new row", () -> tasks.getRowCount() == 3);
		// `find` walks the views in tree order, so index 2 is the third row's editor, the one just
		// added.
		EditText added = find(tasks.getBaseView(), EditText.class).get(2);
		focus(form, added);
		added.setText("Signs posted");
		View sweep = app.findText("Sweep");
		// The row's context menu acts on the focused row, and Robolectric reports only the focus
		// that `focus` sets.
		focus(form, sweep);
		sweep.showContextMenu();
		// Delete starts no activity, so `contextItem` returns null.
		assertNull(contextItem("Delete"));
		app.waitFor("the row gone", () -> app.findText("Sweep") == null);
		app.screenshot("inspection-list-builder");
		// Each column id is followed by `~` and then its row values, each ending in `^` except the
		// last; columns are split by `;`. Column 9801 holds "Cone setup" and "Signs posted".
		// Column 9802 holds 1 for Cone setup and nothing for the new row.
		assertEquals("9801~Cone setup^Signs posted;9802~1^", value(form, 9114)); // the new row's box never set
		app.back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // don't save
		app.waitFor("the inspections", () -> app.current instanceof ListActivity);
		FormActivity walsh = openInspection("P. Walsh");
		waitForValues(walsh, "Joint sealed.");
		// P. Walsh's stored row has an empty task, and it is still counted as one row.
		assertEquals("1 9801~;9802~1", ((ListBuilderControl) walsh.getFormControlByID(9114)).getRowCount() + " " + value(walsh, 9114));
	}

	/** While a filter shows only Sweep, deleting the row shown takes Sweep out of the tasks' table, not Cone setup. */
	@Test
	@Config(instrumentedPackages = "inspection.filteredListBuilderRows")
	public void filteredListBuilderRows() throws Exception {
		FormActivity form = openAlvarez();
		ListBuilderControl tasks = (ListBuilderControl) form.getFormControlByID(9114);
		app.waitFor("the rows", () -> app.findText("Sweep") != null);
		DataTableAdapter rows = ((ListGridView) tasks.getBaseView()).getDataTableAdapter();
		rows.setLocalSearchMode(Enums.ELocalSearchMode.SEARCH_ON_ALL_FIELDS);
		// The filter leaves Sweep as the only visible row, so index 0 below is Sweep, while index
		// 0 of the unfiltered table is Cone setup.
		assertTrue(rows.setFilter("Sweep", null));
		rows.removeItemAt(0);
		String left = rows.getFirstDataTable().getAllRows().toString();
		// The table's contents are the assert's message, so a failure shows which row was removed.
		assertTrue(left, left.contains("Cone setup") && !left.contains("Sweep"));
	}

	/** The photo's menu picks a gallery picture, takes a camera picture (each sent at a quarter size) and clears it. */
	@Test
	@Config(instrumentedPackages = "inspection.imageFromGalleryCameraAndClear")
	public void imageFromGalleryCameraAndClear() throws Exception {
		FormActivity form = openAlvarez();
		View photo = form.getFormControlByID(9115).getInnerControl();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Uri picked = Uri.parse("content://media/external/images/media/41");
		// The picked URI resolves to a 64x48 PNG, which is checked after the quarter-size
		// reduction.
		shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(64, 48)));
		app.tap(photo);
		Intent gallery = contextItem("Select Picture");
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// Each side is divided by four: 64x48 gives 16x12 here, and the 40x40 camera picture gives
		// 10x10 below.
		assertEquals("16x12", size(value(form, 9115)));
		app.tap(photo);
		Intent camera = contextItem("Take Picture");
		// The camera writes to the file named in the intent's EXTRA_OUTPUT, so the test writes the
		// PNG there and then answers with no result data.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(png(40, 40)); // what the camera writes
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("10x10", size(value(form, 9115)));
		app.tap(photo);
		contextItem("Clear Picture");
		// Clearing the picture leaves the field with no value at all, not an empty string.
		assertNull(value(form, 9115));
	}

	/**
	 * The QR field draws its value as a QR code, 70% of the screen's width when no size is set;
	 * a value too long for a code shows the failure, once, when the form gets its values.
	 */
	@Test
	@Config(instrumentedPackages = "inspection.qrFieldDrawsItsValue")
	public void qrFieldDrawsItsValue() throws Exception {
		FormActivity form = openAlvarez();
		// The code's bitmap is read from the first image view inside the QR control.
		Bitmap code = ((BitmapDrawable) find(form.getFormControlByID(9117).getInnerControl(), ImageView.class).get(0).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
		// Decoding the pixels with ZXing's `QRCodeReader` proves that the picture encodes the
		// field's value, not just that some image was drawn.
		assertEquals("252 INSP-1", code.getWidth() + " " + new QRCodeReader().decode(read).getText());
		// A value that fits in a code raises no failure dialog.
		assertNull(app.dialogMessage());
		app.back();
		FormActivity tooLong = openInspection("P. Walsh");
		// The failure can be checked only once the 3014-character value has reached the field.
		app.waitFor("the too-long value", () -> value(tooLong, 9117) != null && value(tooLong, 9117).length() == 3014);
		assertEquals("Unable to generate the QR code.", app.dialogMessage());
		app.waitFor("the other inspections", () -> app.findText("K. Osei") != null);
		// Counting every alert dialog shown with that message proves it appeared once, not again
		// when the values were applied a second time.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
			&& "Unable to generate the QR code.".equals(String.valueOf(((TextView) shown.findViewById(android.R.id.message)).getText()))).count());
	}

	/**
	 * Save on a contact add screen opens the contact picker; the picked contact fills the form and is inserted.
	 * On a screen that adds a device contact, Save opens the address book's new contact; the newest contact fills it.
	 */
	@Test
	@Config(instrumentedPackages = "inspection.contactPickerFillsTheForm")
	public void contactPickerFillsTheForm() throws Exception {
		// Registering `AddressBook` under the contacts authority sends the form's Contacts URI
		// queries to it.
		Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
		openInspections();
		app.menu("New Crew Contact");
		app.waitFor("the contact form", () -> app.current instanceof FormActivity && app.findText("Phone") != null);
		FormActivity form = (FormActivity) app.current;
		app.menu("Save");
		// On this screen Save starts the contact picker instead of storing the form.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK + " " + Contacts.CONTENT_URI, pick.getAction() + " " + pick.getData());
		// A picked contact that the address book no longer holds fills nothing and says so.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "9")));
		// Contact 9 gives an empty cursor from `AddressBook`, so the form shows this message and
		// fills nothing.
		assertEquals("The contact does not exist.", ShadowToast.getTextOfLatestToast());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
		assertEquals("Ana Reyes 518-555-0123", value(form, 9601) + " " + value(form, 9602));
		app.waitFor("the confirmation", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Crew Contact \\d+ added\\."));

		// The first confirmation is kept so that the later wait can tell a new toast apart from
		// this one.
		String picked = ShadowToast.getTextOfLatestToast();
		app.waitFor("the list", () -> app.current instanceof ListActivity);
		app.menu("Add Crew Contact");
		app.waitFor("the contact form", () -> app.current instanceof FormActivity && app.current != form && app.findText("Phone") != null);
		FormActivity adding = (FormActivity) app.current;
		app.menu("Save");
		Intent insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT + " " + Contacts.CONTENT_URI, insert.getAction() + " " + insert.getData());
		// The insert answer carries no data, so the form fills from the address book's newest
		// contact.
		shadowOf(adding).receiveResult(insert, Activity.RESULT_OK, null);
		assertEquals("Ana Reyes 518-555-0123", value(adding, 9611) + " " + value(adding, 9612));
		app.waitFor("the confirmation", () -> !picked.equals(ShadowToast.getTextOfLatestToast())
			&& String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Crew Contact \\d+ added\\."));
	}

	/** The device's address book: one contact, Ana Reyes (id 7), with one mobile number; another contact's URI finds none. */
	public static class AddressBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The provider knows these columns only; any other projected column is returned as
			// null.
			List<String> columns = List.of(Contacts._ID, Contacts.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.RAW_CONTACT_ID);
			// The contact's values are listed in the same order as `columns`, so `indexOf` finds
			// each value.
			Object[] contact = {7, "Ana Reyes", "518-555-0123", Phone.TYPE_MOBILE, 70}, row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = columns.contains(projection[i]) ? contact[columns.indexOf(projection[i])] : null;
			MatrixCursor cursor = new MatrixCursor(projection);
			// A single-contact path other than contact 7 gets an empty cursor; any other path,
			// such as the whole contact list, gets Ana Reyes.
			if (!uri.getPath().matches("/contacts/\\d+") || uri.getPath().equals("/contacts/7"))
				cursor.addRow(row);
			return cursor;
		}

		/**
		 * The remaining operations do nothing, since the tests only ever query.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Opens the inspection list and then R. Alvarez's record, and returns once its crew name and
	 * its QR value "INSP-1" are shown.
	 */
	private FormActivity openAlvarez() throws Exception {
		openInspections();
		FormActivity form = openInspection("R. Alvarez");
		app.waitFor("the values", () -> app.findText("Dana Whitfield") != null && "INSP-1".equals(value(form, 9117)));
		return form;
	}

	/**
	 * Reads the value that the form control with that id holds now.
	 */
	private static String value(FormActivity form, int id) {
		return form.getFormControlByID(id).getValue();
	}

	/** Focuses the view; Robolectric's activity reports only the focus a test gives it. */
	static void focus(FormActivity form, View view) {
		view.requestFocus();
		shadowOf(form).setCurrentFocus(view);
	}

	/**
	 * Builds a blank ARGB image of the given size and encodes it as PNG, so the tests control the
	 * picture's size and nothing else.
	 */
	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Turns the Base64 value that the form stores for a picture back into its image size, such as
	 * "16x12".
	 */
	private static String size(String base64) {
		byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		return sent.getWidth() + "x" + sent.getHeight();
	}

	/** Picks the item of that title from the context menu shown; returns the intent it started, if any. */
	static Intent contextItem(String title) {
		// The menu is the most recent alert dialog, so it must be the one shown just before this
		// call.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				// If no item has the title, nothing is clicked, but the next started activity is
				// still taken from the queue.
				shadowOf(menu).clickOnItem(i);
				break;
			}
		// The main looper runs first so that the click's handlers have started their activity
		// before the queue is read.
		ShadowLooper.idleMainLooper();
		// Robolectric returns null when no activity started, and it takes the intent off the
		// queue, so later reads see the next one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Collects `in` and its descendants of that type, depth first with each parent before its
	 * children, so indexes follow the on-screen tree order.
	 */
	static <T extends View> List<T> find(View in, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(in))
			found.add(type.cast(in));
		if (in instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) in).getChildCount(); i++)
				found.addAll(find(((ViewGroup) in).getChildAt(i), type));
		return found;
	}
}
