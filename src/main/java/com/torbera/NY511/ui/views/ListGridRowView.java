package com.torbera.NY511.ui.views;

import android.widget.ListView;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.layouts.HorizontalLayout;
import com.torbera.NY511.util.Utilities;

/**
 * This class is used by the ListGridView to represent each row on the screen.
 * Contains any necessary layout, events and state information for each row.
 * 
 */
public class ListGridRowView extends HorizontalLayout implements IListRow {

	private Screen screenConfig;
	private ViewConfig viewConfig;
	private IDataTableRow dataRow;
	private ListGridView listGridView;

	/**
	 * Public constructor.
	 * 
	 * @param activity
	 *            The BasePyxisActivity.
	 * @param screenConfig
	 *            The ScreenConfig.
	 * @param viewConfig
	 *            The ViewConfig.
	 * @param dtr
	 *            The IDataTableRow.
	 * @param listGridView
	 *            The ListGridView that holds this row.
	 */
	public ListGridRowView(BaseActivity activity, Screen screenConfig, ViewConfig viewConfig,
			IDataTableRow dtr, ListGridView listGridView) {
		super(activity);
		this.screenConfig = screenConfig;
		this.viewConfig = viewConfig;
		dataRow = dtr;
		this.listGridView = listGridView;
	}

	/**
	 * Gets the screen config object.
	 * 
	 * @return The screen config object.
	 */
	@Override
	public Screen getScreenConfig() {
		return screenConfig;
	}

	/**
	 * Gets the view config object.
	 * 
	 * @return The view config object.
	 */
	@Override
	public ViewConfig getViewConfig() {
		return viewConfig;
	}

	/**
	 * Gets the containing row.
	 * 
	 * @return The IDataTableRow.
	 */
	@Override
	public IDataTableRow getDataRow() {
		return dataRow;
	}

	/**
	 * Sets the containing row.
	 * 
	 * @param dataRow
	 *            The data row.
	 */
	public void setDataRow(IDataTableRow dataRow) {
		this.dataRow = dataRow;
	}
	
	@Override
	public void refreshDrawableState() {
		/*
		 * If a row is clicked, change the color of the selector here when the
		 * selector target is the screenhost.
		 */
		if(isPressed() && getParent() != null){
			// The parent must be a ListGridView.ExpandableListView; the cast throws otherwise. A
			// row is pressed by ListView.setupChild before it is attached, so it has no parent yet.
			ListGridView.ExpandableListView listView = (ListGridView.ExpandableListView)this.getParent();
			ListGridView parent = listView.getParentListGridView();
			if(parent.isListTargetingScreenhost()){
				parent.setSelectorColor(this);
			}
		}
		
		super.refreshDrawableState();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		/*
		 * Enforce a minimum height for list rows.
		 */
		int fullHeight = getMeasuredHeight();
		int fullWidth = getMeasuredWidth();

		int minSize = Utilities.getScaledPixels(20.0F);
		if (fullHeight < minSize) {
			/*
			 * Add some padding so that the row is 20 pixels at a minimum.
			 */
			int difference = minSize - fullHeight;
			// Padding is added to the current padding on each short pass; no original padding is
			// kept. Example: minSize 20 and height 17 give difference 4, 2 px each side.
			if (difference % 2 != 0) {
				difference++;
			}
			int paddingInPixels = difference / 2;
			int topElement = paddingInPixels + getPaddingTop();
			int bottomElement = paddingInPixels + getPaddingBottom();
			setPadding(getPaddingLeft(), topElement, getPaddingRight(), bottomElement);
			fullHeight = fullHeight + difference;
		}
		
		/*
		 * Set the width to be that of the list.
		 */
		ListView parent = (ListView) getParent();
		if (parent != null){
			fullWidth = parent.getRight() - parent.getLeft();
		}

		// No second measure follows, so children keep their sizes from the first pass.
		setMeasuredDimension(fullWidth, fullHeight);
	}

	@Override
	public ListGridView getListView() {
		return listGridView;
	}
}
