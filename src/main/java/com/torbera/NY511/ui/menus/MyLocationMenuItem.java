/*
 * Gets a location fix using either the current view's GPS settings or the app-wide GPS properties,
 * and shows a progress dialog while it waits. The callback then opens a map: a geo URI at the fix,
 * or a plain maps URL when there is no fix. After that it dismisses the dialog. When neither
 * view-level nor global GPS is in use, run does nothing at all.
 */
package com.torbera.NY511.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.GPS.InstantGPSListener;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class requests the device's location and then opens a map at it.
 */
public class MyLocationMenuItem extends SystemMenuItem
{	
	public MyLocationMenuItem(String menuName, BaseActivity activity, IContextValues contextSource, int clickToColumnIndex, String controlData)
	{
		super(Enums.EMenuCommand.COMMAND_MY_LOCATION, menuName, activity, contextSource, clickToColumnIndex, controlData);
	}
	
	@Override
	public void run()
	{
		ViewConfig curViewConf = mActivity.getCurrentViewConfig();
	    boolean isGpsRequired = curViewConf.isGPSEnabled();
	    final BaseActivity currentActivity = mActivity;
	    // These defaults are replaced only inside the GPS branch below, and that branch is the
	    // only path that makes a request.
	    Enums.EGpsAccuracy accuracy = Enums.EGpsAccuracy.DISABLE_GPS; 
	    long waitTime = 0L;
	    long staleTime = 0L;

	    // Obtain a full GPS fix if any GPS is being used.
		if (isGpsRequired || Device.getInstance().isUsingGlobalGPS())
		{
			// View-level settings take precedence; the app-wide properties are read only when the
			// view does not require GPS but global GPS is on.
			if (isGpsRequired) {
				accuracy = curViewConf.getGpsAccuracy(); 
	            waitTime = curViewConf.getGpsWaitTime();
	            staleTime = curViewConf.getGpsStaleTime();
			} else if (Device.getInstance().isUsingGlobalGPS()) {
				DBConfig dbConfig = DBConfig.getInstance();
				// The stored accuracy property is a string and is turned into the enum by
				// EGpsAccuracy.convert.
				String gpsAccuracy = dbConfig.getAppPropertyString(AppProperty.GPS_LOCATION_ENABLED);			
				accuracy = Enums.EGpsAccuracy.convert(gpsAccuracy);

				waitTime = dbConfig.getAppPropertyLong(AppProperty.GPS_TIMEOUT);
				staleTime = dbConfig.getAppPropertyLong(AppProperty.GPS_STALE_TIME);
			}

	    // A missing or non-positive wait time is replaced with 60 before it is passed to
	    // getLocation.
	    if (waitTime < 1L)
	    	waitTime = 60L;
			        
		// Opens the map once a location (or none) has been received.
	    InstantGPSListener.LocationResult locationResult = new InstantGPSListener.LocationResult()
	    {
			@Override
			public synchronized void gotLocation(DeltaLocation location)
			{																	
				if (location == null) {
					PyxisLog.d("AcmeGPS", "Did not get a GPS location. Loading map without 'My Location'.");
				}
				else {
					Calendar locationTime = Calendar.getInstance();
	                locationTime.setTimeInMillis(location.getTime());
	                // The formatted fix time is used only in the debug log message.
	                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");        			
	                String fixTimeString = formatter.format(locationTime.getTime());
	                
	                String msg =	"Got a new location: " +
	                				"Now at [" + location.getLatitude() + "] by " +
	                				"[" + location.getLongitude() + "] at " +
	                				fixTimeString;
	                
	                PyxisLog.d("AcmeGPS", msg);
				}
				currentActivity.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(getMapURI(location)))
				);
				
				currentActivity.dismissProgressDialog();
			}	    	
	    };
	    
		// Allow the view configuration to override the base dialog.
		String dialogToShow = mActivity.getCurrentViewConfig().getGpsWaitingMessage();		
		// A null or empty view message falls back to the string resource.
		if (dialogToShow == null || dialogToShow.length() <= 0)
			dialogToShow = currentActivity.getString(R.string.updating_current_location);
		
		// Show the waiting dialog
		currentActivity.showProgressDialog(dialogToShow);
		
		// Try to get a fix (success or error use the same arguments):
	    boolean isProviderEnabled = Device.getInstance().getLocation(locationResult, accuracy, waitTime, staleTime, true);
	    
	    // No GPS: fail fast
	    if (!isProviderEnabled) {
	    	// When getLocation reports no enabled provider, the callback is called at once with
	    	// null. The map still opens without a position, and the progress dialog is dismissed.
	    	locationResult.gotLocation(null);
	    }
		}
	}
	
	protected String getMapURI(DeltaLocation location) {
		StringBuilder sb = new StringBuilder();
		// No fix gives the plain maps URL. A fix at 40.7, -74.0 gives "geo:40.7,-74.0". In both
		// cases the zoom constant is appended as ?z=.
		if(location == null) {
			sb.append("http://maps.google.com/maps");
		} else {
			sb.append("geo:" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
		}
		
		sb.append("?z=" + String.valueOf(Constants.GOOGLE_MAP_STREET_VIEW_ZOOM));
		
		return sb.toString();
	}
}
