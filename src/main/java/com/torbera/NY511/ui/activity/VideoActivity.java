/*
 * Full-screen landscape screen that shows a VideoViewContainer built from the screen config.
 */
package com.torbera.NY511.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.torbera.NY511.ui.views.VideoViewContainer;

/**
 * This activity is used when going to a video screen
 *
 */
public class VideoActivity extends BaseActivity {
	
	private VideoViewContainer videoViewContainer;
	
	@Override
	protected VideoViewContainer create(int initialViewID) {
		
		videoViewContainer = new VideoViewContainer(this, screenConfig, initialViewID, null);
		
		return videoViewContainer;
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Orientation and the full-screen flag are set before super.onCreate, so they are in place
		// before the base activity's own setup runs.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
	
	}

	@Override
	public synchronized void dispose() {
		
		// Marks the screen disposed and drops the container before the base class disposes the
		// rest.
		this.isDisposed = true;
		this.videoViewContainer = null;
		super.dispose();
	
	}
	
}
