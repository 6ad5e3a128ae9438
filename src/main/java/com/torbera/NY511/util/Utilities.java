/*
 * Static helpers with no state of their own beyond compiled patterns and date masks. The macro
 * replacers share MACRO_PATTERN and getGlobalMacroValue, so a name resolves the same way in
 * labels, upload defaults and local SQL. Date macros, local SQL binds and applyMpFormat all
 * exchange times as ticks through mpTime, and date text goes through parseDate. The pixel, image
 * and contact helpers reach the platform through AppController's context on every call, so they
 * need the app to be started.
 */
package com.torbera.NY511.util;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.User;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.configobjects.ConfigBase;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.sqlite.QueryAndBinds;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.TimeMacroEnum;
import com.torbera.NY511.ui.TimeMacroPartEnum;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: reading values as the config and the server store them,
 * pixel scaling, view positions, Base64 and streams, URLs the app builds and receives, images and
 * the '#name#' macros of labels, local SQL and upload defaults.
 */
public final class Utilities {

	/**
	 * A macro is a name between two '#' with no white space or quote in it, so "'#FF0000'" in SQL
	 * or "Call #1 or #2" in a label is left alone.
	 */
	private static final Pattern MACRO_PATTERN = Pattern.compile("#([^#\\s'\"]+)#");

	/**
	 * One offset after a date macro, e.g. "+ 2 week" or "-1 day"; the part is a TimeMacroPartEnum
	 * name.
	 */
	private static final Pattern DATE_OFFSET_PATTERN = Pattern.compile("([+-])\\s*(\\d+)\\s*([A-Za-z]+)\\s*");

	/**
	 * The international smart time: 24-hour time today, day/month this year, the full date before.
	 */
	private static final String MASK_SMART_TIME_INTL = Constants.FMT_SMART_TIME_INTL_LOCAL + "|HH:mm|dd/MM|d/M/yyyy";

	/**
	 * Date texts timeFromString understands, most specific first, since a pattern also accepts a
	 * text that goes on after it.
	 */
	private static final String[] DATE_PATTERNS = { "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	private Utilities() {
	}

	// ---------------------------------------------------------------------------------------
	// Values as the config and the server store them

	/**
	 * Null, empty or non-numeric text such as "12a" gives 0, by ConfigBase.getInt's rule.
	 */
	public static int IntValue(String value) {
		return ConfigBase.getInt(value, 0);
	}

	/**
	 * Ticks or milliseconds; null or non-numeric text gives 0.
	 */
	public static long longValue(String value) {
		long result = 0;
		if (value != null && value.length() > 0) {
			try {
				// Example: "637000000000000000" fits in a long though it would overflow an int;
				// text beyond the long range throws NumberFormatException and so gives 0 too.
				result = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// keep 0
			}
		}
		return result;
	}

	/**
	 * Null or non-numeric text gives 0, which callers read as missing.
	 */
	public static float floatValue(String value) {
		float result = 0;
		if (value != null && value.length() > 0) {
			// Float.parseFloat trims white space and takes forms such as "1e3" or "NaN"; "NaN"
			// gives NaN, not 0.
			try {
				result = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				// keep 0
			}
		}
		return result;
	}

