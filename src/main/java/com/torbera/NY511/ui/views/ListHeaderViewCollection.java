package com.torbera.NY511.ui.views;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.layouts.ScrollableVerticalLayout;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

/**
 * This layout is used for ListGridViews that use a header.
 * 
 * It holds three header views (top, visible and bottom) and scrolls between
 * them as the header records change.
 */
public class ListHeaderViewCollection extends ScrollableVerticalLayout {

	private boolean needToReposition;
	private boolean needToDoInitialScroll;
	private ListGridView baseListView;
	private Screen screenConfig;
	private ViewConfig viewConfig;
	private int visibleMeasuredHeight = 0;
	private DataTable headerRecords;
	private ListHeaderView topView;
	private ListHeaderView visibleView;
	private ListHeaderView bottomView;
	public int visibleRowPosition = 0;
	private int previousPositions[];

	/**
	 * Public constructor.
	 * 
	 * @param activity
	 *            The parent activity.
	 * @param baseView
	 *            The parent baseView.
	 * @param screenConfig
	 *            The ScreenConfig.
	 * @param viewConfig
	 *            The ViewConfig.
	 */
	public ListHeaderViewCollection(BaseActivity activity, ListGridView baseView, Screen screenConfig,
			ViewConfig viewConfig) {
		super(activity);
		this.viewConfig = viewConfig;
		this.baseListView = baseView;
		this.screenConfig = screenConfig;
		topView = new ListHeaderView(activity, baseView, screenConfig, viewConfig);
		visibleView = new ListHeaderView(activity, baseView, screenConfig, viewConfig);
		bottomView = new ListHeaderView(activity, baseView, screenConfig, viewConfig);

		setVerticalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		/*
		 * Don't pass focus events to children.
		 */
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Updates the data on the header collection.
	 * 
	 * @param dataToUse
	 *            The data to use.
	 */
	public void updateData(DataTable dataToUse) {
		// The table is deep-copied, so the row removals below leave the caller's table unchanged.
		headerRecords = dataToUse.deepCopy();

		/*
		 * Remove non-freeze rows if the byFirstSort attribute is set, keeping
		 * the positions of the freeze rows.
		 * 
		 * If not using byFirstSort, then remove all rows save for the
		 * position '1' item.
		 */
		ArrayList<Integer> previousPositionsReversed = new ArrayList<Integer>();

		synchronized (this) {
			if (viewConfig.isGroupByFirstSort()) {
				// Walking backwards keeps removeRow from shifting rows not yet visited. Freeze-row
				// positions are collected in reverse and flipped below. Example: freeze rows at 2
				// and 5 give [5, 2], then previousPositions [2, 5].
				for (int ii=headerRecords.getRowCount(); ii >= 0; ii--) {
					IDataTableRow currentRow = headerRecords.getRow(ii);
					if (currentRow != null) {
						String value = currentRow.getValue("PyxFreezeRow");
						if ((value != null) && (value.equals("1"))) {
							previousPositionsReversed.add(ii);
						} else {
							headerRecords.removeRow(ii);
						}
					}
				}
				/*
				 * Fill the array in the correct order.
				 */
				previousPositions = new int[previousPositionsReversed.size()];
				for (int ii=previousPositionsReversed.size() - 1, jj=0; ii >= 0; ii--, jj++) {
					previousPositions[jj] = previousPositionsReversed.get(ii);
				}
			} else {
				for (int ii=headerRecords.getRowCount() - 1; ii >= 0; ii--) {
					if (ii != 1) {
						headerRecords.removeRow(ii);
					}
				}
			}
		}
		// visibleRowPosition is not reset here, so it must still be a valid index into the reduced
		// table.
		visibleView.updateData(headerRecords.getRow(visibleRowPosition));
		updateDataOnViews();
	}

	/**
	 * Prepares the layout for launch in the GridView.
	 */
	public void prepare() {
		// The views are added top, visible, bottom; scroll offsets depend on this order.
		removeAllViews();
		topView.prepare();
		visibleView.prepare();
		bottomView.prepare();
		/*
		 * Add the actual header views now as well.
		 */
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
				android.widget.FrameLayout.LayoutParams.FILL_PARENT,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		addView(topView, params);
		addView(visibleView, params);
		addView(bottomView, params);
		// The initial scroll waits for draw, when the top view's measured height is known.
		needToDoInitialScroll = true;
	}

	/**
	 * Returns the parent's AdapterView object. Useful for query methods in
	 * processes.
	 * 
	 * @return The adapter view.
	 */
	public AdapterView getAdapterView() {
		return baseListView.getAdapterView();
	}

	/**
	 * Returns a flag indicating whether the current header section actually has
	 * any controls to be shown.
	 * 
	 * @return True if the header has a section. False, otherwise.
	 */
	public boolean containsHeader() {
		return (visibleView != null) && (visibleView.getAllFormControls() != null)
				&& (visibleView.getAllFormControls().size() > 0);
	}

	/**
	 * Returns a collection of all form controls in this instance for use in any
	 * screen processing methods.
	 * 
	 * @return The collection (ArrayList) of any form controls.
	 */
	public ArrayList<IFormElement> getAllFormControls() {
		return (visibleView != null) ? visibleView.getAllFormControls() : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding set here takes effect on the next measure. Views measuring 0 are left unpadded.
		// Example: a 15 px view needs 5, rounded to 6, so 3 px each side.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		/*
		 * Enforce a minimum height on the Top View.
		 */
		int minSize = Utilities.getScaledPixels(20.0F);
		int topHeight = topView.getMeasuredHeight();
		if (topHeight != 0) {
			if (topHeight < minSize) {
				/*
				 * Add some padding so that the row is 20 pixels at a minimum.
				 */
				int difference = minSize - topHeight;
				if (difference % 2 != 0) {
					difference++;
				}
				int paddingInPixels = difference / 2;
				topView.setPadding(0, paddingInPixels, 0, paddingInPixels);
			}
		}

		/*
		 * The visible row is the one that sets the size of the header
		 * collection.
		 */
		int heightToUse = visibleView.getMeasuredHeight();
		if (heightToUse != 0) {
			if (heightToUse < minSize) {
				/*
				 * Add some padding so that the row is 20 pixels at a minimum.
				 */
				int difference = minSize - heightToUse;
				if (difference % 2 != 0) {
					difference++;
				}
				int paddingInPixels = difference / 2;
				visibleView.setPadding(0, paddingInPixels, 0, paddingInPixels);
			}
		}
		/*
		 * Same with the Bottom View...
		 */
		int bottomHeight = bottomView.getMeasuredHeight();
		if (bottomHeight != 0) {
			if (bottomHeight < minSize) {
				/*
				 * Add some padding so that the row is 20 pixels at a minimum.
				 */
				int difference = minSize - bottomHeight;
				if (difference % 2 != 0) {
					difference++;
				}
				int paddingInPixels = difference / 2;
				bottomView.setPadding(0, paddingInPixels, 0, paddingInPixels);
			}
		}

		// The collection is only as big as the visible view; the top and bottom views sit outside
		// it and are reached by scrolling.
		setMeasuredDimension(visibleView.getMeasuredWidth(), visibleView.getMeasuredHeight());
		if ((visibleMeasuredHeight != 0) && (visibleView.getMeasuredHeight() != visibleMeasuredHeight)) {
			visibleMeasuredHeight = visibleView.getMeasuredHeight();
			invalidate();
			requestLayout();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The flags are cleared before scrolling, so each request scrolls once.
		super.draw(canvas);
		/*
		 * Scroll to the visible view on the first draw or after a reposition.
		 */
		if (needToDoInitialScroll || needToReposition) {
			needToDoInitialScroll = false;
			needToReposition = false;
			scrollToVisibleView();
		}
	}

	/**
	 * In the case we have to redraw for any reason, scroll back to the center
	 * view.
	 */
	public void scrollToVisibleView() {
		PyxisLog.d("PyxisHeader", "Positioning to visible.");
		// Scrolling by the top view's height lines up the visible view with the collection's top
		// edge.
		scrollTo(0, topView.getMeasuredHeight());
	}

	/**
	 * In the case we have to redraw for any reason, scroll back to the center
	 * view.
	 * 
	 * @param indexOfPreviousStickyHeader
	 *            The start position of the sticky header between group shown.
	 */
	public void scrollToVisibleView(int indexOfPreviousStickyHeader) {
		// previousPositions is filled only by updateData when grouping by first sort; that must
		// have run before this is called.
		visibleRowPosition = findHeaderPosition(indexOfPreviousStickyHeader);
		PyxisLog.d("PyxisHeader", "Positioning to visible at index of ." + visibleRowPosition);
		updateDataOnViews();
		scrollToVisibleView();
	}
	
	/**
	 * This method determines and returns the correct header position from 
	 * a passed in value.
	 * 
	 * @param indexOfPreviousStickyHeader
	 * 			The index of the sticky header from which this object's header
	 * 			position will be determined.
	 * @return int
	 * 			The determined header position, or 0 if none matches.
	 */
	private int findHeaderPosition(int indexOfPreviousStickyHeader) {
		// An index that matches no freeze row falls back to the first header.
		for (int ii = 0; ii < previousPositions.length; ii++) {
			if (previousPositions[ii] == indexOfPreviousStickyHeader) {
				return ii;
			}
		}
		return 0;
	}

	/**
	 * This is called when the bottom view is overlapped with the centerview in
	 * onScroll. Take this time to essentially reposition to the middle view.
	 */
	public void scrollToBottomView() {
		scrollToBottomView(true);
	}

	/**
	 * This is called when the bottom view is overlapped with the centerview in
	 * onScroll. Take this time to essentially reposition to the middle view.
	 * 
	 * @param repositionToVisible
	 *            Whether or not to reset to the visible at the end of the
	 *            operation.
	 */
	public void scrollToBottomView(boolean repositionToVisible) {
		/*
		 * Go to the next visible. This will be the user has decided to view the
		 * record BELOW the previous visible record.
		 */
		if (visibleRowPosition == headerRecords.getRowCount() - 1) {
			PyxisLog.d("PyxisHeader", "Cannot scrolling to Bottom View, visible is last position.");
		} else {
			PyxisLog.d("PyxisHeader", "Scrolling to Bottom View.");

			// The three views rotate rather than being rebuilt: bottom becomes visible, top
			// becomes bottom, old visible becomes top. They are then re-added in the new order.
			ListHeaderView tempView = visibleView;
			visibleView = bottomView;
			bottomView = topView;
			topView = tempView;
			removeAndAddViews(repositionToVisible);
			visibleRowPosition++;
			updateDataOnViews();
			scrollToVisibleView();
		}
	}

	/**
	 * This is called when the top view is overlapped with the center view in
	 * onScroll. Take this time to essentially reposition to the middle view.
	 */
	public void scrollToTopView() {
		scrollToTopView(true);
	}

	/**
	 * This is called when the top view is overlapped with the center view in
	 * onScroll. Take this time to essentially reposition to the middle view.
	 * 
	 * @param repositionToVisible
	 *            Whether or not to reset to the visible at the end of the
	 *            operation.
	 */
	public void scrollToTopView(boolean repositionToVisible) {
		/*
		 * Go to the previous visible. This will be the user has decided to view
		 * the record ABOVE the previous visible record.
		 */
		if (visibleRowPosition == 0) {
			PyxisLog.d("PyxisHeader", "Cannot scrolling to Top View, visible is first position.");
		} else {
			PyxisLog.d("PyxisHeader", "Scrolling to Top View.");
			// The reverse rotation: top becomes visible, bottom becomes top, old visible becomes
			// bottom.
			ListHeaderView tempView = visibleView;
			visibleView = topView;
			topView = bottomView;
			bottomView = tempView;
			removeAndAddViews(repositionToVisible);
			visibleRowPosition--;
			updateDataOnViews();
			scrollToVisibleView();
		}
	}

	/**
	 * Every touch is consumed here, including ones outside any control.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		/*
		 * Consume the event so that it does not get routed below the header
		 * collection.
		 */
		return true;
	}

	private void removeAndAddViews(boolean repositionToVisible) {
		removeAllViews();
		/*
		 * Only reposition when bottom or top headers are scrolled.
		 */
		needToReposition = repositionToVisible;
		/*
		 * Add the actual header views now as well.
		 */
		addView(topView);
		addView(visibleView);
		addView(bottomView);
	}

	private void updateDataOnViews() {
		// At either end the top or bottom view repeats the visible row. Example: with 3 records
		// and position 0, top and visible both show row 0 and bottom shows row 1.
		if (visibleRowPosition == 0) {
			topView.updateData(headerRecords.getRow(0));
		} else {
			topView.updateData(headerRecords.getRow(visibleRowPosition - 1));
		}
		if (visibleRowPosition == headerRecords.getRowCount() - 1) {
			bottomView.updateData(headerRecords.getRow(visibleRowPosition));
		} else {
			bottomView.updateData(headerRecords.getRow(visibleRowPosition + 1));
		}
		visibleView.updateData(headerRecords.getRow(visibleRowPosition));
	}

	/**
	 * Gets the size, or number of records in this collection.
	 * 
	 * @return The number of records.
	 */
	public int getSize() {
		// Returns 0 until updateData has run.
		return (headerRecords == null) ? 0 : headerRecords.getRowCount();
	}

	/**
	 * Sets a new ViewConfig object on this instance and recreates the header
	 * views for it.
	 * 
	 * @param changedView
	 *            The new ViewConfig.
	 */
	public void setViewConfig(ViewConfig changedView) {
		viewConfig = changedView;
		// The new views are neither added nor prepared here; prepare must run before they show.
		topView = new ListHeaderView(activity, baseListView, screenConfig, viewConfig);
		visibleView = new ListHeaderView(activity, baseListView, screenConfig, viewConfig);
		bottomView = new ListHeaderView(activity, baseListView, screenConfig, viewConfig);
	}

}
