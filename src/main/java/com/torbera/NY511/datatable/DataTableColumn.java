package com.torbera.NY511.datatable;

import com.torbera.NY511.constant.Enums.EWidestValueLocation;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

/** Handle data and functions regarding a column of the data table.
 * Since the data table itself can be modified by drop/merge, these columns are always just an interpretation of column indexes 
 * and column names.
 * @see DataTable
 */
public class DataTableColumn {
	/* constants */
	protected static final char COLUMN_WIDTH_SPACER = 'w';
	/**
	 * The width string read by parseRawWidth has two forms. With a leading 'R', an optional '-'
	 * comes next, then an optional 'H' or 'A', then an optional row index. Without 'R', an
	 * optional '-' is followed by a fixed width, and a width of 0 hides the column.
	 */
	private static final char useRowWidthIndicator = 'R';
	private static final char headerRowIndicator = 'H';
	/* Aggregate is the table's summary row. */
	private static final char aggregateRowIndicator = 'A';
	private static final char rightAlignWidthIndicator = '-';

	/* constants - justification */
	private static final int leftJustification = 0;
	private static final int rightJustification = 2;
	
	/* Types */
	public static final String TYPE_STRING = "String";
	public static final String TYPE_BYTE_ARRAY = "Byte[]";
			
	/* properties: */
	private DataTable mTable;
	private final int mIndex;
	private String mName;
	private String mLabel;
	private String mDataType;
	private int mClickTo;
	private String mRawWidth;

	/* parsed column width values. These are populated by invoking parseRawWidth(). */
	private int mJustification; /* read outside from getJustification() */
	private EWidestValueLocation mWidestValueLocation; /* internally used */
	private int mRowIndexOrWidth; /* If 'mWidestValueLocation' is set to FIXEDWIDTH, this represents fixed width. Otherwise this represents
		row index, if it is a context column. */
	private String mAggregateValue;
	
	/* constructor */
	/* for dynamic added columns */
	public DataTableColumn(DataTable table, int index) {
		super();
		
		mTable = table;
		mIndex = index;
		mJustification = leftJustification;
		mWidestValueLocation = EWidestValueLocation.CONTEXT;
		// A row index of -1 means no widest-value row is known, so getWidestValue returns null
		// until parseRawWidth sets one.
		mRowIndexOrWidth = -1;
	}
	
	/* constructor */
	public DataTableColumn(DataTable table, int index, String name, String label, String dataType, int clickTo, String rawWidth,
			String aggregateValue, int justification, EWidestValueLocation widestValueLocation, int rowIndex) {
		super();
		
		mTable = table;
		mIndex = index;
		mName = name;
		mLabel = label;
		mDataType = dataType;
		mClickTo = clickTo;
		mRawWidth = rawWidth; 
		mAggregateValue = aggregateValue;
		
		mJustification = justification;
		mWidestValueLocation = widestValueLocation;
		mRowIndexOrWidth = rowIndex;
	}

	public DataTableColumn deepCopy(DataTable newTable) {
		// The parsed fields are copied along with the raw width, so the copy needs no second
		// parseRawWidth call. Only the owning table changes.
		DataTableColumn result = new DataTableColumn(newTable, getIndex(), mName, mLabel, mDataType, mClickTo, mRawWidth, mAggregateValue, 
				mJustification, mWidestValueLocation, mRowIndexOrWidth
		);
		
		return result;
	}
	
	/**
	 * @return the Index
	 */
	public int getIndex() {
		return mIndex;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String value) {
		this.mName = value;
		// The name lookup in a detached column (null table) is not updated. It has to be pushed to
		// the table once one is attached.
		if (mTable != null) {
			mTable.updateColumnNames(value, mIndex);
		}
	}

	public String getLabel() {
		return this.mLabel;
	}

	public void setLabel(String value) {
		this.mLabel = value;
	}

	public String getDataType() {
		return this.mDataType;
	}

	public void setDataType(String value) {
		this.mDataType = value;
	}

	public int getClickTo() {
		return this.mClickTo;
	}

	public void setClickTo(int intValue) {
		this.mClickTo = intValue;
	}
	
	public void setRawWidth(String value) {
		this.mRawWidth = value;
	}

