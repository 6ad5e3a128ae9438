/*
 * Shows the rows of a data table adapter on a Google Maps view as pins, as colored polylines and
 * as a single address pin, and reports pin taps back to the adapter and list. notifyDataSetChanged
 * walks each adapter row and caches per-table column indexes in MapColumns. Rows with a group id
 * are gathered into PolyData groups that become PolyLine overlays, and the other rows become
 * MapMarker items in a MarkerArray; the map then zooms to fit and refocuses the adapter's selected
 * row. Focusing a pin updates the adapter selection and moves a MarkerBalloon above it, and
 * clicking the balloon drills down through the ListGridView. A PyxisLocationOverlay draws the
 * device position, and dispose tears down overlays, timer and several private Maps and framework
 * fields through reflection.
 */
package com.torbera.NY511.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.torbera.NY511.adapter.DataTableAdapter;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.controller.MenuController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.PyxisMapActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.StyledButton;
import com.torbera.NY511.ui.views.DummyRelativeLayout;
import com.torbera.NY511.ui.views.IContentView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Call prepare once after construction to install the overlays and balloon and build the first
 * markers without auto zoom; later data changes go through notifyDataSetChanged. After dispose the
 * controller, list view and location overlay are null, so restoreState, mapAddress, zoomToFit and
 * onMarkerDrilldown cannot run after it.
 */
public class PyxisMapView extends MapView implements IContentView
{
	/// ------------------------------------------------------------------------
	/// Constants
	/// ------------------------------------------------------------------------
	public static final boolean drawDebugLines = false;
	
	
	/// ------------------------------------------------------------------------
	/// MapState
	/// ------------------------------------------------------------------------

		public static class MapState
		{
			/// ------------------------------------------------------------------------
			/// Properties
			/// ------------------------------------------------------------------------
			public final DataTableAdapter data;
			/**
			 * May be null; restoreState then skips the zoom and satellite values too, since all
			 * three are applied only inside the center check.
			 */
			public final GeoPoint center;
			public final int zoom;
			public final boolean satellite;
			
			
			/// ------------------------------------------------------------------------
			/// Constructors
			/// ------------------------------------------------------------------------
			public MapState(DataTableAdapter data, GeoPoint center, int zoom, boolean satellite)
			{
				this.data = data;
				this.center = center;
				this.zoom = zoom;
				this.satellite = satellite;
			}
		}
	
	
	/// ------------------------------------------------------------------------
	/// PolyData
	/// ------------------------------------------------------------------------
	public static class PolyData
	{
		/// ------------------------------------------------------------------------
		/// Properties
		/// ------------------------------------------------------------------------
		public final String id;
		/**
		 * Parsed with Utilities.IntValue from the color column of the first row seen for this
		 * group id; later rows of the group do not change it.
		 */
		public final int color;
		/**
		 * Filled in adapter row order by notifyDataSetChanged, so segments join consecutive rows;
		 * PolyLine.setPoints keeps this same list reference.
		 */
		public final ArrayList<GeoPoint> points;

	
		/// ------------------------------------------------------------------------
		/// Constructors
		/// ------------------------------------------------------------------------
		public PolyData(String id, int color, ArrayList<GeoPoint> points)
		{
			this.id = id;
			this.color = color;
			this.points = points;
		}
	}
	
	
	/// ------------------------------------------------------------------------
	/// PolyLine
	/// ------------------------------------------------------------------------
	public static class PolyLine extends Overlay
	{
		/// ------------------------------------------------------------------------
		/// Properties
		/// ------------------------------------------------------------------------
		public static final int strokeWidth = 5;
		
		protected List<GeoPoint> points;
		protected String id;
		protected int color;
		
		/**
		 * Bounds are in microdegrees with top holding the largest latitude and bottom the
		 * smallest, so top is at least bottom, the reverse of screen Rect use.
		 */
		protected Rect bounds;
		protected int latSpan;
		protected int lonSpan;
		protected GeoPoint center;
		
		protected final Paint paint;
		protected final Paint debugPaint;
	
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		
		public int getColor() { return color; }
		public void setColor(int color) { this.color = color; paint.setColor(this.color); }

		public List<GeoPoint> getPoints() { return points; }
		/**
		 * Bounds, spans and center are recomputed only here, so points added to the list
		 * afterwards are not reflected in them until setPoints runs again.
		 */
		public void setPoints(List<GeoPoint> points) { this.points = points; onMarkersChanged(); }
		public int size() { return points == null ? 0 : points.size(); }

		public GeoPoint getCenter() { return center; }
		public Rect getBounds() { return bounds; }
		public int getLatSpanE6() { return latSpan; }
		public int getLonSpanE6() { return lonSpan; }
		
		
		/// ------------------------------------------------------------------------
		/// Constructors
		/// ------------------------------------------------------------------------
		public PolyLine()
		{
			// Starts at (0,0) so getCenter never returns null before any points are set.
			center = new GeoPoint(0, 0);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			// The stroke width is converted from the constant through Utilities.getScaledPixels so
			// lines keep a similar size across screen densities.
			paint.setStrokeWidth(Utilities.getScaledPixels(strokeWidth));
			
			debugPaint = null;
			
            // These setters run after paint is created because setColor also writes the color into
            // paint.
            setId("");
            setColor(Color.WHITE);
		}


