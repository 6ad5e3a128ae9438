package com.torbera.NY511.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.controls.ConfiguredFormElement;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.ListExplodingRowView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles retrieval of views into the UI. It also interacts with the
 * datatable adapters and interfaces within it with the ListView abstractions to
 * display and correctly view info. A different ListViewAdapter subclass is
 * instantiated depending on what kind of layout the XML code requests.
 */
public class ExplodingListViewAdapter extends ListViewAdapter {
	/**
	 * Every row view created by getView is kept in rows so that disposal, image requests and
	 * display or size changes reach all rows, including those the list has scrolled off.
	 */
	protected Enums.EExtendedDataMode mode;
	protected static final String NEW_ROW_TASK = "New Row #";

	/**
	 * Only newly built rows are added; recycled rows are already here. Nothing in this class
	 * removes entries before dispose.
	 */
	protected ArrayList<ListExplodingRowView> rows;

	protected final Profiler profiler = new Profiler();

	private boolean basicHeader = false;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_STICKY_ROW = 1;

	protected boolean paddingEnabled;

	/**
	 * Exploding ListViewAdapter includes the concept of an extended data mode.
	 * 
	 * @param activity
	 * @param mode
	 * @param screenConfig
	 * @param viewConfig
	 * @param dataTableAdapter
	 * @param moreButton
	 * @param listGridView
	 */
	public ExplodingListViewAdapter(BaseActivity activity,
			Enums.EExtendedDataMode mode, Screen screenConfig,
			ViewConfig viewConfig,
			DataTableAdapter dataTableAdapter, ButtonControl moreButton, ListGridView listGridView) {
		super(activity, screenConfig, viewConfig, dataTableAdapter, moreButton, listGridView);

		this.mode = mode;
		if (dataTableAdapter != null) {
			dataTableAdapter.getCount();
		}
		rows = new ArrayList<ListExplodingRowView>();
		paddingEnabled = true;

	}

	@Override
	public synchronized void dispose() {
		// Rows are disposed before the list is dropped. Afterwards, resetAllAsyncImageControls,
		// requestAsyncImages and explodedRowContainsRegions see null and do nothing.
		if (rows != null) {
			for (ListExplodingRowView row : rows) {
				row.dispose();
			}
		}

		isDisposed = true;
		rows = null;
		super.dispose();
	}

	public boolean isPaddingEnabled() {
		return paddingEnabled;
	}

	public void setPaddingEnabled(boolean paddingEnabled) {
		this.paddingEnabled = paddingEnabled;
	}

	public synchronized void resetAllAsyncImageControls() {
		if (rows != null) {
			for (ListExplodingRowView row : rows) {
				row.resetAllAsyncImageControls();
			}
		}
	}

	/**
	 * Call requestAsyncImages() on all rows so that we request images that
	 * did not get initialized the first pass through...
	 */
	public void requestAsyncImages() {
		if (rows != null) {
			for (ListExplodingRowView row : rows) {
				row.requestAsyncImages();
			}
		}
	}

	/**
	 * Returns the number of types of Views that will be created by
	 * getView. Each type represents a set of views that can be converted in
	 * getView. If the Adapter always returns the same type of View for all items,
	 * this method should return 1.
	 * This method will only be called when the adapter is set on the
	 * AdapterView.
	 */
	@Override
	public int getViewTypeCount() {
		// The second type, TYPE_STICKY_ROW, covers sticky rows and the basic header row returned
		// by getItemViewType.
		return viewConfig != null
				&& viewConfig.controlsContainHeader() ? 2 : 1;
	}

	/**
	 * Get the type of View that will be created by getView for the specified item.
	 * Returns: An integer representing the type of View. Two views should
	 * share the same type if one can be converted to the other in getView().
	 * Note: Integers must be in the range 0 to getViewTypeCount() - 1.
	 * IGNORE_ITEM_VIEW_TYPE can also be returned.
	 * 
	 * Override this to:
	 * if(<isStickyHeaderPosition==true)handle Sticky view
	 * else if(<position == firstposition && needs header> handle header)
	 * else handle as normal
	 * 
	 * 
	 */
	@Override
	public int getItemViewType(int position) {
		if (isStickyRow(position)) {
			return TYPE_STICKY_ROW;
		} else if(position == 0 && listGridView.hasBasicHeadersEnabled()) {
			// Side effect: the flag is never cleared in this class, so once it is set every later
			// sticky row is built with an empty ViewConfig(0) in getView.
			basicHeader = true;
			return TYPE_STICKY_ROW;
		} else {
			return TYPE_ITEM;
		}
	}

