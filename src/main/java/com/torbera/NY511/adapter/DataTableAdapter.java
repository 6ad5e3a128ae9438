/*
 * Merges a series of data tables, such as successive pages, into one ordered list of visible rows,
 * with an optional lowercase text filter. onNewData decides whether incoming data replaces
 * everything or is merged in. addAndClearFilter places each table by its integer NextID so pages
 * stay in order, replaces a table with the same NextID, and then rebuilds the visible rows.
 * unfilteredSize holds the total row count across tables and must be refreshed through
 * updateTableSize before the rows are rebuilt. Callers set the wantsMore, expectingMore and
 * clearOnUpdate flags, and onNewData consumes the last two.
 */
package com.torbera.NY511.adapter;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.AdaptedDataTableRow;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

public class DataTableAdapter
{
	/**
	 * Marks a table with no NextID column or a NextID that is not an integer.
	 */
	protected static final int NO_NEXT_VAL = -1;
	protected final ArrayList<DataTable> dataTables;
	/**
	 * The visible rows: all rows in table order, or only those matching the filter. Positions
	 * elsewhere index into this list.
	 */
	protected final ArrayList<IDataTableRow> rows;
	protected Enums.ELocalSearchMode searchMode;
	protected IDataTableRow selectedRow;
	/**
	 * Stored in lowercase once set by setFilter; an empty string means no filter.
	 */
	protected String filter;
	/**
	 * Sum of the row counts over all tables; it bounds the walks in addAllRows and setFilter.
	 */
	protected int unfilteredSize;
	protected boolean wantsMore;
	/**
	 * While true, onNewData merges the next table instead of clearing first; it is reset after
	 * each table.
	 */
	protected boolean expectingMore;
	/**
	 * Forces the next onNewData to clear, even while more data is expected; it is reset
	 * afterwards.
	 */
	protected boolean clearOnUpdate;
	
	public DataTableAdapter()
	{
		dataTables = new ArrayList<DataTable>();
		rows = new ArrayList<IDataTableRow>(25);
		filter = "";
		unfilteredSize = 0;
		wantsMore = false;
		expectingMore = false;
		clearOnUpdate = false;
	}
	
	public boolean wantsMore()
	{
		return wantsMore;
	}
	
	public void setWantsMore(boolean wantsMore)
	{
		this.wantsMore = wantsMore;
	}
	
	public boolean isClearOnUpdate()
	{
		return clearOnUpdate;
	}
	
	/**
	 * Only sets the flag; tables and rows stay until the next onNewData.
	 */
	public void clearAllItems()
	{
		clearOnUpdate = true;
	}
	
	public boolean isExpectingMore()
	{
		return expectingMore;
	}
	
	public void setExpectingMore(boolean expectingMore)
	{
		this.expectingMore = expectingMore;
	}
	
	public synchronized int getCount()
	{
		return rows.size();
	}
	
	public int getNumberOfTables()
	{
		return this.dataTables.size();
	}
	
	protected synchronized void updateTableSize()
	{
		int newSize = 0;
		for (DataTable dt : dataTables)
			newSize += dt.getRowCount();
		unfilteredSize = newSize;
	}
	
	public String getNextID()
	{
		DataTable dt = getLastFilteredTable();
		// Reads NextID from the last row of the table that holds the last visible row, so with a
		// filter on it is the table of the last matching row.
		return dt != null ? dt.getColumnValue("NextID", dt.getRowCount() - 1) : "";
	}
	
	public boolean hasMaxCount()
	{
		DataTable dt = getLastFilteredTable();
		return dt != null ? dt.hasMaxCount() : false;
	}
	
	public DataTable getFirstDataTable()
	{
		return getDataTableAt(0);
	}
	
	public DataTable getLastFilteredTable()
	{
		IDataTableRow dtr = getLastRow();
		return dtr != null ? dtr.getTable() : null;
	}
	
	public synchronized DataTable getDataTableAt(int i)
	{
		return i >= 0 && i < dataTables.size() ? dataTables.get(i) : null;
	}
	
	public IDataTableRow getLastRow()
	{
		int count = getCount();
		// Null when nothing is visible, which makes getNextID return "" and hasMaxCount return
		// false.
		return count < 1 ? null : getItem(count - 1);
	}
	
	public synchronized IDataTableRow getItem(int pos)
	{
		return pos >= 0 && pos < rows.size() ? rows.get(pos) : null;
	}
	
	/**
	 * A row is sticky when its PyxFreezeRow column has a non-empty value; a missing column, null
	 * row or out-of-range pos gives false.
	 */
	public synchronized boolean isStickyRow(int pos){
		if(pos >= 0 && pos < rows.size()){
			if(rows.get(pos) != null){
			DataTableCell cell = rows.get(pos).cellAtColumn("PyxFreezeRow");
			
			if(cell != null){
				String value = cell.getValue();
				if(value != null && value.length() > 0){
					return true;
				}
			}
			}
		}
		return false;
	}
	
