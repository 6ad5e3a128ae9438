// Stand-in for com.google.android.maps.Projection (Google Maps Android API v1): converts between
// map points and pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection
{
	/** Returns the pixel of in, written to out (a new Point when out is null). */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
