package com.torbera.NY511.ui.views;

import java.util.HashMap;

/** 
 * The implementation of this interface is responsible for performing a find and displaying the data
 */
public interface IFindResultsView 
{
	/**
	 * Set the find params
	 */
	public void setFindParams(HashMap<String, String> findParams, boolean clearOldValues);
	
	/**
	 * Perform the find
	 */
	public void performFind(boolean clearOldValues);
	
	/**
	 * Get the values set by the user in the find dialog
	 */
	HashMap<String, String> getFindParams();
	
	/**
	 * Perform a quick find with the given text
	 * @param newText the string to be searched
	 */
	void performQuickFind(String newText, boolean clearOldValues);

	/**
	 * Answers whether a find has been performed for the view with this config ID.
	 */
	public boolean wasFindPerformed(int viewID);
}
