/*
 * Presents the data as an endless list: getCount reports Integer.MAX_VALUE and positions wrap
 * modulo the real row count, so the same rows repeat. A card row view is built once per real row
 * and kept in savedRows, and rowsLoaded marks which of them have had data pushed in.
 * notifyDataSetChanged resizes both arrays to the current count and builds every row before
 * notifying the list. Reflection is off only in the three no-reflect stacked card modes.
 */
package com.torbera.NY511.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.views.CardSorterExplodingRowView;
import com.torbera.NY511.ui.views.ListExplodingRowView;
import com.torbera.NY511.ui.views.ListGridView;

public class CircularExplodingListViewAdapter extends ExplodingListViewAdapter
{
	/**
	 * Indexed by real row, i.e. position modulo count. It starts empty, so getView before the
	 * first notifyDataSetChanged builds views that are never stored.
	 */
	private CardSorterExplodingRowView[] savedRows = new CardSorterExplodingRowView[0];
	private boolean[] rowsLoaded = new boolean[0];
	private boolean showReflectionImage;
	
	public CircularExplodingListViewAdapter(BaseActivity activity, Enums.EExtendedDataMode dataMode, Screen screenConfig, ViewConfig viewConfig,
			DataTableAdapter dataTableAdapter, ButtonControl pullToButtonControl, ListGridView viewHostAdapter)
	{
		super(activity, dataMode, screenConfig, viewConfig, dataTableAdapter, pullToButtonControl, viewHostAdapter);
		showReflectionImage = shouldShowReflection(dataMode);
	}
	
	@Override
	public int getCount()
	{
		// Reported so the list keeps scrolling; anything needing the true size uses
		// getActualCount.
		return Integer.MAX_VALUE;
	}
	
	public int getActualCount()
	{
		return super.getCount();
	}
	
	@Override
	public IDataTableRow getItem(int position)
	{
		final int count = getActualCount();
		// Wrap-around example: with 5 rows, position 12 gives row 2. With no rows it returns null
		// instead of dividing by zero.
		return (count == 0 ? null : dataTableAdapter.getItem(position % count));
	}

	@Override
	public void notifyDataSetChanged()
	{
		final int size = getActualCount();
		// The arrays are replaced rather than cleared, so every row view is rebuilt and reloaded
		// after each data change.
		savedRows = new CardSorterExplodingRowView[size];
		rowsLoaded = new boolean[size];
		// Runs before super so the views already exist and hold data when the list redraws.
		preLoadRows();
		super.notifyDataSetChanged();
	}
	
	public void preLoadRows()
	{
		final int size = getActualCount();
		for(int i = 0; i < size; i++)
		{
			// Called only with real positions, which fills savedRows and rowsLoaded for every row;
			// the returned view is not used.
			ListExplodingRowView view = (ListExplodingRowView) getView(i, null, null);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IDataTableRow dataRow = getItem(position);
		final int count = getActualCount();
		// Also wraps the position, so e.g. positions 3 and 8 with 5 rows share savedRows[3].
		final int actualPosition = (count == 0 ? 0 : position % count);
		
		CardSorterExplodingRowView view;
		// A negative position gives a negative remainder, so it and any position beyond the arrays
		// get a fresh view that is neither stored nor filled by updateData.
		if (savedRows == null || position < 0 || savedRows.length <= actualPosition) {
			view = new CardSorterExplodingRowView(activity, listGridView, this, screenConfig, listGridView.getCurrentViewConfig(), dataRow, position, showReflectionImage);
			view.prepare();
		} else {
			view = savedRows[actualPosition];
			if(view == null){
				view = new CardSorterExplodingRowView(activity, listGridView, this, screenConfig, listGridView.getCurrentViewConfig(), dataRow, position, showReflectionImage);
				savedRows[actualPosition] = view;
				view.prepare();
				this.rows.add(view); // Add this view to the re-usable cache:
				rowsLoaded[actualPosition] = false;
			} else {
				// A cached view reused for another wrapped position takes that position as its id
				// and the row's context values.
				view.setId(position);
				view.setContextValues(dataRow);
			}
			// updateData runs once per cached view until notifyDataSetChanged resets the arrays.
			if (!rowsLoaded[actualPosition]) {
				rowsLoaded[actualPosition] = true;
				view.updateData(dataRow, true);
			}
		}
		return view;
	}
	
	private boolean shouldShowReflection(Enums.EExtendedDataMode dataMode)
	{
		return (dataMode != Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_7 && dataMode != Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_5 && dataMode != Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_3);
	}
}
