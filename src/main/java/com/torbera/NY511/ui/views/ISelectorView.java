package com.torbera.NY511.ui.views;

import android.view.View;

import com.torbera.NY511.configobjects.ViewConfig;

/**
 * An interface for the SelectorView object -- e.g. TabHost, ViewFlipper, etc.
 *
 */
public interface ISelectorView 
{
	int getTabHeight();
	int getMaximumFrameHeight();
	View getTabControl();
	
	/**
	 * When skipAnimation is true, the selection changes without animating.
	 */
	void setSelection(int index, boolean skipAnimation);
	void swapContent(int type, IContentView contentView);
	void addHeaderView(ViewConfig viewConfig);
	void removeHeaderView();
	void dispose();
}