	/**
	 * Copies every column of row into the visible row at pos. That row is its table's own row (or
	 * wraps it), so the table gets the values too.
	 */
	public synchronized void replaceCellValues(IDataTableRow row, int pos){
		
		// An out-of-range pos changes nothing.
		if(pos >= 0 && pos < rows.size()){
			
			IDataTableRow myRowAtPosition = rows.get(pos);
		      
		      int cellCount = row.getSize();
		      
		      for(int ii = 0; ii < cellCount; ii++){
		    	  String columnName = row.getColumnName(ii);
		    	  String valueToInsert = row.getValue(ii);
		    	  
		    	  if(myRowAtPosition != null)
		    		  myRowAtPosition.setValue(columnName, valueToInsert);
		      }
		}
		
	}
	
	/**
	 * Maps a flat position across the tables in order: with tables of 10 and 5 rows, pos 12 skips
	 * the first table (12 >= 10) and gives row 2 of the second. Null tables are skipped without
	 * using up positions, and a position past the end returns null. The row found is wrapped
	 * together with pos.
	 */
	protected synchronized IDataTableRow getUnfilteredItem(int pos)
	{
		int tables = dataTables.size();
		DataTableRow dtr = null;
		
	    int relativePos = pos;

	    for(int i = 0; i < tables; i++)
	    {
	    	DataTable dt = dataTables.get(i);
	 
	    	if(dt != null)
	    	{
	    		if(relativePos < dt.getRowCount()) 
	    		{
	    			dtr = dt.getRow(relativePos);
	    			break;
	    		}
	    	  
	    		relativePos -= dt.getRowCount();
	    	}
	    }
	    return dtr != null ? new AdaptedDataTableRow(dtr, this, pos) : null;
	}
	
	public synchronized IDataTableRow getSelectedItem()
	{
		return selectedRow;
	}
	
	public synchronized void setSelectedItem(IDataTableRow selectedRow)
	{
		this.selectedRow = selectedRow;
	}
	
	protected boolean containsColumn(String columnName)
	{
		for(DataTable dt : dataTables)
			if(dt.getColumnNames().contains(columnName))
				return true;
		return false;
	}
	
	public void clear()
	{
		dataTables.clear();
		rows.clear();
		selectedRow = null;
		filter = "";
		updateTableSize();
	}
	
	/**
	 * Reads the table's NextID through the single-argument getColumnValue. A missing column or a
	 * value that is not an integer gives NO_NEXT_VAL.
	 */
	protected static final int getNextIntValue(DataTable table)
	{
		int next = NO_NEXT_VAL;
		if (table.hasColumn("NextID"))
		{
			String str = table.getColumnValue("NextID");
			if (Utilities.isInt(str))
				next = Utilities.IntValue(str);
		}
		return next;
	}
	
