package com.torbera.NY511.ui.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbera.NY511.adapter.DataTableAdapter;
import com.torbera.NY511.adapter.ExplodingListViewAdapter;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.HorizontalListView;
import com.torbera.NY511.ui.IHorizontallyScrollable;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.ConfiguredFormElement;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

/**
 * A single row inside of an exploding view, of either a ListView or ListBuilder.
 */
public class ListExplodingRowView extends RelativeDataView implements IListRow {

	/**
	 * The reference to the parent exploding list view.
	 */
	private final ListGridView listGridView;
	/**
	 * The list view adapter that holds this view.
	 */
	private final ExplodingListViewAdapter adapter;
	/*
	 * Marks an unset original padding value.
	 */
	private static final int INVALID = -1;
	/*
	 * Padding before the minimum height adjustment (left, top, right, bottom).
	 */
	private final int[] originalPadding = new int[4];
	/**
	 * The position within the list this row is located.
	 */
	public int position;

	/**
	 * Public constructor.
	 * 
	 * @param activity
	 *            The parent pyxis activity.
	 * @param baseView
	 *            The parent list view.
	 * @param adapter
	 *            The ListViewAdapter that holds this view.
	 * @param screenConfig
	 *            The ScreenConfig.
	 * @param viewConfig
	 *            THe ViewConfig.
	 * @param contextValues
	 *            The IContextValues to use for this list row.
	 * @param id
	 *            The unique id of the row inside of its container.
	 * @param isListBuilder
	 *            A flag stating whether or not this list view is a list
	 *            builder.
	 * @param paneToUse
	 *            The pane this row lays out its controls on.
	 */
	public ListExplodingRowView(BaseActivity activity, ListGridView baseView,
			ExplodingListViewAdapter adapter, Screen screenConfig, ViewConfig viewConfig,
			IContextValues contextValues, int id, boolean isListBuilder, Enums.EPane paneToUse) {
		// The row's view id and its list position both start as id; setPosition later changes only
		// position, so getId and position can differ.
		super(activity, baseView, screenConfig, viewConfig);
		listGridView = baseView;
		this.adapter = adapter;
		this.mContextValues = contextValues;
		setId(id);

		/*
		 * Set the logging ids.
		 */
		if (PyxisLog.isPerformanceLoggable()) {
			// The logging ids are built only when performance logging is on; otherwise they are
			// empty strings, so the fields are never null.
			myLayoutTask = Utilities.createLoggingInfoId("LayoutTask", screenId, viewId, hostId,
					"row:" + id);
			myReLayoutTask = Utilities.createLoggingInfoId("ReLayoutTask", screenId, viewId,
					hostId, "row:" + id);
		} else {
			myLayoutTask = "";
			myReLayoutTask = "";
		}

		isExtendedDataRow = true;
		this.isListBuilder = isListBuilder;

		position = id;

		IContentView iContentView = listGridView.getCurrentContentView();
		// This only ever sets the flag; a row built while the content view is not horizontally
		// scrollable keeps it false.
		if ((iContentView != null) && (iContentView.getContentView() instanceof IHorizontallyScrollable)) {
			isHorizontallyScrollable = true;
		}
		if (!isListBuilder) {
			/*
			 * Block focus from moving to the child controls.
			 */
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		}

		/*
		 * Initialize the original padding as unset.
		 */
		originalPadding[1] = INVALID;
		// Only the top (1) and bottom (3) entries are read and written later; left (0) and right
		// (2) stay INVALID.
		originalPadding[3] = INVALID;
		originalPadding[2] = INVALID;
		originalPadding[0] = INVALID;

		/*
		 * Set the pane this row lays out its controls on.
		 */
		paneTypeToUse = paneToUse;

	}

	@Override
	public synchronized void dispose() {
		setBackgroundDrawable(null);
		// Once set, updateAdapterValues stops pushing this row's values to the adapter.
		isDisposed = true;
		super.dispose();
	}

