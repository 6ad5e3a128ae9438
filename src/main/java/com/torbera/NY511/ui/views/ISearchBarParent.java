package com.torbera.NY511.ui.views;

import android.widget.AdapterView;

/**
 * A class that implements this must provide a method for finding based on search parameters.
 */
public interface ISearchBarParent extends AdapterView.OnItemClickListener
{
	/**
	 * Perform a find
	 * @param searchText what to search for
	 */
	public void performQuickFind(String searchText, boolean clearOldValues);
	
	/**
	 * Implementers also receive item clicks as an AdapterView.OnItemClickListener.
	 */
	public void onTextChanged(String searchText);
}
