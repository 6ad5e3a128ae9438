package com.torbera.NY511.ui.views;

import android.view.View;

import com.torbera.NY511.datatable.DataTable;

import java.util.ArrayList;

/**
 * Content shown by a view, wrapping the Android view that displays it, plus its table, overlays
 * and size.
 */
public interface IContentView
{
	/**
	 * Get the underlying view object
	 * @return the view that displays the content (could be of type ListView, GridView, ContentEditText, List... etc.)
	 */
	View getContentView();
	
	void onDisplayChanged();
	
	DataTable getTable();
	
	/**
	 * Called when the screen flips to reset images that may have changed sizes
	 */
	void resetAllAsyncImageControls();
	
	ArrayList<DummyRelativeLayout> getTitleOverlays();
	
	void dispose();
	
	int getWidth();
	int getHeight();
}
