package com.torbera.NY511.ui.views;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.BaseActivity;

import java.util.ArrayList;

/**
 * A header row of a list view, laid out on the header pane.
 */
public class ListHeaderView extends RelativeDataView {

	/**
	 * Public ListHeaderView constructor.
	 * 
	 * @param activity
	 *            The parent activity.
	 * @param parent
	 *            The parent view.
	 * @param screen
	 *            The ScreenConfig.
	 * @param view
	 *            The ViewConfig.
	 */
	public ListHeaderView(BaseActivity activity, BaseView parent, Screen screen, ViewConfig view) {
		super(activity, parent, screen, view);
		// Header rows always lay out their controls on the header pane.
		paneTypeToUse = Enums.EPane.HEADER;
	}

	@Override
	protected void onPrepareFinish() {
		/*
		 * Do Nothing.
		 */
	}

	/*
	 * Returns the parent view if it is a ListGridView, otherwise null.
	 */
	public BaseView getListView() {
		// Returns null for any parent that is not a ListGridView, so callers must check for null.
		if (baseView instanceof ListGridView) {
			return baseView;
		}
		return null;
	}

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays() {
		return null;
	}
}