	@Override
	public void refreshDrawableState() {
		/*
		 * If a row is clicked, change the color of the selector here when the
		 * selector target is the screenhost.
		 */
		if (isPressed() && !isCardSorter() && getParent() != null) {
			// The parent must be a ListGridView.ExpandableListView; the cast throws otherwise. A
			// row is pressed by ListView.setupChild before it is attached, so it has no parent yet.
			ListGridView.ExpandableListView listView = (ListGridView.ExpandableListView) this.getParent();
			ListGridView parent = listView.getParentListGridView();
			if (parent.isListTargetingScreenhost()) {
				parent.setSelectorColor(this);
			}

		}

		super.refreshDrawableState();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The first row takes the header's height and keeps its first-pass width, with no second
		// measure, when the header is drawn from the controls and not grouped by first sort.
		if ((this.position == 0) && (listGridView.getCurrentViewConfig() != null)
				&& (listGridView.getCurrentViewConfig().controlsContainHeader())
				&& (!listGridView.getCurrentViewConfig().isGroupByFirstSort())) {
			/*
			 * Use the list view header for setting the height of the first
			 * row.
			 */
			int fullHeight = listGridView.headerView.getMeasuredHeight();
			int fullWidth = getMeasuredWidth();

			setMeasuredDimension(fullWidth, fullHeight);
		} else {
			boolean needsRemeasure = false;
			int fullHeight = getMeasuredHeight();
			AdapterView<?> parent = listGridView.getAdapterView();
			if (parent instanceof HorizontalListView) {
				/*
				 * Unless the list's base height is 0, use the height of the
				 * list for the row.
				 */
				if ((listGridView.host == null) || (listGridView.host.getBaseConfigHeight() != 0)) {
					// With a base height of 0 the row keeps its own measured height instead of
					// filling the horizontal list.
					fullHeight = parent.getBottom() - parent.getTop();
				}
				if (fullHeight != getMeasuredHeight()) {
					needsRemeasure = true;
				}
			}
			int fullWidth = getMeasuredWidth();
			if (parent instanceof ListView) {
				/*
				 * Set the width to be that of the list.
				 */
				fullWidth = parent.getRight() - parent.getLeft();
				if (fullWidth != getMeasuredWidth()) {
					needsRemeasure = true;
				}
			}

			/*
			 * Factor out padding added by a previous minimum height adjustment.
			 */
			if (originalPadding[1] != INVALID) {
				// This undoes the padding a previous pass added, so the minimum check sees the
				// unpadded height. Example: measured 24 with top padding 6 and original top 2
				// gives 20.
				fullHeight = fullHeight - getPaddingTop() + originalPadding[1];
			}
			if (originalPadding[3] != INVALID) {
				fullHeight = fullHeight - getPaddingBottom() + originalPadding[3];
			}

			/*
			 * Enforce a minimum height.
			 */
			int minSize = Utilities.getScaledPixels(20.0F);
			// Horizontal lists are exempt because their row height comes from the list itself.
			if ((fullHeight < minSize) && !(parent instanceof HorizontalListView)) {
				/*
				 * Add some padding so that the row is 20 pixels at a minimum.
				 */
				int difference = minSize - fullHeight;
				// An odd difference is rounded up so both sides get equal padding. Example:
				// minSize 20 and height 15 give difference 6, 3 px each side, and a 21 px row.
				if (difference % 2 != 0) {
					difference++;
				}
				int paddingInPixels = difference / 2;
				int topElement = paddingInPixels
						+ ((originalPadding[1] == INVALID) ? getPaddingTop()
								: originalPadding[1]);
				int bottomElement = paddingInPixels
						+ ((originalPadding[3] == INVALID) ? getPaddingBottom()
								: originalPadding[3]);
				/*
				 * If this view has already been padded once, don't do it
				 * again.
				 */
				if ((getPaddingTop() == topElement) && (getPaddingBottom() == bottomElement)) {
					// The padding already equals the target, so it is not set again and no
					// remeasure is forced by this branch.
					fullHeight = fullHeight + difference;
				} else {
					if (originalPadding[1] == INVALID) {
						// The originals are captured only once, so repeated passes always pad
						// relative to the unpadded values.
						originalPadding[1] = getPaddingTop();
					}
					if (originalPadding[3] == INVALID) {
						originalPadding[3] = getPaddingBottom();
					}
					setPadding(getPaddingLeft(), topElement, getPaddingRight(), bottomElement);
					fullHeight = fullHeight + difference;
					needsRemeasure = true;
				}
			} else {
				/*
				 * Restore the original padding, which requires a remeasure.
				 */
				if ((originalPadding[1] != INVALID) || (originalPadding[3] != INVALID)) {
					// Resetting both entries to INVALID stops later passes from factoring padding
					// out again.
					setPadding(getPaddingLeft(), originalPadding[1], getPaddingRight(),
							originalPadding[3]);
					originalPadding[1] = INVALID;
					originalPadding[3] = INVALID;
					needsRemeasure = true;
				}
			}

			if (needsRemeasure) {
				setMeasuredDimension(fullWidth, fullHeight);
			}
			/*
			 * Measure again with the final width and height.
			 */
			int wspec = View.MeasureSpec.makeMeasureSpec(fullWidth,
					View.MeasureSpec.getMode(widthMeasureSpec));
			int hspec = View.MeasureSpec.makeMeasureSpec(fullHeight,
					View.MeasureSpec.getMode(heightMeasureSpec));

			super.onMeasure(wspec, hspec);
			/*
			 * Report the measured height of this row to the list.
			 */
			if (getId() < adapter.getCount()) {
				listGridView.setRowHeightChanged();
				listGridView.setMeasuredHeight(getId(), fullHeight, this);
			}
		}
	}

