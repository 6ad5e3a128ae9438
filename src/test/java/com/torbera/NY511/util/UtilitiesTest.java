/*
 * Robolectric unit tests that pin down the string helpers behind requests, screens and forms: URL
 * parsing and encoding, QR parsing, macro replacement, date defaults, value conversion, preference
 * encryption and the mp display formats. setUp initialises the AppController singleton against
 * each test's new Robolectric application before any helper runs, and tearDown stops its services
 * afterwards. Each test feeds fixed inputs, so its expected strings record the exact forms the
 * helpers produce.
 */
package com.torbera.NY511.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.UrlQuerySanitizer;

import com.torbera.NY511.common.Encrypt;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.sqlite.QueryAndBinds;
import com.torbera.NY511.ui.FormFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The rules the app's requests, local screens and forms rest on: the URLs it builds and receives,
 * macros, values as the config and preferences store them, and the mp formats of local data.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Before
	public void setUp() {
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// The next test's init stops the services against its own, new application.
		AppController.getInstance().stopServices();
	}

	@Test
	public void urlsTheAppBuildsAreReadBack() {
		// A request URL as DataServerRequest builds it, and a reply's relative m@url.
		String url = BaseConfig.getBaseURI() + "mdmController.aspx?action=12&ViewID=34&";
		// The service is the path between the base URI and '?'.
		assertEquals("mdmController.aspx", Utilities.parseServiceFromURL(url));
		// Given a relative URL with no trailing '&', the action value, 12, is taken as the screen.
		assertEquals("12", Utilities.parseScreenFromURL("mdmController.aspx?action=12&ViewID=34"));
		assertEquals("34", Utilities.parseViewFromURL(url));
		assertNull(Utilities.parseViewFromURL(null));

		// A value form-encoded for the query comes back as it was.
		String value = "a b&c=d/é+";
		List<UrlQuerySanitizer.ParameterValuePair> pairs = Utilities.getAttributesFromURL(
				"mdmController.aspx?Name=" + Utilities.formValueEncode(value) + "&Id=7&");
		assertEquals("Name", pairs.get(0).mParameter);
		assertEquals(value, pairs.get(0).mValue);
	}

	@Test
	public void scannedCodeIsALinkOrOneRowOfPairs() {
		// A host without a scheme counts as a URL, while key=value text does not.
		assertTrue(Utilities.isURL("www.511ny.org/traffic"));
		assertFalse(Utilities.isURL("Id=7&Road=Main St"));

		// A '+' in the scanned text decodes to a space, as in form encoding.
		DataTable table = Utilities.parseQRScanResults("Id=7&Road=Main+St");
		assertEquals(1, table.getRowCount());
		assertEquals("Main St", table.getColumnValue("Road"));
		// Text with no pairs gives an empty table, not null.
		assertEquals(0, Utilities.parseQRScanResults("just some text").getRowCount());
	}

	@Test
	public void sqlMacrosBecomeBindsInOrder() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("RoadID", "7");
		Location fix = new Location("gps");
		fix.setLatitude(40.5);

		QueryAndBinds qb = Utilities.replaceMacros(
				"SELECT * FROM T WHERE Lat < #PyxLat# AND RoadID = #RoadID# AND Color = '#FF0000' AND X = #Missing#",
				values, new DeltaLocation(fix, 0));

		// Each #Name# token becomes '?' with a bind in order of appearance. #PyxLat# takes the
		// fix's latitude, 40.5, #RoadID# takes the map's 7, and the unknown #Missing# takes an
		// empty string. The quoted '#FF0000' literal stays in the text.
		assertEquals("SELECT * FROM T WHERE Lat < ? AND RoadID = ? AND Color = '#FF0000' AND X = ?", qb.getQuery());
		assertEquals(Arrays.asList("40.5", "7", ""), qb.getBinds());
	}

	@Test
	public void labelMacrosTakeContextDataAndGlobals() {
		User.Current().setFirstName("Ann");
		DataTable table = Utilities.parseQRScanResults("Id=7&Road=Main");
		// Only #Road# changes, from the row's "Main" to the "Elm" passed with index 1. #Id# reads
		// 7 from the context, #FIRSTNAME# reads the name set on the current user, and the
		// unmatched "#1 or #2" text is kept.
		ContextValues context = new ContextValues(table.getRow(0), null, "Id", "7", null);

		// The column the item stands on takes its current data; others come from the context.
		assertEquals("Ann: Elm (7), call #1 or #2",
				Utilities.replaceMacros("#FIRSTNAME#: #Road# (#Id#), call #1 or #2", context, 1, "Elm"));
		// Without a context, only global macros such as the first name are replaced, and the
		// surrounding HTML is kept.
		assertEquals("<b>Ann</b>", Utilities.replaceAllMacros("<b>#" + Constants.MACRO_FIRST_NAME + "#</b>"));
	}

	@Test
	public void dateDefaultsAddOffsetsOrWaitForTheirControl() {
		HashMap<String, String> data = new HashMap<String, String>();
		// Dates are kept as ticks; GregorianCalendar months start at 0, so 4 is May.
		data.put("Start", Long.toString(mpTime.getTimeInTicks(new GregorianCalendar(2013, 4, 1, 0, 0))));

		// From May 1 00:00, adding 2 days gives May 3 00:00, and taking 1 hour gives May 2 23:00.
		assertEquals(Long.toString(mpTime.getTimeInTicks(new GregorianCalendar(2013, 4, 2, 23, 0))),
				FormFactory.applyDateMacroReplacement("#Start# + 2 day - 1 hour", data));
		// Not resolved yet: the caller retries on its next pass.
		assertEquals("#Later# + 1 day", FormFactory.applyDateMacroReplacement("#Later# + 1 day", data));
		// Not a date default at all.
		assertNull(FormFactory.applyDateMacroReplacement("Due #CURRENT_DATE#", data));
	}

	@Test
	public void valuesReadAsTheyAreStored() {
		// Booleans are stored as "1"/"0" and as String.valueOf(boolean).
		assertTrue(Utilities.BooleanValue(Utilities.getBooleanString(true)));
		assertFalse(Utilities.BooleanValue(Utilities.getBooleanString(false)));
		assertTrue(Utilities.BooleanValue("TRUE"));
		assertFalse(Utilities.BooleanValue(String.valueOf(false)));

		// Text that is not wholly a number gives 0 rather than an exception.
		assertEquals(0, Utilities.IntValue("12a"));
		assertEquals(-1, Utilities.IntValue("-1"));
		// Ticks are longer than an int.
		assertTrue(Utilities.isInt("635033124000000000"));

		// Preferences are stored encrypted, with '~' for Base64's '='.
		String stored = Encrypt.getInstance().encrypt("secret");
		assertTrue(stored.endsWith("~"));
		assertEquals("secret", Encrypt.getInstance().decrypt(stored));
	}

	@Test
	public void mpFormatsShowLocalValues() {
		String ticks = Long.toString(mpTime.getTimeInTicks(new GregorianCalendar(2013, 4, 1, 14, 30)));
		assertEquals("May 1, 2013 2:30 PM", Utilities.applyMpFormat(ticks, Constants.UPLD_STAT_DATE_FORMAT));
		assertEquals("(518) 555-0100", Utilities.applyMpFormat("518.555.0100", Constants.FMT_TELEPHONE));
		// The "(2)" after the format name sets two decimal places, and thousands are grouped, so
		// 1234.5 becomes 1,234.50.
		assertEquals("1,234.50", Utilities.applyMpFormat("1234.5", Constants.FMT_NUMERIC + "(2)"));
		// The value is read as a fraction, so 0.25 shows as 25%.
		assertEquals("25%", Utilities.applyMpFormat("0.25", Constants.FMT_PERCENTAGE));
		assertEquals("abc", Utilities.applyMpFormat("abc", "mp_fmtUnknown"));
	}

	@Test(expected = NumberFormatException.class)
	public void mpFormatRejectsANonNumber() {
		// Unlike an unknown format, currency does not pass non-numeric text through; the
		// NumberFormatException reaches the caller.
		Utilities.applyMpFormat("abc", Constants.FMT_CURRENCY);
	}
}