	/**
	 * This abstracts the nuances of the AdapterView Interface...
	 */
	@Override
	public View getView(int position, View convertRow, ViewGroup parent) {
		// Profiling names each task by position, e.g. "New Row #3" for position 3.
		boolean profiling = PyxisLog.isPerformanceLoggable();

		String taskName = null;
		if (profiling) {
			taskName = NEW_ROW_TASK + position;
			profiler.start(taskName);
		}

		View view = null;
		ListExplodingRowView row = null;

		if (position == 0 && showHeaders) {
			view = createColumnHeaders();
		}
		// Create a 'More' button at the bottom of the list if this
		// data set results from a multi-retrieval operation, and it wants more
		else if (dataTableAdapter.wantsMore() && position == getCount() - 1
				&& moreButton != null) {

			// We've got past the index of the more button, so we must
			// be at the bottom of the list, and the caller doesn't
			// want us to recycle view objects. Thus, always create a view
			// item
			view = moreButton.getButtonView();

		}// If we got here, we are in the middle of the list
			// Try to reuse the old one, if one was passed in,
			// otherwise create a new one...
		else {
			IDataTableRow dtr = getItem(position);
			// This is computed before the reuse check because it may set basicHeader, which the
			// build branch below reads.
			int type = getItemViewType(position);

			boolean reuseExisting = convertRow != null;
			// Only ListExplodingRowView instances are recycled. A header or More button view
			// passed back falls through and a new row is built.
			if (reuseExisting && convertRow instanceof ListExplodingRowView) {
				// Re-use the old view

				view = convertRow;
				row = (ListExplodingRowView) view;
				// Set the current position
				row.setId(position);
				row.setPosition(position);
				// Context values must be rebound to the new data row before updateData runs below.
				row.setContextValues(dtr);

			} else {
				Enums.EPane paneTypeToUse = Enums.EPane.FORM;
				if (type == TYPE_STICKY_ROW) {
					paneTypeToUse = Enums.EPane.HEADER;
				}

				// A basic header row gets an empty ViewConfig(0) and the HEADER pane instead of
				// the list's current view config.
				if (basicHeader && type == TYPE_STICKY_ROW) {
					// will enter this clause if we are looking at the first row
					if (basicHeader && type == TYPE_STICKY_ROW) {
						row = new ListExplodingRowView(this.activity, listGridView, this,
								screenConfig, new ViewConfig(0), dtr, position,
								isListBuilder, paneTypeToUse);
					}
				}
				// create the new row
				else {

					row = new ListExplodingRowView(this.activity, listGridView,	this,
							screenConfig, listGridView.getCurrentViewConfig(), dtr,
							position, isListBuilder, paneTypeToUse);
				}
				
				// Only top and bottom padding change; the row keeps its own left and right
				// padding.
				if (paddingEnabled) {
					row.setPadding(row.getPaddingLeft(), rowPadding, row.getPaddingRight(), rowPadding);
				}

				// The row must be prepared before its controls are captured as the list builder's
				// initial controls below.
				row.prepare();

				//Don't want to have the reference controls AND the added controls in the list...
				if(listGridView instanceof ListBuilderView&& ((ListBuilderView)listGridView).getInitialRowControls() == null){
					((ListBuilderView)listGridView).setInitialRowControls(row.getAllFormControlsWithName());
				}

				this.rows.add(row);

			}

			// This runs for both new and recycled rows, so every bind refreshes the row's data.
			row.updateData(dtr, true);


			//If we are updating from a deleted row situation...
			if(listGridView instanceof ListBuilderView && ((ListBuilderView)listGridView).getInitialRowControls()!=null){
				ArrayList<ArrayList<ConfiguredFormElement>> references = ((ListBuilderView)listGridView).getRowControlReferences();
				// The references are indexed by adapter position, so there must be an entry for
				// every data position shown.
				ArrayList<ConfiguredFormElement> currentReference = references.get(position);
				row.applyRefrenceState(currentReference);
			}
			row.setStopUpdateAdapterOnControls(false);

			ListExplodingRowView alignedRow = (ListExplodingRowView) setAlternateRowColor(screenConfig, position, row, isListTargetingScreenHost);
			// The selector color is applied once, to the first row bound after the flag is set,
			// and then the flag is cleared.
			if (addSelectorColor) {
				this.addSelectorColor = false;
				this.listGridView.setSelectorColor(alignedRow);
			}

			view = alignedRow;
			// List builder rows can be deleted through a long click
			if (isListBuilder && !((ListBuilderView)this.listGridView).disableAddDelete) {
				// The listener captures the position at bind time. It is replaced on every bind,
				// so a recycled row carries its current position.
				alignedRow.setOnLongClickListener(new OnExplodedListLongViewClickListener(position));
				//IF the height of the list don't depend on adding rows then let's implement the touch listener...
				if(this.listGridView != null &&
						this.listGridView.getParentScreenHost() != null && 
						( this.listGridView.getParentScreenHost().parentContainsHeight() || (this.listGridView.getParentScreenHost().getControlConfig() != null && this.listGridView.getParentScreenHost().getControlConfig().getMinValue() != null))){
					alignedRow.setOnTouchListener(new OnExplodedListTouchListener());
				}

			}

			// Timing is stopped and logged only for data rows.
			if (profiling) {
				profiler.stop(taskName);
				profiler.logStats(taskName);
			}
		}

		return view;
	}

