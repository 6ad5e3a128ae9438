// Stand-in for com.google.android.maps.MapActivity (Google Maps Android API v1): the Activity that
// hosts MapViews. Nothing else is needed by this stand-in's MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
	/** Cleared by the app through reflection when its map activity is destroyed. */
	private Object mMap;

	protected abstract boolean isRouteDisplayed();
}