	@Override
	protected void onPrepareFinish() {
		/*
		 * Do Nothing.
		 */
	}

	@Override
	public void setFormTitleOverride(Control titleControlConfig) {
		// Title overrides apply only when isCardSorter is true, which it never is in this class.
		if (isCardSorter()) {
			super.setFormTitleOverride(titleControlConfig);
		}
	}

	@Override
	public void setFormStatusOverride(Control stausControlConfig) {
		/*
		 * Don't do.
		 */
	}

	/**
	 * Gets the containing row.
	 * 
	 * @return The IDataTableRow.
	 */
	@Override
	public IDataTableRow getDataRow() {
		IDataTableRow row = null;
		// Returns null when the context values are not a data row.
		if (mContextValues instanceof IDataTableRow) {
			row = (IDataTableRow) mContextValues;
		}
		return row;
	}

	/**
	 * Sets the context values reference on this row view.
	 * 
	 * @param contextValues
	 *            The context values object (can be data row).
	 */
	public void setContextValues(IContextValues contextValues) {
		this.mContextValues = contextValues;
	}

	/**
	 * Returns true if the list builder is a cardsorter.
	 * 
	 * @return True if the list builder is a cardsorter.
	 */
	protected boolean isCardSorter() {
		// refreshDrawableState and setFormTitleOverride both branch on this value.
		return false;
	}

	/**
	 * Gets the underlying listview.
	 * 
	 * @return The ListView that holds this row view.
	 */
	@Override
	public ListGridView getListView() {
		return listGridView;
	}

	public void updateAdapterValues() {
		/*
		 * If the adapter is set to stop updating, don't.
		 */
		if ((!listGridView.stopUpdateAdapter) && (!isDisposed)) {
			IDataTableRow currentUIValues = getCurrentValues();
			if (currentUIValues != null) {
				PyxisLog.v("Pyxis", "Updating adapter with current UI values.");
				/*
				 * Update the reference list inside of the adapter.
				 */
				adapter.updateAdapter(currentUIValues, position);
			}
		}
	}

	/**
	 * Sets the position of this view and clears any previous values.
	 * 
	 * @param newPosition
	 *            The position.
	 */
	public void setPosition(int newPosition) {
		/*
		 * If 'new' position, then clear all values without notifying the
		 * adapter.
		 */
		if (position != newPosition) {

			/*
			 * Clear out just the view controls; the data row stays referenced
			 * in the adapter.
			 */
			ArrayList<IFormElement> allControls = getAllFormControls();

			for (IFormElement current : allControls) {
				Control config = current.getControlConfig();
				// Adapter updates are suspended while the control is reset, so the cleared value
				// is not written back to the data row.
				current.stopUpdateAdapter(true);
				// Controls with an upload default are reset to it; all others are set to null.
				if ((current instanceof AbstractFormElement) && (config != null)
						&& (config.getUploadDefault() != null)) {
					String upload = config.getUploadDefault();
					FormFactory.setControlValue((AbstractFormElement) current, upload, baseView,
							false);
				} else {
					current.setValue(null);
				}
				current.stopUpdateAdapter(false);
			}
		}
		// The position is assigned even when unchanged; controls are reset only when it changes.
		position = newPosition;
	}

