package com.torbera.NY511.datatable;

/** This interface should define minimum requirements of any row-like abstraction.
 *
 */
public interface IDataTableRow extends IContextValues {

	/** Set data-dom-field value for the row.
	 */
	public void setDDFTag(String DDFTag);
	
	/** Return the position of the view hosting this row.
	 */
	public int getHostingViewPosition();
	
	/** Set the position of the view hosting this row.
	 */
	public void setHostingViewPosition(int hostingViewPosition);

	/** For this row, return the value at the column's index given.
	 */
	public abstract String valueAtIndex(int index);
	
	/** For this row, return the value at the given column name.
	 */
	public abstract String valueAtColumn(String column);

	/** For this row, return the cell object at the column's index given.
	 */
	public abstract DataTableCell cellAtIndex(int index);
	
	/** For this row, return the cell object at the column name.
	 */
	public abstract DataTableCell cellAtColumn(String column);

	
	/** Return then number of columns in the container table.
	 */
	public int getColumnCount();
	
	/** Return the last row of the container data table of this row.
	 */
	public IDataTableRow getLastRow();
	
	/** Return the index of this row in its container table.
	 */
	public int getIndex();

	/**
	 * This counts the cells in this row. It can differ from getColumnCount, which reports the
	 * container table's column count, for instance after newCell inserts a cell without adding a
	 * column.
	 */
	@Override
	public int getSize();

	/** Return the container table of this row. */
	public DataTable getTable();

	/** Return all rows of the container table. */
	public IDataTableRow[] getTableRows();
	
}