	@Override
	public void onDisplayChanged() {
		super.onDisplayChanged();
		int size = rows.size();
		for (int i = 0; i < size; i++) {
			ListExplodingRowView row = rows.get(i);
			row.onDisplayChanged();
		}
	}

	@Override
	public void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);
		int size = rows.size();
		for (int i = 0; i < size; i++) {
			ListExplodingRowView row = rows.get(i);
			row.onSizeChanged(w, h);
			// force rules to be reapplied in case the screen width
			// decreases to a point where it needs to be 'cinched'
			row.setRulesChanged(true);
		}
	}

	/**
	 * The position picks the shown row to overwrite; its table row gets the values with it.
	 */
	public void updateAdapter(IDataTableRow currentUIValues, int position) {
		dataTableAdapter.replaceCellValues(currentUIValues, position);
	}

	/**
	 * Only the first tracked row is inspected. With no rows, or after dispose, this reports false.
	 */
	public boolean explodedRowContainsRegions() {
		boolean hasRegions = false;

		if (rows != null && rows.size() > 0) {
			ListExplodingRowView row = rows.get(0);
			if (row.formRegionsArray.size() > 0) {
				hasRegions = true;
			}
		}
		return hasRegions;
	}

// Deletes the long clicked row once the delete item is chosen
private class OnDeleteSelectedListener implements DialogInterface.OnClickListener {
	private int mPosition;
	private View actOnView;

	OnDeleteSelectedListener(int position, View actOnView) {
		mPosition = position;
		this.actOnView = actOnView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog holds a single item, so which is not checked; the row removes itself.
		if(actOnView instanceof ListExplodingRowView)
			((ListExplodingRowView)actOnView).deleteMe();


	}
}


// Shows a delete menu when a list builder row is long clicked
private class OnExplodedListLongViewClickListener implements
View.OnLongClickListener {

	private int mPosition;

	OnExplodedListLongViewClickListener(int position) {
		mPosition = position;
	}

	@Override
	public boolean onLongClick(View currentView) {
		{
			if (isListBuilder
					&& !((ListBuilderView) listGridView).isRowDeletable(mPosition)) {
				// IF the row isn't deletable don't process...
				PyxisLog.w("Pyxis", "Row is set as un-deletable.");
			} else {
				PyxisLog.d("Pyxis","Row long clicked with position of: "
						+ Integer.toString(mPosition));


				((ListBuilderView)listGridView).updateCurrentFocusBindingValues();



				SystemMenuItem deleteMenuItem = new SystemMenuItem(Enums.EMenuCommand.COMMAND_DELETE_LIST_BUILDER_ROW,
						activity
						.getString(R.string.list_builder_delete)) {
					@Override
					public void run() {
						// Deletion is handled by OnDeleteSelectedListener
					}
				};
				List<String> itemNames = new ArrayList<String>();
				// This is the dialog's only entry, so its index is always 0.
				itemNames.add(deleteMenuItem.setupAlias());

				ArrayAdapter<String> items = new ArrayAdapter<String>(
						activity,
						android.R.layout.simple_expandable_list_item_1,
						itemNames) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View result = super.getView(position,
								convertView, parent);
						// The colors are fixed to white and black whatever the dialog theme.
						if (result instanceof TextView) {
							TextView textView = (TextView) result;
							textView.setBackgroundColor(Color.WHITE);
							textView.setTextColor(Color.BLACK);
						}
						return result;
					}
				};
				AlertDialog.Builder fakeContextMenu = new AlertDialog.Builder(
						activity);
				fakeContextMenu.setAdapter(items,
						new OnDeleteSelectedListener(mPosition, currentView));

				fakeContextMenu.show();
			}

		}

		// This returns true even for an undeletable row, so the long click is always consumed.
		return true;
	}
}

private class OnExplodedListTouchListener implements View.OnTouchListener{


	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		if(v instanceof ListExplodingRowView){
                PyxisLog.v("Pyxis","Touched row "+Integer.toString(((ListExplodingRowView) v).position));
                PyxisLog.v("Pyxis","EventAction " + Integer.toString(event.getAction()));
		}
		
		// Remember where we set the original touch event to be 
		// handled
		activity.setRoutedTouchHandlerView(listGridView.getAdapterView());
		// MotionEvent.obtain copies the event, because the framework may recycle the original
		// after dispatch.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			activity.setOnTouchEvent(MotionEvent.obtain(event));
		}
        // Returning false leaves the event to the row's normal touch handling.
        return false;
	
	}

	
}


}