	/**
	 * Sets whether or not to stop updating the underlying controls on all child
	 * form controls.
	 * 
	 * @param stopUpdate
	 *            Whether or not to stop updating the underlying controls.
	 */
	public void setStopUpdateAdapterOnControls(boolean stopUpdate) {
		for (FormControl current : formControls) {
			current.stopUpdateAdapter(stopUpdate);
		}
	}

	/**
	 * Deletes the selected row and re-orders the list view.
	 */
	public void deleteMe() {
		if (isListBuilder) {
			/*
			 * Stop updating the adapter while the references are removed.
			 */
			final ListBuilderView listBuilderView = (ListBuilderView) listGridView;

			// All removal runs inside the runnable handed to runOnWillDeleteScript.
			listBuilderView.runOnWillDeleteScript(new Runnable() {

				@Override
				public void run() {
					// The list's flag is raised before the adapter row is removed, so
					// updateAdapterValues does nothing while indexes shift. It is lowered only
					// after this row's controls have been stopped.
					listBuilderView.stopUpdateAdapter = true;
					/*
					 * Remove the reference on the adapter.
					 */
					final DataTableAdapter dataTableAdapter = adapter.getDataTableAdapter();
					// The same position indexes the adapter, the deletable flags and the row
					// control references, so all three must be removed before position changes.
					dataTableAdapter.removeItemAt(position);
					/*
					 * Remove control references on the list view object.
					 */
					listBuilderView.removeDeletableBooleanAt(position);
					listBuilderView.notifyDataSetChanged();
					/*
					 * Don't allow any more adapter updated from this row, as it
					 * will no longer be valid.
					 */
					setStopUpdateAdapterOnControls(true);
					listBuilderView.stopUpdateAdapter = false;
					/*
					 * Handle re-ordering.
					 */
					listBuilderView.removeRowControlReference(position);
					/*
					 * Need to set the enabled state for the add button.
					 */
					if ((dataTableAdapter.getCount() < listBuilderView.maxCardinality)
							&& (listBuilderView.maxCardinality != 0)) {
						listBuilderView.setAddRowAllowed(true);
					}
					listGridView.setUseMeasuredHeight(true);
					listBuilderView.runOnDeletedScript();
				}
			});

		}
	}

	/**
	 * With a host present, its size map must hold "heightmode" as an Integer; the cast and
	 * unboxing throw otherwise. The down event is copied with obtain because the framework may
	 * recycle the original after dispatch. Returning false lets child controls always receive the
	 * events.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * If ACTION_CANCEL is reached while in here, then a scroll is
		 * occurring.
		 */
		if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			/*
			 * Only route to the list when there is no host or the host's
			 * height mode is 1.
			 */
			if ((getListView() == null) || (getListView().host == null)
					|| (((Integer) getListView().host.getSize().get("heightmode")).intValue() == 1)) {

				/*
				 * Route the touch handling to the list's adapter view.
				 */
				AdapterView parent = listGridView.getAdapterView();

				if ((parent != null) && (this.activity != null)) {
					/*
					 * Simply act like we touched the list here.
					 */
					activity.setRoutedTouchHandlerView(parent);
				}

			}
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			/*
			 * Hand a copy of the down event to the activity.
			 */
			activity.setOnTouchEvent(MotionEvent.obtain(ev));
		}
		/*
		 * Never intercept the event.
		 */
		return false;
	}

	/**
	 * Applies a saved state to the form elements of this view, matching them
	 * by control name.
	 * 
	 * @param currentWrapper
	 *            The configured form elements that contain the state of this
	 *            view.
	 */
	public void applyRefrenceState(ArrayList<ConfiguredFormElement> currentWrapper) {
		/*
		 * Match up the names as that will be the unique way to differentiate
		 * them.
		 */
		for (int ii = 0; ii < formElementsArray.size(); ii++) {
			IFormElement currentElement = formElementsArray.get(ii);
			for (int jj = 0; jj < currentWrapper.size(); jj++) {
				ConfiguredFormElement currentConfiguredElement = currentWrapper.get(jj);
				// Every saved element with a matching name is applied, so with duplicate names the
				// last match wins. Control names of this row's elements must be non-null.
				if (currentElement.getControlName().equals(currentConfiguredElement.getControlName())) {
					currentElement.applyState(currentConfiguredElement);
				}
			}
		}

	}

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays() {
		// Returns null, not an empty list, so callers must check for null.
		return null;
	}

}
