// Stand-in for com.google.android.maps.OverlayItem (Google Maps Android API v1): one marker of an
// ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem
{
	private final GeoPoint point;
	private final String title;
	private Drawable marker;

	/** The snippet is not shown by this stand-in. */
	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() { return point; }
	public String getTitle() { return title; }

	/** The item's own marker, or null when the overlay's default marker is used; the state is ignored. */
	public Drawable getMarker(int stateBitset) { return marker; }

	/** The drawable's bounds are its offset from the item's pixel. */
	public void setMarker(Drawable marker) { this.marker = marker; }
}
