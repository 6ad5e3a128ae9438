/*
 * Requests a single location fix from the provider chosen by accuracy and reports it once through
 * a LocationResult, or falls back to Device's stored location after a timeout. getLocation may
 * prompt for the provider's settings, then registers a one-shot listener and, if registration
 * succeeds, schedules a GetLastLocation task on a shared Timer. If a fix arrives first, the
 * listener cancels that Timer, reports the result and unregisters itself. If the timeout runs
 * first, the task unregisters the listener, cancels the Timer and reports the fallback to the
 * constructor's LocationResult rather than the one passed to getLocation.
 */
package com.torbera.NY511.common.GPS;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/*
 * used to do a prompt lookup to get back the latest location
 */
public class InstantGPSListener {
	
	private final LocationManager lm;
	private final LocationResult locationResult;
	private InstantGPSLocationListener listener;
	private Timer timeoutTimer;
	private long staletime;
	private Enums.EGpsAccuracy accuracy;
	
	public InstantGPSListener(LocationResult lr) {
		locationResult = lr;
		lm = (LocationManager) AppController.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean getLocation(LocationResult result, Enums.EGpsAccuracy acc, long timeout, long staletimems, boolean promptForGPS) {
		boolean retVal = false;
		// Timeout is in seconds. Anything below 1 becomes 60, which is 60000 ms at the schedule
		// call.
		if (timeout<1) {
			timeout=60;
		}
		
		// With DISABLE_GPS nothing is registered, false is returned and no callback ever fires.
		if (acc != Enums.EGpsAccuracy.DISABLE_GPS) {
			accuracy = acc;
			staletime = staletimems;
			
			// if we don't have this provider and we are supposed to prompt for it, then do so here
			if (!Device.getInstance().isProviderEnabled(accuracy) && promptForGPS) {
			
				final Runnable promptGPSSettingsRunnable = Device.getLocationSettingsPromptRunnable(accuracy, true);
				
				Activity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
				// The prompt is shown only over a BaseActivity; otherwise it is skipped and the
				// request still proceeds.
				if (currentActivity != null && currentActivity instanceof BaseActivity) {
					currentActivity.runOnUiThread(promptGPSSettingsRunnable);
				}
			}
				
			//wait timeout seconds for a gps fix.
			timeoutTimer = new Timer();
			// The listener holds this Timer so that an early fix can cancel the pending timeout.
			listener = new InstantGPSLocationListener(result, lm, timeoutTimer, accuracy, staletime);
			
			retVal = Device.getInstance().updateLocation(accuracy, lm, listener);
			if (retVal) {
				timeoutTimer.schedule(new GetLastLocation(), timeout * 1000);
			} else {
				// Registration failed, so no fix will arrive; cancelling stops the unused Timer's
				// thread.
				timeoutTimer.cancel();
			}
		}
		return retVal;
	}
	
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
        	 lm.removeUpdates(listener);
        	 timeoutTimer.cancel();
        	 
        	 // The fallback uses the same accuracy and stale limit that were given to getLocation.
        	 DeltaLocation location =  Device.getInstance().getLocation(accuracy, staletime);
        	 locationResult.gotLocation(location);
        }
    }
    
	public static abstract class LocationResult{
		public abstract void gotLocation(DeltaLocation location);
	}

    private class InstantGPSLocationListener implements LocationListener {
		
		private final LocationResult _lr;
		private final LocationManager _lm;
		private final Timer _timer;
		private final Enums.EGpsAccuracy _acc;
		private final long _staletime;
		
		public InstantGPSLocationListener(LocationResult lr, LocationManager lm, Timer timer, Enums.EGpsAccuracy accuracy, long staletime) {
			_lr = lr;
			_lm = lm;
			_timer = timer;
			_acc =accuracy;
			_staletime = staletime;
		}
    	
    	@Override
        public void onLocationChanged(Location location) {
    		DeltaLocation returnLocation = null;
    		if (location != null) {
    			// we've got some location - check the delta if possible to see if it's fresh.
    			Calendar now = Calendar.getInstance();
    			
    			// Delta is the fix's age in milliseconds when it is received.
    			long delta = now.getTimeInMillis() - location.getTime();
    			// FINE records the GPS delta; every other accuracy records the network delta.
    			if (_acc == Enums.EGpsAccuracy.FINE ) {
    				Device.getInstance().setGPSDelta(delta);
    			} else {
    				Device.getInstance().setNetworkDelta(delta);
    			}
    			returnLocation = new DeltaLocation(location, delta);
    			
    			// if it's stale we return nothing
    			if (Utilities.isStale(returnLocation, _staletime)){
    				returnLocation = null;
    			}
    		}
    		
    		// This reads the outer class's accuracy field, not _acc.
    		String msg = "Location updated - accuracy: " + accuracy.toString();
    		PyxisLog.d("PyxisGPS",  msg);
    		
    		// The Timer is cancelled before reporting so that a timeout which has not yet run is
    		// dropped.
    		_timer.cancel();
    		_lr.gotLocation(returnLocation);
            _lm.removeUpdates(this);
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
    };
}
