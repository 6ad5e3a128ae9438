// Stand-in for com.google.android.maps.MyLocationOverlay (Google Maps Android API v1): takes fixes
// from Android's LocationManager, draws the current one as a blue dot, and runs the runOnFirstFix
// runnables on the first fix (on the thread that delivers it, the main looper). No compass.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

public class MyLocationOverlay extends Overlay implements LocationListener
{
	private final Context context;
	private final MapView mapView;
	private Location lastFix;
	private final ArrayList<Runnable> firstFixRunnables = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView)
	{
		this.context = context;
		this.mapView = mapView;
	}

	/** Asks every enabled provider for updates; false when none could be asked. */
	public boolean enableMyLocation()
	{
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		for (String provider : lm.getProviders(true))
		{
			try {
				lm.requestLocationUpdates(provider, 1000, 0, this);
				enabled = true;
			}
			catch (SecurityException e) {
			}
		}
		return enabled;
	}

	public void disableMyLocation()
	{
		((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public void disableCompass()
	{
	}

	/** Runs runnable now and returns true when there is a fix; otherwise it runs on the first fix. */
	public boolean runOnFirstFix(Runnable runnable)
	{
		if (lastFix != null)
		{
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		lastFix = location;
		ArrayList<Runnable> runnables = new ArrayList<Runnable>(firstFixRunnables);
		firstFixRunnables.clear();
		for (Runnable r : runnables)
			r.run();
		mapView.postInvalidate();
	}

	/** The last fix, or null before the first one. */
	public GeoPoint getMyLocation()
	{
		return lastFix == null ? null : new GeoPoint((int)(lastFix.getLatitude() * 1e6), (int)(lastFix.getLongitude() * 1e6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (!shadow && lastFix != null)
			drawMyLocation(canvas, mapView, lastFix, getMyLocation(), lastFix.getTime());
	}

	/**
	 * Draws only a fixed dot of radius 8 pixels and ignores the fix's accuracy and time; the Maps
	 * API's default may also draw a circle showing the accuracy.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when)
	{
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff3366ff);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
