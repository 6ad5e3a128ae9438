/*
 * Device is a singleton broadcast receiver that caches facts about the phone: display metrics and
 * screen size class, locale, network availability and type, the background-data setting, a
 * persistent device ID, and last known locations. getInstance creates the object once and runs
 * init, which must finish before any getter is used. While startListening is in effect, onReceive
 * keeps the atomic network flags current and getters return them as cached; otherwise each getter
 * re-queries ConnectivityManager itself. The location methods read last known fixes from the GPS
 * and network providers, wrap them in DeltaLocation with a per-provider delta, choose by accuracy
 * or recency and drop stale fixes. When nothing usable is cached, an InstantGPSListener waits for
 * a fresh fix.
 */
package com.torbera.NY511.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.GPS.InstantGPSListener;
import com.torbera.NY511.common.GPS.PollingGPSListener;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.ActivityCallback;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Device extends BroadcastReceiver {
	
	/**
	 * Filled lazily by initializeDisplayMetrics; null means not yet read, and the first fill also
	 * logs the device description.
	 */
	private DisplayMetrics displayMetrics = null;
	/**
	 * Holds -1 until setupScreenSize runs, then the SCREENLAYOUT_SIZE bits of the configuration,
	 * so getScreenSize returns -1 if it is called first.
	 */
	private int screenSize = -1;
	
	private TelephonyManager tm;
	private ConnectivityManager cm;
	private Locale locale;

	/**
	 * These three holders are created in init and are written by the refresh methods, either from
	 * onReceive or from a getter when not listening, and read by getters on any thread.
	 */
	private AtomicBoolean commIsAvailable;
	private AtomicReference<String> networkType;
	private AtomicBoolean backgroundDataAllowed;
	/**
	 * Once this holds a non-empty value, getDeviceId returns it directly without reading
	 * preferences again.
	 */
	private String deviceID = null;

 	/**
 	 * Passed into every DeltaLocation built from a GPS fix; netDelta plays the same role for
 	 * network fixes.
 	 */
 	private long gpsDelta = 0; 
 	private long netDelta = 0;

	private static Device _instance = null;
	/**
	 * When true, the network getters trust the values kept up to date by onReceive instead of
	 * querying the system on every call.
	 */
	private volatile boolean amListeningForUpdates;
	
	private Device() {
	}
	
	/**
	 * Order matters: the atomics must exist and cm must be fetched before the two refresh calls,
	 * or they would write into null holders or see no ConnectivityManager and fall back to
	 * background allowed and no connection.
	 */
	public void init() {
		networkType = new AtomicReference<String>("");
		backgroundDataAllowed=new AtomicBoolean(true);
		commIsAvailable = new AtomicBoolean(false);
	    Context context = AppController.getAppContext();
		locale = context.getResources().getConfiguration().locale;
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		setBackgroundDataAllowed();
		setCommAvailbilityAndType();
	}
	/**
	 * The first call builds and initialises the instance; every later call returns that same
	 * object.
	 */
	public final static Device getInstance()
	{
		if(_instance == null)
		{
			_instance = new Device();
			_instance.init();
		}
		return _instance;
	}
	/**
	 * Logs density, screen size and aspect, keyboard, navigation, touchscreen and locale with
	 * mcc/mnc under the tag "Pyxis"; densities without a case are logged as their raw dpi number,
	 * and other unknown values as "undefined".
	 */
	public final static void printDeviceInfo(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();            
	    switch (dm.densityDpi) {
	        case DisplayMetrics.DENSITY_HIGH:
	        	Log.i("Pyxis","The density of this device is: hdpi");
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	Log.i("Pyxis","The density of this device is: mdpi");
	            break;
	        case DisplayMetrics.DENSITY_LOW:
	        	Log.i("Pyxis","The density of this device is: ldpi");
	            break;
	        default:
	        	Log.i("Pyxis","The density of this device is: " + dm.densityDpi);
	            break;
	    }
		Log.i("Pyxis","Density scaling factor for images is: " + dm.density);
		Log.i("Pyxis","Density scaling factor for fonts is: " + dm.scaledDensity);
		Log.i("Pyxis","Pixel density: " + dm.xdpi + " x " + dm.ydpi);
		Log.i("Pyxis","Screen resolution: " + dm.widthPixels + " x " + dm.heightPixels);
		Configuration conf = context.getResources().getConfiguration();
		// screenLayout packs several fields into one int, so the size mask isolates the size
		// class; a size without a case here, such as extra large, is logged as undefined.
		int screenBits = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenBits) {
	        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	        	Log.i("Pyxis","Physical screen size is: small");
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	        	Log.i("Pyxis","Physical screen size is: normal");
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_LARGE:
	        	Log.i("Pyxis","Physical screen size is: large");
	            break;
	        default:
	        	Log.i("Pyxis","Physical screen size is: undefined");
	            break;
	    }
		// Same masking idea for the long-screen flag held in the same screenLayout int.
		int aspectBits = conf.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
		switch (aspectBits) {
	        case Configuration.SCREENLAYOUT_LONG_NO:
	        	Log.i("Pyxis","Screen aspect ratio is: not long");
	            break;
	        case Configuration.SCREENLAYOUT_LONG_YES:
	        	Log.i("Pyxis","Screen aspect ratio is: long");
	            break;
	        default:
	        	Log.i("Pyxis","Screen aspect ratio is: undefined");
	            break;
	    }
		switch (conf.keyboard) {
	        case Configuration.KEYBOARD_NOKEYS:
	        	Log.i("Pyxis","Hardware keyboard type is: none");
	            break;
	        case Configuration.KEYBOARD_QWERTY:
	        	Log.i("Pyxis","Hardware keyboard type is: QWERTY");
	            break;
	        case Configuration.KEYBOARD_12KEY:
	        	Log.i("Pyxis","Hardware keyboard type is: 12-key");
	            break;
	        default:
	        	Log.i("Pyxis","Hardware keyboard type is: undefined");
	            break;
	    }
		switch (conf.navigation) {
	        case Configuration.NAVIGATION_NONAV:
	        	Log.i("Pyxis","Hardware navigation type is: none");
	            break;
	        case Configuration.NAVIGATION_DPAD:
	        	Log.i("Pyxis","Hardware navigation type is: D-pad");
	            break;
	        case Configuration.NAVIGATION_TRACKBALL:
	        	Log.i("Pyxis","Hardware navigation type is: trackball");
	            break;
	        case Configuration.NAVIGATION_WHEEL:
	        	Log.i("Pyxis","Hardware navigation type is: wheel");
	            break;
	        default:
	        	Log.i("Pyxis","Hardware navigation type is: undefined");
	            break;
	    }
		switch (conf.touchscreen) {
	        case Configuration.TOUCHSCREEN_NOTOUCH:
	        	Log.i("Pyxis","Touchscreen type is: none");
	            break;
	        case Configuration.TOUCHSCREEN_STYLUS:
	        	Log.i("Pyxis","Touchscreen type is: stylus");
	            break;
	        case Configuration.TOUCHSCREEN_FINGER:
	        	Log.i("Pyxis","Touchscreen type is: finger");
	            break;
	        default:
	        	Log.i("Pyxis","Touchscreen type is: undefined");
	            break;
	    }
		Log.i("Pyxis","We are working with locale " + conf.locale + " on mobile network " + conf.mnc + " in country " + conf.mcc);
	}
	/**
	 * The receiver is unregistered on every call, but the polling GPS listener is cancelled only
	 * if startListening set the flag; afterwards the network getters query the system live again.
	 */
	public synchronized void stopListening(Context context)
	{
		context.unregisterReceiver(this);
		if(amListeningForUpdates)
		{
			PollingGPSListener.getInstance().cancel();
			amListeningForUpdates = false;
		}
	}
	/**
	 * Registers for connectivity and background-data broadcasts, sets the flag so getters use the
	 * cached values, then starts the shared polling GPS listener.
	 */
	public synchronized void startListening(Context context)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, filter);
		amListeningForUpdates = true;
		PollingGPSListener.getInstance().start();
	}
	public String getModel()
	{
		return Build.MODEL;
	}
	public int getScreenSize()
	{
		return screenSize;
	}
	
	/**
	 * Only the first call stores a value; later calls, even with another context, leave the stored
	 * size class unchanged.
	 */
	public void setupScreenSize(Context context){
		if ( screenSize == -1 ){
			Configuration conf = context.getResources().getConfiguration();
			int screenBits = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			screenSize = screenBits;
		}
	}
	
	
	/**
	 * Returns null when no TelephonyManager was obtained in init.
	 */
	public String getNetworkName()
	{
		String result = null;
		if(tm != null)
		{
			result = tm.getNetworkOperatorName();
		}
		return result;
	}
	public void overrideDeviceIDValue(String value)
	{
		deviceID = value;
	}
	/**
	 * Lookup order is the in-memory value, then the "DeviceIDOverride" preference, then the stored
	 * "DeviceID" preference, then the TelephonyManager ID, then a random UUID. The result is saved
	 * under "DeviceID" only when it differs from the last preference read. For example, with
	 * neither preference set, oldDeviceID is null, the telephony ID is used and stored; with an
	 * override present it is returned and nothing is written.
	 */
	public String getDeviceId()
	{
		if(deviceID != null && deviceID.length() > 0)
		{
			return deviceID;
		}
		AppPreferences devicePreferenceStore = AppPreferences.getInstance("DevicePreference");
		String oldDeviceID = devicePreferenceStore.getPreference("DeviceIDOverride", null);
		deviceID = oldDeviceID;
		if(deviceID == null || deviceID.length() == 0)
		{
			oldDeviceID = devicePreferenceStore.getPreference("DeviceID", null);
			deviceID = oldDeviceID;
		}
		if(tm != null && (deviceID == null || deviceID.length() == 0))
		{
			deviceID = tm.getDeviceId();
		}
		// If no source gave a usable value, a random UUID is generated, and it is persisted below
		// so later runs reuse it.
		if(deviceID == null || deviceID.length() == 0 || deviceID.equals("000000000000000"))
		{
			deviceID = UUID.randomUUID().toString();
		}
		// oldDeviceID holds the last preference value read, so a value that came from preferences
		// is not written back.
		if(!deviceID.equals(oldDeviceID))
		{
			devicePreferenceStore.setPreference(new Pair<String, String>("DeviceID", deviceID));
		}
		return deviceID;
	}
	/**
	 * Starts as an empty string from init and is only overwritten when an active network exists,
	 * so after a disconnect it still reports the last type seen.
	 */
	public String getNetworkType()
	{
		if(amListeningForUpdates)
		{
			return networkType.get();
		}
		setCommAvailbilityAndType();
		return networkType.get();
	}
	public int getScreenHeight()
	{
		if(displayMetrics == null)
		{
			initializeDisplayMetrics(AppController.getAppContext());
		}
		return displayMetrics.heightPixels;
	}
	public int getScreenWidth()
	{
		if(displayMetrics == null)
		{
			initializeDisplayMetrics(AppController.getAppContext());
		}
		return displayMetrics.widthPixels;
	}
	public DisplayMetrics getDisplayMetrics() {
		if (displayMetrics == null) {
			initializeDisplayMetrics(AppController.getAppContext());
		}
		return displayMetrics;
	}
	
	/**
	 * Logging happens only while the field is still null, that is on the first call; every call
	 * replaces the stored metrics with the context's current ones.
	 */
	public void initializeDisplayMetrics(Context context)
	{
		DisplayMetrics tempDM = context.getResources().getDisplayMetrics();
		if(displayMetrics == null)
		{
			printDeviceInfo(context);
		}
		displayMetrics = tempDM;
	}

	
	/**
	 * Without listening, each call refreshes availability, which also notifies DataServer whenever
	 * a connection is found.
	 */
	public boolean isCommAvailable()
	{
		if(amListeningForUpdates)
		{
			return commIsAvailable.get();
		}
		setCommAvailbilityAndType();
		return commIsAvailable.get();
	}
	/**
	 * Same pattern as isCommAvailable, but it refreshes only the background-data flag.
	 */
	public boolean isBackgroundCommAllowed(){
		if(amListeningForUpdates)
		{
			return backgroundDataAllowed.get();
		}
		setBackgroundDataAllowed();
		return backgroundDataAllowed.get();
	}

	/**
	 * A connectivity change re-reads availability and type; a background-data change re-reads the
	 * setting and then restarts the cache service, stopping it before starting it so it runs again
	 * under the new setting.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)){
			setCommAvailbilityAndType();
		}else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED
				.equalsIgnoreCase(action)) {
			setBackgroundDataAllowed();
			AppController.getInstance().stopCacheService();
			AppController.getInstance().startCacheService();
		}
	}

	/**
	 * Availability is true only if an active network exists and reports connected; the type is
	 * updated only when an active network exists, and DataServer is notified on every refresh that
	 * finds a connection, including repeated ones.
	 */
	private void setCommAvailbilityAndType()
	{
		NetworkInfo ni = null;
		if(cm != null) {
			ni = cm.getActiveNetworkInfo();
		}
		commIsAvailable.set((ni != null && ni.isConnected()));
		if(ni != null)
		{
			networkType.set(ni.getTypeName());
		}
		//Notify internal DataServer when connected
		if(commIsAvailable.get())
		{
			DataServer.Instance().notifyConnected();
		}
	}
	
	/**
	 * Without a ConnectivityManager, background data is treated as allowed.
	 */
	private void setBackgroundDataAllowed()
	{
		if(cm != null)
		{
			backgroundDataAllowed.set(cm.getBackgroundDataSetting());
		}
		else
		{
			backgroundDataAllowed.set(true);
		}
	}

	public Locale getLocale() {
		return locale;
	}
	
	//delta applied to locations from the GPS provider.
	public void setGPSDelta (long delta){
		gpsDelta = delta;
	}
	//delta applied to locations from the Network provider.
	public void setNetworkDelta (long delta){
		netDelta = delta;
	}
	//check whether or not application is configured to use GPS.
	public boolean isUsingGlobalGPS ( ){
		// Any configured accuracy other than DISABLE_GPS counts as using GPS, so COARSE and
		// LAST_KNOWN also return true.
		String gpsAccString = DBConfig.getInstance().getAppPropertyString(AppProperty.GPS_LOCATION_ENABLED);
		Enums.EGpsAccuracy gpsAcc = Enums.EGpsAccuracy.convert(gpsAccString);
		return gpsAcc != Enums.EGpsAccuracy.DISABLE_GPS;
	}
	
	//check whether or not one or both location providers are enabled. 
	public boolean isLocationProvidersEnabled(){
		Context context = AppController.getAppContext();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex){
			
		}
		// don't ask for network location if we have gps location
		if (gps_enabled){
			return true;
		}
		boolean network_enabled = false;
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex){
			
		}
		
		return network_enabled; 
	}
	
	/**
	 * FINE maps to the GPS provider and every other value, DISABLE_GPS included, maps to the
	 * network provider; exceptions from LocationManager are not caught here.
	 */
	public boolean isProviderEnabled(Enums.EGpsAccuracy accuracy){
		Context context = AppController.getAppContext();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean result = false;
		if (accuracy == Enums.EGpsAccuracy.FINE){
			result = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}else{
			result = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return result;		
	}
	
	//get the most recent last known location, even if out of date.
	public DeltaLocation getMostRecentLocation(){
		Context context = AppController.getAppContext();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location gpsLocation = null;
		Location netLocation = null;
		// Each provider is read on its own, so if one lookup throws the other fix is still used.
		try {
			gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception ex){
			//handle any errors
		}
		try {
			netLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);			
		} catch (Exception ex){
			//handle any errors
		}
		DeltaLocation loc = getNewestLocation(gpsLocation, netLocation);
		PyxisLog.d("PyxisGPS", "Get about location: " + (loc == null ? "null" : loc.toString()));
		
		return loc;
	}
	
	//location from the globally configured location source
	public DeltaLocation getGlobalLocation(){
		DBConfig dbConfig = DBConfig.getInstance();

		String gpsAccString = dbConfig.getAppPropertyString(AppProperty.GPS_LOCATION_ENABLED);
		Enums.EGpsAccuracy accuracy = Enums.EGpsAccuracy.convert(gpsAccString);
		
		long staleTime = dbConfig.getAppPropertyLong(AppProperty.GPS_STALE_TIME);		
		return getLocation(accuracy, staleTime);		
	}


	//last known location for the given accuracy, or null if none or stale
	public DeltaLocation getLocation(Enums.EGpsAccuracy accuracy,long staleTime){
		Context context = AppController.getAppContext();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		DeltaLocation loc = null;
		Location gpsLocation = null;
		Location netLocation = null;
		
		try {
			gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception ex){
			//handle any errors
		}
		try {
			netLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex){
			//handle any errors
		}
		switch (accuracy){
		case COARSE:
		case LAST_KNOWN:	
			loc = getNewestLocation(gpsLocation, netLocation);
			break;
		case FINE:		
			if (gpsLocation == null){
				loc = null;
			}else{
				loc = new DeltaLocation (gpsLocation, gpsDelta);
				}
			break;
		default:
			loc = null; 
		}
		PyxisLog.d("PyxisGPS", "Get location: " + (loc == null ? "null" : loc.toString()));
		
		//any staleness of data check. 
		if ( Utilities.isStale(loc, staleTime) ) {
			loc = null;
		}
		return loc;		
	}
	
	
	/**
	 * Each non-null fix is wrapped with its provider's delta before the times are compared. The
	 * comparison is strict, so on a tie the network fix wins: GPS time 5000 against network time
	 * 5000 returns the network fix. Null is returned only when both fixes are null.
	 */
	private DeltaLocation getNewestLocation ( Location gpsLocation, Location netLocation){
		
		DeltaLocation loc = null;
		
		DeltaLocation dgps = gpsLocation==null ? null : 
			new DeltaLocation (gpsLocation, gpsDelta);
		DeltaLocation dnet = netLocation==null ? null : 
			new DeltaLocation (netLocation, netDelta);

		
		if (gpsLocation != null && netLocation != null){
			if (dgps.getTime() > dnet.getTime()){
				loc = dgps;				
			}else{
				loc = dnet;
			}
		}else if (gpsLocation != null){
			loc =  dgps;
		}else if (netLocation != null){
			loc =  dnet;
		}
		
		return loc;

	}
	
	
	//get the location for the application, waiting for a listener if no cached location is available. 
    public boolean getLocation(InstantGPSListener.LocationResult locationResult, Enums.EGpsAccuracy accuracy, long waitTime, long staleTime, boolean hasErrorMessage){
    	
    	// A cached fix is delivered synchronously through gotLocation and the method returns true;
    	// otherwise the return value comes from the new InstantGPSListener, which receives the
    	// same callback.
    	DeltaLocation loc = getLocation(accuracy, staleTime);
    	
    	boolean result = true;
    	
    	if (loc != null){
    		locationResult.gotLocation(loc);    		    		
    	}else{
    		//wait for the location.
    		InstantGPSListener listener = new InstantGPSListener(locationResult);
    		result = listener.getLocation(locationResult, accuracy, waitTime, staleTime, hasErrorMessage); 
    	}    	    	
    	
    	return result;    	    	
    }
    
    /**
     * FINE asks the GPS provider for updates, COARSE and LAST_KNOWN ask the network provider, and
     * DISABLE_GPS returns false at once. True is returned only when a request was actually
     * registered; errors from the provider check are logged and treated as disabled.
     */
    public boolean updateLocation(Enums.EGpsAccuracy accuracy, LocationManager lm, LocationListener listener){    	
    	
        String description = "updateLocation - accuracy " + accuracy.toString() + ", " + lm.toString() + ", " + listener.toString();
    	
        boolean result = false;
        
        if (accuracy == Enums.EGpsAccuracy.DISABLE_GPS){
        	return result;
        }

        String msg = "";
        
        
        switch (accuracy){
        case FINE:
            //fine determination by GPS
            boolean gps_enabled=false;
            
            try {
                gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (IllegalArgumentException ex) {
               msg = "Illegal Arugment starting GPS location service: " + ex.getMessage();
               PyxisLog.e("PyxisGPS", msg);
            } catch (SecurityException ex) {
               msg = "Security Error starting GPS location service: " + ex.getMessage();
               PyxisLog.e("PyxisGPS", msg);
            } catch (Exception ex) {
               msg = "Unknown Error starting GPS location service: " + ex.getMessage();
               PyxisLog.e("PyxisGPS", msg);
            }
            
            // don't ask for anything if GPS not enabled.
            if(gps_enabled) {
               msg = "Requesting GPS location: " + listener.toString();
               // Zero minimum time and distance ask for every update, and passing the main looper
               // makes the listener's callbacks run on the main thread whatever thread called
               // this.
               lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
               result = true;
            }
            break;
                       
        case COARSE:
        case LAST_KNOWN:
            boolean network_enabled=false;

            try {
                network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException ex) {
               msg = "Illegal Arugment starting Network location service: " + ex.getMessage();
               PyxisLog.e("PyxisGPS", msg);
            } catch (SecurityException ex) {
               msg = "Security Error starting Network location service: " + ex.getMessage();
               PyxisLog.e("PyxisGPS", msg);
            } catch (Exception ex) {
               msg = "Unknown Error starting Network location service: " + ex.getMessage();
               PyxisLog.e("PyxisGPS", msg);
            }
            
            if(network_enabled) {
               msg = "Requesting Network location: " + listener.toString();
               lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
               result = true;
            }
            break;
        default:
        	break;
        }        
        
        return result;
        
    }
    
    /**
     * Does nothing when no activity is current.
     */
    public void DebugToast(String msg)
    {
    	BaseActivity paActivity = ScreenFlowManager.getInstance().getCurrentActivity();            	
    	if (paActivity!=null){
    		paActivity.showToast(msg);
    	}
    }
    
    /**
     * The returned runnable shows a yes/no dialog on the current BaseActivity, or does nothing if
     * there is none. The message is picked by accuracy, with the app name formatted into it. The
     * answer is stored as a YES or NO ID in "AuthPreference", and a yes opens the system location
     * settings; for view requests it is opened for a result so the screen refreshes on return.
     */
    public static Runnable getLocationSettingsPromptRunnable(final Enums.EGpsAccuracy accuracy, final boolean isViewRequest){
    	Runnable promptGPSSettingsRunnable = new Runnable() {
    		@Override
    		public void run() {
    			Activity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();            	
    			if (currentActivity!=null && currentActivity instanceof BaseActivity){                			
    				final BaseActivity paActivity = (BaseActivity) currentActivity;
    				PyxDialog.ResultListener changeGPSSettingsListner = new PyxDialog.ResultListener() {

    					@Override
    					public void onResult(DialogInterface dialog, int which) {                      				                        				
    						//If they mean YES
    						if (which == DialogInterface.BUTTON1) {                    				    
    							// The current activity is looked up again at answer time because
    							// it may have changed since the dialog was shown; if none is
    							// suitable, the method returns before the answer is stored.
    							Activity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();                    				
    							if(currentActivity == null || !(currentActivity instanceof BaseActivity)) {
    								return;
    							}
    							BaseActivity paActivity = (BaseActivity) currentActivity;                    					
    							PyxisLog.i("PyxisGPS", "Launching Android location settings.");
    							Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);	                    				
    							if(isViewRequest) {
    								paActivity.startActivityForResult(callGPSSettingIntent, 
    										Device.getInstance().getLocationSettingsActivityCallback(paActivity));
    							}else {
    								paActivity.startActivity(callGPSSettingIntent);
    							}
    						}//end if - response was yes
    						
    						// FINE answers go under the GPS key and all other accuracies under the
    						// network key, so each kind of prompt is remembered separately.
    						String prefKey = "";
    						if (accuracy == Enums.EGpsAccuracy.FINE){
    							prefKey = "LocationGPSAnswer";
    						}else{
    							prefKey = "LocationNetAnswer";
    						}    							
    						AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");                  					
    						prefStore.setPreference(new Pair<String, String>(prefKey, which == DialogInterface.BUTTON1 ? String.valueOf(Enums.ELocationAnswer.YES.getID()) : 
    							String.valueOf(Enums.ELocationAnswer.NO.getID())));
    					}
    				};
    				// Configuration value formatted into the prompt text as the app name.
    				String appName = DBConfig.getInstance().getAppPropertyString(-1);
    				
    				String message = "";
    				if (accuracy  == Enums.EGpsAccuracy.FINE){
    					message = String.format(AppController.getAppContext().getString(R.string.gps_settings_prompt), appName);	                    				
    				}else{
    					message = String.format(AppController.getAppContext().getString(R.string.net_settings_prompt), appName);
    				}

    				paActivity.showYesNoDialog("", message, changeGPSSettingsListner);
    			}
    		}
    	};
    	return promptGPSSettingsRunnable;
    }
    
    
    /**
     * Refreshes the activity captured when the settings screen was launched, whatever resultCode
     * or data come back.
     */
    private class LocationSettingsActivityCallback implements ActivityCallback{
		final BaseActivity _activity;
		
		public LocationSettingsActivityCallback(final BaseActivity activity) {
			_activity = activity;
		}

		@Override
		public void onActivityResult(BaseActivity source, int resultCode, Intent data) {
			_activity.refreshScreen();
		}
    	
    }
    
    /**
     * The callback class is a private inner class, so the static prompt runnable reaches it
     * through Device.getInstance() and this factory.
     */
    private LocationSettingsActivityCallback getLocationSettingsActivityCallback(final BaseActivity activity){
    	return new LocationSettingsActivityCallback(activity);
    }

}
