// Stand-in for com.google.android.maps.GeoPoint (Google Maps Android API v1, not served by any
// registry): a point in microdegrees, latitude clamped to [-80, 80] and longitude kept in (-180, 180].
package com.google.android.maps;

public class GeoPoint
{
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		this.latitudeE6 = Math.max(-80000000, Math.min(80000000, latitudeE6));
		long lon = ((longitudeE6 % 360000000L) + 360000000L) % 360000000L;
		this.longitudeE6 = (int)(lon > 180000000L ? lon - 360000000L : lon);
	}

	public int getLatitudeE6() { return latitudeE6; }
	public int getLongitudeE6() { return longitudeE6; }
}
