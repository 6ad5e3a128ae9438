package com.torbera.NY511.datatable;

import android.graphics.Bitmap;

import com.torbera.NY511.configobjects.Screen;

import java.util.HashMap;

/** This interface should define minimum requirements of any container object of data row.
 *
 */
public interface IContextValues {
	/**
	 * Gets the value that is referenced by the column name passed in
	 * @param ColumnName The name of the column to look in.
	 * @return string representation of the value.
	 */
	public abstract String getValue(String ColumnName);

	/**
	 * Gets the value that is referenced by the column index passed in
	 * @param ColumnIndex The index of the column to look in.
	 * @return string representation of the value.
	 */
	public abstract String getValue(int ColumnIndex);
	
	/**
	 * Gets the column name that is referenced by the column index passed in
	 * @param ColumnIndex The index of the column to look in.
	 * @return the column name.
	 */
	public abstract String getColumnName(int ColumnIndex);

	
	/**
	 * Gets the column label that is referenced by the column index passed in
	 * @param ColumnIndex The index of the column to look in.
	 * @return the column label.
	 */
	public abstract String getLabel(int ColumnIndex);

	
	/**
	 * Returns the number of values
	 * @return int value
	 */
	public abstract int getValueCount();
	
	/**
	 * Gets the index of a certain column name
	 * @param columnName -- string representation of the name of the column
	 * @return int value
	 */
	public abstract int getIndex(String columnName);
	
	/**
	 * Gets the clicks per column. if the user should be allowed to click on this column row. 
	 * @return int[] value
	 */
	public abstract int[] getClickTos();

	/**
	 * Gets the image for the values that is referenced by the column index passed in
	 * @param columnIndex The index of the column to look in.
	 * @return bitmap representation of the image.
	 */
	public abstract Bitmap getImage(int columnIndex);
	
	/** Return the number of cells. */
	public int getSize();
	

	/**
	 * Gets the image data for the values that is referenced by the column index passed in
	 * @param columnIndex The index of the column to look in.
	 * @return string representation of the image.
	 */
	public abstract String getImageData(int columnIndex);

	/** Obtain a ContextValues object for this row, restricted to the fields required by a passed in Screen configuration
	 * object. If the configuration object is null, it must return null.
	 */
	public abstract ContextValues getContextValuesObject(HashMap<String, String> parameterMap, String primaryKey, String primaryKeyValue, Screen targetScreenConfig);
	
	/** Set a string value to a cell indicated by column name passed in. If there is no column found with the passed in name, 
	 * the method creates one. 
	 */
	public void setValue(String columnName, String cellValue);
	
	/**
	 * Gets the response table tag that is associated with the current table.
	 * @return inResponseTo value. 
	 */
	public abstract String getInResponseTo();
	
}
