package com.torbera.NY511.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.ButtonControl;
import com.torbera.NY511.ui.views.ListGridRowView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.util.PyxisLog;

/**
 * This class handles retrieval of views into the UI. It also interacts with the
 * datatable adapters and interfaces within it with the ListView abstractions to
 * display and correctly view info. A different ListViewAdapter subclass is
 * instantiated depending on what kind of layout the XML code requests.
 */
public class ListGridViewAdapter extends ListViewAdapter {


	/**
	 * @param activity
	 * @param screenConfig
	 * @param viewConfig
	 * @param dataTableAdapter
	 * @param moreButton
	 * @param listGridView
	 */
	public ListGridViewAdapter(BaseActivity activity, Screen screenConfig,
			ViewConfig viewConfig, DataTableAdapter dataTableAdapter,
			ButtonControl moreButton, ListGridView listGridView) {
		// Each data row is a ListGridRowView with one child per visible column, in column order.
		super(activity, screenConfig, viewConfig, dataTableAdapter, moreButton, listGridView);
	}
	
	/**
	 * This abstracts the nuances of the AdapterView Interface...
	 * 
	 * @return View
	 */
	@Override
	public View getView(int position, View convertRow, ViewGroup parent) {
		View view = null;

		// When headers are shown, position 0 is the column header, so data starts at position 1.
		if (position == 0 && showHeaders) {
			view = createColumnHeaders();
			if (view != null && parent != null) {
				// Force the header to fill the parent's width
				view.setLayoutParams(new AbsListView.LayoutParams(parent
						.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		// Create a 'More' button at the bottom of the list if this
		// data set results from a multi-retrieval operation, and it wants more
		else if (position == getCount() - 1 && dataTableAdapter.wantsMore()
		    && moreButton != null) {
			view = moreButton.getButtonView();
		}// If we got here, we are in the middle of the list
		// Try to reuse the old one, if one was passed in,
		// otherwise create a new one...
		else {
			IDataTableRow dtr = getItem(position);
			ListGridRowView row;
			boolean reuseExisting = convertRow != null;
			// Recycled rows keep their child views. addControls runs only for new rows, and
			// updateData relies on those children matching the visible columns.
			if (reuseExisting && convertRow instanceof ListGridRowView) {
				row = (ListGridRowView) convertRow;
				row.setDataRow(dtr);
			} else {
				row = new ListGridRowView(activity, screenConfig, viewConfig,
				    dtr, listGridView);
				row.setPadding(row.getPaddingLeft(), rowPadding,
				    row.getPaddingRight(), rowPadding);
				addControls(row);
			}

			updateData(row);
			row = (ListGridRowView) setAlternateRowColor(screenConfig, position, row, isListTargetingScreenHost);

			// Only the first data row gets the selector color: position 0, or 1 below a header.
			// The flag is not cleared here, so it applies on every bind of that position.
			if (this.addSelectorColor && (position == 0 || (position == 1 && showHeaders))) {
				this.listGridView.setSelectorColor(row);
			}
			view = row;
		}

		return view;

	}


	protected void addControls(ListGridRowView row) {
		IDataTableRow dr = row.getDataRow();
		// A null data row yields a row with no children.
		for (int i=0; dr != null && i<dr.getSize(); i++) {
			DataTableColumn column = dr.getTable().getColumn(i);
			if (column.isHidden()) {
				continue;
			}
			
			View viewToAdd;
			int colWidth;
			boolean justifiable = false;
			
			if (column.isImage()) {
				ImageView imageView = new ImageView(activity);
				imageView.setPadding(imageView.getPaddingLeft(),
				    imageView.getPaddingTop(), columnPadding, imageView
				        .getPaddingBottom());
				viewToAdd = imageView;
				// Image column widths ignore text metrics; text columns are measured with the
				// TextView's paint.
				colWidth = getColumnWidth(column, null);
			}
			else { // must be all text...
				TextView textView = new TextView(activity);
				textView.setSingleLine();
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setPadding(textView.getPaddingLeft(),
				    textView.getPaddingTop(), columnPadding, textView
				        .getPaddingBottom());
				StyleFactory.setBaseLineFontSize(textView);

				// Apply the screen style's font color and size to the cell text
				try {
					// The style is looked up for each text cell. On BadConfigException the cell
					// keeps the baseline font size and default color.
					StyleConfig styleConfig = DBConfig.getInstance().
					    getStyleConfig(screenConfig.getScreenStyleID());
					int fontColor = styleConfig.getFontColor();
					StyleFactory.setFontColor(textView, fontColor, fontColor);
					StyleFactory.setFontSizeOffset(textView, styleConfig.getFontPoint());
				}
				catch (BadConfigException e) {
					// no style config... 
				}

				viewToAdd = textView;
				colWidth = getColumnWidth(column, textView.getPaint());
				justifiable = true;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(colWidth,
			    ViewGroup.LayoutParams.WRAP_CONTENT);

			// Right justification is 2
			if (column.getJustification() == 2) {
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				if (justifiable) {
					((TextView) viewToAdd).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
			}
			else {
				params.gravity = Gravity.CENTER_VERTICAL;
				if (justifiable) {
					((TextView) viewToAdd).setGravity(Gravity.CENTER_VERTICAL);
				}
			}
			row.addView(viewToAdd, params);
		}
	}
	
	
	protected void updateData(ListGridRowView row) {
		int currentChildIndex = 0;
		IDataTableRow dataRow = row.getDataRow();
		// Unlike addControls, this method does not check for a null data row.
		int colCount = dataRow.getSize();
		for (int i=0; i<colCount; i++) {
			DataTableColumn column = dataRow.getTable().getColumn(i);
			if (column.isHidden()) {
				continue;
			}
			DataTableCell cell = dataRow.cellAtIndex(i);
			// The child index counts only visible columns. For columns [A, hidden B, C], children
			// 0 and 1 map to columns 0 and 2.
			View view = row.getChildAt(currentChildIndex);
			if (view != null) {
				LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) view
				    .getLayoutParams();
				if (view instanceof ImageView) {
					ImageView imageView = (ImageView) view;
					int newWidth = getColumnWidth(column, null);
					// The layout params are reassigned only when the width actually changes.
					if (layout.width != newWidth) {
						layout.width = newWidth;
						view.setLayoutParams(layout);
					}
					int imgIndex = cell.getImageIndex();
					if (imgIndex > -1) {
						Bitmap bitmap = dataRow.getTable().getBitmap(imgIndex);
						imageView.setImageBitmap(bitmap);
					}
					else {
						imageView.setImageBitmap(null);
					}
				}
				else {
					// Every child that is not an ImageView is assumed to be a TextView, as built
					// by addControls.
					TextView textView = (TextView) view;
					int newWidth = getColumnWidth(column, textView.getPaint());
					if (layout.width != newWidth) {
						layout.width = newWidth;
						view.setLayoutParams(layout);
					}
					textView.setText(cell.getValue());
				}
			} else {
				PyxisLog.e("Pyxis","Error:  Null View In List Grid View Adapter (Threading Issue?)");
			}
			// The index advances even when a child is missing, so later columns stay paired with
			// their own child.
			currentChildIndex++;
		}
	}
}