		/// ------------------------------------------------------------------------
		/// Functions
		/// ------------------------------------------------------------------------
		protected void onMarkersChanged()
		{
			// With no points the bounds, spans and center are zeroed; zoomToFit skips lines whose
			// size is zero, so these values never reach the camera.
			if (points == null || points.size() <= 0)
			{
				bounds = new Rect();
				latSpan = 0;
				lonSpan = 0;
				center = new GeoPoint(0, 0);
			}
			else
			{
				// The rectangle starts inverted (left and bottom at the int maximum, top and right
				// at the minimum) so the first point overwrites all four edges. For points at
				// latitudes 40700000 and 40800000 the loop ends with bottom 40700000, top 40800000
				// and latSpan 100000.
				bounds = new Rect(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				
				final int size = points.size();
				for (int i = 0; i < size; i++)
				{
					GeoPoint p = points.get(i);
					int lat = p.getLatitudeE6();
					int lon = p.getLongitudeE6();
					
					if (lat < bounds.bottom)
						bounds.bottom = lat;
					if (lat > bounds.top)
						bounds.top = lat;
					if (lon < bounds.left)
						bounds.left = lon;
					if (lon > bounds.right)
						bounds.right = lon;
				}
				
				latSpan = bounds.top - bounds.bottom;
				lonSpan = bounds.right - bounds.left;
				// Rect.centerY and centerX average the two edges in integer math; with the bounds
				// above the center latitude is 40750000. The sums stay within int range for
				// microdegree values.
				center = new GeoPoint(bounds.centerY(), bounds.centerX());
			}
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			if (!shadow)
			{
				// Only the non-shadow pass draws. Points are re-projected on every draw because
				// the projection changes with each pan and zoom.
				final int size = points.size();
				if (size == 0)
					return;
				
				Projection proj = mapView.getProjection();
				Point pt = new Point();
				Point lastPt = new Point();

				if (size > 1)
				{
					// Four floats per segment, start x and y then end x and y, as Canvas.drawLines
					// expects; three points give two segments and an array of 8.
					float[] lines = new float[(size - 1) << 2];
					GeoPoint geo = points.get(0);
					proj.toPixels(geo, lastPt);
					
					for (int i = 1; i < size; i++)
					{
						final int j = (i - 1) << 2;
						
						GeoPoint geo1 = points.get(i);
						proj.toPixels(geo1, pt);
						
						// [A, B, C, D] ==> (A, B) to (C, D)
						lines[j] = lastPt.x;
						lines[j + 1] = lastPt.y;
						lines[j + 2] = pt.x;
						lines[j + 3] = pt.y;
						
						// The end of this segment becomes the start of the next, so each point is
						// projected once.
						lastPt.set(pt.x, pt.y);
					}
					
					canvas.drawLines(lines, paint);
				}
				else
				{
					GeoPoint geo = points.get(0);
					proj.toPixels(geo, pt);
					// A group with a single point is drawn as a dot whose size follows the paint's
					// stroke width.
					canvas.drawPoint(pt.x, pt.y, paint);
				}
					
			}
		}
	}


	/// ------------------------------------------------------------------------
	/// MarkerArray
	/// ------------------------------------------------------------------------
	public static class MarkerArray extends ItemizedOverlay<MapMarker>
	{
		/// ------------------------------------------------------------------------
		/// Properties
		/// ------------------------------------------------------------------------
		protected PyxisMapView mapView;
		/**
		 * setMarkers keeps the caller's list reference; setMarker builds its own one-item list.
		 * Both go through onMarkersChanged.
		 */
		protected List<MapMarker> markers;
		
		protected Rect bounds;
		protected GeoPoint center;
		

		/// ------------------------------------------------------------------------
		/// Constructors
		/// ------------------------------------------------------------------------
		public MarkerArray(PyxisMapView mapView, Drawable defaultMarker)
		{
			// ItemizedOverlay draws this drawable for items that have no marker of their own.
			super(defaultMarker);
			this.mapView = mapView;
			// Every focus change, including a cleared focus, is forwarded to the owning view,
			// which updates the adapter selection and the balloon; the cast holds because the
			// overlay holds only MapMarker items.
			setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
					MapMarker marker = (MapMarker)newFocus;
					MarkerArray.this.mapView.onMarkerFocused(marker);
				}
			});
			
            center = new GeoPoint(0, 0);
            
