/*
 * Lets a list row report the data row, view and screen config it shows, and its owning
 * ListGridView.
 */
package com.torbera.NY511.ui.views;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.datatable.IDataTableRow;

public interface IListRow 
{
	IDataTableRow getDataRow();
	ViewConfig getViewConfig();
	Screen getScreenConfig();
	
	ListGridView getListView();
}
