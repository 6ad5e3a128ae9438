/*
 * Base map screen that ties the location overlay of whichever PyxisMapView it is given to the
 * activity's pause and resume cycle, and keeps a static flag saying whether the latest instance
 * was destroyed. setMapView may run before or after onResume, so locationEnabled remembers the
 * lifecycle state and a newly attached overlay is started only while the screen is in the
 * foreground.
 */
package com.torbera.NY511.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import com.torbera.NY511.ui.PyxisMapView;
import com.torbera.NY511.util.PyxisLog;

import java.lang.reflect.Field;

public class PyxisMapActivity extends MapActivity 
{
	
	protected PyxisMapView mapView;
	/**
	 * Static, so all instances share it: it reflects only the most recently created or destroyed
	 * one.
	 */
	protected static boolean finished = false;
	protected MyLocationOverlay locationOverlay;
	/**
	 * True from onResume until onPause; setMapView reads it to decide whether to start a new
	 * overlay.
	 */
	protected boolean locationEnabled;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		PyxisLog.d("PyxisScreens", "*** Creating PyxisMapActivity ***");
		finished = false;
		//an empty linear layout to force creation
		setContentView(new LinearLayout (this), new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	@Override
    protected void onPause()
    {
       super.onPause();
       PyxisLog.d("PyxisScreens", "*** Pausing PyxisMapActivity ***");
       locationEnabled = false;
       if(locationOverlay!=null)
    	   locationOverlay.disableMyLocation();
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();

		PyxisLog.d("PyxisScreens", "*** Resuming PyxisMapActivity ***");
		
		locationEnabled = true;
		
		if(locationOverlay!=null)
			locationOverlay.enableMyLocation();
		
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		PyxisLog.d("PyxisScreens", "*** Stopping PyxisMapActivity ***");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		PyxisLog.d("PyxisScreens", "*** Destroying PyxisMapActivity ***");
		finished = true;
		
		try{
		
		// clear MapActivity's private map reference through reflection
		Field fMapContainer = MapActivity.class.getDeclaredField( "mMap" ); 
		fMapContainer.setAccessible( true );
		fMapContainer.set( this, null );
		
		}catch(Exception ex){PyxisLog.e("Pyxis", "Exception trying to access private MapActivity field.", ex);}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		

		PyxisLog.d("PyxisScreens", "*** Saving an instance of PyxisMapActivity ***");

	}
	
	public static final boolean isFinished() {return finished;}
	
	/**
	 * Returning false tells the map library that this screen draws no route.
	 */
	protected boolean isRouteDisplayed() {
        return false;
    }


	public void setMapView(PyxisMapView mv) 
	{
		// Stop the old overlay first so a replaced map view does not keep requesting location
		// updates.
		if(locationOverlay!=null)
			locationOverlay.disableMyLocation();
		
		mapView = mv;
		
		locationOverlay = mapView.getLocationOverlay();
		
		if(locationOverlay!=null && locationEnabled==true)
			locationOverlay.enableMyLocation();
	}
	

	
}