	public synchronized boolean onNewData(DataTable dt)
	{
		boolean result = false;
		if (dt != null)
		{
			// The replace path runs unless more data is expected, and always runs when a clear was
			// requested.
			if (!expectingMore || clearOnUpdate)
			{
				// With a single unfiltered table and no forced clear, a table that quickEquals it
				// is ignored: false is returned and the flags are left as they were.
				if (!clearOnUpdate && filter.length() == 0 && dataTables.size() == 1)
				{
					DataTable oldTable = dataTables.get(0);
					if (oldTable.quickEquals(dt))
						return result;
				}
				clear();
			}

			result = addAndClearFilter(dt);
			expectingMore = false;
			clearOnUpdate = false;
		}
		return result;
	}
	
	
	public synchronized boolean addAndClearFilter(DataTable dt)
	{
		// A table without a NextID can only replace, or match, a last table that also has none;
		// otherwise it is appended.
		int newNextVal = getNextIntValue(dt);
		int sz = dataTables.size();
		
		boolean added = false;
		boolean dataChanged = true;
		if (newNextVal == NO_NEXT_VAL)
		{
			//If there is some data
			if (sz > 0)
			{
				int i = sz - 1;
				DataTable tbl = dataTables.get(i);
				int oldNextVal = getNextIntValue(tbl);
				if (oldNextVal == NO_NEXT_VAL)
				{
					if (tbl.quickEquals(dt))
						dataChanged = false;
					else
					{
						dataTables.remove(i);
						dataTables.add(i, dt);
					}
					added = true;
				}
			}
		}
		else
		{
			// Keeps tables in ascending NextID order: with existing NextIDs 20 and 40, a new 30 is
			// inserted at index 1, a new 40 replaces the 40 table unless it is equal, and a new 50
			// finds no slot and is appended.
			for (int i = 0; !added && i < sz; i++)
			{
				DataTable tbl = dataTables.get(i);
				if (tbl != null)
				{
					int oldNextVal = getNextIntValue(tbl);
					if (newNextVal == oldNextVal)
					{
						if (tbl.quickEquals(dt))
							dataChanged = false;
						else
						{
							dataTables.remove(i);
							dataTables.add(i, dt);
						}
						added = true;
					}
					else if (newNextVal < oldNextVal)
					{
						dataTables.add(i, dt);
						added = true;
					}
				}
			}
		}
		if (!added)
			dataTables.add(dt);
		
		boolean result;
		// An unchanged table still rebuilds the rows when a clear was pending or a filter is
		// active, because addAllRows drops the filter.
		if (dataChanged || clearOnUpdate || filter.length() > 0)
		{
			updateTableSize();
			addAllRows();
			result = true;
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * The new row goes into the last table and at the end of the visible rows, even with a filter
	 * on. With no tables it logs a warning and returns null.
	 */
	public synchronized DataTableRow addNewRow()
	{
		DataTableRow dtRow;
		if (dataTables != null && dataTables.size() > 0) {
			DataTable dt = dataTables.get(dataTables.size() - 1);
			dtRow = dt.newRow();
			rows.add(dtRow);
			updateTableSize();
		} else {
			PyxisLog.w("Pyxis", "Add New Row called when there is no DataTable to add the row to.");
			dtRow = null;
		}
		return dtRow;
	}
	
	/**
	 * Returns true only when a new filter rebuilt the visible rows. A blank filter text, or a
	 * column no table has, restores all rows but returns false. In OFF search mode the call does
	 * nothing.
	 */
	public synchronized boolean setFilter(String filterText, String filterColumn)
	{
		boolean result = false;
		if(searchMode != Enums.ELocalSearchMode.OFF)
		{
			if(searchMode == Enums.ELocalSearchMode.SEARCH_QUICK_FIND_FIELD && filterColumn == null)
			{
				PyxisLog.e("Pyxis", "No find field given for control name.");
			}
			else if (filterText == null || filterText.length() < 1 || (filterColumn != null && !containsColumn(filterColumn)))
				addAllRows();
			else if (!Utilities.equals(filterText, filter) && dataTables.size() > 0)
			{
				rows.clear();
				filter = filterText.toLowerCase();
				// Each kept row is given its index in the filtered list, e.g. the third match gets
				// position 2, so views map back to their rows.
				for (int pos = 0; pos < unfilteredSize; pos++)
				{
					IDataTableRow row = getUnfilteredItem(pos);
					int cols = 0;
					
					if(row != null)
						cols = row.getColumnCount();
					
					String value=null;
					if (filterColumn == null)
					{
						// Without a column, a row matches when any of its cells contains the
						// filter, ignoring case; the first match is enough.
						for (int i = 0; i < cols; i++)
						{
							value = row.valueAtIndex(i);
							if (value != null && value.toLowerCase().contains(filter))
							{
								row.setHostingViewPosition(rows.size());
								rows.add(row);
								break;
							}
						}
					}
					else
					{
						DataTableCell cell = row.cellAtColumn(filterColumn);
						if(cell != null)
							value = cell.getValue();
						if (value != null && value.toLowerCase().contains(filter))
						{
							row.setHostingViewPosition(rows.size());
							rows.add(row);
						}
					}
				}
				// The selection is dropped when the filter hides the selected row.
				if (!rows.contains(selectedRow))
					selectedRow = null;
				result = true;
			}
		}
		return result;
	}
	
	public void setLocalSearchMode(Enums.ELocalSearchMode searchMode)
	{
		this.searchMode = searchMode;
	}
	
	/**
	 * Also clears the filter, so each row's hosting position equals its flat position across all
	 * tables.
	 */
	private synchronized void addAllRows()
	{
		filter = "";
		rows.clear();
		for (int pos = 0; pos < unfilteredSize; pos++)
		{
			IDataTableRow row = getUnfilteredItem(pos);
			row.setHostingViewPosition(pos);
			rows.add(row);
		}
		if (!rows.contains(selectedRow))
			selectedRow = null;
	}
	
	public String getFilterText()
	{
		return filter;
	}
	
	/**
	 * Removes the row at pos from the visible list and from its table.
	 */
	public void removeItemAt(int pos)
	{
		if(pos >= 0 && pos < rows.size()) {
			IDataTableRow removed = rows.remove(pos);
		
			// The row leaves its own table: with a filter on, pos is no offset into the tables.
			DataTable dt = removed.getTable();
			dt.removeRow(dt.getAllRows().indexOf(removed));
		      // unfilteredSize follows the table's new row count.
		      updateTableSize();
		}
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers alter what the adapter shows.
	 */
	public ArrayList<IDataTableRow> getRows() 
	{
		return rows;
	}
}