            // Running the rebuild with no markers calls populate with zero items, so the overlay
            // has valid state before its first draw and size and createItem see a null list.
            onMarkersChanged();
		}


		/// ------------------------------------------------------------------------
		/// Disposer
		/// ------------------------------------------------------------------------
		public synchronized void dispose() {
			// The listener is detached before mapView is nulled, so a later focus change cannot
			// reach the disposed view through it.
			setOnFocusChangeListener(null);
			
			mapView = null;

			if (markers != null)
				markers.clear();
			markers = null;
		}
		
	
		/// ------------------------------------------------------------------------
		/// Functions
		/// ------------------------------------------------------------------------
		public static Drawable boundCenter(Drawable balloon)
		{
			return ItemizedOverlay.boundCenter(balloon);
		}
	
		public static Drawable boundCenterBottom(Drawable balloon)
		{
			return ItemizedOverlay.boundCenterBottom(balloon);
		}


		@Override
		protected MapMarker createItem(int position) {
			// populate calls this for each position below size(), so position is always inside the
			// current list.
			return markers == null ? null : markers.get(position);
		}

		@Override
		public int size() {
			return markers == null ? 0 : markers.size();
		}

		public GeoPoint getCenter() { return center; }
		public Rect getBounds() { return bounds; }
	
	
		protected void onMarkersChanged()
		{
			// Focus and the last focused index are reset before populate because they refer to
			// positions in the old list.
			setFocus(null);
			setLastFocusedIndex(-1);
	        // populate rebuilds the overlay's internal item list through size() and createItem();
	        // without it the new markers would not be drawn or tappable.
	        populate();

			if (markers == null || markers.size() <= 0)
			{
				bounds = new Rect();
				center = new GeoPoint(0, 0);
			}
			else
			{
				// Same inverted-start bounds scan as PolyLine.onMarkersChanged, over each marker's
				// point.
				bounds = new Rect(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				
				final int size = markers.size();
				for (int i = 0; i < size; i++)
				{
					GeoPoint p = markers.get(i).getPoint();
					int lat = p.getLatitudeE6();
					int lon = p.getLongitudeE6();
					
					if (lat < bounds.bottom)
						bounds.bottom = lat;
					if (lat > bounds.top)
						bounds.top = lat;
					if (lon < bounds.left)
						bounds.left = lon;
					if (lon > bounds.right)
						bounds.right = lon;
				}
				
				center = new GeoPoint(bounds.centerY(), bounds.centerX());
			}
		}
		
		public void setMarker(MapMarker marker) {

			// A fresh list is created each time, so earlier address markers are dropped rather
			// than accumulated.
			markers = new ArrayList<MapMarker>();
			markers.add(marker);
			onMarkersChanged();
			
		}

		public void setMarkers(List<MapMarker> markers) {

			// The list is stored by reference, so later edits by the caller change what createItem
			// returns, but bounds stay as computed here.
			this.markers = markers;
			
			onMarkersChanged();
		}

		public void setFocusByRow(IDataTableRow row)
		{
			if (row != null)
			{
				// Rows are matched by identity, not equality. If no marker holds the row the
				// current focus is left as is; only a null row clears the focus.
				for (int i = 0; i < markers.size(); i++)
				{
					MapMarker marker = markers.get(i);
					if (marker.getDataRow() == row)
					{
						setFocus(marker);
						return;
					}
				}
				return;
			}

			setFocus(null);
		}
	}

	
	/// ------------------------------------------------------------------------
	/// MarkerBalloon
	/// ------------------------------------------------------------------------
	public static class MarkerBalloon extends FrameLayout
	{
		/// ------------------------------------------------------------------------
		/// Properties
		/// ------------------------------------------------------------------------
		private final PyxisMapView mapView;
		private final StyledButton button;
		
		private MapMarker marker;
		
	
		/// ------------------------------------------------------------------------
		/// Constructors
		/// ------------------------------------------------------------------------
		public MarkerBalloon(Context context, PyxisMapView mapView)
		{
			super(context);
			this.mapView = mapView;
			
			
			button = new StyledButton(context);
			// A click forwards the balloon's current marker to the owning view's drilldown; with
			// no marker set it only logs.
			button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.balloon));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (marker == null)
						PyxisLog.e("Pyxis", "No marker was set for the info balloon.");
					else
						MarkerBalloon.this.mapView.onMarkerDrilldown(marker);
				}
			});
			addView(button);
			
		}


		/// ------------------------------------------------------------------------
		/// Disposer
		/// ------------------------------------------------------------------------
		public synchronized void dispose()
		{
			// Dropping the background and listener releases the drawable and the inner listener,
			// which holds this balloon and through it the map view.
			button.setBackgroundDrawable(null);
			button.setOnClickListener(null);
			
	    	marker = null;
		}
	
		
		/// ------------------------------------------------------------------------
		/// Functions
		/// ------------------------------------------------------------------------
		public void setMarker(MapMarker marker, int markerHeight)
		{
	    	this.marker = marker;

			// Offset by the height of the marker.
	    	this.setPadding(0, 0, 0, markerHeight);
		}
		
		public void setText(String text)
		{
			button.setText(text);
		}
	}
	

	/// ------------------------------------------------------------------------
	/// PyxisLocationOverlay
	/// ------------------------------------------------------------------------
	public static class PyxisLocationOverlay extends com.google.android.maps.MyLocationOverlay
	{
		/// ------------------------------------------------------------------------
		/// State
		/// ------------------------------------------------------------------------
		protected boolean bugged = false;

		
		/// ------------------------------------------------------------------------
		/// Pyxis Location Overlay Properties
		/// ------------------------------------------------------------------------
		protected PyxisMapView mapView;
		/**
		 * When true, each location update animates the map to the new position.
		 */
		protected boolean followLocation;
		
		public boolean isFollowLocation() { return followLocation; }
		public void setFollowLocation(boolean followLocation) { this.followLocation = followLocation; }

		
		/// ------------------------------------------------------------------------
		/// Fallback location drawing
		/// ------------------------------------------------------------------------
		protected Drawable drawable;
		/**
		 * These fallback drawing objects are created lazily, the first time drawMyLocation needs
		 * them after the base drawing has thrown.
		 */
		protected Paint accuracyPaint;
		protected Point center;
		protected Point left;
		protected int width;
		protected int height;

		
		/// ------------------------------------------------------------------------
		/// Constructors
		/// ------------------------------------------------------------------------
		public PyxisLocationOverlay(Context context, PyxisMapView mapView)
		{
			super(context, mapView);
			this.mapView = mapView;
		}

		
		/// ------------------------------------------------------------------------
		/// Disposers
		/// ------------------------------------------------------------------------
		public synchronized void dispose()
		{
			mapView = null;
			
			try {
				// All three private fields are cleared inside one try, so if one lookup fails the
				// fields after it keep their references; the failure is only logged.
				java.lang.reflect.Field fControllerInOverlay = MyLocationOverlay.class.getDeclaredField("mController");
				fControllerInOverlay.setAccessible(true);
				fControllerInOverlay.set(this, null);

				java.lang.reflect.Field fMapInOverlay = MyLocationOverlay.class.getDeclaredField("mMapView");
				fMapInOverlay.setAccessible(true);
				fMapInOverlay.set(this, null);

				java.lang.reflect.Field fContextInOverlay = MyLocationOverlay.class.getDeclaredField("mContext");
				fContextInOverlay.setAccessible(true);
				fContextInOverlay.set(this, null);
			}
			catch (Exception e) {
				PyxisLog.e("Pyxis", "Exception trying to access private MyLocationOverlay field.", e);
			}
		}
		
		@Override
		public void onLocationChanged(Location location)
		{
			super.onLocationChanged(location);

			// The base class updates its stored fix first, so getMyLocation here already returns
			// the new location.
			if (followLocation)
				mapView.getController().animateTo(getMyLocation());
		}

		public void centerMyLocation()
		{
			// The zoom is set even when no fix exists yet; only the centering waits for a
			// location.
			mapView.getController().setZoom(Constants.GOOGLE_MAP_STREET_VIEW_ZOOM);
			
			GeoPoint myLocation = getMyLocation();
			if (myLocation != null)
				mapView.getController().setCenter(myLocation);
		}
		
		@Override
		protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when)
		{
			// Once the base drawing throws, bugged stays true and every later draw in this overlay
			// uses the fallback without retrying the base class.
			if (!bugged)
			{
				try {
					super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
				}
				catch (Exception e) {
					bugged = true;
				}
			}
				
			if (bugged)
			{
				// drawable doubles as the flag showing the fallback objects exist.
				if (drawable == null)
				{
					accuracyPaint = new Paint();
					accuracyPaint.setAntiAlias(true);
					accuracyPaint.setStrokeWidth(2.0f);

					drawable = mapView.getContext().getResources().getDrawable(R.drawable.mylocation);
					width = drawable.getIntrinsicWidth();
					height = drawable.getIntrinsicHeight();
					center = new Point();
					left = new Point();
				}
				
				Projection projection = mapView.getProjection();
				double latitude = lastFix.getLatitude();
				double longitude = lastFix.getLongitude();
				float accuracy = lastFix.getAccuracy();
				
				float[] result = new float[1];
				// distanceBetween returns the meters spanned by one degree of longitude at this
				// latitude; at about 40 degrees that is roughly 85,000 m.
				Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
				float longitudeLineDistance = result[0];
			
				// The accuracy in meters is turned into degrees of longitude and moved west of the
				// fix; an accuracy of 50 m at 85,000 m per degree gives an offset of about 0.0006
				// degrees.
				GeoPoint leftGeo = new GeoPoint((int)(latitude * 1e6), (int)((longitude - accuracy / longitudeLineDistance) * 1e6));
				projection.toPixels(leftGeo, left);
				projection.toPixels(myLocation, center);
				// The horizontal pixel distance between the fix and the offset point is used as
				// the circle radius, so the circle scales with the zoom level.
				int radius = center.x - left.x;
			
				// The same circle is drawn twice: an opaque outline first, then a fill in the same
				// color with a low alpha so the map stays visible beneath it.
				accuracyPaint.setColor(0xff6666ff);
				accuracyPaint.setStyle(Style.STROKE);
				canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
			
				accuracyPaint.setColor(0x186666ff);
				accuracyPaint.setStyle(Style.FILL);
				canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
				
				// The location icon is centered on the fix using its intrinsic size, independent
				// of the accuracy circle.
				drawable.setBounds(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2);
				drawable.draw(canvas);
			}
		}
	}

	
	/// ------------------------------------------------------------------------
	/// MapColumns
	/// ------------------------------------------------------------------------
	public static class MapColumns
	{
		/// ------------------------------------------------------------------------
		/// Properties
		/// ------------------------------------------------------------------------
		public final DataTable table;
		/**
		 * Index of the column whose click-through is the map command, found through MenuController
		 * for this screen and view configuration.
		 */
		public final int mapColumn;
		public final int pinColumn;
		public final int idColumn;
		public final int colorColumn;
		
		
		/// ------------------------------------------------------------------------
		/// Constructors
		/// ------------------------------------------------------------------------
		public MapColumns(DataTable table, com.torbera.NY511.configobjects.Screen screenConfig, com.torbera.NY511.configobjects.ViewConfig viewConfig)
		{
			this.table = table;
			
			mapColumn = MenuController.indexOfFirstClickTo(Enums.EMenuCommand.COMMAND_MAP, table, screenConfig, viewConfig);
			// The pin, group and color columns are looked up by fixed column names in this table.
			pinColumn = table.getColumnIndex("PinImage");
			idColumn = table.getColumnIndex("PinGroupID");
			colorColumn = table.getColumnIndex("GroupColor");
		}
	}
	
	
	/// ------------------------------------------------------------------------
	/// Timer family
	/// ------------------------------------------------------------------------
	private class StillLookingForLocation extends TimerTask 
	{
		@Override
		public void run()
		{
			// Runs on the Timer's own thread after the wait time; the disposed check, which is
			// synchronized, keeps it from touching the list view after dispose.
			if (!isDisposed())
				listView.showProgress(waitGPSMessage);
		}
	}
	
	
	/// ------------------------------------------------------------------------
	/// Properties
	/// ------------------------------------------------------------------------
	protected final DataTableAdapter dataTableAdapter;
	/**
	 * Not final because dispose sets it to null.
	 */
	protected ListGridView listView;
	protected MapController controller;
	protected final Screen screenConfig;
	protected final ViewConfig viewConfig;
	
	protected final Drawable defaultMarker;
	/**
	 * Used as the balloon offset when a focused marker has no drawable of its own.
	 */
	protected final int markerHeight;
	protected final MarkerBalloon balloon;

	protected final MarkerArray addressOverlay;
	protected final MarkerArray markerOverlay;
	protected PyxisLocationOverlay locationOverlay;
	
	/**
	 * Mirrors the PolyLine overlays currently in getOverlays(), so setPolyData can remove exactly
	 * those before adding new ones.
	 */
	protected final ArrayList<PolyLine> polyLines = new ArrayList<PolyLine>();;
	/**
	 * Cache of MapColumns per table, matched by identity in getColumns and cleared at the start of
	 * each rebuild.
	 */
	protected final ArrayList<MapColumns> mapColumns = new ArrayList<MapColumns>();
	/**
	 * Set only when waiting for a GPS fix; StillLookingForLocation shows it.
	 */
	protected String waitGPSMessage;
	/**
	 * Cancelled on the first fix and in dispose; a cancelled Timer cannot schedule again.
	 */
	protected Timer timer;

	protected boolean isDisposed = false;
	/**
	 * prepare turns this off around its first rebuild so the initial data does not move the
	 * camera.
	 */
	protected boolean allowAutoZoom = true;

	
    /// ------------------------------------------------------------------------
    /// Constructor
    /// ------------------------------------------------------------------------
	public PyxisMapView(final com.torbera.NY511.ui.activity.BaseActivity activity, PyxisMapActivity mapActivity, ListGridView listView, Screen screenConfig, ViewConfig viewConfig, DataTableAdapter dataTableAdapter)
	{
		// The Maps API key from configuration is passed to the base MapView before any other
		// setup.
		super(mapActivity, BaseConfig.getMapsApiKey());

		// Any null argument among these five fails construction at once, before any overlay is
		// created.
		if (activity == null || listView == null || screenConfig == null || viewConfig == null || dataTableAdapter == null)
			throw new NullPointerException();
		
		this.listView = listView;
    	this.screenConfig = screenConfig;
    	this.viewConfig  = viewConfig;
    	this.dataTableAdapter = dataTableAdapter;
    	
    	controller = getController();
    	
    	Drawable marker = mapActivity.getResources().getDrawable(R.drawable.marker);
    	defaultMarker = marker;
    	// The height is read from the unbounded drawable and kept for balloon placement.
    	markerHeight = marker.getIntrinsicHeight();
    	marker = MarkerArray.boundCenterBottom(marker);
    	
        // Both marker overlays share one bottom-centered drawable, so their default pins sit with
        // their bottom tip on the point.
        addressOverlay = new MarkerArray(this, marker);
        markerOverlay = new MarkerArray(this, marker);
        locationOverlay = new PyxisLocationOverlay(mapActivity, this);

        // The timer and location overlay must exist before SetMapToCurrentLocation, which
        // schedules on the first and registers a callback on the second.
        timer = new Timer();

        // Position the map at the current location when the screen has no data.
    	if(screenConfig.getDataBehavior() == Enums.EDataBehavior.NO_DATA)
    		SetMapToCurrentLocation(activity);

    	
        // The balloon is created last; onMarkerFocused checks for a null balloon.
        balloon = new MarkerBalloon(mapActivity, this);
	}
	
	private void SetMapToCurrentLocation(final BaseActivity activity)
	{
		if(activity != null)
		{
    		// Wait time is in seconds.
    		long waitTime = 0;

			// Waiting for a fix needs location providers on and either GPS enabled in this view's
			// configuration or the device-wide GPS setting; otherwise a toast is shown.
			if(Device.getInstance().isLocationProvidersEnabled() &&
			   (viewConfig.isGPSEnabled() || Device.getInstance().isUsingGlobalGPS()))
			{
	    		if(viewConfig.isGPSEnabled())
	    			waitTime = viewConfig.getGpsWaitTime();
		    	else if(Device.getInstance().isUsingGlobalGPS())
		    		waitTime = DBConfig.getInstance().getAppPropertyLong(AppProperty.GPS_TIMEOUT);

	    		// A missing or non-positive wait time falls back to 60 seconds.
	    		if(waitTime < 1)
	    			waitTime = 60;

	    		String tempWaitGPSMessage = viewConfig.getGpsWaitingMessage();
	    		if(tempWaitGPSMessage == null || tempWaitGPSMessage.length() <= 0)
	    			tempWaitGPSMessage = activity.getString(R.string.default_waiting_text);
	    		waitGPSMessage = tempWaitGPSMessage;
	
	    		// On the first fix the map is centered and zoomed, the progress display hidden and
	    		// the timer cancelled, so the waiting message task will not fire after this.
	    		Runnable locationFound = new Runnable() { public void run() {
	    			locationOverlay.centerMyLocation();
	    			listView.hideProgress();
	    			timer.cancel();
	    		}};
	    			
	    		locationOverlay.runOnFirstFix(locationFound);
	    		// The delay is converted to milliseconds; 60 seconds becomes 60000.
	    		timer.schedule(new StillLookingForLocation(), (waitTime * 1000));
			}
			else
    		{
	    		// The configured error message is used when present, otherwise the app's default
	    		// string resource.
	    		String noGPSErrorMessage = viewConfig.getGpsErrorMessage();
	    		if(noGPSErrorMessage == null || noGPSErrorMessage.length() <= 0)
	    			noGPSErrorMessage = activity.getString(R.string.no_gps_avalible);
	
	    		activity.showToast(noGPSErrorMessage, Toast.LENGTH_LONG);
    		}
		}
	}

    /// ------------------------------------------------------------------------
    /// Disposer
    /// ------------------------------------------------------------------------
	@Override
	public synchronized void dispose()
	{
		// The flag is set first so a pending timer task sees the view as disposed and does
		// nothing.
		isDisposed = true;
		
		balloon.dispose();
		addressOverlay.dispose();
		markerOverlay.dispose();
		// Clearing getOverlays() removes the polylines, marker overlays and location overlay from
		// the map together.
		polyLines.clear();
		getOverlays().clear();

		// Location and compass updates are stopped before the overlay's private fields are nulled.
		locationOverlay.disableMyLocation();
		locationOverlay.disableCompass();
		locationOverlay.dispose();

		mapColumns.clear();
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Clear references held in private Maps API and framework fields to release memory.
		{
			try{
				// Every private field below is cleared inside one try, so a missing field stops
				// the remaining steps and is only logged.
				java.lang.reflect.Field mapField = com.google.android.maps.MapView.class.getDeclaredField("mMap");
				mapField.setAccessible(true);
				mapField.set(this, null);
		
				java.lang.reflect.Field converterField = MapView.class.getDeclaredField("mConverter");
				converterField.setAccessible(true);
				converterField.set(this, null);

				java.lang.reflect.Field controllerField = MapView.class.getDeclaredField("mController");
				controllerField.setAccessible(true);
				controllerField.set(this, null);

				java.lang.reflect.Field zoomHelperField = MapView.class.getDeclaredField("mZoomHelper");
				zoomHelperField.setAccessible(true);
				zoomHelperField.set(this, null);
				
				Class<?> invalidateInfoClass = Class.forName("android.view.View$AttachInfo$InvalidateInfo");
				java.lang.reflect.Field poolField = invalidateInfoClass.getDeclaredField("sPool");
				poolField.setAccessible(true);
				// sPool is static, so the field is read with a null instance.
				Object pool = poolField.get(null);
				
				Class<?> synchronizedPoolClass = Class.forName("android.util.SynchronizedPool");
				java.lang.reflect.Field synchronizedPoolField = synchronizedPoolClass.getDeclaredField("mPool");
				synchronizedPoolField.setAccessible(true);
				Object synchronizedPool = synchronizedPoolField.get(pool);

				Class<?> finitePoolClass = Class.forName("android.util.FinitePool");
				java.lang.reflect.Field finitePoolField = finitePoolClass.getDeclaredField("mRoot");
				finitePoolField.setAccessible(true);
				finitePoolField.set(synchronizedPool, null);
				
				// Clear the static cache of map tile objects.
				Class<?> tileClass = Class.forName("com.google.googlenav.map.Tile");
				java.lang.reflect.Field tileObjectCacheField = tileClass.getDeclaredField("tileObjectCache");
				tileObjectCacheField.setAccessible(true);
				// Each slot of the static tile cache array is set to null; the array itself stays
				// in place.
				Object[] tileObjectCache = (Object[])tileObjectCacheField.get(null);
				for (int i = 0; i < tileObjectCache.length; i++)
					tileObjectCache[i] = null;
			}
			catch (Exception e) 
			{
				PyxisLog.e("Pyxis", "Exception trying to access private MapView field.", e);
			}
		}

		// These three references are dropped last; any later call that uses them would hit null.
		controller = null;
		listView = null;
		locationOverlay = null;
	}
	public synchronized boolean isDisposed() { return isDisposed; }

	
	/// ------------------------------------------------------------------------
	/// IContentView Implementation
	/// ------------------------------------------------------------------------
	@Override
	public synchronized void resetAllAsyncImageControls() { }

    
    /// ------------------------------------------------------------------------
    /// Initializers
    /// ------------------------------------------------------------------------
	public void prepare()
	{
		// Overlays draw in list order, so the location overlay is beneath the data pins and the
		// address pin is on top; setPolyData later inserts polylines at index 0, below all three.
		List<Overlay> overlays = getOverlays();
		overlays.add(locationOverlay);
		overlays.add(markerOverlay);
		overlays.add(addressOverlay);
		
		setClickable(true);
		setEnabled(true);
		setBuiltInZoomControls(true);
		
		// The balloon starts anchored at (0,0) and hidden; onMarkerFocused changes this layout
		// params' point to move it.
		addView(balloon, new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
                new GeoPoint(0, 0),
                MapView.LayoutParams.BOTTOM_CENTER));
		balloon.setVisibility(View.INVISIBLE);

		// This first rebuild keeps the current camera; the flag is restored right after so later
		// rebuilds zoom to fit.
		allowAutoZoom = false;
		notifyDataSetChanged();
		allowAutoZoom = true;
	}


	
    /// ------------------------------------------------------------------------
    /// MapView Implementation
    /// ------------------------------------------------------------------------
	@Override
	public void onDisplayChanged() {
	}

	/**
	 * Track whether this gesture has asked the parent not to intercept, and where it started
	 * vertically.
	 */
	private boolean requestedDisallowIntercept = false;
	private int startTouchY = INVALID;
	private static final int INVALID = -1;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		boolean retValue = false;
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Keep the parent from intercepting touch events as soon as a new
			// gesture starts, so the map view handles the interaction itself.
			requestedDisallowIntercept = true;
			// The start Y is recorded so later moves can be measured against the touch slop.
			startTouchY = (int)ev.getY();
			requestDisallowInterceptTouchEvent(true);
		}
		
		// When dragging vertically past the touch slop while the map center is already
		// at its latitude limit, hand the gesture back to the parent.
		if (requestedDisallowIntercept && ev.getAction() == MotionEvent.ACTION_MOVE && startTouchY != INVALID)
		{
			int currentTouchY = (int)ev.getY();
			final ViewConfiguration configuration = ViewConfiguration.get(getContext());
			final int touchSlop = configuration.getScaledTouchSlop();
			
			// With a start Y of 500 and a slop of 16, a move to 480 counts as upward (484 > 480),
			// a move to 520 as downward (516 < 520), and 490 as neither.
			if ((startTouchY - touchSlop > currentTouchY))
			{
				// Dragging upwards with the map already at the southern latitude limit.
				if(getMapCenter().getLatitudeE6() == -80000000)
				{
					requestedDisallowIntercept = false;
					startTouchY = INVALID;
					requestDisallowInterceptTouchEvent(false);
					return retValue;
				}
			}
			else if((startTouchY + touchSlop) < currentTouchY)
			{
				// Dragging downwards with the map already at the northern latitude limit.
				if(getMapCenter().getLatitudeE6() == 80000000)
				{
					requestedDisallowIntercept = false;
					startTouchY = INVALID;
					requestDisallowInterceptTouchEvent(false);
					return retValue;
				}
			}
		}
		
		// Events not handed back to the parent go to the base MapView for panning and zooming.
		retValue = super.onTouchEvent(ev);
		
		return retValue;
	}


	/// ------------------------------------------------------------------------
	/// Public Functions
	/// ------------------------------------------------------------------------
	public DataTableAdapter getDataTableAdapter() { return dataTableAdapter; }
	public MarkerArray getMarkerOverlay() { return markerOverlay; }
	public MarkerArray getAddressOverlay() { return addressOverlay; }
	public MyLocationOverlay getLocationOverlay() { return locationOverlay; }

	/// ------------------------------------------------------------------------
	/// IContentView Implementation
	/// ------------------------------------------------------------------------
	@Override
	public View getContentView() { return this; }

	@Override
	public DataTable getTable() { return dataTableAdapter.getFirstDataTable(); }
	
	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays() { return null; }

	
	/// ------------------------------------------------------------------------
	/// Helper Functions
	/// ------------------------------------------------------------------------
	public MapColumns getColumns(DataTable table)
	{
		MapColumns columns;
		
		for (int i = 0; i < mapColumns.size(); i++) {
			columns = mapColumns.get(i);
			if (columns.table == table)
				return columns;
		}

		columns = new MapColumns(table, screenConfig, viewConfig);
		mapColumns.add(columns);
		
		return columns;
	}
	
	public MapState saveState()
	{
		// The saved state holds the adapter itself along with center, zoom level and satellite
		// mode.
		return new MapState(dataTableAdapter, getMapCenter(), getZoomLevel(), isSatellite());
	}

	public void restoreState(MapState mapState)
	{
		// A null state, or one without a center, leaves the map unchanged.
		if(mapState != null)
		{
			if(mapState.center != null)
			{
				controller.setCenter(mapState.center);
				controller.setZoom(mapState.zoom);
				setSatellite(mapState.satellite);
			}
		}
	}
	
	
	/// ------------------------------------------------------------------------
	/// Maps
	/// ------------------------------------------------------------------------
	public void notifyDataSetChanged()
	{
		// The column cache is cleared so tables loaded since the last rebuild get fresh column
		// indexes.
		mapColumns.clear();
		ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
		HashMap<String, PolyData> polyData = new HashMap<String, PolyData>();

		final int size = dataTableAdapter.getCount();
		for (int i = 0; i < size; i++)
		{
			IDataTableRow row = dataTableAdapter.getItem(i);
			MapColumns cols = getColumns(row.getTable());

			// Add to a poly data array if specified.   
			String id = row.valueAtIndex(cols.idColumn);
			// A row with a non-empty group id becomes a point of that group's polyline and never a
			// marker.
			if (id != null && id.length() > 0)
			{
				PolyData data = polyData.get(id);
				if (data == null)
				{
					ArrayList<GeoPoint> coords = new ArrayList<GeoPoint>();
					// Only the first row of a group sets its color; a new PolyData is created for
					// each id not yet in the map.
					int color = Utilities.IntValue(row.valueAtIndex(cols.colorColumn));
					data = new PolyData(id, color, coords);
					polyData.put(id, data);
				}

				// Rows whose location fails to parse are skipped, but their group still exists and
				// may end with no points.
				GeoPoint pt = createPoint(row, cols);
				if(pt != null)
					data.points.add(pt);
			}
			
			// Otherwise add to the markers array.
			else
			{
				MapMarker marker = createMarker(row, cols);
				if(marker != null)
					markers.add(marker);
			}
		}
		
		// The selection is read before setMarkers runs, because setMarkers clears the overlay's
		// focus.
		IDataTableRow selected = dataTableAdapter.getSelectedItem();
		// HashMap iteration order decides the order polylines are added, and so which one draws on
		// top of another.
		setPolyData(polyData);
		setMarkers(markers);

		if (allowAutoZoom)
			zoomToFit();
		
		// setMarkers cleared the focus, so the adapter's selected row, read before that, is focused
		// again here. This only works if that row is one of the new markers.
		if (selected != null)
			setFocusByRow(selected);
		
		// A redraw is requested after all overlays are replaced.
		invalidate();
	}

	
	public void setPolyData(HashMap<String, PolyData> polyData)
	{
		PolyLine polyLine;
		PolyData data;
		Iterator<Entry<String, PolyData>> iter;
		Entry<String, PolyData> entry;
		
		// Clear existing polylines.
		while (polyLines.size() > 0)
		{
			// Each old polyline is removed from both this list and the map overlays so the two
			// stay in step.
			polyLine = polyLines.remove(0);
			getOverlays().remove(polyLine);
		}
		
		// Assign data to the appropriate polylines.
		for (iter = polyData.entrySet().iterator(); iter.hasNext(); )
		{
			entry = iter.next();
			data = entry.getValue();

        	// A new PolyLine is built for each group; setPoints keeps the group's list and
        	// computes its bounds.
        	polyLine = new PolyLine();
			polyLine.setId(data.id); 
			polyLine.setColor(data.color);
			polyLine.setPoints(data.points);
        	
        	polyLines.add(polyLine);
        	// Inserting at index 0 draws polylines beneath the location, marker and address
        	// overlays.
        	getOverlays().add(0, polyLine);
		}
	}

	
	public void setMarkers(List<MapMarker> markers)
	{
		// Only the data marker overlay changes; the address overlay keeps its pin.
		markerOverlay.setMarkers(markers);	
	}
	
	public void setFocus(MapMarker marker)
	{
		markerOverlay.setFocus(marker);
	}
	
	public void setFocusByRow(IDataTableRow row)
	{
		markerOverlay.setFocusByRow(row);
	}
	
	public void zoomToFit()
	{
		// The combined rectangle starts inverted like the per-overlay bounds so the first
		// rectangle replaces all four edges.
		ArrayList<Rect> allBounds = new ArrayList<Rect>();
		Rect finalBounds = new Rect(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);

		// Only data markers and non-empty polylines count; the address pin and the location
		// overlay are not fitted.
		if (markerOverlay.size() > 0)
			allBounds.add(markerOverlay.getBounds());
		
		for (int i = 0; i < polyLines.size(); i++)
		{
			PolyLine line = polyLines.get(i);
			if (line.size() > 0)
				allBounds.add(line.getBounds());
		}

		// With no markers and no non-empty polylines the camera is left where it was.
		if (allBounds.size() > 0)
		{
			for (int i = 0; i < allBounds.size(); i++)
			{
				Rect bounds = allBounds.get(i);
				
				if (bounds.bottom < finalBounds.bottom)
					finalBounds.bottom = bounds.bottom;
				if (bounds.top > finalBounds.top)
					finalBounds.top = bounds.top;
				if (bounds.left < finalBounds.left)
					finalBounds.left = bounds.left;
				if (bounds.right > finalBounds.right)
					finalBounds.right = bounds.right;
			}
			
			// For merged bounds of latitude 40700000 to 40800000 and longitude -74000000 to
			// -73900000, both spans are 100000 and the center is (40750000, -73950000).
			int latSpan = finalBounds.top - finalBounds.bottom;
			int lonSpan = finalBounds.right - finalBounds.left;
			GeoPoint center = new GeoPoint(finalBounds.centerY(), finalBounds.centerX());
			
			controller.setCenter(center);
			// zoomToSpan picks a zoom level that shows the span; a single point gives spans of
			// zero.
			controller.zoomToSpan(latSpan, lonSpan);
		}
	}
	
	public static final GeoPoint createPoint(IDataTableRow row, MapColumns cols)
	{
		// Returns null, not throwing, for an empty location cell, a short field list, blank
		// coordinates or unparsable numbers, logging a warning for the last three.
		final String locStr = row.valueAtIndex(cols.mapColumn);
		if (locStr == null || locStr.length() == 0)
			return null;

		// Parse location string format.
		String[] loc = locStr.split("\\|");
		// The pattern escapes the pipe because split takes a regular expression. At least 8 fields
		// are needed, and split drops trailing empty fields, so "a|b|c|d|e|f|g|" yields 7 and is
		// rejected.
		if (loc.length <= 7)
		{
	    	String error = "Error in map location format. Client expects at least 6 pipe '|' characters. Found: " + (loc.length - 1) + " pipes.";
			PyxisLog.w("Pyxis", error);
			PyxisLog.d("Pyxis", "Map location string: " + locStr);
			return null;
		}
		
		// Get GIS data.
		final String latStr = loc[Constants.GEO_LAT_INDEX].trim();
		final String lonStr = loc[Constants.GEO_LON_INDEX].trim();
		if (latStr.length() <= 0 || lonStr.length() <= 0)
		{
			PyxisLog.w("Pyxis", String.format("Missing GIS coordinates in row=%d, column=%d. (lat=%s, lon=%s)", row.getIndex(), cols.mapColumn, latStr, lonStr));
			return null;
		}
		
		// Decimal degrees are scaled to microdegrees and the int cast truncates toward zero, so
		// "40.5" becomes 40500000.
		try {
			// Parse data into a GeoPoint.
			final int lat = (int)(Double.parseDouble(latStr) * 1E6);
			final int lon = (int)(Double.parseDouble(lonStr) * 1E6);
			GeoPoint marker = new GeoPoint(lat, lon);
			return marker;
		}
		catch (NumberFormatException nfe)
		{
			PyxisLog.w("Pyxis", String.format("Malformed GIS data in row=%d, column=%d. (lat=%s, lon=%s)", row.getIndex(), cols.mapColumn, latStr, lonStr));
		}

		return null;
	}
	
	public static final MapMarker createMarker(IDataTableRow row, MapColumns cols)
	{
		// Same parsing and validation as createPoint, but the result also carries the row, a title
		// from the label field and an optional pin icon.
		final String locStr = row.valueAtIndex(cols.mapColumn);
		if (locStr == null || locStr.length() == 0)
			return null;

		// Parse location string format.
		String[] loc = locStr.split("\\|");
		if (loc.length <= 7)
		{
	    	String error = "Error in map location format. Client expects at least 6 pipe '|' characters. Found: " + (loc.length - 1) + " pipes.";
			PyxisLog.w("Pyxis", error);
			PyxisLog.d("Pyxis", "Map location string: " + locStr);
			return null;
		}
		
		// Get GIS data.
		final String latStr = loc[Constants.GEO_LAT_INDEX].trim();
		final String lonStr = loc[Constants.GEO_LON_INDEX].trim();
		if (latStr.length() <= 0 || lonStr.length() <= 0)
		{
			PyxisLog.w("Pyxis", String.format("Missing GIS coordinates in row=%d, column=%d. (lat=%s, lon=%s)", row.getIndex(), cols.mapColumn, latStr, lonStr));
			return null;
		}
		
		final int lat, lon;
		try {
			// Parse data into a GeoPoint.
			lat = (int)(Double.parseDouble(latStr) * 1E6);
			lon = (int)(Double.parseDouble(lonStr) * 1E6);
		}
		catch (NumberFormatException nfe)
		{
			PyxisLog.w("Pyxis", String.format("Malformed GIS data in row=%d, column=%d. (lat=%s, lon=%s)", row.getIndex(), cols.mapColumn, latStr, lonStr));
			return null;
		}

		// Get point & labels.
		GeoPoint point = new GeoPoint(lat, lon);
		// The snippet is always empty; only the title is shown, in the balloon.
		String title = loc[Constants.GEO_LABEL_INDEX].trim();
		String snippet = "";
		MapMarker marker = new MapMarker(row, point, title, snippet);
		
		// Get pin marker set.
		DataTableCell cell = row.cellAtIndex(cols.pinColumn);
		// A pin cell with an image index of zero or more replaces the default pin with that table
		// bitmap, center-bound, so it is centered on the point rather than standing on it.
		if (cell != null)
		{
			int index = cell.getImageIndex();
			if (index >= 0)
			{
				Bitmap icon = row.getTable().getBitmap(index);
				marker.setMarker(MarkerArray.boundCenter(new BitmapDrawable(AppController.getAppContext().getResources(), icon)));
			}
		}

		return marker;
	}

	public void mapAddress(IDataTableRow row, String mapColumn)
	{
		// Unlike createMarker, the location column is named by the caller and looked up by name,
		// and coordinates are parsed as float.
		final String locStr = row.valueAtColumn(mapColumn);
		if (locStr == null || locStr.length() == 0)
			return;

		// Parse location string format.
		// Field 5 is the title, 6 and 7 are latitude and longitude, 9 is the optional zoom level.
		String[] loc = locStr.split("\\|");
		if (loc.length <= 7)
		{
	    	String error = "Error in map location format. Client expects at least 6 pipe '|' characters. Found: " + (loc.length - 1) + " pipes.";
			PyxisLog.w("Pyxis", error);
			return;
		}
		
		// Get GIS data.
		final String latStr = loc[Constants.GEO_LAT_INDEX].trim();
		final String lonStr = loc[Constants.GEO_LON_INDEX].trim();
		if (latStr.length() <= 0 || lonStr.length() <= 0)
		{
			PyxisLog.w("Pyxis", String.format("Missing GIS coordinates in row=%d, column=%s. (lat=%s, lon=%s)", row.getIndex(), mapColumn, latStr, lonStr));
			return;
		}
		
		final int lat, lon;
		MapMarker marker;
		// The marker is built inside the try, so every path after the catch has a non-null marker.
		try {
			// Parse data into a GeoPoint.
			lat = (int)(Float.parseFloat(latStr) * 1E6);
			lon = (int)(Float.parseFloat(lonStr) * 1E6);
			
			// Get point & labels.
			GeoPoint point = new GeoPoint(lat, lon);
			String title = loc[Constants.GEO_LABEL_INDEX].trim();
			String snippet = "";
			marker = new MapMarker(row, point, title, snippet);

		}
		catch (NumberFormatException nfe)
		{
			PyxisLog.w("Pyxis", String.format("Malformed GIS data in row=%d, column=%s. (lat=%s, lon=%s)", row.getIndex(), mapColumn, latStr, lonStr));
			return;
		}

		// Get pin marker set.
		DataTableCell cell = row.cellAtColumn("PinImage");
		// The pin image column is found by its fixed name here, not through MapColumns.
		if (cell != null)
		{
			int index = cell.getImageIndex();
			if (index >= 0)
			{
				Bitmap icon = row.getTable().getBitmap(index);
				marker.setMarker(MarkerArray.boundCenter(new BitmapDrawable(AppController.getAppContext().getResources(), icon)));
			}
		}

		// Show the address marker and animate the map view to it.
		addressOverlay.setMarker(marker);
		// The address pin replaces any previous one and the camera animates to it, independent of
		// the data markers and zoomToFit.
		controller.animateTo(marker.getPoint());
		
		// Set zoom state, if specified.
		if (loc.length > 9)
		{
			// A zoom field is read only when more than 9 fields exist and it is not blank;
			// otherwise the current zoom stays.
			String zoomLevel = loc[Constants.GEO_ZOOM_INDEX].trim();
			if (zoomLevel.length() > 0)
				controller.setZoom(Integer.parseInt(zoomLevel));
		}
		
		// postInvalidate queues the redraw through the view's message queue, so this can be called
		// off the UI thread.
		postInvalidate();
	}
	
	protected void onMarkerFocused(MapMarker tapped)
	{
		// Taps reported by the overlay's focus listener never move the map.
		onMarkerFocused(tapped, false);
	}
	
	protected void onMarkerFocused(MapMarker tapped, boolean moveMap)
	{
		// The adapter's selection follows the map focus; a cleared focus clears the selection.
		dataTableAdapter.setSelectedItem(tapped == null ? null : tapped.getDataRow());

		if (balloon != null)
		{
			if (tapped == null)
			{
				balloon.setVisibility(View.INVISIBLE);
				balloon.setMarker(null, 0);
			}
			else
			{
				// Set up the info balloon.
				Drawable d = tapped.getMarker(0);
				// The balloon offset uses the marker's own drawable height when it has one, else
				// the default pin height.
				balloon.setMarker(tapped, d == null ? markerHeight : d.getIntrinsicHeight());

				String title = tapped.getTitle();
				if (title != null && title.length() > 0)
				{
					// The point is changed on the balloon's existing MapView.LayoutParams, which
					// prepare installed, and takes effect at the next layout pass requested below.
					MapView.LayoutParams params = (MapView.LayoutParams) balloon.getLayoutParams();
					params.point = tapped.getPoint();
					balloon.setText(title);
					balloon.setVisibility(View.VISIBLE);

					if (moveMap)
					{
						controller.animateTo(tapped.getPoint());
					}
				}
				else
				{
					balloon.setVisibility(View.INVISIBLE);
				}

				// A layout pass is needed because changing the layout params' point alone does not
				// reposition the child view.
				requestLayout();
			}
		}
	}
	
	public void onMarkerDrilldown(MapMarker tapped)
	{
		// The marker's own data row is handed to the list view to open its detail with the second
		// argument true.
		listView.drilldown(tapped.getDataRow(), true);
	}
}