	public void setAggregateValue(String value) {
		this.mAggregateValue = value;
	}

	public boolean isImage() {
		return mDataType == null ? false : mDataType.equals(DataTableColumn.TYPE_BYTE_ARRAY);
	}
	
	public boolean isHidden() {
		/* this is set to fixed width but the value is 0. (Refer to parseRawWidth() to understand how mRowIndexOrWidth is used by
		 * this implementation) */
		return mWidestValueLocation == EWidestValueLocation.FIXEDWIDTH && mRowIndexOrWidth == 0;
	}
	
	/** Return whether a column's width is auto-adjustable (non fixed-width).
	 *
	 */
	public boolean isAutoAdjust() {
		return (mWidestValueLocation != EWidestValueLocation.FIXEDWIDTH);
	}

	/** Return the column's value justification.
	 * 
	 */
	public int getJustification() {
		return mJustification;
	}


	/** Return the widest string value of this column.
	 * @return The widest string value among all string values under the same column, if this is an auto-adjust column,
	 * 		"null" if this column is fixed-width, or non-auto-adjust column.
	 * @see #parseRawWidth(int)
	 * @see #isAutoAdjust()
	 */
	public String getWidestValue() {
		String widest = null;
		// For an image column only the header label is returned; cell contents are never offered
		// as the widest value.
		if (!isImage() || mWidestValueLocation == EWidestValueLocation.HEADER) {
			switch (mWidestValueLocation) {
			case HEADER:
				widest = mLabel;
				break;
			case AGGREGATE:
				/* This is aggregate. Obtain the string value. */
				widest = mTable.getCellValue(mIndex, mTable.getRowCount() - 1);
				break;
			case CONTEXT:
				if (mRowIndexOrWidth != -1) {
					widest = mTable.getCell(mIndex, mRowIndexOrWidth).getValue();
				}
				break;
			default:
				break;
			}
		}
		return widest;
	}

	/** Return the variable-width column's row index where the widest string value is among all the values under this column. 
	 * @return The row index where the widest string value is among all the values under this column. -1, if this is
	 * 		a fixed-width column.
	 * @see #isAutoAdjust()
	 */
	public int getWidestValueRowIndex( ) {
		return mWidestValueLocation != EWidestValueLocation.FIXEDWIDTH ? mRowIndexOrWidth : -1;
	}

	/** Return the fixed-width column's fixed column width.
	 * @return The fixed column width, if this is a fixed-width column, '-1' if it's not a fixed-width column.
	 * @see #isHidden()
	 */
	public int getFixedWidth() {
		return mWidestValueLocation == EWidestValueLocation.FIXEDWIDTH ? mRowIndexOrWidth : -1;
	}

