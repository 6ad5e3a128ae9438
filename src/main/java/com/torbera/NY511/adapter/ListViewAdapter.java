/*
 * A base list adapter that lays one flat position range over a DataTableAdapter: an optional
 * header row at position 0, then the data rows, then an optional trailing "more" row. getCount,
 * getItem, isEnabled and getItemViewType all apply that same offset, so they must change together.
 * createColumnHeaders builds a RelativeLayout row of column labels whose widths come from
 * getColumnWidth. getColumnWidth measures each column once and caches the width in
 * mSavedColumnWidths until notifyDataSetChanged clears the cache, and getTotalWidth sums that
 * cache. dispose drops the activity, button and cache references and sets a flag that isDisposed
 * reports.
 */
package com.torbera.NY511.adapter;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.controls.SeparatorControl;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public abstract class ListViewAdapter extends BaseAdapter {

	/**
	 * These three values must stay within 0..2, because BaseAdapter expects getItemViewType to
	 * return values from 0 up to getViewTypeCount() minus one.
	 */
	protected static final int ROW_VIEW_TYPE = 0;
	protected static final int HEADER_VIEW_TYPE = 1;
	protected static final int MORE_VIEW_TYPE = 2;

	protected static final int DEFAULT_ROW_PADDING = 0;
	protected static final int DEFAULT_COL_PADDING = 0;

	protected boolean isDisposed = false;
	/**
	 * Synchronized with isDisposed, so the flag written here is visible to other threads that
	 * check it. After this call activity is null, so createColumnHeaders and getColumnWidth must
	 * not run on a disposed adapter.
	 */
	public synchronized void dispose()
	{
		isDisposed = true;
		activity=null;
		moreButton=null;
		mSavedColumnWidths=null;
	}
	public synchronized boolean isDisposed()
	{
		return isDisposed;
	}

	protected BaseActivity activity;
	protected final DataTableAdapter dataTableAdapter;
	protected final Screen screenConfig;
	protected final ViewConfig viewConfig;
	protected ButtonControl moreButton;
	protected ListGridView listGridView;

	protected final boolean showHeaders;
	protected final int rowPadding;
	protected final int columnPadding;
	
	/**
	 * Indexed by column index and sized to the first table's column count; a null entry means that
	 * column has not been measured yet.
	 */
	protected Integer[] mSavedColumnWidths;
	/**
	 * Holds the row built by the latest createColumnHeaders call and stays null until that method
	 * runs.
	 */
	protected RelativeLayout columnHeaderRow;
	protected boolean isListTargetingScreenHost=false;
	protected boolean addSelectorColor=false;
	public boolean isListBuilder=false;
	
	public ListViewAdapter(BaseActivity activity, Screen screenConfig, ViewConfig viewConfig,
			DataTableAdapter dataTableAdapter, ButtonControl moreButton, ListGridView listGridView) {
		
		this.dataTableAdapter=dataTableAdapter;
		this.activity=activity;
		this.screenConfig=screenConfig;
		this.viewConfig=viewConfig;
		this.moreButton=moreButton;
		this.listGridView=listGridView;
		// Headers appear only when the config asks for them and the extended data mode is a list
		// grid. Each padding is clamped to at least the default 0 before scaling, so a configured
		// padding of -3 becomes max(0, -3) = 0.
		if (viewConfig != null) {
			Enums.EExtendedDataMode dataMode = viewConfig.getExtendedDataMode();

			showHeaders = viewConfig.showHeaderRow()
					&& dataMode.isListGrid();
			rowPadding = Utilities.getScaledPixels(Math.max(DEFAULT_ROW_PADDING, viewConfig.getRowPadding()));
			columnPadding = Utilities.getScaledPixels(Math.max(DEFAULT_COL_PADDING, viewConfig.getColumnPadding()));
		} else {
			showHeaders=false;
			// With no view config there are no headers, and both paddings are scaled from the
			// default 0.
			columnPadding=rowPadding=Utilities.getScaledPixels(DEFAULT_ROW_PADDING);
		}
	}
	
	public DataTableAdapter getDataTableAdapter() {
		return dataTableAdapter;
	}
	
	public ButtonControl getMoreButton() {
		return moreButton;
	}
	
	public int getRowPadding() {
		return rowPadding;
	}
	
	public int getColumnPadding() {
		return columnPadding;
	}
	
	public void onSizeChanged(int w, int h) {}
	
	public void onDisplayChanged() {}

	@Override
	public boolean areAllItemsEnabled() {
		// When headers are shown, the header at position 0 is not selectable, so not every item is
		// enabled.
		return !showHeaders;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only position 0 is disabled, and only when a header row is present.
		return !showHeaders || (position != 0);
	}
	
	@Override
	public int getCount() {
		// Example: with headers, wantsMore true and 5 data rows, the count is 1 + 1 + 5 = 7.
		// Position 0 is the header, positions 1..5 are data rows 0..4, and position 6 is the more
		// row.
		int count = 0;
		
		if (showHeaders) {
			++count;
		}
		if (dataTableAdapter.wantsMore()) {
			++count;
		}
		
		return count + dataTableAdapter.getCount();
	}

	@Override
	public IDataTableRow getItem(int position) {
		// The pre-decrement moves the position past the header, so getItem(3) reads data row 2.
		// The header position itself yields null. Without headers the position is passed through
		// unchanged.
		if (showHeaders && (--position == -1)) {
			return null;
		}
		
		return dataTableAdapter.getItem(position);
	}

	public boolean isStickyRow(int position) {
		return dataTableAdapter.isStickyRow(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever rows are inserted; this is why
		// hasStableIds returns false.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The header check comes first. For example, with headers, wantsMore true and no data, the
		// count is 2: position 0 is the header and position 1 is the more row.
		if (position == 0 && showHeaders) {
			return HEADER_VIEW_TYPE;
		} else if ((position == (getCount()-1)) && dataTableAdapter.wantsMore()) {
			return MORE_VIEW_TYPE;
		} else {
			return ROW_VIEW_TYPE;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	protected View createColumnHeaders() {
		DBConfig dbConf = DBConfig.getInstance();
		// A new layout is built on each call and stored in columnHeaderRow, replacing any earlier
		// one.
		columnHeaderRow = new RelativeLayout(activity);
		int lastVisibleIndex = -1;
		
		DataTable table = dataTableAdapter.getFirstDataTable();
		if (table != null) {

			ArrayList<DataTableColumn> columns = table.getColumns();
			// Iterate through the columns whilst adding each column
			for (int i = 0; i < columns.size(); i++) {
				
				DataTableColumn column = columns.get(i);
				// If the column is not hidden
				if (!column.isHidden())
				{
					TextView columnHeader = new StyledTextView(activity);
					// header view ids are derived from the column index
					columnHeader.setId(1073741824 + i);
					columnHeader.setText(column.getLabel());
					StyleFactory.setPadding(columnHeader, DEFAULT_ROW_PADDING, DEFAULT_ROW_PADDING, columnPadding,
							DEFAULT_ROW_PADDING);
					int headerColor = dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_TEXT_COLOR);
					StyleFactory.setFontColor(columnHeader, headerColor, headerColor);
					columnHeader.setSingleLine();
					columnHeader.setEllipsize(TextUtils.TruncateAt.END);

					// The header's own Paint is used, so measured widths match the header font.
					// Later calls for the same column return the cached width.
					int columnWidth = getColumnWidth(column, columnHeader.getPaint());

					RelativeLayout.LayoutParams columnLayoutParams = new RelativeLayout.LayoutParams(columnWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

					// The first visible column is anchored to the parent's left edge, and each
					// later one sits right of the last visible one. Example: if column 0 is
					// hidden, column 1 aligns left (lastVisibleIndex is still -1) and column 2
					// goes right of the id for index 1.
					if (i != 0 && lastVisibleIndex != -1) {
						columnLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1073741824 + lastVisibleIndex);
					} else {
						columnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}

					int justification = column.getJustification();

					// A justification of 2 right-aligns the label; any other value only centres it
					// vertically.
					if (justification == 2) {
						columnHeader.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					} else {
						columnHeader.setGravity(Gravity.CENTER_VERTICAL);
					}
					lastVisibleIndex = i;
					columnHeaderRow.addView(columnHeader, columnLayoutParams);
				}
			}
		}
		StyleFactory.setBackgroundStyle(columnHeaderRow, dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_BACKGROUND_COLOR),
				dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_BACKGROUND_COLOR), 0, false);

		// we add a bottom border to the column header so it appears
		// differently
		SeparatorControl separator = new SeparatorControl(activity);
		separator.prepare();
		// The separator is one pixel tall and full width, pinned to the bottom of the header row,
		// and coloured with the header border colour.
		RelativeLayout.LayoutParams separatorBorder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		separatorBorder.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		columnHeaderRow.addView(separator.getInnerLayout(), separatorBorder);
		StyleFactory.setBackgroundStyle(separator.getInnerControl(),
				dbConf.getAppPropertyInt(AppProperty.HEADER_ROW_BORDER_COLOR), 0, 0, false);
		return columnHeaderRow;
	}
	
	public final static View setAlternateRowColor(Screen screenConfig, int position, View row, boolean isListTargetingScreenHost) 
	{
			// When alternate colours are off, the row is returned untouched. Even positions get no
			// background.
			if (screenConfig.isAlternateRowColors())
			{
				if ((position % 2) == 0)
					row.setBackgroundDrawable(null);
				else
				{
					StateListDrawable stateDrawable = new StateListDrawable();
					PaintDrawable drawable = new PaintDrawable(DBConfig.getInstance().getAppPropertyInt(AppProperty.ALTERNATE_ROW_BACKGROUND_COLOR));
					int staeSelected = android.R.attr.state_selected;
					int stateFocused = android.R.attr.state_focused;
					int statePressed = android.R.attr.state_pressed;

					// When targeting the screen host, the selected, focused and pressed states get
					// a gradient built from the list gradient properties. Otherwise they get a
					// PaintDrawable of colour 0, which is fully transparent.
					if(isListTargetingScreenHost){
						Drawable selectorBkgd = StyleFactory.createBackground(
								DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_START), 
								DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_END), 0, false, false);
						stateDrawable.addState(new int[]{staeSelected}, selectorBkgd);
						stateDrawable.addState(new int[]{stateFocused}, selectorBkgd);
						stateDrawable.addState(new int[]{statePressed}, selectorBkgd);						
					}else{
						stateDrawable.addState(new int[]{staeSelected}, new PaintDrawable(0));
						stateDrawable.addState(new int[]{stateFocused}, new PaintDrawable(0));
						stateDrawable.addState(new int[]{statePressed}, new PaintDrawable(0));
					}

					// StateListDrawable uses the first entry that matches, so the not-selected
					// entry must come after the highlight entries. Otherwise a focused or pressed
					// row that is not selected would show the alternate colour.
					stateDrawable.addState(new int[]{-staeSelected}, drawable);
					row.setBackgroundDrawable(stateDrawable);
				}
			}
			return row;
	}
	
	
    @Override
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    	// Clearing the cache makes the next getColumnWidth call remeasure against the changed
    	// data.
    	mSavedColumnWidths = null;
    }

    /**
     * Checks the cache first. A hidden column returns -1 without being cached. Auto-adjust columns
     * measure their widest value, and fixed columns scale their configured width; both add column
     * padding. Example: text measuring 100.3 gives round(100.8) = 101, and padding 8 makes 109.
     */
    protected int getColumnWidth(DataTableColumn column, Paint paint) {
    	DataTable table = dataTableAdapter.getFirstDataTable();
    	
		if (mSavedColumnWidths == null) {
			// The array is created lazily on the first call, so the first data table must exist
			// and every column index must be below its column count.
			mSavedColumnWidths = new Integer[table.getColumnCount()];
		}
		
		Integer savedWidth = mSavedColumnWidths[column.getIndex()];
		if (savedWidth != null) {
			return savedWidth;
		}
		
		if (column.isHidden())
		{
			return -1;
		} else {
			int columnWidth = -1;
			
			if (column.isAutoAdjust()) {
				String widestValue;
				if (column.isImage()) {
					int rowIndex = column.getWidestValueRowIndex();
					// The image path is taken only for a row index above 0; otherwise the width
					// comes from measuring the widest value as text.
					if (rowIndex > 0) {
						int imageIndex = table.getCellImageIndex(column.getIndex(), rowIndex);
						BitmapFactory.Options options = new BitmapFactory.Options();
						// With inJustDecodeBounds set, BitmapFactory reads only the image
						// dimensions into outWidth and does not allocate pixels.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(new ByteArrayInputStream(table.getImageAsByteArray(imageIndex)), null, options);
						columnWidth = options.outWidth;
						columnWidth += columnPadding; 
						
						PyxisLog.w("Pyxis",
								String.format("Autoadjust Image Column in use.  The Width of the first image will be used. Column %d.  First image row %d.",
												column.getIndex(), rowIndex));
					} else {
						widestValue = column.getWidestValue();
						if (widestValue == null) {
							PyxisLog.e("Pyxis", "Error setting column width:" + column.getName());
							// A missing widest value falls back to measuring a single space, so
							// the column still gets padding plus a small width.
							widestValue = " ";
						}
						// A caller may pass no Paint; a temporary StyledTextView then supplies one
						// with the styled font.
						if(paint==null){
							TextView tempColumnHeader = new StyledTextView(activity);
							paint=tempColumnHeader.getPaint();
						}
						columnWidth = Math.round(paint.measureText(widestValue) + 0.5f);
						columnWidth += columnPadding; 
					}
				} else {
					widestValue = column.getWidestValue();
					if (widestValue == null) {
						PyxisLog.e("Pyxis", "Error setting column width for:" + column.getName());
						widestValue = " ";
					}
					columnWidth = Math.round(paint.measureText(widestValue) + 0.5f);
					columnWidth += columnPadding; // buffer needed 
					// Text columns are capped at 80% of the activity width. For example, a
					// 500-pixel width allows at most 400 even if the text measures wider.
					int maxColumnWidth = (int) (activity.getWidth() * 0.8);
					columnWidth = Math.min(columnWidth, maxColumnWidth);
				}
			} else {
				// Fixed widths are scaled, padded and not capped.
				columnWidth = Utilities.getScaledPixels(column.getFixedWidth()) + columnPadding;
			}
			Integer widthToSave = new Integer(columnWidth);
			mSavedColumnWidths[column.getIndex()] = widthToSave;
			return widthToSave;
		}
	}
	
    /**
     * Sums only measured columns. Hidden columns are never cached, so they add nothing. The result
     * is 0 when the cache is null, for example right after notifyDataSetChanged or dispose.
     */
    public int getTotalWidth() {
    	int totalWidth = 0;
    	
		if (mSavedColumnWidths != null) {
			for (Integer width : mSavedColumnWidths) {
				if (width != null) {
					totalWidth += width;
				}
			}
		}
		return totalWidth;
	}

    /**
     * Returns null until createColumnHeaders has run.
     */
    public View getColumnHeaderView() {
    	return columnHeaderRow;
    }
    
    public void setIsListTargetingScreenHost(boolean value){
    	isListTargetingScreenHost=value;
    }
    
    public void setAddSelectorColor(boolean value){
    	addSelectorColor = value;
    }
}
