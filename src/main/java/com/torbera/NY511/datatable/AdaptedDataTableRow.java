/*
 * Wraps an existing table row so that value, cell, column and table lookups pass straight through
 * to it. The view position and the sibling-row queries come from the list adapter that hosts the
 * row instead. getLastRow and getTableRows read rows from the adapter rather than the underlying
 * table, so they reflect what the adapter currently holds. Column metadata, images and click
 * targets are resolved through the wrapped row's table, and getContextValuesObject snapshots the
 * row into a ContextValues for a target screen.
 */
package com.torbera.NY511.datatable;

import android.graphics.Bitmap;

import com.torbera.NY511.adapter.DataTableAdapter;
import com.torbera.NY511.configobjects.Screen;

import java.util.ArrayList;
import java.util.HashMap;

public class AdaptedDataTableRow implements IDataTableRow {
	private IDataTableRow dtr;
	DataTableAdapter adapter;
	/**
	 * Position of the row in the hosting view; kept here rather than in the wrapped row, and can
	 * be changed after construction through setHostingViewPosition.
	 */
	int hostingViewPosition;
	
	public AdaptedDataTableRow(IDataTableRow dtr, DataTableAdapter dta, int pos) {
		this.dtr = dtr;
		this.adapter = dta;
		this.hostingViewPosition = pos;
	}

	
	@Override
	public DataTableCell cellAtColumn(String columnName) {
		return this.dtr.cellAtColumn(columnName);
	}

	@Override
	public DataTableCell cellAtIndex(int i) {
		return this.dtr.cellAtIndex(i);
	}

	@Override
	public void setHostingViewPosition(int hostingViewPosition) {
		this.hostingViewPosition = hostingViewPosition;
	}

	@Override
	public int getHostingViewPosition() {
		return this.hostingViewPosition;
	}

	@Override
	public int getSize() {
		return this.dtr.getSize();
	}

	@Override
	public void setDDFTag(String DDFTag) {
		this.dtr.setDDFTag(DDFTag);
	}

	@Override
	public String valueAtColumn(String columnName) {
		return this.dtr.valueAtColumn(columnName);
	}

	@Override
	public String valueAtIndex(int index) {
		return this.dtr.valueAtIndex(index);
	}

	@Override
	public DataTable getTable() {
		return this.dtr.getTable();
	}

	@Override
	public int getIndex() {
		return this.dtr.getIndex();
	}

	@Override
	public int getColumnCount() {
		return this.dtr.getColumnCount();
	}

	@Override
	public IDataTableRow getLastRow() {
		// Returns null when the adapter is empty; otherwise the adapter's item at count minus one,
		// e.g. index 4 when it holds five items.
		return this.adapter.getCount() < 1 ? null : this.adapter.getItem(adapter.getCount() -1);
	}

	@Override
	public int hashCode() {
		return this.dtr.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Both equality and hashing defer to the wrapped row, so a wrapper and the row it wraps
		// hash alike.
		return this.dtr.equals(o);
	}

	@Override
	public String toString() {
		return this.dtr.toString();
	}

	@Override
	public IDataTableRow[] getTableRows() {
		// Copies the adapter's items in order into a fresh array sized to the adapter's current
		// count; an empty adapter gives a zero-length array.
		IDataTableRow[] rowsArray = new IDataTableRow[adapter.getCount()];
		for (int i=0; i<adapter.getCount(); i++) {
			rowsArray[i] = adapter.getItem(i);
		}
		return rowsArray;
	}

	@Override
	public String getInResponseTo() {
		return this.getTable().getInResponseTo();
	}

	@Override
	public String getValue(String columnName) {
		return this.valueAtColumn(columnName);
	}

	@Override
	public String getValue(int columnIndex) {
		return this.valueAtIndex(columnIndex);
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Looks the column up twice so that an index with no column yields null instead of a
		// dereference of null.
		return (this.getTable().getColumn(columnIndex) == null ? null : this.getTable().getColumn(columnIndex).getName());
	}

	@Override
	public String getLabel(int columnIndex) {
		return this.getTable().getColumn(columnIndex).getLabel();
	}

	@Override
	public int getValueCount() {
		return this.getTable().getColumnCount();
	}

	@Override
	public int getIndex(String columnName) {
		return this.getTable().getColumnIndex(columnName);
	}

	@Override
	public int[] getClickTos() {
		return this.getTable().getClickTos();
	}

	@Override
	public Bitmap getImage(int columnIndex) {
		DataTableCell cell = null;
		Bitmap image = null;
		
		cell = cellAtIndex(columnIndex);
		if (cell != null) {
			int imageIndex = cell.getImageIndex();
			// A negative image index marks a cell without an image, so the result stays null; a
			// missing cell also leaves it null.
			if (imageIndex > -1) {
				image = this.getTable().getBitmap(imageIndex);
			}
		}
		return image;
	}

	@Override
	public String getImageData(int columnIndex) {
		DataTableCell cell = null;
		String data = null;
		
		cell = cellAtIndex(columnIndex);
		if (cell != null) {
			int imageIndex = cell.getImageIndex();
			if (imageIndex > -1) {
				data = this.getTable().getImageAsString(imageIndex);
			}
		}
		return data;
	}

	@Override
	public ContextValues getContextValuesObject(HashMap<String, String> defaultValues, String primaryKey, String primaryKeyValue, Screen targetScreenConfig) {
		ArrayList<String> requiredFields = targetScreenConfig.getAllCompositeRequiredFields();
		// An empty required list is turned into null so ContextValues copies every column instead
		// of building an empty snapshot.
		if (requiredFields != null && requiredFields.size() == 0) {
			requiredFields = null;
		}
		return new ContextValues(this, defaultValues, primaryKey, primaryKeyValue, requiredFields);
	}

	@Override
	public void setValue(String controlName, String value) {
		this.dtr.setValue(controlName, value);
	}

}
