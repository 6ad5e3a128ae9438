// Stand-in for com.google.android.maps.Overlay (Google Maps Android API v1): something a MapView
// draws over its background and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay
{
	/** Called twice per frame, first with shadow true, then with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}

	/** Returns true when the tap was handled, which stops the MapView from offering it further. */
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		return false;
	}
}
