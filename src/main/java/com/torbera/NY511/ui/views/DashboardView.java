package com.torbera.NY511.ui.views;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.ui.activity.BaseActivity;

/**
 * Sub-class of {@link ListGridView} used for displaying the Dashboard screen.  Does not display
 * a view selector, and uses its own order of elements.
 */
public class DashboardView extends ListGridView {

	
	
	
	public DashboardView(BaseActivity activity, Screen _screenConfig, int _viewID) {
		super(activity, _screenConfig, _viewID, null, false);
	}
	
	
	/**
	 * The call order sets the Dashboard's own element order: wordmark, content, about image, then
	 * status view.
	 */
	public void prepare()
	{
		addWordMarkImage();
		addContentView();
		addAboutImage();
		addStatusView();
	}
}
