package com.torbera.NY511.ui.views;

import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.maps.GeoPoint;
import com.torbera.NY511.adapter.DataTableAdapter;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.MenuController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.PyxisMapView;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.GNBActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.AsyncImageView;
import com.torbera.NY511.util.GoogleMapUtilities;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Image view that shows a static map image built from the adapter's rows. The image URL is
 * requested only after both the layout size and the row data are known.
 */
public class PyxisStaticMapView extends AsyncImageView implements IContentView, ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Length budget for the request URL. Marker groups that would go past it are dropped, encoded
	 * paths are cut to fit, and a toast is shown either way.
	 */
	private final int maxStringLength = 2048;
	
	/**
	 * Column indexes for one table, resolved once and reused for every row of that table through
	 * getColumns.
	 */
	public static class MapColumns {
		public final DataTable table;
		public final int mapColumn;
		public final int pinColumn;
		public final int idColumn;
		public final int colorColumn;
		
		public MapColumns(DataTable table, Screen screenConfig, ViewConfig viewConfig) {
			this.table = table;
			// The map column holds the pipe-delimited location string that createPoint and
			// createMarkers parse.
			this.mapColumn = MenuController.indexOfFirstClickTo(Enums.EMenuCommand.COMMAND_MAP, table, screenConfig, viewConfig);
			this.pinColumn = table.getColumnIndex("PinImage");
			this.idColumn = table.getColumnIndex("PinGroupID");
			this.colorColumn = table.getColumnIndex("GroupColor");
		}
	}
	
	/**
	 * A group of marker locations that share the same label
	 */
	public static class StaticMapMarkerCollection {
		protected ArrayList<GeoPoint> locations;
		protected String color;
		protected String label;
		
		public StaticMapMarkerCollection(String color, String label, GeoPoint initialLocation) {
			this.locations = new ArrayList<GeoPoint>();
			this.locations.add(initialLocation);
			this.label = label;
			this.color = color;
		}
		
		public void addLocation(GeoPoint location) {
			this.locations.add(location);
		}
		
		/**
		 * Returns the 'markers' parameter portion of the StaticMap URL according to 
		 * the Static Map API 
		 * @return
		 */
		public String buildParameterString() {
			StringBuilder paramString = new StringBuilder();
			
			// Append the color
			if (this.color != null && this.color.length() > 0) {
				paramString.append("color:" + this.color);
			}
			
			// Append the label
			if (this.label != null && this.label.length() > 0) {
				if (paramString.length() > 0) {
					paramString.append("|");
				}
				paramString.append("label:" + this.label);
			}
			
			// Append the locations
			if (this.locations.size() > 0) {
				// Append a divider if this isn't the first set of parameters
				if (paramString.length() > 0) {
					paramString.append("|");
				}
				
				// Go through each point and append the lat,lng
				for (GeoPoint currentPoint : this.locations) {
					// Converts E6 integers back to degrees, e.g. 40712776 * 0.000001 = 40.712776.
					double latitude = currentPoint.getLatitudeE6() * 0.000001;
					double longitude = currentPoint.getLongitudeE6() * 0.000001;
					paramString.append(String.valueOf(latitude) + "," + String.valueOf(longitude) + "|");
				}
			}
			
			return paramString.toString();
		}
	}
	
	/**
	 * Cache of column indexes keyed by table reference. It is cleared at the start of each data
	 * scan.
	 */
	protected final ArrayList<MapColumns> mapColumns = new ArrayList<MapColumns>();
	protected DataTableAdapter dataTableAdapter;
	protected final Screen screenConfig;
	protected final ViewConfig viewConfig;
	IDataTableRow selected;
	
	/**
	 * Set by onGlobalLayout. Together with hasDataBeenLoaded it gates setImageUrl.
	 */
	protected boolean haveDimensionsBeenDetermined = false;
	/**
	 * Set by notifyDataSetChanged.
	 */
	protected boolean hasDataBeenLoaded = false;
	protected HashMap<String, PyxisMapView.PolyData> polyData;
	protected final String baseMapURL = "maps.google.com";
	protected final String baseStaticMapPath = "/maps/api/staticmap";
	protected Hashtable<String, StaticMapMarkerCollection> markers;
	protected GeoPoint center;
	protected int imageWidth = 250;
	protected int imageHeight = 250;
	/**
	 * A negative value leaves zoom out of the URL.
	 */
	protected int zoomLevel = -1;
	protected boolean sensor = true;
	
	public PyxisStaticMapView(
				final BaseActivity activity,
				final BaseView parent,
				final DataTableAdapter dataTableAdapter,
				final Screen screenConfig,
				final ViewConfig viewConfig) {
		super(activity, parent);
		this.dataTableAdapter = dataTableAdapter;
		this.screenConfig = screenConfig;
		this.viewConfig = viewConfig;
		this.markers = new Hashtable<String, StaticMapMarkerCollection>();
		this.selected = dataTableAdapter.getSelectedItem();
	}

	@Override
	public void dispose() {
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
		
		if (this.mapColumns != null) {
			this.mapColumns.clear();
		}
		
		if (this.markers != null) {
			this.markers.clear();
		}
		this.markers = null;
		
		if (this.polyData != null) {
			this.polyData.clear();
		}
		this.polyData = null;
	}
	
	@SuppressWarnings("deprecation")
	public String buildURL() {
		List<NameValuePair> qparms = new ArrayList<NameValuePair>();
		StringBuilder baseURLstring = new StringBuilder();

		baseURLstring.append("http://" + this.baseMapURL + this.baseStaticMapPath + "?");

		// The size
		baseURLstring.append(
				String.format("size=%sx%s",
				String.valueOf(this.imageWidth),
				String.valueOf(this.imageHeight)));
		
		// Sensor
		baseURLstring.append("&sensor=" + String.valueOf(this.sensor));

		// The returned URL is built only from qparms. baseURLstring serves as the running length
		// for the budget checks; a marker group is measured by the encoded qparms.
		qparms.add(new BasicNameValuePair("size",
				String.valueOf(this.imageWidth) + "x" + String.valueOf(this.imageHeight)));
		
		qparms.add(new BasicNameValuePair("sensor","false"));
		
		// The zoom level
		if (this.zoomLevel >= 0) {
			baseURLstring.append("&zoom=" + String.valueOf(this.zoomLevel));
			qparms.add(new BasicNameValuePair("zoom", String.valueOf(this.zoomLevel)));
		}

		// The center
		if (this.center != null) {
			double latitude = this.center.getLatitudeE6() * 0.000001;
			double longitude = this.center.getLongitudeE6() * 0.000001;
			baseURLstring.append("&center=" + String.valueOf(latitude) + "," + String.valueOf(longitude));
			qparms.add(new BasicNameValuePair("center", String.valueOf(latitude) + "," + String.valueOf(longitude)));
		}
		
		// Check for markers, at least one is needed
		if (this.markers != null && this.markers.size() > 0) {
			baseURLstring.append("&markers=");
			
			StringBuilder locString = new StringBuilder();
			for (Map.Entry<String, StaticMapMarkerCollection> locationEntry : this.markers.entrySet()) {
				// Hashtable iteration order is not defined, so which groups survive when the
				// budget runs out can differ between builds of the same data.
				if (baseURLstring.length() + locString.length() < maxStringLength) {
					StaticMapMarkerCollection currentMarkers = locationEntry.getValue();
					// Each marker group goes into its own markers parameter
					qparms.add(new BasicNameValuePair("markers", currentMarkers.buildParameterString()));
					
					// Only add this marker group if the encoded URL still fits within the maximum length
					if (("http://" + this.baseMapURL + this.baseStaticMapPath + "?").length()
							+ URLEncodedUtils.format(qparms, "UTF-8").length() <= maxStringLength) {
						locString.append(currentMarkers.buildParameterString());
					} else {
						qparms.remove(qparms.size() - 1);
						activity.showToast(activity.getResources().getString(R.string.too_many_points_static_map));
					}
				}
			}
			
			// Append all markers
			baseURLstring.append(locString.toString());
		}
		
		// Check for polygon data
		if (this.polyData != null && this.polyData.size() > 0) {
			String pathPrefix;
			String pathData;
			for (Map.Entry<String, PyxisMapView.PolyData> entry : this.polyData.entrySet()) {
				// The colour is written as hex, e.g. 0xFF0000FF becomes "ff0000ff".
				pathPrefix = String.format("&path=weight:5|color:%s|enc:", Integer.toHexString(entry.getValue().color));
				pathData = String.format("weight:5|color:%s|enc:", Integer.toHexString(entry.getValue().color));
				// The encoder gets only the remaining budget. A false first value means it had to
				// leave points out.
				if ((baseURLstring.length() + pathPrefix.length()) < maxStringLength) {
					// Get the data
					Pair<Boolean, String> segData = GoogleMapUtilities.EncodeCoordinates(
							entry.getValue().points,
							maxStringLength - (baseURLstring.length() + pathPrefix.length()));
					baseURLstring.append(segData.second);
					pathData += segData.second;
					
					// Check to show a warning
					if (!segData.first) {
						activity.showToast(activity.getResources().getString(R.string.too_many_points_static_map));
					}
				}
				qparms.add(new BasicNameValuePair("path", pathData));
			}
		}

		URI uri = null;
		try {
			// The query is form-encoded from qparms in UTF-8, so '|' and ',' in the values are
			// escaped.
			uri = URIUtils.createURI("http", this.baseMapURL, -1, this.baseStaticMapPath, URLEncodedUtils.format(qparms, "UTF-8"), null);
		} catch (URISyntaxException e) {
			PyxisLog.e("Pyxis", "Was unable to encode the Static Image URL.", e);
		}
		
		// An empty string is returned when the URI cannot be built.
		return (uri == null) ? "" : uri.toString();
	}
	
	public void setImageUrl() {
		// Both flags must be set. Layout and data loading can finish in either order, and
		// whichever finishes last triggers the request.
		if (this.haveDimensionsBeenDetermined && this.hasDataBeenLoaded) {
			super.setImageUrl(this.buildURL());
			this.processAsyncData();
		}
	}

	/**
	 * Rescans every adapter row. Rows with a PinGroupID become vertices of a path grouped by that
	 * id. Rows without one become markers. Ends by requesting the image.
	 */
	public void notifyDataSetChanged() {
		// Clear any possible data from a previous data scan
		this.mapColumns.clear();
		this.markers.clear();
		
		// Create a new hashmap for our poly data
		this.polyData = new HashMap<String, PyxisMapView.PolyData>();
		
		// Go through each table, compiling disparate GIS information
		int size = this.dataTableAdapter.getCount();
		for (int i=0; i<size; ++i) {
			IDataTableRow row = this.dataTableAdapter.getItem(i);
			MapColumns cols = this.getColumns(row.getTable());
			String id = row.valueAtIndex(cols.idColumn);
			
			// Only load lines if there is an id to put them with...
			// If there is no id, then the row is assumed to be a point
			if (id == null || id.length() <= 0) {
				this.createMarkers(row, cols);
				continue;
			}
			
			// Load our list up if necessary
			PyxisMapView.PolyData data = this.polyData.get(id);
			if (data == null) {
				ArrayList<GeoPoint> coords = new ArrayList<GeoPoint>();
				// The path colour comes from the first row seen for each group id. Later rows do
				// not change it.
				int color = Utilities.IntValue(row.valueAtIndex(cols.colorColumn));
				data = new PyxisMapView.PolyData(id, color, coords);
				this.polyData.put(id, data);
			}
			
			// Add the point to the list
			GeoPoint pt = createPoint(row, cols);
			// Rows whose location cannot be parsed add no vertex, but their group is still
			// created.
			if (pt != null) {
				data.points.add(pt);
			}
		}
		
		this.hasDataBeenLoaded = true;
		this.setImageUrl();
	}
	
	/**
	 * Matches by reference (==), not equals, with a linear scan. On a miss the indexes are
	 * resolved and cached.
	 */
	public MapColumns getColumns(DataTable table) {
		for (int i=0; i<this.mapColumns.size(); ++i) {
			MapColumns cols = this.mapColumns.get(i);
			if (cols.table == table) {
				return cols;
			}
		}
		MapColumns cols = new MapColumns(table, this.screenConfig, this.viewConfig);
		this.mapColumns.add(cols);
		return cols;
	}
	
	/**
	 * This method builds a GeoPoint from the data in the row based on the map columns provided 
	 * @param row
	 * @param cols
	 * @return
	 */
	public static final GeoPoint createPoint(IDataTableRow row, MapColumns cols) {
		// Create the new location from the value at the given column descriptor
		GeoPoint point = null;
		// Expects at least 8 pipe-separated fields, with latitude at index 6 and longitude at
		// index 7 in decimal degrees. For example "a|b|c|d|e|Title|40.5|-74.25" gives E6 values
		// 40500000 and -74250000. String.split drops trailing empty fields, so a string ending in
		// empty fields fails the length check.
		String locStr = row.valueAtIndex(cols.mapColumn);
		if ((locStr != null) && (locStr.length() != 0)) {
			// Split the string
			String[] loc = locStr.split("\\|");
			if (loc.length > 7) {
				// The coordinates are under indexes 6 and 7
				String latStr = loc[Constants.GEO_LAT_INDEX].trim();
				String lonStr = loc[Constants.GEO_LON_INDEX].trim();
				if ((latStr.length() > 0) && (lonStr.length() > 0)) {
					try {
						// The cast truncates toward zero past the sixth decimal.
						int latitudeE6 = (int)(Double.parseDouble(latStr) * 1E6);
						int longitudeE6 = (int)(Double.parseDouble(lonStr) * 1E6);
						point = new GeoPoint(latitudeE6, longitudeE6);
					} catch (NumberFormatException e) {
						String msg = String.format(
								"Malformed GIS data in row=%d, column=%d. (lat=%s, lon=%s)",
								row.getIndex(), cols.mapColumn,
								latStr, lonStr);
						PyxisLog.w("Pyxis", msg);
						point = null; // Set it to noloc
					}
				} else {
					String msg = String.format(
							"Missing GIS coordinates in row=%d, column=%d. (lat=%s, lon=%s)",
							row.getIndex(), cols.mapColumn,
							latStr, lonStr);
					PyxisLog.w("Pyxis", msg);
				}
			} else {
				String error = "Error in map location format. Client expects at least 6 pipe '|' characters. Found: " + (loc.length -1) + " pipes.";
				PyxisLog.w("Pyxis", error);
				PyxisLog.d("Pyxis", "Map location string: " + locStr);
			}
		}
		// Null when the column is empty, the format is short, or the numbers are missing or
		// malformed.
		return point;
	}
	
	/**
	 * This method adds the location in the row to the marker collection keyed by its title.
	 * The title is at index 5, the latitude and longitude at indexes 6 and 7.
	 * @param row
	 * @param cols
	 */
	public final void createMarkers(IDataTableRow row, MapColumns cols) {
		// Create the new location from the value at the given column descriptor
		String locStr = row.valueAtIndex(cols.mapColumn);
		if ((locStr != null) && (locStr.length() != 0)) {
			// Split the string
			String[] loc = locStr.split("\\|");
			if (loc.length > 7) {
				// The relevant information is under indexes 5, 6, and 7
				String latStr = loc[Constants.GEO_LAT_INDEX].trim();
				String lonStr = loc[Constants.GEO_LON_INDEX].trim();
				if ((latStr.length() > 0) && (lonStr.length() > 0)) {
					try {
						int latitudeE6 = (int)(Double.parseDouble(latStr) * 1E6);
						int longitudeE6 = (int)(Double.parseDouble(lonStr) * 1E6);
						GeoPoint point = new GeoPoint(latitudeE6, longitudeE6);
						
						// Make sure there's a place to put this point
						String title = loc[Constants.GEO_LABEL_INDEX].trim();
						
						if (!this.markers.containsKey(title)) {
							this.markers.put(title, new StaticMapMarkerCollection("", title, point));
						} else {
							this.markers.get(title).addLocation(point);
						}
					} catch (NumberFormatException e) {
						String msg = String.format(
								"Malformed GIS data in row=%d, column=%d. (lat=%s, lon=%s)",
								row.getIndex(), cols.mapColumn,
								latStr, lonStr);
						PyxisLog.w("Pyxis", msg);
					}
				} else {
					String msg = String.format(
							"Missing GIS coordinates in row=%d, column=%d. (lat=%s, lon=%s)",
							row.getIndex(), cols.mapColumn,
							latStr, lonStr);
					PyxisLog.w("Pyxis", msg);
				}
			} else {
				String error = "Error in map location format. Client expects at least 6 pipe '|' characters. Found: " + (loc.length -1) + " pipes.";
				PyxisLog.w("Pyxis", error);
				PyxisLog.d("Pyxis", "Map location string: " + locStr);
			}
		}
	}
	
	public View getContentView() {
		return this;
	}

	@Override
	public DataTable getTable() {
		return this.dataTableAdapter.getFirstDataTable();
	}
	
	public DataTableAdapter getDataTableAdapter() {
		return this.dataTableAdapter;
	}

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays() {
		return null;
	}

	@Override
	public void resetAllAsyncImageControls() {
		this.setImageUrl();
		// Clears the shown bitmap after requesting a new URL.
		this.setValueAsBitmap(null);
	}
	
	@Override
	public void onDisplayChanged() {
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first keeps a reattach from registering the listener twice.
		this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		this.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
	
	/** Handler for layout change events. */
	public void onGlobalLayout() {
		// Only react when this is the parent's current content view
		if (this.parent.getCurrentContentView().getContentView() == this) {
			this.parent.measureComplete = true;
			int currentViewHeight = this.parent.getMeasuredHeight();
			int currentViewWidth = this.parent.getMeasuredWidth();
			// Only a size change triggers a new request. Without this check every layout pass
			// would reload data and the image.
			if ((currentViewHeight != this.imageHeight) || (currentViewWidth != this.imageWidth)) {
				boolean gnbShowing = ScreenFlowManager.getInstance().shouldShowGNB();
				GNBActivity gnb = ScreenFlowManager.getInstance().getGNBActivity();
				// With no GNB activity the view counts as rotated, so the new size is accepted.
				boolean fromGNB_Rotated = true;
				if (gnb != null) {
					fromGNB_Rotated = gnb.isGNBRotated();
				}

				// While the GNB is shown and not rotated, the measured size is ignored and the
				// previous size stays.
				if (!gnbShowing || fromGNB_Rotated) {
					this.imageHeight = currentViewHeight;
					this.imageWidth = currentViewWidth;
					this.haveDimensionsBeenDetermined = true;
					this.parent.requestData(false);
					this.setImageUrl();
				}
			}
		}
	}
	
}
