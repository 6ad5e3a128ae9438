/*
 * Declares what a data-bound control exposes: title, multiselect, editable and auto-suggest modes,
 * the ID and name column names, launch view and screen IDs, request parameters, hint text, the
 * last search value and the DataTable it holds.
 */
package com.torbera.NY511.ui.controls;

import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.datatable.DataTable;

import java.util.HashMap;

public interface IDataControl 
{
	public String getTitle();
	public boolean isMultiselect(); 
	public String getIDColumnName();
	public String getNameColumnName();
	public boolean isEditable();
	public int getLaunchViewID();
	public int getLaunchScreenID();
	/**
	 * Declared to throw Exception, so callers must handle a failure while building the parameters.
	 */
	public HashMap<String, String> getRequestParams() throws Exception;
	public boolean isAutoSuggest();
	public void determineColumnNames(DataTable dataTable);
	public StyleConfig getStyleConfig();
	public void setDataTable(DataTable dataTable);
	public DataTable getDataTable(); 
	public String getLastSearchValue();
	public String getHintText();
	public void setLastSearchValue(String last);
}
