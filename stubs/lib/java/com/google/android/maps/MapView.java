// Stand-in for com.google.android.maps.MapView (Google Maps Android API v1). No tiles and no
// renderer: a ViewGroup that fills a plain background, draws its overlays over it with a Web
// Mercator projection (a world of 256 * 2^zoom pixels), pans on drag, offers taps to its overlays
// from the top one down, and lays out children at the GeoPoint of their MapView.LayoutParams.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup
{
	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		/** The map point the child is aligned to; the child is laid out again on requestLayout(). */
		public GeoPoint point;
		/** Gravity bits saying which point of the child sits on the map point. */
		public int alignment;

		/**
		 * The only constructor here pins the child to a map point; the Maps API's LayoutParams can
		 * also place a child at fixed view pixels (MODE_VIEW).
		 */
		public LayoutParams(int width, int height, GeoPoint point, int alignment)
		{
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	static final int TILE = 256;
	static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = 0xffe8e4dc;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private boolean satellite;

	private float lastX;
	private float lastY;
	private boolean dragging;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out)
		{
			if (out == null)
				out = new Point();
			double size = TILE << zoom;
			out.x = (int)Math.round((worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6())) * size) + getWidth() / 2;
			out.y = (int)Math.round((worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6())) * size) + getHeight() / 2;
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y)
		{
			double size = TILE << zoom;
			double wx = worldX(center.getLongitudeE6()) + (x - getWidth() / 2) / size;
			double wy = worldY(center.getLatitudeE6()) + (y - getHeight() / 2) / size;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
			return new GeoPoint((int)Math.round(lat * 1e6), (int)Math.round((wx * 360 - 180) * 1e6));
		}
	};

	/** The API key is not used by this stand-in. */
	public MapView(Context context, String apiKey)
	{
		super(context);
		setWillNotDraw(false);
	}

	/** Fraction of the world's width, 0 at 180 W. */
	static double worldX(int longitudeE6)
	{
		return longitudeE6 / 360e6 + 0.5;
	}

	/** Fraction of the world's height, 0 at the top of the Mercator square. */
	static double worldY(int latitudeE6)
	{
		double phi = Math.toRadians(latitudeE6 / 1e6);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
	}

	void moveTo(GeoPoint center, int zoom)
	{
		this.center = center;
		this.zoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	public MapController getController() { return controller; }
	public List<Overlay> getOverlays() { return overlays; }
	public Projection getProjection() { return projection; }
	public GeoPoint getMapCenter() { return center; }
	public int getZoomLevel() { return zoom; }
	public boolean isSatellite() { return satellite; }
	/**
	 * Only stores the flag, so nothing drawn changes; in the Maps API, satellite mode switches the
	 * map to aerial imagery.
	 */
	public void setSatellite(boolean on) { satellite = on; }

	/** No zoom controls are shown by this stand-in. */
	public void setBuiltInZoomControls(boolean on)
	{
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(BACKGROUND);
		for (int i = 0; i < overlays.size(); i++)
		{
			overlays.get(i).draw(canvas, this, true);
			overlays.get(i).draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		Point p = new Point();
		Rect out = new Rect();
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams))
				continue;
			LayoutParams lp = (LayoutParams)child.getLayoutParams();
			projection.toPixels(lp.point, p);
			Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(), new Rect(p.x, p.y, p.x, p.y), out);
			child.layout(out.left, out.top, out.right, out.bottom);
		}
	}

	/** A drag pans the map; a touch that does not move past the touch slop is a tap. */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(x - lastX, y - lastY) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
					return true;
				dragging = true;
				moveTo(projection.fromPixels(getWidth() / 2 - (int)(x - lastX), getHeight() / 2 - (int)(y - lastY)), zoom);
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging)
				{
					GeoPoint p = projection.fromPixels((int)x, (int)y);
					for (int i = overlays.size() - 1; i >= 0; i--)
						if (overlays.get(i).onTap(p, this))
							break;
					invalidate();
				}
				break;
		}
		lastX = x;
		lastY = y;
		return true;
	}
}
