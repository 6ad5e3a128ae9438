package com.torbera.NY511.datatable;

import android.graphics.Bitmap;

import com.torbera.NY511.configobjects.Screen;

import java.util.ArrayList;
import java.util.HashMap;

/** Row of the columns (as distinguished by index) and their values.
 */
public class DataTableRow implements IDataTableRow, Comparable<DataTableRow> {
	private int index;
	private ArrayList<DataTableCell> cells;
	private DataTable table;
	private String DDFTag;
	
	/** Constructor with memory allocated (the list initially filled with empty cells).
	 */
	public DataTableRow(DataTable table, int index, int emptyColumnsCount) {
		super();
		this.table = table;
		this.index = index;
		// Each slot gets its own empty cell, so no two positions share a cell object.
		cells = new ArrayList<DataTableCell>(emptyColumnsCount);
		for (int i = 0 ; i < emptyColumnsCount; i++) {
			cells.add(new DataTableCell());
		}
	}
	
	/** Constructor taking deep copies of the given cells.
	 */
	public DataTableRow(DataTable table, int index, ArrayList<DataTableCell> tableCells) {
		super();
		this.table = table;
		this.index = index;
		cells = new ArrayList<DataTableCell>(tableCells.size());
		for (DataTableCell cell : tableCells) {
			DataTableCell copiedCell = cell.deepCopy();
			cells.add(copiedCell);
		}
	}
	
	public DataTableRow deepCopy(DataTable newTable) {
		// The index is kept, and the cells are deep-copied by the constructor. The caller must
		// still add the row to newTable.
		DataTableRow result = new DataTableRow(newTable, index, cells);
		return result;
	}
	
	@Override
	public void setDDFTag(String value){
		DDFTag = value;
	}
	
	@Override
	public String valueAtIndex(int index) {
		// An out-of-range index, including any negative index from a column lookup, gives null
		// rather than an exception.
		return (index < 0 || index >= cells.size()) ? null : cells.get(index).getValue();
	}

	@Override
	public DataTableCell cellAtIndex(int index) {
		return (index < 0 || index >= cells.size()) ? null : cells.get(index);
	}
	
	@Override
	public String valueAtColumn(String columnName) {
		int index = table.getColumnIndex(columnName);
		return valueAtIndex(index);
	}

	@Override
	public DataTableCell cellAtColumn(String columnName) {
		int index = table.getColumnIndex(columnName);
		return cellAtIndex(index);
	}

	public DataTableCell newCell(String columnName) {
		int index = table.getColumnIndex(columnName);
		if (index >= 0) {
			return newCell(index);
		}
		else {
			return null;
		}
	}

	public DataTableCell newCell(int index) {
		DataTableCell result = new DataTableCell();
		// The cell is inserted and later cells shift right. Only this row changes; the table gains
		// no column.
		cells.add(index, result);
		return result;
	}
	
	@Override
	public int getSize() {
		return cells.size();
	}

	/** Hash code computed based on row properties. This is solely to comply with equals() and hashCode() contract put up by
	 * java.lang.Object.
	 */
	@Override
	public int hashCode() {
		final int prime = 131;
		int result = 1;
		// The index is part of the hash, so setRowIndex changes the hash code. Avoid it while the
		// row sits in a hash-based collection.
		result = prime * result + ((DDFTag == null) ? 0 : DDFTag.hashCode());
		result = prime * result + ((cells == null) ? 0 : cells.hashCode());
		result = prime * result + index;
		return result;
	}

	/** Equals()s computed based on all row properties. This is solely to comply with equals() and hashCode() contract put up by
	 * java.lang.Object.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DataTableRow))
			return false;
		DataTableRow other = (DataTableRow) obj;
		if (DDFTag == null) {
			if (other.DDFTag != null)
				return false;
		} else if (!DDFTag.equals(other.DDFTag))
			return false;
		if (cells == null) {
			if (other.cells != null)
				return false;
		} else if (!cells.equals(other.cells))
			return false;
		if (index != other.index)
			return false;
		return true;
	}

	/** Concatenated string value of columns. Not for display.
	 */
	@Override
	public String toString() {
		return cells.toString();
	}

	/** Implementation of IDataTableRow; the row index is used as the hosting view position.
	 */
	@Override
	public int getHostingViewPosition() {
		return index;
	}

	@Override
	public void setHostingViewPosition(int hostingViewPosition) {
		// no implementation
	}

	/** Just return the container table of this row */
	@Override
	public DataTable getTable() {
		return table;
	}

	/** Return the index of this row in the table.
	 */
	@Override
	public int getIndex() {
		return index;
	}
	
	@Override
	public int getColumnCount() {
		return table.getColumnCount();
	}

	@Override
	public IDataTableRow getLastRow() {
		return table.getRow(table.getRowCount() - 1);
	}
	
