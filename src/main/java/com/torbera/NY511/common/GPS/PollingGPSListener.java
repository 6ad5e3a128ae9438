package com.torbera.NY511.common.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.util.PyxisLog;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * One of these will poll for GPS at the application level so we can only do a GPS query on one thread.
 * 
 */
public class PollingGPSListener implements LocationListener {
	
	/**
	 * lm is null until start() has run.
	 */
	LocationManager lm;
	private ScheduledFuture<?> locationScheduledRunnable = null;
	private Enums.EGpsAccuracy accuracy; 
	private long lastPositionUpdateTime;
	private boolean startupLoad = false;
	
	public static PollingGPSListener getInstance() {
		if (_instance == null) {
			_instance = new PollingGPSListener();
		}
		return _instance;
	}
	
	private static PollingGPSListener _instance = null;
	
	public void start() {
		start(false);
	}
	
	public void start(boolean startupLoad) {
		// start(true) always runs. start() runs only if the previous call was start(true), and it
		// clears the flag, so a second start() in a row returns without doing anything.
		if (this.startupLoad || startupLoad) {
			this.startupLoad = startupLoad;
		} else {
			return;
		}
		DBConfig dbConfig = DBConfig.getInstance();
		lm = (LocationManager) AppController.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		// app property 148: GPS accuracy setting, 149: GPS polling time in seconds
		String gpsAccString = dbConfig.getAppPropertyString(AppProperty.GPS_LOCATION_ENABLED);
		accuracy = Enums.EGpsAccuracy.convert(gpsAccString);
		long gpsPollingTime = dbConfig.getAppPropertyLong(AppProperty.GPS_POLLING_TIME);	
		
		// Any existing schedule is dropped first, so repeated starts never stack two polls.
		cancel();
		
		// if the app-level GPS setting is set at all and we polling is enabled, then set up a recurring location listener.
		if (accuracy != Enums.EGpsAccuracy.DISABLE_GPS && gpsPollingTime > 0) {
			
			// if not all the related GPS are enabled, 
			//If we are starting the polling we are starting up, we forward to the screenflowmanager to deal with it later.
			if (!Device.getInstance().isProviderEnabled(accuracy) && startupLoad) {
				final Runnable promptGPSSettingsRunnable = Device.getLocationSettingsPromptRunnable(accuracy, false);
				// At startup the prompt is handed to ScreenFlowManager under this key instead of
				// being shown now.
				ScreenFlowManager.getInstance().setRunnableAfterNewIntent("promptLocationSettingsRunnable", promptGPSSettingsRunnable);
			}
			
			Runnable runnable = new Runnable() { 
			    public void run() {
			    	// registers location update event for current locationprovider -> occurs at inital and after X seconds based on gps_polling_time.
			    	Device.getInstance().updateLocation(accuracy, lm, PollingGPSListener.this);
			    } 
			};
			
			String msg = "Starting to listen for locations every " + gpsPollingTime + "s";
			PyxisLog.i("PyxisGPS", msg);
			
			// The first request goes out immediately, then every gpsPollingTime seconds. For
			// example, 30 gives a request at 0 s, 30 s, 60 s.
			locationScheduledRunnable = AppController.getPublicScheduledExecutor().scheduleAtFixedRate(runnable, 0, gpsPollingTime, TimeUnit.SECONDS );
		} 
	}
	
	/*
	 * create Singleton GPSListener
	 */
	private PollingGPSListener() {}

	/*
	 * locationchanged() will be called whenever a new location has been received after requesting a location
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		if (location != null) {
			
			// we've got some location - check the delta if possible to see if it's fresh.
			Calendar now = Calendar.getInstance();
			// Age of the fix in milliseconds, stored as the GPS or network delta depending on the
			// configured accuracy.
			long delta = now.getTimeInMillis() - location.getTime();
			
			// set the network delta on the device if it is the right type
			if (accuracy == Enums.EGpsAccuracy.FINE ) {
				Device.getInstance().setGPSDelta(delta);
			} else {
				Device.getInstance().setNetworkDelta(delta);
			}
			
			long newTime = location.getTime();
			String msg = "Got a new location, now at:[" + location.getLatitude() + "] by [" + location.getLongitude() +  "] at [" + new Date(Long.valueOf(location.getTime())).toString() + "] delta " + String.valueOf(Calendar.getInstance().getTimeInMillis() - location.getTime());
			// Zero means no earlier fix, so the first log line has no interval. With a previous
			// fix at 10,000 ms and this one at 40,000 ms, the line ends with "after 30s".
			if (lastPositionUpdateTime != 0) {
				msg += ", after " + ((newTime - lastPositionUpdateTime)/1000L) + "s";
			}
			PyxisLog.d("PyxisGPS", msg);
			lastPositionUpdateTime = newTime;
			
		}
		
		// Updates are removed after every callback, including a null one, so each poll yields at
		// most one fix. The next scheduled run registers again.
		lm.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void cancel() {
		if (locationScheduledRunnable != null) {
			String msg = "Stopping location polling.";
			PyxisLog.i("PyxisGPS", msg);
			
			// false lets a request already in progress finish rather than interrupting it.
			locationScheduledRunnable.cancel(false);
			locationScheduledRunnable = null;
		}
	} 	
}