	/**
	 * "1" and "true" (any case) are true; null and anything else, "0" and "false" included, are
	 * false. Booleans are stored both ways: as "1"/"0" (check boxes, getBooleanString) and as
	 * String.valueOf(boolean) (the crash flag).
	 */
	public static boolean BooleanValue(String value) {
		return Constants.ONE.equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * "1" or "0", read back by BooleanValue.
	 */
	public static String getBooleanString(boolean value) {
		return value ? Constants.ONE : Constants.ZERO;
	}

	/**
	 * An optional '-' and at least one digit, of any length, so tick values count too.
	 */
	public static boolean isInt(String value) {
		if (value == null) {
			return false;
		}
		// Example: "-" has length 1, no more than start, so false; "-12" is true; "+5" and " 5"
		// are false. Character.isDigit also accepts non-ASCII digits.
		int start = value.startsWith("-") ? 1 : 0;
		if (value.length() <= start) {
			return false;
		}
		for (int i = start; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Equal texts, or both null.
	 */
	public static boolean equals(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Position of the name in the array, or -1 (also for a null array).
	 */
	public static int indexOf(String value, String[] values) {
		// List.indexOf compares with equals and allows null, so a null value finds the first null
		// entry.
		return values == null ? -1 : Arrays.asList(values).indexOf(value);
	}

	public static String prettyPrint(String[] values) {
		// A null array gives the text "null".
		return Arrays.toString(values);
	}

	public static String getDigitsFromString(String value) {
		// Example: "(123) 456-7890" gives "1234567890"; null gives "".
		StringBuilder sb = new StringBuilder();
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				if (Character.isDigit(value.charAt(i))) {
					sb.append(value.charAt(i));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A new map with the entries of both; the second wins. Either may be null.
	 */
	public static Map<String, String> mergeMaps(Map<String, String> first, Map<String, String> second) {
		// A new HashMap on every call, so callers can change the result without touching either
		// input.
		HashMap<String, String> result = new HashMap<String, String>();
		if (first != null) {
			result.putAll(first);
		}
		if (second != null) {
			result.putAll(second);
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// Config cursor columns, read by name

	/**
	 * A missing column or a NULL gives null.
	 */
	public static String getColumnStringValue(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		// Both an absent column (index -1) and a NULL give null, so callers need only one check.
		return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
	}

	/**
	 * A missing column or a NULL gives 0.
	 */
	public static int getColumnIntValue(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		// A stored 0 and a missing value look the same to callers.
		return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
	}

	/**
	 * A missing column or a NULL gives null.
	 */
	public static byte[] getColumnBinaryValue(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		return (index < 0 || cursor.isNull(index)) ? null : cursor.getBlob(index);
	}

	// ---------------------------------------------------------------------------------------
	// Pixels and views

	private static DisplayMetrics getDisplayMetrics() {
		return AppController.getAppContext().getResources().getDisplayMetrics();
	}

	/**
	 * Density-independent pixels to pixels, rounded as PyxisGestureListener does.
	 */
	public static int getScaledPixels(int dip) {
		return getScaledPixels((float) dip);
	}

	public static int getScaledPixels(float dip) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: at density 1.5,
		// 11 dip is 16.5 + 0.5 = 17.
		return (int) (dip * getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Pixels back to density-independent pixels.
	 */
	public static int getUnscaledPixels(int pixels) {
		// Example at density 2: 25 pixels is 12.5 + 0.5, cast to 13.
		return (int) (pixels / getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Font points are sized as at 160 dpi and scaled with the screen density like any other size,
	 * not with the user's font scale.
	 */
	public static int getPixelsFromPoints(int points) {
		// COMPLEX_UNIT_DIP multiplies by the density only: at density 2, 12 points give 24 pixels.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, points, getDisplayMetrics()));
	}

	/**
	 * Sets the base text size in points; 0 or less (app property 138 unset) keeps the view's own
	 * size.
	 */
	public static void setFontSize(TextView target, int points) {
		if (points > 0) {
			// The size is passed as COMPLEX_UNIT_PX so the TextView adds no scaling of its own on
			// top.
			target.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelsFromPoints(points));
		}
	}

	public static void setFontSize(Paint target, int points) {
		if (points > 0) {
			// Paint.setTextSize takes pixels directly.
			target.setTextSize(getPixelsFromPoints(points));
		}
	}

	/**
	 * The height the view takes in its layout, its vertical margins included; 0 for a null or GONE
	 * view. Before layout the measured height is used.
	 */
	public static int getRelativeLayoutHeight(View view) {
		if (view == null || view.getVisibility() == View.GONE) {
			return 0;
		}
		int height = view.getHeight();
		// A view not yet laid out reports 0, so the measured height is used instead; a view that
		// is really 0 high after layout takes this path as well.
		if (height == 0) {
			height = view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Only margin-aware layout params add margins; plain LayoutParams add nothing.
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			height += margins.topMargin + margins.bottomMargin;
		}
		return height;
	}

	public static int getViewAbsoluteTop(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1];
	}

	public static int getViewAbsoluteBottom(View view) {
		// Top and bottom are screen positions from getLocationOnScreen, not offsets inside the
		// parent.
		return getViewAbsoluteTop(view) + view.getHeight();
	}

	public static int getViewAbsoluteLeft(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[0];
	}

	/**
	 * The nearest ancestor of the view that is an instance of the class, or null.
	 */
	public static ViewParent getParent(Class<?> parentClass, View view) {
		// Only ancestors are tested, never the view itself; the walk stops once getParent returns
		// null.
		ViewParent parent = view == null ? null : view.getParent();
		while (parent != null && !parentClass.isInstance(parent)) {
			parent = parent.getParent();
		}
		return parent;
	}

	/**
	 * With orNewer the running API level must be at least the given one, otherwise exactly it.
	 */
	public static boolean isOSVersionCompatible(int apiLevel, boolean orNewer) {
		// Example on API 14: (11, true) gives true, (11, false) gives false.
		return orNewer ? Build.VERSION.SDK_INT >= apiLevel : Build.VERSION.SDK_INT == apiLevel;
	}

	// ---------------------------------------------------------------------------------------
	// Base64, streams and images

	/**
	 * Standard Base64 on one line (the text serves as a cache key and a request value).
	 */
	public static String toBase64String(byte[] bytes) {
		// NO_WRAP leaves out the line breaks that the DEFAULT flag puts in every 76 characters.
		return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * The inverse of toBase64String. The decoder passes over characters outside Base64, such as the
	 * '~' Encrypt puts for '='. Text that is not Base64 gives null, so a caller such as
	 * Encrypt.decrypt falls back to the text it was given.
	 */
	public static byte[] fromBase64String(String text) {
		try {
			// android.util.Base64 reports bad padding or length with IllegalArgumentException,
			// which is caught here.
			return text == null ? null : Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] readDataFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		return out.toByteArray();
	}

	/**
	 * Reads the stream to its end. The length (the content length, or -1) only sizes the buffer: a
	 * gzip stream gives more bytes than the length counts.
	 */
	public static byte[] readDataFromStream(BufferedInputStream in, int length) throws IOException {
		// Example: a gzip body of 1,200 bytes that unpacks to 5,000 starts the buffer at 1,200 and
		// lets it grow; a length of -1 starts it at 8,192.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 8192);
		copyStream(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies the stream to its end into the file, which is complete on return. The length is not
	 * needed, for the same reason as above.
	 */
	public static void readDataFromStream(BufferedInputStream in, int length, FileOutputStream out) throws IOException {
		copyStream(in, out);
		// Neither the stream nor the file is closed here; that is left to the caller.
		out.flush();
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// Copies 8 KB at a time until read reports the end of the stream with -1; neither stream
		// is closed.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Null when the bytes are not an image.
	 */
	public static Bitmap decodeImage(byte[] bytes) {
		return decodeImage(bytes, true);
	}

	/**
	 * With purgeable the system may drop the pixels under memory pressure and decode them again
	 * when drawn; the images kept in the config caches are decoded without it.
	 */
	public static Bitmap decodeImage(byte[] bytes, boolean purgeable) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = purgeable;
		// inInputShareable only matters together with inPurgeable, so both follow the same flag.
		options.inInputShareable = purgeable;
		// decodeByteArray returns null when the bytes are no image it can read, and callers take
		// that as no image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * Null when the text is not Base64 of an image.
	 */
	public static Bitmap decodeImageFromBase64(String text) {
		try {
			// Text that is not Base64 already reaches decodeImage as null and so gives null.
			return decodeImage(fromBase64String(text));
		} catch (IllegalArgumentException e) {
			PyxisLog.w("Pyxis", "Image data is not Base64", e);
			return null;
		}
	}

	/**
	 * The name says in the log which bitmap the memory ran out for.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config, String name) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			PyxisLog.e("Pyxis", "Out of memory creating bitmap " + name + " (" + width + "x" + height + ")");
			// The error is logged with its size and then thrown again, so the caller still has to
			// deal with running out of memory.
			throw e;
		}
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter, String name) {
		try {
			return Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
		} catch (OutOfMemoryError e) {
			PyxisLog.e("Pyxis", "Out of memory creating bitmap " + name + " (" + width + "x" + height + ")");
			throw e;
		}
	}

	/**
	 * Frees a bitmap that is no longer drawn.
	 */
	public static void clearBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			// The isRecycled check makes a second call harmless; a recycled bitmap must not be
			// drawn again.
			bitmap.recycle();
		}
	}

	// ---------------------------------------------------------------------------------------
	// URLs

	/**
	 * UTF-8 form encoding of one key or value; null gives "".
	 */
	public static String formValueEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Form encoding writes a space as '+' and reserved characters as %XX, so "a b&c"
			// becomes "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Is the text (a scanned QR code) a web address, with or without its scheme?
	 */
	public static boolean isURL(String text) {
		// White space around the scanned text is trimmed; the whole text must match, so a web
		// address inside other text fails.
		return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
	}

	/**
	 * The query of the URL, decoded in UTF-8 as formValueEncode encodes it (the platform decodes
	 * each %XX as one character); keys and values are kept as given.
	 */
	private static UrlQuerySanitizer parseURL(String url) {
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer() {
			@Override
			public String unescape(String string) {
				try {
					// URLDecoder turns '+' into a space and reads each run of %XX as UTF-8 bytes,
					// so "caf%C3%A9" gives "café".
					return URLDecoder.decode(string, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return super.unescape(string);
				} catch (IllegalArgumentException e) {
					// a '%' not followed by two hex digits
					return super.unescape(string);
				}
			}
		};
		// Any parameter name is accepted without being registered, and its value passes a
		// sanitizer that only drops NUL, so values reach callers almost unchanged.
		sanitizer.setAllowUnregisteredParamaters(true);
		sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
		if (url != null) {
			// A null URL skips parsing, which leaves the parameter list empty.
			sanitizer.parseUrl(url);
		}
		return sanitizer;
	}

	/**
	 * The query parameters of the URL, in order; none for a null URL or one without a query.
	 */
	public static List<UrlQuerySanitizer.ParameterValuePair> getAttributesFromURL(String url) {
		return parseURL(url).getParameterList();
	}

	/**
	 * The service page of a URL the app built, e.g. "mdmController.aspx" for
	 * "http://host/mdmController.aspx?action=12&": the URL without the base URI and the query.
	 */
	public static String parseServiceFromURL(String url) {
		String service = url;
		String baseURI = BaseConfig.getBaseURI();
		if (baseURI != null && service.startsWith(baseURI)) {
			service = service.substring(baseURI.length());
		}
		int query = service.indexOf('?');
		if (query >= 0) {
			service = service.substring(0, query);
		}
		return service;
	}

	/**
	 * The screen ID, sent as "action" (see DataServerRequest.getScreenID); null when absent.
	 */
	public static String parseScreenFromURL(String url) {
		return parseURL(url).getValue("action");
	}

	/**
	 * The "ViewID" value; null when absent.
	 */
	public static String parseViewFromURL(String url) {
		return parseURL(url).getValue(Constants.VIEW_ID);
	}

	/**
	 * A scanned code of "name=value" pairs joined by '&' (the form of a URL query, with or without
	 * what comes before its '?') gives a table of one row with a String column per name. Any other
	 * text gives a table without rows.
	 */
	public static DataTable parseQRScanResults(String contents) {
		DataTable table = new DataTable();
		// Text without '=' is not parsed and gives a table with no columns either.
		if (contents != null && contents.indexOf('=') >= 0) {
			// A '?' is put in front when the text has none, so the whole text is read as a query:
			// "id=5&name=A" becomes "?id=5&name=A", which gives columns id and name and one row
			// holding 5 and A.
			List<UrlQuerySanitizer.ParameterValuePair> pairs = getAttributesFromURL(contents.indexOf('?') >= 0 ? contents : "?" + contents);
			for (UrlQuerySanitizer.ParameterValuePair pair : pairs) {
				DataTableColumn column = table.newColumn();
				column.setName(pair.mParameter);
				column.setDataType(DataTableColumn.TYPE_STRING);
			}
			if (pairs.size() > 0) {
				DataTableRow row = table.newRow();
				for (int i = 0; i < pairs.size(); i++) {
					// Cells are set by position, in the same order the columns were created; a
					// repeated name gives two columns.
					row.cellAtIndex(i).setValue(pairs.get(i).mValue);
				}
			}
		}
		return table;
	}

	// ---------------------------------------------------------------------------------------
	// Context values and tables

	/**
	 * The context a screen is opened with from the first row of the table; the screen's primary
	 * key takes that row's value of the same column. Null for a table without rows or a null
	 * screen.
	 */
	public static ContextValues buildContextForScreen(DataTable dt, Screen screenConfig) {
		if (dt == null || dt.getRowCount() == 0) {
			return null;
		}
		// Stays empty when the screen config has no entity or no primary column.
		String primaryKey = "";
		if (screenConfig != null && screenConfig.getEntity() != null
				&& screenConfig.getEntity().getPrimaryColumn() != null) {
			primaryKey = screenConfig.getEntity().getPrimaryColumn();
		}

		// Only row 0 is used.
		DataTableRow row = dt.getRow(0);
		return row.getContextValuesObject(null, primaryKey, row.valueAtColumn(primaryKey), screenConfig);
	}

	/**
	 * Prefills the table from the parent context: a context column the table lacks is added, and
	 * every row's empty cell of it takes the context value. Values the server sent stay.
	 */
	public static void mergeContextsIntoDataTable(DataTable table, ContextValues values) {
		String[] names = values.getAllColumnNames();
		// A context without column names leaves the table unchanged.
		if (names == null) {
			return;
		}
		for (String name : names) {
			String value = values.getValue(name);
			int index = table.getColumnIndex(name);
			// A missing column gets a cell in every row holding the context value; an existing
			// column gets the value only in cells that are null or empty.
			if (index < 0) {
				DataTableColumn column = table.newColumn();
				column.setName(name);
				column.setLabel(values.getLabel(values.getIndex(name)));
				column.setDataType(DataTableColumn.TYPE_STRING);
				for (DataTableRow row : table.getAllRows()) {
					// Each cell is created at the new column's own index, so every row lines up
					// with the new column.
					row.newCell(column.getIndex()).setValue(value);
				}
			}
			else {
				for (DataTableRow row : table.getAllRows()) {
					DataTableCell cell = row.cellAtIndex(index);
					// A row with no cell at that index is skipped.
					if (cell != null && (cell.getValue() == null || cell.getValue().length() == 0)) {
						cell.setValue(value);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Macros

	/**
	 * The value of a macro that means the same everywhere (Constants.MACRO_*, matched in any case),
	 * or null for any other name. LastSyncTime is ticks for data and display text otherwise.
	 */
	private static String getGlobalMacroValue(String name, boolean forData) {
		// Names are compared one after another, case ignored, and the first match wins; the user
		// and device are read afresh on every call, so no value is kept between calls.
		User user = User.Current();
		if (Constants.MACRO_USER_ID.equalsIgnoreCase(name) || Constants.MACRO_ENT_USER_ID.equalsIgnoreCase(name)) {
			// The client knows one user ID, the one the login reply gave.
			return user.getUserID();
		}
		if (Constants.MACRO_APP_ID.equalsIgnoreCase(name)) {
			return Integer.toString(user.getAuthenticatedAppID());
		}
		if (Constants.MACRO_FIRST_NAME.equalsIgnoreCase(name)) {
			return user.getFirstName();
		}
		if (Constants.MACRO_LAST_NAME.equalsIgnoreCase(name)) {
			return user.getLastName();
		}
		if (Constants.MACRO_DEVICE_ID.equalsIgnoreCase(name)) {
			return Device.getInstance().getDeviceId();
		}
		// The time zone values are the ones the login request sends.
		if (Constants.MACRO_TIMEZONE_OFFSET.equalsIgnoreCase(name)) {
			// getRawOffset is milliseconds east of UTC without daylight saving, e.g. -18000000 for
			// a zone five hours behind.
			return Integer.toString(TimeZone.getDefault().getRawOffset());
		}
		if (Constants.MACRO_USE_DAYLIGHT_TIME.equalsIgnoreCase(name)) {
			// "1" when the zone has daylight saving at all, not only while it is in force.
			return getBooleanString(TimeZone.getDefault().getDSTSavings() > 0);
		}
		if (Constants.MACRO_SNAPSHOT_TIMESTAMP.equalsIgnoreCase(name)) {
			// The whole macro text goes to FormFactory with forData, so the snapshot time comes
			// out in the same form as the local macros.
			return FormFactory.replaceLocalMacros("#" + Constants.MACRO_SNAPSHOT_TIMESTAMP + "#", forData);
		}
		if (Constants.MACRO_PLATFORM.equalsIgnoreCase(name)) {
			return BaseConfig.getPlatform();
		}
		if (Constants.MACRO_MODEL.equalsIgnoreCase(name)) {
			return Build.MODEL;
		}
		if (Constants.MACRO_OS_VERSION.equalsIgnoreCase(name)) {
			return Build.VERSION.RELEASE;
		}
		if (Constants.MACRO_SCREEN_WIDTH.equalsIgnoreCase(name)) {
			return Integer.toString(Device.getInstance().getScreenWidth());
		}
		if (Constants.MACRO_SCREEN_HEIGHT.equalsIgnoreCase(name)) {
			return Integer.toString(Device.getInstance().getScreenHeight());
		}
		if (Constants.MACRO_CARRIER_TYPE.equalsIgnoreCase(name)) {
			return Device.getInstance().getNetworkType();
		}
		if (Constants.MACRO_CARRIER_NAME.equalsIgnoreCase(name)) {
			return Device.getInstance().getNetworkName();
		}
		return null;
	}

	/**
	 * Replaces each global macro in the text; other '#' text stays.
	 */
	private static String replaceGlobalMacros(String text, boolean forData) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = MACRO_PATTERN.matcher(text);
		while (matcher.find()) {
			String value = getGlobalMacroValue(matcher.group(1), forData);
			// quoteReplacement keeps any '$' or '\' in a value literal; without it
			// appendReplacement would read them as group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		// appendTail adds the text after the last match, so text without macros comes back
		// unchanged.
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Global macros in an HTML control's default, as display text.
	 */
	public static String replaceAllMacros(String text) {
		return replaceGlobalMacros(text, false);
	}

	/**
	 * Global macros in an upload default, as data (LastSyncTime in ticks).
	 */
	public static String replaceGlobalMacroValue(String value) {
		return replaceGlobalMacros(value, true);
	}

	/**
	 * Macros in a label or prompt. A macro naming a context column takes its value, except that
	 * the column at columnIndex takes data when data is given (the value the control or menu item
	 * holds now). Global macros follow; any other '#' text stays.
	 */
	public static String replaceMacros(String text, IContextValues contextValues, int columnIndex, String data) {
		if (text == null) {
			return null;
		}
		String dataColumn = null;
		// data counts only when columnIndex is a valid position in the context; otherwise
		// dataColumn stays null and equals no name.
		if (data != null && contextValues != null && columnIndex >= 0 && columnIndex < contextValues.getValueCount()) {
			dataColumn = contextValues.getColumnName(columnIndex);
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = MACRO_PATTERN.matcher(text);
		while (matcher.find()) {
			String name = matcher.group(1);
			String value;
			// The data column is checked first, so the value the control holds now wins over the
			// stored context value of the same column.
			if (name.equals(dataColumn)) {
				value = data;
			}
			else if (contextValues != null && contextValues.getIndex(name) >= 0) {
				value = contextValues.getValue(name);
				// A known context column without a value prints as empty, while an unknown name
				// keeps its macro text.
				if (value == null) {
					value = "";
				}
			}
			else {
				value = getGlobalMacroValue(name, false);
				if (value == null) {
					value = matcher.group();
				}
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Turns each macro of a local SQL query into a '?' and its value into the bind at the same
	 * position. A macro takes, in this order, the value of the same name, a global macro, the view's
	 * location (PyxLat, PyxLong, PyxLocationFixTime in ticks) or a date macro (ticks). A name with
	 * no value binds "". A null query stays null.
	 */
	public static QueryAndBinds replaceMacros(String query, HashMap<String, String> values, DeltaLocation location) {
		ArrayList<String> binds = new ArrayList<String>();
		if (query == null) {
			return new QueryAndBinds(null, binds);
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = MACRO_PATTERN.matcher(query);
		while (matcher.find()) {
			String name = matcher.group(1);
			String value;
			// containsKey rather than a null test: a name present with a null value binds "" and
			// does not fall through to the global, location or date macros.
			if (values != null && values.containsKey(name)) {
				value = values.get(name);
			}
			else if (Constants.MACRO_LATITUDE.equalsIgnoreCase(name)) {
				// Without a location each coordinate binds "", through the null check below.
				value = location == null ? null : Double.toString(location.getLatitude());
			}
			else if (Constants.MACRO_LONGITUDE.equalsIgnoreCase(name)) {
				value = location == null ? null : Double.toString(location.getLongitude());
			}
			else if (Constants.MACRO_GPS_FIX_TIME.equalsIgnoreCase(name)) {
				// The fix time is in milliseconds and is turned into ticks, like the other local
				// date values.
				value = location == null ? null : Long.toString(mpTime.convertMillisecondsToTicks(location.getTime()));
			}
			else {
				value = getGlobalMacroValue(name, true);
				if (value == null) {
					// Date macros are tried last, so a global macro of the same name wins.
					Calendar date = getDateMacroCalendar(name);
					value = date == null ? null : Long.toString(mpTime.getTimeInTicks(date));
				}
			}
			// Binds line up with the '?' marks by position. Example: "id = #id# and d >
			// #CURRENT_DATE#" with id 7 in the values gives "id = ? and d > ?" with binds "7" and
			// the ticks of the start of today.
			binds.add(value == null ? "" : value);
			matcher.appendReplacement(sb, "?");
		}
		matcher.appendTail(sb);
		return new QueryAndBinds(sb.toString(), binds);
	}

	/**
	 * The time a TimeMacroEnum name stands for, or null for any other name.
	 */
	private static Calendar getDateMacroCalendar(String name) {
		// Any value not matched below gives null, which tells the callers the name is not a time
		// macro.
		int macro = new TimeMacroEnum(name).getValue();
		if (macro == TimeMacroEnum.CURRENT_DATE) {
			return mpTime.GetStartOfCurrentDay();
		}
		if (macro == TimeMacroEnum.CURRENT_TIME || macro == TimeMacroEnum.CURRENT_TIMESTAMP) {
			// Current time and current timestamp are both the present moment.
			return new GregorianCalendar();
		}
		if (macro == TimeMacroEnum.BEGINNING_OF_WEEK) {
			return mpTime.GetStartOfCurrentWeek();
		}
		if (macro == TimeMacroEnum.BEGINNING_OF_MONTH) {
			return mpTime.GetStartOfCurrentMonth();
		}
		if (macro == TimeMacroEnum.BEGINNING_OF_QUARTER) {
			return mpTime.GetStartOfCurrentQuarter();
		}
		if (macro == TimeMacroEnum.BEGINNING_OF_YEAR) {
			return mpTime.GetStartOfCurrentYear();
		}
		return null;
	}

	private static void addDatePart(Calendar date, String partName, int amount) {
		// The part name is read through TimeMacroPartEnum; min and minute, sec and second are
		// aliases here.
		int part = new TimeMacroPartEnum(partName).getValue();
		if (part == TimeMacroPartEnum.day) {
			mpTime.AddDays(date, amount);
		}
		else if (part == TimeMacroPartEnum.week) {
			mpTime.AddWeeks(date, amount);
		}
		else if (part == TimeMacroPartEnum.month) {
			mpTime.AddMonths(date, amount);
		}
		else if (part == TimeMacroPartEnum.quarter) {
			mpTime.AddQuarters(date, amount);
		}
		else if (part == TimeMacroPartEnum.year) {
			mpTime.AddYears(date, amount);
		}
		else if (part == TimeMacroPartEnum.hour) {
			mpTime.AddHours(date, amount);
		}
		else if (part == TimeMacroPartEnum.min || part == TimeMacroPartEnum.minute) {
			mpTime.AddMinutes(date, amount);
		}
		else if (part == TimeMacroPartEnum.sec || part == TimeMacroPartEnum.second) {
			mpTime.AddSeconds(date, amount);
		}
		else {
			// An unknown part throws, and getDateMacroValue lets that through to its caller.
			throw new IllegalArgumentException("Unknown date part: " + partName);
		}
	}

	/**
	 * Evaluates a date default such as "#CURRENT_DATE# + 1 day" or "#StartDate# - 2 hour" into
	 * ticks. The macro (value between start and end, which take in both '#') is a TimeMacroEnum
	 * name or the name of a control whose ticks data holds; after it come offsets of a sign, a
	 * number and a TimeMacroPartEnum part. A control not yet in data gives value unchanged, so the
	 * caller tries again once it is. Text before the macro or a bad offset throws.
	 */
	public static String getDateMacroValue(String macro, String value, HashMap<String, String> data, int start, int end) {
		// A time macro wins over a control of the same name.
		Calendar date = getDateMacroCalendar(macro);
		if (date == null) {
			String ticks = data == null ? null : data.get(macro);
			if (ticks == null) {
				return value;
			}
			date = new GregorianCalendar();
			// The control's data holds ticks, which are turned into milliseconds before the
			// offsets are added; data that is not a number throws NumberFormatException.
			date.setTimeInMillis(mpTime.convertTicksToMillisecondsGMT(Long.parseLong(ticks)));
		}
		// Example: "  #CURRENT_DATE# + 1 day" with start at the first '#' passes, while "x
		// #CURRENT_DATE#" throws.
		if (value.substring(0, start).trim().length() > 0) {
			throw new IllegalArgumentException("Text before the date macro: " + value);
		}
		String offsets = value.substring(end).trim();
		Matcher matcher = DATE_OFFSET_PATTERN.matcher(offsets);
		int position = 0;
		// Offsets are matched back to back, each starting where the last one ended. Example: "+ 2
		// week -1 day" adds two weeks, then minus one day; "+ 1 day junk" throws at "junk", which
		// has no sign.
		while (position < offsets.length()) {
			// region together with lookingAt anchors the match at position instead of searching
			// ahead, so stray text cannot be skipped.
			matcher.region(position, offsets.length());
			if (!matcher.lookingAt()) {
				throw new IllegalArgumentException("Bad date macro offset: " + value);
			}
			// A number too large for an int throws NumberFormatException.
			int amount = Integer.parseInt(matcher.group(2));
			addDatePart(date, matcher.group(3), "-".equals(matcher.group(1)) ? -amount : amount);
			position = matcher.end();
		}
		return Long.toString(mpTime.getTimeInTicks(date));
	}

	// ---------------------------------------------------------------------------------------
	// Dates and formats

	/**
	 * Milliseconds of a date text in one of DATE_PATTERNS, read in the device's time zone, or null.
	 */
	private static Long parseDate(String text) {
		for (String pattern : DATE_PATTERNS) {
			try {
				// SimpleDateFormat is lenient by default, so fields out of range, such as month
				// 13, roll over instead of failing.
				return new SimpleDateFormat(pattern).parse(text).getTime();
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/**
	 * A date text that is not ticks, e.g. "05/01/2013 14:30:00" or "2013-05-01", to milliseconds.
	 * Text that is no date gives the current time, as no value does.
	 */
	public static long timeFromString(String text) {
		Long millis = parseDate(text);
		return millis == null ? System.currentTimeMillis() : millis;
	}

	/**
	 * A local value as ticks or as date text.
	 */
	private static Calendar toCalendar(String value) {
		// Text of digits only is read as ticks and anything else as date text, so "20130501"
		// counts as ticks, not a date.
		Long millis = isInt(value) ? mpTime.convertTicksToMillisecondsGMT(Long.parseLong(value)) : parseDate(value);
		if (millis == null) {
			// The NumberFormatException is the one applyMpFormat's comment names for a value that
			// does not fit.
			throw new NumberFormatException("Not a date: " + value);
		}
		Calendar date = new GregorianCalendar();
		date.setTimeInMillis(millis);
		return date;
	}

	private static int toDateStyle(String name) {
		if ("Full".equalsIgnoreCase(name)) {
			return DateFormat.FULL;
		}
		if ("Long".equalsIgnoreCase(name)) {
			return DateFormat.LONG;
		}
		if ("Medium".equalsIgnoreCase(name)) {
			return DateFormat.MEDIUM;
		}
		// Null or any other name gives SHORT.
		return DateFormat.SHORT;
	}

	/**
	 * Formats a local value with an mp format: a Constants.FMT_* name, optionally followed by
	 * arguments in brackets. Date formats take a style (Short, Medium, Long, Full) and a clock (12
	 * or 24), e.g. "mp_fmtDateAndTime(Long, 12)"; number formats take the number of decimals. A
	 * value that does not fit the format throws NumberFormatException; an unknown format leaves the
	 * value as it is.
	 */
	public static String applyMpFormat(String value, String mpFormat) {
		// A null or empty value, or a null format, comes back unchanged.
		if (value == null || value.length() == 0 || mpFormat == null) {
			return value;
		}
		String name = mpFormat.trim();
		String dateStyle = null;
		int number = -1;
		int open = name.indexOf('(');
		if (open >= 0) {
			int close = name.indexOf(')', open);
			// Arguments are split on commas: a whole number sets number (clock or decimals), other
			// text sets the style, and the last of each wins. Example: "mp_fmtDateAndTime(Long,
			// 12)" gives the name "mp_fmtDateAndTime", the style "Long" and the number 12. Without
			// ')' the arguments run to the end.
			for (String argument : name.substring(open + 1, close > open ? close : name.length()).split(",")) {
				argument = argument.trim();
				if (isInt(argument)) {
					number = Integer.parseInt(argument);
				}
				else if (argument.length() > 0) {
					dateStyle = argument;
				}
			}
			name = name.substring(0, open).trim();
		}

		if (Constants.FMT_DATE_TIME.equals(name) || Constants.FMT_DATE.equals(name) || Constants.FMT_TIME.equals(name)) {
			Calendar date = toCalendar(value);
			// Only 12 and 24 pick a fixed clock; any other number, or none, takes the locale's
			// short time.
			DateFormat time = number == 12 ? new SimpleDateFormat("h:mm a")
					: number == 24 ? new SimpleDateFormat("HH:mm") : DateFormat.getTimeInstance(DateFormat.SHORT);
			String dateText = DateFormat.getDateInstance(toDateStyle(dateStyle)).format(date.getTime());
			String timeText = time.format(date.getTime());
			// Both texts are built for all three formats; the name then picks the date, the time,
			// or both joined by a space.
			if (Constants.FMT_DATE.equals(name)) {
				return dateText;
			}
			return Constants.FMT_TIME.equals(name) ? timeText : dateText + " " + timeText;
		}
		if (Constants.FMT_SMART_TIME.equals(name) || Constants.FMT_SMART_TIME_INTL.equals(name)) {
			Calendar date = toCalendar(value);
			String mask = Constants.FMT_SMART_TIME.equals(name) ? Constants.MASK_SMART_TIME : MASK_SMART_TIME_INTL;
			return mpTime.getDisplayDateFormat(mask, date).format(date.getTime());
		}
		if (Constants.FMT_TELEPHONE.equals(name)) {
			String digits = getDigitsFromString(value);
			// Examples: "15185550100" gives "1 (518) 555-0100", "5185550100" gives "(518)
			// 555-0100", "5550100" gives "555-0100"; any other count of digits returns the value
			// as given.
			if (digits.length() == 11 && digits.startsWith("1")) {
				return "1 (" + digits.substring(1, 4) + ") " + digits.substring(4, 7) + "-" + digits.substring(7);
			}
			if (digits.length() == 10) {
				return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
			}
			if (digits.length() == 7) {
				return digits.substring(0, 3) + "-" + digits.substring(3);
			}
			return value;
		}
		NumberFormat format;
		if (Constants.FMT_CURRENCY.equals(name)) {
			format = NumberFormat.getCurrencyInstance();
		}
		else if (Constants.FMT_NUMERIC.equals(name)) {
			format = NumberFormat.getNumberInstance();
		}
		else if (Constants.FMT_PERCENTAGE.equals(name)) {
			// The value is a fraction: 0.25 shows as 25%.
			format = NumberFormat.getPercentInstance();
		}
		else {
			return value;
		}
		// A number fixes the decimals exactly: 2 gives "$1,234.50" for "1234.5" as currency in a
		// US locale; without it the defaults of the locale's format apply.
		if (number >= 0) {
			format.setMinimumFractionDigits(number);
			format.setMaximumFractionDigits(number);
		}
		// Text that is not a number throws NumberFormatException from parseDouble, and the output
		// follows the device's default locale.
		return format.format(Double.parseDouble(value));
	}

	// ---------------------------------------------------------------------------------------
	// Device

	/**
	 * A fix is stale when it was received longer ago than the stale time, in seconds (app property
	 * 151, a view's GpsStaleTime); 0 or less never makes it stale. No fix is not stale.
	 */
	public static boolean isStale(DeltaLocation location, long staleTime) {
		// Example: stale time 60 and a fix 90 seconds old: 90000 > 60000, so stale. The product is
		// computed in long.
		return location != null && staleTime > 0
				&& System.currentTimeMillis() - location.getTime() > staleTime * 1000;
	}

	/**
	 * The contact added last, or null when there is none.
	 */
	public static Uri getNewestContactUri() {
		Uri result = null;
		Cursor cursor = AppController.getAppContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, null, null, ContactsContract.Contacts._ID + " DESC");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
				}
			} finally {
				// The cursor is closed in finally, even when reading the row fails.
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * A profiler task key, unique per task, screen, view, host and request.
	 */
	public static String createLoggingInfoId(String task, int screenId, int viewId, int hostId, String extra) {
		// Example: ("load", 3, 7, 0, "x") gives "load:3:7:0:x"; a null task or extra prints as
		// "null".
		return task + ":" + screenId + ":" + viewId + ":" + hostId + ":" + extra;
	}
}
