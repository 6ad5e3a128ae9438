/*
 * Holds a grid of rows and columns that is built up step by step, together with raw image data
 * that cells point to by index. Columns are created with newColumn(), their names are registered
 * separately through updateColumnNames(), and rows are created with newRow(). Image data can
 * arrive in chunks that are gathered in StringBuilders, and onCompleted() turns those into Strings
 * and then sizes the columns. getBitmap() decodes each image lazily and caches the result through
 * soft references. deepCopy() rebuilds the rows and columns so that they belong to the new table.
 */
package com.torbera.NY511.datatable;

import android.graphics.Bitmap;

import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DataTable {

    private int conditionalNavScreenId = -1;

    private int conditionalNavViewId = -1;
    // information about the rows and columns
    private final ArrayList<DataTableRow> rows;
    private final ArrayList<DataTableColumn> columns;
    /**
     * Per-column click targets; this stays null until getClickTos() fills it from the columns, and
     * after that it is never rebuilt.
     */
    private int[] clickTos;

    /**
     * Column indexes collected by addSortColumn(); this stays null until the first add, so
     * getSortColumns() can return null on a table built with the public constructor.
     */
    private ArrayList<Integer> mSortColumns;
    private ArrayList<Integer> mStickyRowIndexes;
    /**
     * Kept apart from columns: position i holds the name of column i. Every lookup by name goes
     * through this list, and updateColumnNames() is what fills it.
     */
    private ArrayList<String> columnNames;
    // digest of the response, for equals and hash stuff
    private String responseDigest;
    // This is all of the raw data for the images in the table.
    // The images live inline inside of a cell as part of the data
    // stream, so we return the actual index so that the cells can be
    // tied back to their images.
    private final ArrayList<Object> rawImages;
    // The converted raw images.  Note this is an array, which lines
    // up with the index origination in the cells.  The contents of
    // the array hold SoftReferences to bitmaps constructed from the
    // rawImages, so they can be thrown away under memory pressure and
    // created again if needed.
    private volatile SoftReference<Bitmap>[] convertedImages;
	private String mInResponseTo;
	private boolean completed;
    /**
     * The row count set by setRowCount(), which can differ from getRowCount(); getRowCount()
     * returns rows.size().
     */
    private int reportedRowCount;
    private boolean hasAggregates;
    private boolean hasMaxCount;

    public DataTable()
    {
        this.rows = new ArrayList<DataTableRow>();
        this.columns = new ArrayList<DataTableColumn>();
        this.columnNames = new ArrayList<String>();
        this.rawImages = new ArrayList<Object>();

        // A null digest makes hashCode() fall back to the content fields, and quickEquals() then
        // matches only the same object.
        setResponseDigest(null);

        this.completed = false;

        mStickyRowIndexes = new ArrayList<Integer>();

    }

    /**
     * Copy constructor used by deepCopy(). Lists are copied into new lists, and rows and columns
     * are deep copied. The convertedImages array is new, but it holds the same SoftReference
     * objects, so both tables share cached bitmaps.
     */
    protected DataTable(ArrayList<DataTableRow> rows,
                        ArrayList<DataTableColumn> columns,
                        ArrayList<String> columnNames,
                        ArrayList<Object> rawImages,
                        SoftReference<Bitmap>[] convertedImages,
                        int[] clickTos,
                        ArrayList<Integer> mSortColumns,
                        int reportedRowCount,
                        boolean hasAggregates,
                        boolean hasMaxCount,
                        boolean completed,
                        ArrayList<Integer> stickyRowIndexes){
        this.completed = completed;
        this.hasMaxCount = hasMaxCount;
        this.hasAggregates = hasAggregates;
        this.reportedRowCount = reportedRowCount;

        this.rows = rows != null ?
                new ArrayList<DataTableRow>(rows.size()) :
                new ArrayList<DataTableRow>();
        // Passing this table makes each copied row belong to the copy rather than the source.
        for(DataTableRow row : rows){
            DataTableRow copy = row.deepCopy(this);
            this.rows.add(copy);
        }

        this.columns = columns != null ?
                new ArrayList<DataTableColumn>(columns.size()) :
                new ArrayList<DataTableColumn>();
        for(DataTableColumn column : columns){
            DataTableColumn copy = column.deepCopy(this);
            this.columns.add(copy);
        }

        this.columnNames = columnNames != null ?
                new ArrayList<String>(columnNames) :
                new ArrayList<String>();

        this.rawImages = rawImages != null ?
                new ArrayList<Object>(rawImages) :
                new ArrayList<Object>();

        this.mSortColumns = mSortColumns != null ?
                new ArrayList<Integer>(mSortColumns) :
                new ArrayList<Integer>();

        this.mStickyRowIndexes = stickyRowIndexes != null ?
                new ArrayList<Integer>(stickyRowIndexes) :
                new ArrayList<Integer>();

        // A null array is left null so that getBitmap() allocates it on first use.
        if(convertedImages != null) {
            this.convertedImages = new SoftReference[convertedImages.length];
            for (int ii = 0; ii < convertedImages.length; ii++) {
                this.convertedImages[ii] = convertedImages[ii];
            }
        }

        if(clickTos != null) {
            this.clickTos = new int[clickTos.length];

            for(int ii = 0; ii < clickTos.length; ii++)
                this.clickTos[ii] = clickTos[ii];
        }
    }

    /**
     * Make a deep copy of a data table.  This enables the ability to
     * copy a cached data table without worrying about corrupting the
     * cache.
     * @return A deep copy of this DataTable
     */

    public DataTable deepCopy()
    {
        // The copy gets no response digest and no in-response-to value, so its hashCode() uses the
        // content fields.
        DataTable result = new DataTable(this.rows, this.columns, this.columnNames,
                this.rawImages, this.convertedImages, clickTos, mSortColumns, reportedRowCount, hasAggregates,
                hasMaxCount, completed, mStickyRowIndexes);
        return result;
    }

    public DataTableRow newRow()
    {
        // The new row's index equals its position at the end of the list. Its width is the column
        // count at this moment.
        DataTableRow row = new DataTableRow(this, rows.size(), columns.size());
        rows.add(row);
        return row;
    }

    public DataTableRow newRow(int postion){
        // Rows that already sit at or after this position shift down, but their stored row indexes
        // are not changed here; reIndexRows() renumbers them.
        DataTableRow row = new DataTableRow(this, postion, columns.size());
        rows.add(postion, row);
        return row;
    }

    public DataTableColumn newColumn()
    {
        DataTableColumn column = new DataTableColumn(this, columns.size());
        columns.add(column);
        return column;
    }

    public void onCompleted(){
    	int size = rawImages.size();
    	Object imgObj;
    	// Chunked images are frozen into Strings. Once that happens, appendImageAtIndex() no
    	// longer appends to them, because it only works on StringBuilders.
    	for (int i=0;i<size;++i){
    		imgObj = rawImages.get(i);
    		if (imgObj instanceof StringBuilder){
    			rawImages.set(i, ((StringBuilder)imgObj).toString());
    		}
    	}
    	// Widths are parsed only after all rows are present, since parseRawWidth takes the final
    	// row count.
    	calculateColumnWidths();
    	this.completed = true;
    }

    public void setMaxCount(boolean maxCount){
        this.hasMaxCount = maxCount;
    }

    public void setRowCount(int rowCount){
        this.reportedRowCount = rowCount;
    }

    public boolean hasMaxCount(){
        return this.hasMaxCount;
    }

    public void setHasAggregates(boolean hasAggregates){
        this.hasAggregates = hasAggregates;
    }

    /**
     * Returns the index that cells store for this image; for example, the third image added
     * returns 2.
     */
    public int addImage(Object rawImage){
        rawImages.add(rawImage);
        return rawImages.size() - 1;
    }

    /**
     * Starts an image whose data will arrive in chunks. No index is returned, but the entry sits
     * at the end, at the previous size of rawImages.
     */
    public void addImage(char[] chars, int start, int length){
    	StringBuilder sb = new StringBuilder();
    	sb.append(chars,start,length);
    	rawImages.add(sb);
    }
    public void appendImageAtIndex(int index,char[] chars, int start, int length){
    	// An out-of-range index is ignored, and so is an entry that is no longer a StringBuilder.
    	if (index < rawImages.size()){
    		Object obj = rawImages.get(index);
    		if (obj instanceof StringBuilder){
    			((StringBuilder) obj).append(chars,start,length);
    		}
    	}
    }

    /**
     * The cache array is sized once, to rawImages.size() at the first call. Images added after
     * that lie past its length and yield null.
     */
    public Bitmap getBitmap(int index){
        if(this.convertedImages == null) {
            // Double-checked locking on the volatile field, so that concurrent first calls create
            // one array.
            synchronized(this) {
                // double check just in case of a race condition
                if(this.convertedImages == null) {
                    this.convertedImages = new SoftReference[rawImages.size()];
                }
            }
        }

        Bitmap result = null;
        if(index >= 0 &&
           index < convertedImages.length &&
           index < rawImages.size()){
            SoftReference<Bitmap> cachedRef = convertedImages[index];
            // check to see if we really need to construct a bitmap
            if(null != cachedRef)
                result = cachedRef.get();

            // if the result is null, that means that the
            // soft reference has been gc'd, or it wasn't
            // there in the first place
            if(null == result) {
                // Strings are decoded as base64 and byte arrays as raw image bytes; any other type
                // (for example a StringBuilder before onCompleted) leaves result null. A null
                // result is still wrapped, and because get() then returns null, the next call
                // tries to decode again.
                Object value = rawImages.get(index);
                if(value instanceof String)
                    result = Utilities.decodeImageFromBase64((String)value);
                else if(value instanceof byte[])
                    result = Utilities.decodeImage((byte[])value);
                convertedImages[index] = new SoftReference<Bitmap>(result);
            }
        }
        return result;
    }

    /**
     * Strings are returned as they are; any other entry is treated as a byte[] and encoded to
     * base64. getImageAsByteArray() does the reverse.
     */
    public String getImageAsString(int index){
        String result = null;
        if(index >= 0 && index < rawImages.size()) {
            Object value = rawImages.get(index);
            if(value instanceof String)
                result = (String)value;
            else
                result = Utilities.toBase64String((byte[])value);
        }
        return result;
    }

    public byte[] getImageAsByteArray(int index){
        byte[] result = null;
        if(index >= 0 && index < rawImages.size()){
            Object value = rawImages.get(index);
            if(value instanceof byte[])
                result = (byte[])value;
            else
                result = Utilities.fromBase64String((String)value);
        }
        return result;
    }

    public boolean hasImageAtIndex(int index){
        return index >= 0 && index < rawImages.size();
    }

    /**
     * Only the row is range-checked here, and an out-of-range row gives "". The column index is
     * handed to the row unchecked.
     */
    public String getCellValue(int column, int row)
    {
        String result = "";

        if(row >= 0 && row < rows.size())
        {
            DataTableRow oneRow = rows.get(row);

            result = oneRow.valueAtIndex(column);
        }

        return result;
    }

    /**
     * Returns -1 for an out-of-range row; otherwise it returns the cell's stored index, which is
     * also -1 for a text cell.
     */
    public int getCellImageIndex(int column, int row)
    {
        int result = -1;

        if(row >= 0 && row < rows.size())
        {
            DataTableRow oneRow = rows.get(row);

            result = oneRow.cellAtIndex(column).getImageIndex();
        }

        return result;
    }

    public DataTableCell getCell(int column, int row)
    {
        DataTableCell result = null;

        if(row >= 0 && row < rows.size())
        {
            DataTableRow oneRow = rows.get(row);

            result = oneRow.cellAtIndex(column);
        }

        return result;
    }

    /**
     * Reads row 0, which suits tables that carry a single record.
     */
    public String getColumnValue(String columnName)
    {
        return getColumnValue(columnName, 0);
    }

    /**
     * An unknown column name gives null, while an out-of-range row gives "", so callers can tell
     * the two cases apart.
     */
    public String getColumnValue(String columnName, int row)
    {
        String result = null;

        int columnIndex = getColumnIndex(columnName);
        if(columnIndex >= 0)
        {
            result = getCellValue(columnIndex, row);
        }

        return result;
    }

    public int getColumnImageIndex(String columnName)
    {
        return getColumnImageIndex(columnName, 0);
    }

    public int getColumnImageIndex(String columnName, int row)
    {
        int result = -1;

        int columnIndex = getColumnIndex(columnName);
        if(columnIndex >= 0)
        {
            result = getCellImageIndex(columnIndex, row);
        }

        return result;
    }

    public int getColumnIndex(String columnName)
    {
        // Names are looked up only when at least one column exists, so names registered before any
        // newColumn() call still give -1.
        int result = columns.size() > 0? getColumnNames().indexOf(columnName) : -1;

        return result;
    }

    public int getLabelColumnIndex(String labelName){
        // Matches against the column labels, which are rebuilt into a fresh list on each call.
        int result = columns.size() > 0? getColumnDisplayNames().indexOf(labelName) : -1;

        return result;
    }

    public boolean hasColumn(String columnName){
        return columns.size() > 0? getColumnNames().contains(columnName) : false;
    }

    /**
     * Returns the live list, so changes made to it affect later lookups by name.
     */
    public ArrayList<String> getColumnNames()
    {
        return columnNames;
    }

    public ArrayList<String> getColumnDisplayNames(){
        ArrayList<String> result = new ArrayList<String>();

        for(int i = 0; i < columns.size(); i++){
            result.add(columns.get(i).getLabel());
        }

        return result;
    }

    public int[] getClickTos(){
        if(null == clickTos){
            clickTos = new int[columns.size()];

            for(int i = 0; i < columns.size(); i++){
                clickTos[i] = columns.get(i).getClickTo();
            }
        }

        return clickTos;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public ArrayList<DataTableRow> getAllRows()
    {
        return rows;
    }


    public DataTableRow getRow(int index)
    {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public DataTableColumn getColumn(int index)
    {
        return index >= 0 && index < columns.size() ? columns.get(index) : null;
    }

    public ArrayList<DataTableColumn> getColumns()
    {
        return columns;
    }

    /**
     * Each column parses its own raw width against the current number of rows.
     */
    public void calculateColumnWidths(){
        for(int i = 0; i < columns.size(); i++){
            columns.get(i).parseRawWidth(getRowCount());
        }
    }

    @Override
    public int hashCode()
    {
        // When a digest is present, only the digest is hashed. Otherwise the content fields are
        // combined with the multiplier 31, and each boolean adds 1231 for true and 1237 for false,
        // as Boolean.hashCode does.
        return getResponseDigest() != null ?
               responseDigest.hashCode() :
               ((((((Arrays.hashCode(clickTos) + 31) * 31
                   + (columnNames == null ? 0 : columnNames.hashCode())) * 31
                   + (columns == null ? 0 : columns.hashCode())) * 31
                   + (hasAggregates ? 1231 : 1237)) * 31
                   + (hasMaxCount ? 1231 : 1237)) * 31
                   + reportedRowCount) * 31
                   + (rows != null ? rows.hashCode() : 0);
    }

    /**
     * True only for the same object, or when this table has a digest that equals the other table's
     * digest. A table without a digest matches only itself.
     */
    public boolean quickEquals(DataTable otherGuy){
        boolean result = false;

        if(this == otherGuy){
            result = true;
        } else if(otherGuy != null &&
                  this.responseDigest != null){
            result = this.responseDigest.equals(otherGuy.responseDigest);
        }

        return result;
    }

    /**
     * Compares the click targets, the reported row count and both flags first, then the column
     * names, the columns and the rows. The digest is not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean returnVal = true;

        if (this == obj) {
            returnVal = true;
        } else if (obj == null) {
            returnVal = false;
        } else if (!(obj instanceof DataTable)) {
            returnVal = false;
        } else {
            DataTable other = (DataTable) obj;
            if (!Arrays.equals(clickTos, other.clickTos)) {
                returnVal = false;
            } else if (reportedRowCount != other.reportedRowCount) {
                returnVal = false;
            } else if (hasAggregates != other.hasAggregates) {
                returnVal = false;
            } else if (hasMaxCount != other.hasMaxCount) {
                returnVal = false;
            } else {
                if (columnNames == null) {
                    if (other.columnNames != null) {
                        return false;
                    }
                } else if (!columnNames.equals(other.columnNames)) {
                    return false;
                }
                if (columns == null) {
                    if (other.columns != null) {
                        return false;
                    }
                } else if (!columns.equals(other.columns)) {
                    return false;
                }
                if (rows == null) {
                    if (other.rows != null) {
                        returnVal = false;
                    }
                } else if (!rows.equals(other.rows)) {
                    returnVal = false;
                }
            }
        }

        return returnVal;
    }

    /**
     * The DataTable objects come in two flavors: one has the digest, the
     * other does not.  To adhere to the contract between the hashCode()
     * and equals() methods, we need a mechanism to allow all of the
     * data to be compared, or just the digests.
     * @param responseXml The digest of the response, or null.
     */
    public void setResponseDigest(String responseXml) {
        this.responseDigest = responseXml;
    }

    public String getResponseDigest() {
        return this.responseDigest;
    }


    /**
     * The rows that follow are not renumbered here; call reIndexRows() afterwards.
     */
    public void removeRow(int rowIndex) {
        rows.remove(rowIndex);
    }


    public void putRow(DataTableRow row, int pos) {
        rows.add(pos, row);
    }

	public void setInResponseTo(String inResponseTo) {
		this.mInResponseTo = inResponseTo;
	}

	public String getInResponseTo(){
		return this.mInResponseTo;
	}

    public void addSortColumn(int columnIndex){
        if(this.mSortColumns == null){
            this.mSortColumns = new ArrayList<Integer>();
        }

        mSortColumns.add(columnIndex);
    }

    /**
     * An unknown name adds -1, because getColumnIndex() returns -1 for it.
     */
    public void addSortColumn(String columnName){
        int columnIndex = getColumnIndex(columnName);
        addSortColumn(columnIndex);
    }

    public void clearSortColumns(){
        if(mSortColumns != null) {
            mSortColumns.clear();
        }
    }

    public ArrayList<Integer> getSortColumns(){
        return this.mSortColumns;
    }

    /**
     * Orders rows by their natural ordering, then renumbers each row so its index matches its new
     * position. Sticky row indexes are not adjusted.
     */
    public void sort(){
        Collections.sort(this.rows);

        for(int ii = 0; ii < rows.size(); ii++){
            rows.get(ii).setRowIndex(ii);
        }
    }

    public void reverseSort()
    {
        Collections.sort(this.rows, Collections.reverseOrder());

        for(int ii = 0; ii < rows.size(); ii++){
            rows.get(ii).setRowIndex(ii);
        }
    }

    /**
     * A name that already exists is replaced by a unique variant; for example, a second "speed"
     * becomes "speed002". An index equal to the size appends, and an index below it overwrites. An
     * index past the end first fills the gap with placeholder names.
     */
    public void updateColumnNames(String value, int mIndex) {
        if(columnNames != null) {
            String tempValue = value;
            if(columnNames.contains(value)){
                tempValue = createUniqueColumnname(value);
                PyxisLog.e("Pyxis", "Bad Config: Duplicate Columns Name, " +
                            value + ". We will use " + tempValue +
                            " instead.  This will cause a control or column to have blank data.");
            }

        	if (mIndex == columnNames.size()){
        		columnNames.add(tempValue);
        	} else if(mIndex < columnNames.size()) {
        		columnNames.set(mIndex, tempValue);
        	} else {
        		// With size 2 and mIndex 4, this adds "BLANK" at 2 and "BLANK002" at 3, then adds
        		// the value at 4.
        		String dummyColumnName = "BLANK";
        		//inserting dummy column names
        		for (int index=columnNames.size(); index<mIndex;index++){
        			dummyColumnName = createUniqueColumnname(dummyColumnName);
        			columnNames.add(dummyColumnName);
        		}
        		columnNames.add(tempValue);
        	}
        }
    }

    /**
     * Adds a three-digit counter that starts at 2, so names run "x", "x002", "x003" until one is
     * free. Returns null when columnNames is null.
     */
    private String createUniqueColumnname(String value){
        String result = null;

        if(columnNames != null){
            result = value;
            int ii = 2;

            while(columnNames.contains(result)){
                result = value + String.format("%03d", ii);
                ii++;
            }
        }

        return result;
    }

  public ArrayList<Integer> getStickRowIndexes() {
    return mStickyRowIndexes;
  }

  /**
   * Stores a row position as given; sort() and reIndexRows() do not update these values.
   */
  public void addStickyRowIndex(int rowIndex) {
    mStickyRowIndexes.add(rowIndex);
  }

  /**
   * Renumbers every row to its current position; use it after insertions, removals or putRow().
   */
  public void reIndexRows() {
    for (int ii =0; ii<rows.size();ii++){
      DataTableRow currentRow = rows.get(ii);
      currentRow.setRowIndex(ii);
    }
  }

}