	/** Parse the raw column width string representation into parts: column's width attribute
	 * 
	 * @param rowCount - the length of the data table. If it is smaller than 1, a variable-width column without a header or
	 * 		aggregate indicator obtains its value from the column header.
	 */
	public void parseRawWidth(int rowCount) {
		// No field is reset before parsing. An empty string keeps the current settings, and a
		// right justification from an earlier call survives a later call without '-'.
		if (mRawWidth == null || mRawWidth.length() == 0) return;
		
		char firstChar = mRawWidth.charAt(0);
		if (firstChar == useRowWidthIndicator) {
			/* R prefix cases */
			String unparsedString = mRawWidth.substring(1);
			/* "RHxx", "RAxx", or "Rx"; "R-..." for right-justification. */
			
			/* first check the right-justification indicator since it is first letter */
			firstChar = unparsedString.length() > 0 ? unparsedString.charAt(0) : '\0';
			if (firstChar == rightAlignWidthIndicator) {
				mJustification = rightJustification;
				unparsedString = unparsedString.substring(1);
				if (unparsedString.length() > 0) {
					firstChar = unparsedString.charAt(0);
				}
				else {
					firstChar = '\0';
				}
			}
			/* second, see whether it's non-variable length indicator */
			if (firstChar == headerRowIndicator) {
				mWidestValueLocation = EWidestValueLocation.HEADER;
				/* "RH..." */
				unparsedString = unparsedString.substring(1);
			}
			/* the widest value is taken from the aggregate (summary) row */
			else if (firstChar == aggregateRowIndicator) {
				mWidestValueLocation = EWidestValueLocation.AGGREGATE;
				/* "RA..." */
				unparsedString = unparsedString.substring(1);
			}
			else if (rowCount < 1) {
				mWidestValueLocation = EWidestValueLocation.HEADER;
			}
			else {
				/* Only "R", optionally followed by a row index. */
				mWidestValueLocation = EWidestValueLocation.CONTEXT;
			}
			
			// The suffix is ignored when the table has no rows, which leaves the row index at -1.
			if (unparsedString.length() > 0 && rowCount > 0) {
				/* There is an R suffix attached. */
				int originalRowValue = Utilities.IntValue(unparsedString);
				int stickyRowOffset = 0;
				
				/* Row index needs to be adjusted based on the number of 'stick' rows. */
				ArrayList<Integer> stickyRows = mTable.getStickRowIndexes();
				if (stickyRows != null) {
					for (Integer currentRowIndex : stickyRows) {
						if (currentRowIndex < originalRowValue) stickyRowOffset++;
					}
				}
				
				mRowIndexOrWidth = originalRowValue - stickyRowOffset;
			}
			else {
				/* there is no integer attached */
				mRowIndexOrWidth = -1;
			}
		}
		else {
			/* No row indicator: it must be a fixed width column. */
			String unparsedString = mRawWidth;
			
			/* This column is fixed width. */
			mWidestValueLocation = EWidestValueLocation.FIXEDWIDTH;
			
			/* first check right/left justification indicator */
			if (firstChar == rightAlignWidthIndicator) {
				mJustification = rightJustification;
				unparsedString = unparsedString.substring(1);
			}
			/* and there is your column width */
			mRowIndexOrWidth = Utilities.IntValue(unparsedString);
		}
	}
	
	/** Hash code computed based on column properties. This is solely to comply with equals() and hashCode() contract put up by
	 * java.lang.Object.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mIndex;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
		result = prime * result + ((mDataType == null) ? 0 : mDataType.hashCode());
		result = prime * result + mClickTo;
		result = prime * result + ((mRawWidth == null) ? 0 : mRawWidth.hashCode());
		result = prime * result + ((mAggregateValue == null) ? 0 : mAggregateValue.hashCode());
		result = prime * result + mJustification;
		// CONTEXT and FIXEDWIDTH both hash as 0. That stays consistent with equals, which compares
		// the enum directly.
		result = prime
				* result
				+ ((mWidestValueLocation == EWidestValueLocation.AGGREGATE) ? 2 : (mWidestValueLocation == EWidestValueLocation.HEADER) ? 1 : 0);
		result = prime * result + mRowIndexOrWidth;
		return result;
	}

	/** Equals()s computed based on all column properties. This is solely to comply with equals() and hashCode() contract put up by
	 * java.lang.Object.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DataTableColumn))
			return false;
		DataTableColumn other = (DataTableColumn) obj;
		if (mIndex != other.mIndex)
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mLabel == null) {
			if (other.mLabel != null)
				return false;
		} else if (!mLabel.equals(other.mLabel))
			return false;
		if (mDataType == null) {
			if (other.mDataType != null)
				return false;
		} else if (!mDataType.equals(other.mDataType))
			return false;
		if (mClickTo != other.mClickTo)
			return false;
		if (mRawWidth == null) {
			if (other.mRawWidth != null)
				return false;
		} else if (!mRawWidth.equals(other.mRawWidth))
			return false;
		if (mAggregateValue == null) {
			if (other.mAggregateValue != null)
				return false;
		} else if (!mAggregateValue.equals(other.mAggregateValue))
			return false;
		if (mJustification != other.mJustification)
			return false;
		if (mWidestValueLocation != other.mWidestValueLocation)
			return false;
		if (mRowIndexOrWidth != other.mRowIndexOrWidth)
			return false;
		return true;
	}

	/**
	 * This must be called when the column moves to another table. Otherwise setName and
	 * getWidestValue keep acting on the old table.
	 */
	public void updateTable(DataTable table) {
		this.mTable = table;
	}
}
