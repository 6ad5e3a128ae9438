// Stand-in for com.google.android.maps.MapController (Google Maps Android API v1): moves and zooms
// its MapView at once (no animation).
package com.google.android.maps;

public class MapController
{
	private final MapView mapView;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point)
	{
		setCenter(point);
	}

	public void setCenter(GeoPoint point)
	{
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/** Returns the zoom level set, clamped to 1..MapView.MAX_ZOOM. */
	public int setZoom(int zoomLevel)
	{
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	/** Picks the largest zoom level at which the spans, centred on the map centre, fit the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6)
	{
		GeoPoint c = mapView.getMapCenter();
		double dx = lonSpanE6 / 360e6;
		double dy = Math.abs(MapView.worldY(c.getLatitudeE6() + latSpanE6 / 2) - MapView.worldY(c.getLatitudeE6() - latSpanE6 / 2));
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : MapView.TILE;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : MapView.TILE;
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (dx * (MapView.TILE << zoom) > width || dy * (MapView.TILE << zoom) > height))
			zoom--;
		setZoom(zoom);
	}
}
