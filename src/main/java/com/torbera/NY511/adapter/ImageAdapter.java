package com.torbera.NY511.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.AsyncImageView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.util.PyxisLog;

/**
 * This class handles retrieval of views into the UI. It also interacts with the
 * datatable adapters and interfaces within it with the ListView abstractions to
 * display and correctly view info. A different ListViewAdapter subclass is
 * instantiated depending on what kind of layout the XML code requests.
 */
public class ImageAdapter extends ListViewAdapter {

	/**
	 * One AsyncImageView is kept per position for the adapter's life; convertView is never used.
	 */
	private static final String CAROUSEL_IMAGE = "CarouselImage";

	// Each image view is instantiated only once, and then reused until an
	// underlying cell changes
	private AsyncImageView[] imageViews;

	/**
	 * This runs parallel to imageViews. An entry is true once that position's image has been
	 * requested, and all entries reset on every notifyDataSetChanged.
	 */
	private boolean[] imageLoaded;

	/**
	 * @param activity
	 * @param listGridView 
	 * @param dataTableAdapter
	 */
	public ImageAdapter(BaseActivity activity,
                        ListGridView listGridView, DataTableAdapter dataTableAdapter) {
		super(activity, null, null, dataTableAdapter, null, listGridView);
		// The arrays stay empty until the first notifyDataSetChanged. Until then getView takes the
		// out-of-bounds path and returns a blank view.
		imageViews = new AsyncImageView[0];
		imageLoaded = new boolean[0];
	}


	@Override
    public synchronized void dispose() {
		isDisposed = true;

		// Set each slot to null
		if (imageViews != null) {
			for (int i = 0; i < imageViews.length; ++i) {
				imageViews[i] = null;
			}
		}
		imageViews = null;
		super.dispose();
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
		return 1; // no row headers in exploded image list view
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
		return 0; // only type we have is ROW indicator
	}

	/*
	 * (non-Javadoc) Override the default implementation to increase the number
	 * of slots for the Image Views
	 * 
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
    public void notifyDataSetChanged() {
		int newSize = getCount();
		if (imageViews.length != newSize) {
			AsyncImageView[] oldViews = imageViews;
			imageViews = new AsyncImageView[newSize];
			// Views for surviving positions are kept. Shrinking from 5 to 3 keeps positions 0–2;
			// growing from 3 to 5 keeps 0–2 and leaves 3–4 null, to be built lazily.
			if (oldViews.length > 0 && newSize > 0) {
				System.arraycopy(oldViews, 0, imageViews, 0, Math.min(
						oldViews.length, newSize));
			}
		}
		// Every image is reloaded after any change, since a kept view's cell may now hold
		// different data.
		imageLoaded = new boolean[newSize];
		super.notifyDataSetChanged();
	}

	/**
	 * This abstracts the nuances of the AdapterView Interface...
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AsyncImageView view;
		if (imageViews != null && position >= 0 && imageViews.length > position) {
			view = imageViews[position];

			if (view == null) {
				view = new AsyncImageView(activity, listGridView);
				view.setReflection(true);
				view.setScaleType(ImageView.ScaleType.MATRIX);
				imageViews[position] = view;
				imageLoaded[position] = false;
			}

			IDataTableRow dataRow = getItem(position);
			view.setDataRow(dataRow);

			// The image is requested once per position until the next notifyDataSetChanged.
			if (!imageLoaded[position]) {
				imageLoaded[position] = true;

				DataTableCell cell = null;
				if (dataRow != null) {
					// Prefer the CarouselImage column, falling back to column 0
					cell = dataRow.cellAtColumn(CAROUSEL_IMAGE);
					if (cell == null) {
						cell = dataRow.cellAtIndex(0);
					}
				}
				if (cell != null) {
					int index = cell.getImageIndex();
					if (index > -1) {
						view.setValueAsBitmap(dataRow.getTable().getBitmap(
								index));
					} else { // not a bitmap...
						// The old bitmap is cleared first, so a reused view never shows a stale
						// image while the URL loads or when there is no URL.
						view.setValueAsBitmap(null);
						String data = cell.getValue();
						if (data != null && data.length() > 0
								&& (data.startsWith("http://") || data.startsWith("https://"))) {
							view.setImageUrl(data);
						}
					}
				} else {
					view.setValueAsBitmap(null);
				}
			}
		} else {
			PyxisLog.e("Pyxis",
                    "Image adapter called with out of bounds index. Position: "
                            + position
                            + ", length: "
                            + ((imageViews != null) ? imageViews.length : 0));

			// Return a blank view, to save the caller from a crash...
			view = new AsyncImageView(activity, listGridView);
		}

		return view;
	}

}
