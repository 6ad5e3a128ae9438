/*
 * Signs in before each test with the network provider enabled and no last known fix for either
 * provider. The tests then drive the events map, the options menu and the near-me list through
 * AppDriver. Positions are set with app.position and delivered by idling the main looper. menu()
 * keeps one RoboMenu per activity and calls the activity's create, prepare and select callbacks as
 * the framework would. openPlace goes from a marker tap to a balloon to the event's screen, and
 * startedView reads back the view intent that a menu item there starts.
 */
package com.torbera.NY511;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.torbera.NY511.ui.PyxisMapView;
import com.torbera.NY511.ui.views.PyxisStaticMapView;

/** Records on a map, a static map in a form, the device's map app, location-aware data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
	/**
	 * Holds the activity the cached menu was built for; when app.current differs, menu() builds a
	 * new one.
	 */
	private AppDriver app;
	private android.app.Activity menuOf;
	private RoboMenu menu;

	@Before
	public void signIn() throws Exception {
		app = new AppDriver();
		app.signIn("jsmith", "traffic1");
		// Clearing the last known fix of both providers means a test sees only a position it sets
		// itself, and the no-fix test relies on there being none.
		for (LocationManager lm : app.locationManagers()) {
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		}
	}

	/** A marker per active event, my position on the map, a balloon that opens the event's place on a static map. */
	@Test
	@Config(instrumentedPackages = "maps.eventsMapShowsMarkersAndABalloonOpensTheEvent")
	public void eventsMapShowsMarkersAndABalloonOpensTheEvent() throws Exception {
		PyxisMapView map = openMap();
		// One marker per active event; the test data is expected to yield five.
		assertEquals(5, map.getMarkerOverlay().size());
		app.position(40.7500, -73.9800);
		// Idling runs the queued location update, so the overlay has the position before it is
		// read.
		ShadowLooper.idleMainLooper();
		GeoPoint me = map.getLocationOverlay().getMyLocation();
		// E6 values are degrees times a million: 40.7500 becomes 40750000 and -73.9800 becomes
		// -73980000.
		assertEquals("40750000,-73980000", me.getLatitudeE6() + "," + me.getLongitudeE6());
		app.screenshot("maps-1-events-map");

		openPlace(map);
		app.waitFor("the static map", () -> app.find(PyxisStaticMapView.class) != null && app.find(PyxisStaticMapView.class).getImageURL() != null);
		// Decoding first lets the pattern match literal '|' and ',' rather than their
		// percent-encoded forms.
		String url = URLDecoder.decode(app.find(PyxisStaticMapView.class).getImageURL(), "UTF-8");
		// The marker value must be a label followed by the event's point (latitude 42.70…,
		// longitude -73.85…), either ending the string or followed by another parameter.
		assertTrue(url, url.matches(".*markers=label:[^|&]+\\|42\\.70\\d*,-73\\.85\\d*\\|(&.*)?"));
		app.screenshot("maps-3-event-place");
	}

	/** The map and my-location menu items open the device's map app at the place. */
	@Test
	@Config(instrumentedPackages = "maps.mapMenusOpenThePlaceAndMyPosition")
	public void mapMenusOpenThePlaceAndMyPosition() throws Exception {
		app.position(40.7500, -73.9800);
		openPlace(openMap());
		menu("Map");
		// The place's query carries its coordinates followed by the event's title in parentheses.
		assertEquals("http://maps.google.com/maps?q=42.701,-73.858+(Bridge joint repair on I-90 near Exit 24)", startedView());
		menu("My Location");
		// The geo URI carries the position set above, printed as 40.75,-73.98, with zoom level 19.
		assertEquals("geo:40.75,-73.98?z=19", startedView());
	}

	/** The near-me rows follow the position the request carries. */
	@Test
	@Config(instrumentedPackages = "maps.eventsNearMeFollowThePosition")
	public void eventsNearMeFollowThePosition() throws Exception {
		app.position(40.7500, -73.9800);
		menu("Events Near Me");
		app.waitFor("the events near midtown", () -> app.findText("FDR Drive") != null);
		assertNotNull(app.findText("I-87"));
		assertNull(app.findText("I-90"));
		app.screenshot("maps-4-near-midtown");

		// A new position followed by Refresh makes a new request, so the rows switch from the
		// midtown events to the Albany ones.
		app.position(42.6500, -73.7500);
		menu("Refresh");
		app.waitFor("the events near Albany", () -> app.findText("I-90") != null);
		assertNull(app.findText("FDR Drive"));
		assertNull(app.findText("I-87"));
	}

	/** With no fix within the view's wait time, the view shows its GPS error text. */
	@Test
	@Config(instrumentedPackages = "maps.noFixShowsTheViewsGpsError")
	public void noFixShowsTheViewsGpsError() throws Exception {
		menu("Events Near Me");
		// No position was set and neither provider has a last fix, so the view gives up and shows
		// its error text.
		app.waitFor("the GPS error", () -> app.findText("Your position is not known") != null);
		assertNull(app.findText("FDR Drive"));
		app.screenshot("maps-5-no-fix");
	}

	private PyxisMapView openMap() throws Exception {
		menu("Events Map");
		app.waitFor("the markers", () -> app.find(PyxisMapView.class) != null && app.find(PyxisMapView.class).getMarkerOverlay().size() > 0);
		return app.find(PyxisMapView.class);
	}

	/** Taps the marker of the Albany event (default pin: its point is the bottom centre) and then its balloon. */
	private void openPlace(PyxisMapView map) throws Exception {
		// Converts the event's E6 point (42.701, -73.858) to screen pixels; the tap lands 5 px
		// above it, on the pin's body.
		Point pin = map.getProjection().toPixels(new GeoPoint(42701000, -73858000), null);
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart are read as a tap, not a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
		ShadowLooper.idleMainLooper();
		assertNotNull(app.findText("Bridge joint repair"));
		app.screenshot("maps-2-balloon");
		// Clicking the balloon's title opens the event; the wait then looks for a road name that
		// the opened screen shows.
		app.findText("Bridge joint repair").performClick();
		app.waitFor("the event's place", () -> app.findText("I-90 New York State Thruway") != null);
	}

	/** The data of the view intent the app started last (the device's map app). */
	private String startedView() {
		// Idling first lets the menu action's posted work start its activity.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** Opens the current activity's options menu (made once an activity, as on a device) and selects the item of that title. */
	private void menu(String title) {
		// The menu is created once per activity, as on a device, but onPrepareOptionsMenu runs
		// before every selection, so items that depend on state are current.
		if (menuOf != app.current) {
			menuOf = app.current;
			menu = new RoboMenu(app.current);
			app.current.onCreateOptionsMenu(menu);
		}
		app.current.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<>();
		// Titles are collected as the loop runs, so a failure lists every item seen.
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
			if (title.equals(titles.get(i))) {
				app.current.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no menu item " + title + " in " + titles);
	}

}