	/** Compare two data rows basing on the sort column indexes registered in the container table to decide which one is
	 * bigger than/equal to/less than the other. If all sort columns' values are equal between two rows, the result is 
	 * comparison between row indexes; it would guarantee resulted order for the sort column values.
	 */
	@Override
	public int compareTo(DataTableRow another) {
		if (another == null) {
			// Any row sorts after null.
			return 1;
		}

		ArrayList<Integer> sortOnColumns = getTable().getSortColumns();
		int result = 0;
		if (sortOnColumns != null) {
			// Sort columns are compared in order, and the first difference decides. Column indexes
			// outside the table are skipped, and a null value sorts before any string.
			// String.compareTo is case-sensitive, so "10" sorts before "9".
			for (int i=0; i < sortOnColumns.size() && result == 0 ; i++)
			{
				int x = sortOnColumns.get(i).intValue();

				if (x > -1 && x < getTable().getColumnCount()){
					String str1 = this.valueAtIndex(x);
					String str2 = another.valueAtIndex(x);

					if (str1 == null)
						if (str2 == null)
							result = 0;
						else
							result = -1; 
					else if (str2 == null)
						result = 1;
					else 
						result = str1.compareTo(str2);
				}
			}
		}
		if (result == 0) {
			// Equal sort values fall back to row index, so no two distinct rows in one table
			// compare as 0.
			result = getIndex() - another.getIndex();
		}
		return result;
	}

	@Override
	public IDataTableRow[] getTableRows() {
		IDataTableRow[] rowsArray = new IDataTableRow[this.getTable().getRowCount()];
		for (int i = 0; i < this.getTable().getRowCount(); i++) {
			rowsArray[i] = this.getTable().getRow(i);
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
	public String getColumnName(int ColumnIndex) {
		return this.getTable().getColumn(ColumnIndex).getName();
	}

	@Override
	public String getLabel(int ColumnIndex) {
		return this.getTable().getColumn(ColumnIndex).getLabel();
	}

	@Override
	public int getValueCount() {
		return this.getColumnCount();
	}

	@Override
	public int getIndex(String columnName) {
		return this.getTable().getColumnIndex(columnName);
	}

	public void setRowIndex(int rowIndex){
		this.index = rowIndex;
	}
	
	@Override
	public int[] getClickTos() {
		return this.getTable().getClickTos();
	}

	@Override
	public Bitmap getImage(int columnIndex) {

		Bitmap image = null;
		DataTableCell cell = this.cellAtIndex(columnIndex);
		if (cell != null) {

			int imageIndex = cell.getImageIndex();
			if ( imageIndex > -1) {
				image = this.getTable().getBitmap(imageIndex);
			}
		}
		return image;
	}

	@Override
	public String getImageData(int columnIndex) {

		String data = null;
		DataTableCell cell = this.cellAtIndex(columnIndex);
		if (cell != null) {

			int imageIndex = cell.getImageIndex();
			if ( imageIndex > -1) {
				data = this.getTable().getImageAsString(imageIndex);
			}
		}
		return data;
	}
	
	// Creates a new ContextValues object containing the row and the primary key values.
	@Override
	public ContextValues getContextValuesObject(HashMap<String, String> parameterMap, String primaryKeyName, String primaryKeyValue, Screen targetScreenConfig) {
		ContextValues cv = null;
		ArrayList<String> requiredFields = null;
		

		// A null screen returns null, as IContextValues requires.
		if (targetScreenConfig != null) {
			requiredFields = targetScreenConfig.getAllCompositeRequiredFields();
			// An empty required-field list is passed on as null.
			if (requiredFields != null && requiredFields.size() == 0) {
				requiredFields = null;
			}
			cv = new ContextValues( this, parameterMap, primaryKeyName, primaryKeyValue, requiredFields);
		}

		return cv;
	}
	
	/** Return whether column exists in this row
	 */
	public boolean containsColumn(String columnName) {
		ArrayList<String> columnNames = this.table.getColumnNames();
		boolean result = false;
		for (String currentString : columnNames) {
			if (currentString.equals(columnName)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/** Update this object's container table. This must be called by a new table that has this row so that the home table is
	 * updated.
	 */
	public void updateTable(DataTable table) {
		this.table = table;
	}
	
	/** Set a string value to a cell indicated by column name passed in. If there is no column found with the passed in name, 
	 * the method creates one. 
	 */
	@Override
	public void setValue(String columnName, String cellValue) {
		int columnIndex = table.getColumnIndex(columnName);
		// A name that is not found, or whose index lies past this row's cells, appends a new table
		// column plus a cell at the end of this row. No other row gains a cell.
		if (columnIndex >= 0 && columnIndex < cells.size()) {
			DataTableCell currentCell = cells.get(columnIndex);
			currentCell.setValue(cellValue);
		}
		else {
			DataTableColumn trailingColumn = table.newColumn();
			trailingColumn.setName(columnName);
			DataTableCell newCell = new DataTableCell();
			newCell.setValue(cellValue);
			cells.add(newCell);
		}

	}
	
	/** Return whether all cells' strings values are null or empty (""). */
	public boolean hasAllNullValues() {
		boolean allNull = true;
		for (DataTableCell current : cells) {
			// An empty string counts as null, and a row with no cells reports true.
			if (current.getValue() != null &&
					!current.getValue().equals("")) {
				allNull = false;
				break;
			}
		}
		return allNull;
	}
}
