/*
 * Holds a flat snapshot of one record as parallel arrays of values, column names, labels and image
 * flags, where index i in each array describes the same field. Constructors build it from a table
 * row, from form controls, from another ContextValues trimmed to required fields, or from another
 * ContextValues merged with control values, and may add a primary key entry. Lookups by name scan
 * mColumnNames linearly, then read the other arrays at the found index. Image values are kept as
 * Base64 text and decoded lazily into a soft-reference cache that is neither parcelled nor
 * serialized.
 */
package com.torbera.NY511.datatable;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ContextValues implements Parcelable,IContextValues,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Parallel to mColumnNames, mColumnLabels and mIsImage: the building constructors allocate all
	 * four with one size, and setValue grows all four together.
	 */
	private String[] mValues;
	private String[] mColumnNames;
	private String[] mColumnLabels;
	private boolean[] mIsImage;
	private String mInResponseTo = null;
	/**
	 * -1 until a constructor sets it; the row constructor copies the hosting view position and the
	 * control constructor uses 0.
	 */
	private int mRowIndex = -1;
	/**
	 * Bitmaps decoded by getImage, keyed by value index; soft references let the runtime reclaim
	 * them under memory pressure, after which getImage decodes again.
	 */
	private final HashMap<Integer, SoftReference<Bitmap>> mDecodedImages;
	
	public static final Parcelable.Creator<ContextValues> CREATOR = new Parcelable.Creator<ContextValues>() {
		
		@Override
		public ContextValues createFromParcel(Parcel source) {
			return new ContextValues(source);
		}
		
		@Override
		public ContextValues[] newArray(int size) {
			return new ContextValues[size];
		}
		
		
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misaligns the parcel. The image cache starts empty because bitmaps are never
	 * parcelled.
	 */
	public ContextValues(Parcel source) {
		PyxisLog.i("Pyxis","Creating ContextValues from Parcel");
		
		this.mValues = source.createStringArray();
		this.mColumnNames = source.createStringArray();
		this.mColumnLabels = source.createStringArray();
		this.mIsImage = source.createBooleanArray();
		this.mInResponseTo = source.readString();
		this.mRowIndex = source.readInt();
		
		this.mDecodedImages = new HashMap<Integer, SoftReference<Bitmap>>(0);
	}
	
	/**
	 * With requiredFields, the result has one slot per required name in that order; a name absent
	 * from the table gets itself as label, no image flag, and primaryKeyValue if it equals
	 * primaryKey, otherwise null. Without requiredFields, every table column is copied in table
	 * order and the primary key is appended as one extra slot when the table lacks it, e.g. three
	 * columns plus an absent key give size four.
	 */
	public ContextValues(IDataTableRow row, HashMap<String, String> defaultValues, String primaryKey, String primaryKeyValue, ArrayList<String> requiredFields) {
		int size = 0;
		int i = 0;
		int iValue;
		DataTable dataTable = row.getTable();
		String columnName = null;
		int imageCount = 0;
		boolean appendPrimaryKey = false;

		PyxisLog.i("Pyxis","Creating ContextValues from IDataTableRow");
		
		// Does the row contain a column with the specified primary key column name?
		if (primaryKey != null && primaryKeyValue != null) {
			if (!dataTable.getColumnNames().contains(primaryKey)) {
				// Prepare to append primary key value.
				appendPrimaryKey = true;
			}
		}
		
		if (requiredFields != null) {
			size = requiredFields.size();
		} else {
			size = dataTable.getColumnCount();
			if (appendPrimaryKey) {
				size++;
			}
		}

		this.mValues = new String[size];
		this.mColumnNames = new String[size];
		this.mColumnLabels = new String[size];
		this.mIsImage = new boolean[size];
		
		if (requiredFields != null) {
			while (i < requiredFields.size()) {
				columnName = requiredFields.get(i);
				iValue = dataTable.getColumnIndex(columnName);
				if (iValue < 0) {
					this.mColumnNames[i] = columnName;
					this.mColumnLabels[i] = columnName;
					this.mIsImage[i] = false;
					
					if (primaryKey != null) {
						if (columnName.compareTo(primaryKey) == 0) {
							this.mValues[i] = primaryKeyValue;
						} else {
							this.mValues[i] = null;
						}		
					} else {
						this.mValues[i] = null;
					}
				} else {

					// Column found in the table: copy value, name, label and image flag from
					// column iValue into slot i, filling in defaultValues when the value is empty.
					setProperties(row, dataTable, iValue, i, defaultValues);
				}
				if (this.mIsImage[i]) {
					imageCount++;
				}
				i++;
			}
		} else {
			iValue = 0;
			while (iValue < dataTable.getColumnCount()) {
				// Table index and slot index coincide here because every column is copied in
				// order.
				setProperties(row, dataTable, iValue, iValue, defaultValues);
				if (this.mIsImage[iValue]) {
					imageCount++;
				}
				iValue++;
			}
			if (appendPrimaryKey) {
				// The extra slot exists only when appendPrimaryKey is true, so size - 1 is the
				// slot just past the copied columns.
				this.mValues[size - 1] = primaryKeyValue;
				this.mColumnNames[size - 1] = primaryKey;
				this.mColumnLabels[size - 1] = primaryKey;
				this.mIsImage[size - 1] = false;
			}
		}
		this.mInResponseTo = dataTable.getInResponseTo();
		this.mRowIndex = row.getHostingViewPosition();
		// Capacity hint only; getImage fills the cache on demand.
		this.mDecodedImages = new HashMap<Integer, SoftReference<Bitmap>>(imageCount);
	}
	
	/**
	 * Follows the same layout rules as the row constructor, but values come from form controls
	 * matched by control name, the first match winning. Controls carry no response context, so
	 * mInResponseTo is null and the row index is 0; no default values are applied.
	 */
	public ContextValues(AbstractFormElement[] controls, String primaryKey, String primaryKeyValue, ArrayList<String> requiredFields) {
		int size = 0;
		int i = 0;
		int imageCount = 0;
		String controlName = null;
		AbstractFormElement control = null;
		boolean appendPrimaryKey = false;

		if (requiredFields != null) {
			size = requiredFields.size();
		} else {
			size = controls.length;
			
			// Does the row contain a column with the specified primary key column name?
			if (primaryKey != null && primaryKeyValue != null) {
				appendPrimaryKey = true;
				// Any control already named after the primary key cancels the append.
				for (i = 0; i < controls.length; i++) {
					if (primaryKey.equals(controls[i].getControlName())) {
						appendPrimaryKey = false;
						break;
					}
				}
			}
			if (appendPrimaryKey) {
				size++;
			}
		}
		this.mValues = new String[size];
		this.mColumnNames = new String[size];
		this.mColumnLabels = new String[size];
		this.mIsImage = new boolean[size];
		
		if (requiredFields != null) {
			i = 0;
			while (i < size) {
				controlName = requiredFields.get(i);
				
				control = null;
				// Linear search over all controls for each required name, so the cost grows with
				// required names times controls.
				for (int c = 0; c < controls.length; c++) {
					if (controlName.equals(controls[c].getControlName())) {
						control = controls[c];
						break;
					}
				}
				
				if (control != null) {
					setProperties(control, i);
					if (this.mIsImage[i]) {
						imageCount++;
					}
				} else {
					if (primaryKey != null) {
						if (controlName.compareTo(primaryKey) == 0) {
							this.mValues[i] = primaryKeyValue;
						} else {
							this.mValues[i] = null;
						}		
					} else {
						this.mValues[i] = null;
					}				
					this.mColumnNames[i] = controlName;
					this.mColumnLabels[i] = controlName;
					this.mIsImage[i] = false;	
				}
				i++;
			}
		} else {
			int iValue = 0;
			while (iValue < controls.length) {
				control = controls[iValue];
				setProperties(control, iValue);
				if (this.mIsImage[iValue]) {
					imageCount++;
				}
				iValue++;
			}
			if (appendPrimaryKey) {
				this.mValues[size - 1] = primaryKeyValue;
				this.mColumnNames[size - 1] = primaryKey;
				this.mColumnLabels[size - 1] = primaryKey;
				this.mIsImage[size - 1] = false;
			}
		}
		this.mInResponseTo = null;	
		this.mRowIndex = 0;
		this.mDecodedImages = new HashMap<Integer, SoftReference<Bitmap>>(imageCount);
	}
	
	/**
	 * Copies fields from another ContextValues, either limited to requiredFields in their order or
	 * in full with the primary key appended when source has no such column. Image flags carry
	 * over, but the new object starts with an empty decode cache.
	 */
	public ContextValues(ContextValues source, String primaryKey,
			String primaryKeyValue, ArrayList<String> requiredFields) {
		int size = 0;
		int i = 0;
		String columnName = null;
		int imageCount = 0;
		boolean appendPrimaryKey = false;

		if (requiredFields != null) {
			size = requiredFields.size();
		} else {
			size = source.getValueCount();
			
			// Does the row contain a column with the specified primary key column name?
			if (primaryKey != null && primaryKeyValue != null) {
				if (source.getIndex(primaryKey) < 0) {
					appendPrimaryKey = true;
				}
			}
			if (appendPrimaryKey) {
				size++;
			}
		}
		
		this.mValues = new String[size];
		this.mColumnNames = new String[size];
		this.mColumnLabels = new String[size];
		this.mIsImage = new boolean[size];
		
		if (requiredFields != null) {
			int iValue = 0;
			while (i < size) {
				columnName = requiredFields.get(i);
				// getIndex returns -1 for an unknown name, which sends the name to the placeholder
				// branch.
				iValue = source.getIndex(columnName);
				if (iValue > -1) {
					this.mValues[i] = source.getValue(iValue);
					this.mColumnNames[i] = source.getColumnName(iValue);
					this.mColumnLabels[i] = source.getLabel(iValue);
					this.mIsImage[i] = source.getIsImage(iValue);
				} else {
					if (primaryKey != null) {
						if (columnName.compareTo(primaryKey) == 0) {
							this.mValues[i] = primaryKeyValue;
						} else {
							this.mValues[i] = null;
						}		
					} else {
						this.mValues[i] = null;
					}				
					this.mColumnNames[i] = columnName;
					this.mColumnLabels[i] = columnName;
					this.mIsImage[i] = false;	
				}
				i++;
			}
		} else {
			int columnCount = source.getValueCount();
			for (int c = 0; c < columnCount; c++) {
				this.mValues[c] = source.getValue(c);
				this.mColumnNames[c] = source.getColumnName(c);
				this.mColumnLabels[c] = source.getLabel(c);
				this.mIsImage[c] = source.getIsImage(c);
			}
			if (appendPrimaryKey) {
				this.mValues[size - 1] = primaryKeyValue;
				this.mColumnNames[size - 1] = primaryKey;
				this.mColumnLabels[size - 1] = primaryKey;
				this.mIsImage[size - 1] = false;
			}
		}
		this.mInResponseTo = source.getInResponseTo();
		this.mRowIndex = source.getRowIndex();
		this.mDecodedImages = new HashMap<Integer, SoftReference<Bitmap>>(imageCount);
	}
	
	/**
	 * Starts from source's column names, then adds the names of controls whose IDs appear as keys
	 * in mergeValues; keys that find no control in viewConfig are ignored. For each name, a merged
	 * control supplies the value (looked up by its ID as a string) and the image flag, otherwise
	 * source supplies them. The label comes from source when present, else from the control. A
	 * null source gives only merged columns, a null response context and row index 0.
	 */
	public ContextValues(ContextValues source, HashMap<String, String> mergeValues, ViewConfig viewConfig) {
		ArrayList<String> newColumnNames = new ArrayList<String>();
		HashMap<String, Control> mergeControls = new HashMap<String, Control>();
		
		/*
		 * Fill newColumnNames with column names from source ContextValues.
		 */
		if (source != null) {
			for (String name : source.getAllColumnNames()) {
				newColumnNames.add(name);
			}
		}

		/*
		 * Fill newColumnNames and mergeControls with data from mergeValues, which is 
		 * a list of control IDs and values. Use viewConfig to get the control by ID.
		 */
		if (mergeValues != null && viewConfig != null) {
				
			/*
			 * View Config could contain a number of controls whose names are not in
			 * the column names yet.
			 */
			ArrayConfigCollection<Control> viewControlConfigs = viewConfig.getControls();
			Control mergeControl;
			for (String mergeControlID : mergeValues.keySet()) {
				// Keys are control IDs held as strings; the numeric form is what the control
				// collection is indexed by.
				int controlID = Utilities.IntValue(mergeControlID);
				mergeControl = viewControlConfigs.getItem(controlID);
				if (mergeControl != null) {
					// A control whose name is already in source keeps that column's position
					// instead of being added twice.
					if (!newColumnNames.contains(mergeControl.getControlName())) {
						newColumnNames.add(mergeControl.getControlName());
					}
					mergeControls.put(mergeControl.getControlName(), mergeControl);
				}
			}
		}
		
		int size = newColumnNames.size();
		int i = 0;
		boolean isInSource;
		boolean isInMerge;
		this.mValues = new String[size];
		this.mColumnNames = new String[size];
		this.mColumnLabels = new String[size];
		this.mIsImage = new boolean[size];

		int imageCount = 0;
		for (i = 0; i < size; i++) {
			String controlName = newColumnNames.get(i);
			int iValue;
			
			if (source != null) {
				iValue = source.getIndex(controlName);
			} else {
				iValue = -1;
			}
			
			isInSource = iValue > -1;
			Control controlConfig = null;
			if (mergeControls.containsKey(controlName)) {
				controlConfig = mergeControls.get(controlName);
			} 
			isInMerge = controlConfig != null;
			
			
			// For a name present in both, the merged value overrides the source value.
			mValues[i] = isInMerge ? mergeValues.get(String.valueOf(controlConfig.getID())) : source.getValue(iValue);
			mColumnNames[i] = controlName;
			mColumnLabels[i] = isInSource ? source.getLabel(iValue) : controlConfig.getLabel();
			mIsImage[i] = isInMerge ? (controlConfig.getType() == Enums.EControlType.IMAGE) : source.getIsImage(iValue);
		}
		mInResponseTo = source != null ? source.getInResponseTo() : null;
		mRowIndex = source != null ? source.getRowIndex() : 0;
		mDecodedImages = new HashMap<Integer, SoftReference<Bitmap>>(imageCount);
	}
	
	/**
	 * Fills slot propertyIndex from table column columnIndex. Image columns store the table's
	 * string form of the cell's image, or null when there is no cell; other columns store the
	 * row's text value. A null or empty value is then replaced by the defaultValues entry for the
	 * column name when that key exists.
	 */
	private void setProperties(IDataTableRow row, DataTable dataTable,
			int columnIndex, int propertyIndex, HashMap<String, String> defaultValues) {
				
		String columnName = dataTable.getColumn(columnIndex).getName();	
		
		if (dataTable.getColumn(columnIndex).isImage()) {
			DataTableCell cell = row.cellAtIndex(columnIndex);
			if (cell != null) {
				int iImage = cell.getImageIndex();
				this.mValues[propertyIndex] = dataTable.getImageAsString(iImage);
			} else {
				this.mValues[propertyIndex] = null;
			}
			this.mIsImage[propertyIndex] = true;
		} else {
			this.mValues[propertyIndex] = row.valueAtIndex(columnIndex);
			this.mIsImage[propertyIndex] = false;
		}
		this.mColumnNames[propertyIndex] = columnName;
		this.mColumnLabels[propertyIndex] = dataTable.getColumn(columnIndex).getLabel();
		
		if ((mValues[propertyIndex] == null || mValues[propertyIndex].length() < 1) && defaultValues != null) {
			if (defaultValues.containsKey(columnName)) {
				mValues[propertyIndex] = defaultValues.get(columnName);
			}
		}
	}
	
	/**
	 * Copies value, name and label from a form control; only controls of type IMAGE are flagged as
	 * images.
	 */
	private void setProperties(AbstractFormElement control, int propertyIndex) {		
		this.mValues[propertyIndex] = control.getValue();
		this.mColumnNames[propertyIndex] = control.getControlName();	
		this.mColumnLabels[propertyIndex] = control.getLabel();
		
		if (control.getType() == Enums.EControlType.IMAGE) {
			this.mIsImage[propertyIndex] = true;
		} else {
			this.mIsImage[propertyIndex] = false;
		}
	}
	
	/**
	 * Returns the first slot whose name equals name, or -1 for a null name, no names or no match;
	 * a duplicate name after the first is never found.
	 */
	@Override
	public int getIndex(String name) {
		int i = 0;
		int iOut = -1;
		if (name != null) {
			if (mColumnNames != null) {
				while (i < mColumnNames.length) {
					if (name.equals(mColumnNames[i])) {
						iOut = i;
						break;
					}
					i++;
				}
			}
		}
		return iOut;
	}

	/**
	 * Resolves the name through getIndex and returns null for an unknown name instead of throwing.
	 */
	@Override
	public String getValue(String name) {
		int iOut = getIndex(name);
		String sOut = null;
		
		if (mValues != null) {
			if (iOut > -1 && iOut < mValues.length) {
				sOut = mValues[iOut];
			}
		}
		return sOut;
	}

	/**
	 * Any index outside the array, negatives included, gives null.
	 */
	@Override
	public String getValue(int index) {
		String sOut = null;
		
		if (mValues != null) {
			if (index > -1 && index < mValues.length) {
				sOut = mValues[index];
			}
		}
		return sOut;
	}
	
	@Override
	public String getColumnName(int index) {
		String sOut = null;
		
		if (mColumnNames != null) {
			if (index > -1 && index < mColumnNames.length) {
				sOut = mColumnNames[index];
			}
		}
		return sOut;
	}

	@Override
	public String getLabel(int index) {
		String sOut = null;
		
		if (mColumnLabels != null) {
			if (index > -1 && index < mColumnLabels.length) {
				sOut = mColumnLabels[index];
			}
		}
		return sOut;
	}

	@Override
	public int[] getClickTos() {
		// A snapshot carries no click targets, so this always returns null.
		return null;
	}
	
	/**
	 * False for any index outside the flag array.
	 */
	public boolean getIsImage(int index) {
		boolean bOut = false;
		
		if (this.mIsImage != null) {
			if (index > -1 && index < this.mIsImage.length) {
				bOut = this.mIsImage[index];
			}
		}
		return bOut;
	}
	
	/**
	 * Counts every slot, including an appended primary key and any added by setValue.
	 */
	@Override
	public int getValueCount() {
		return mValues.length;
	}
	
	@Override
	public String getInResponseTo() {
		return mInResponseTo;
	}
	
	public int getRowIndex() {
		return mRowIndex;
	}
	
	/**
	 * For an image slot, returns the cached bitmap while its soft reference still holds one;
	 * otherwise decodes the stored Base64 text and caches the result. Null or empty text gives
	 * null and caches nothing. Non-image slots return null.
	 */
	@Override
	public Bitmap getImage(int index) {
		Bitmap b = null;
		if (this.mIsImage[index]) {
			Integer iKey = new Integer(index);
			SoftReference<Bitmap> ref = this.mDecodedImages.get(iKey);
			if (ref != null) {
				b = ref.get();
			} 
			if (b == null) {
				String base64Image = this.mValues[index];
				if (base64Image != null && base64Image.length() > 0) {
					b = Utilities.decodeImageFromBase64(base64Image);			
					this.mDecodedImages.put(iKey, new SoftReference<Bitmap>(b));
				}
			}
		}
		return b;
	}
	
	@Override
	public String getImageData(int index) {
		String data = null;
		// Returns the stored text only for image slots; other slots give null even when they hold
		// a value.
		if (this.mIsImage[index]) {
			data = this.mValues[index];
		}
		return data;
	}

	/**
	 * Combines every field except the decode cache, so two snapshots with equal contents hash
	 * alike whichever images have been decoded.
	 */
	@Override
	public int hashCode() {
		int hashCode = 1;
		hashCode = 131 * hashCode + (mValues == null ? 0 : getArrayHashCode(mValues));
		hashCode = 131 * hashCode + (mColumnNames == null ? 0 : getArrayHashCode(mColumnNames));
		hashCode = 131 * hashCode + (mColumnLabels == null ? 0 : getArrayHashCode(mColumnLabels));
		hashCode = 131 * hashCode + (mIsImage == null ? 0 : getBooleanArrayHashCode(mIsImage));
		hashCode = 131 * hashCode + (mInResponseTo != null ? mInResponseTo.hashCode() : 0);
		hashCode = 131 * hashCode + mRowIndex;

		return hashCode;
	}

	/**
	 * Order-sensitive: the running hash is multiplied by 131 before each element is added, so
	 * swapping two elements usually changes the result; null elements count as 0.
	 */
	private int getArrayHashCode(Object[] elements) {
		int hashCode = 1;
		for (Object element : elements) {
	    	hashCode = 131 * hashCode + (element == null ? 0 : element.hashCode());
		}
		return hashCode;
	}
	
	private int getBooleanArrayHashCode(boolean[] elements) {
		int hashCode = 1;
		for (boolean element : elements) {
	    	// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
	    	hashCode = 131 * hashCode + (element ? 1231 : 1237);
		}
		return hashCode;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the reads in the Parcel constructor; the decode cache is left out.
		dest.writeStringArray(this.mValues);
		dest.writeStringArray(this.mColumnNames);
		dest.writeStringArray(this.mColumnLabels);
		dest.writeBooleanArray(this.mIsImage);
		dest.writeString(this.mInResponseTo);
		dest.writeInt(this.mRowIndex);
	}
	
	/**
	 * Returns a new ContextValues object limited to the fields required by the
	 * target screen, or holding all values if no fields are required.
	 * 
	 * @param defaultValues not used by this implementation
	 * @param primaryKey name of the primary key
	 * @param primaryKeyValue value of the primary key
	 * @param targetScreenConfig ScreenConfig that the target composite view is hosted by
	 * @return ContextValues with the required and/or existing columns.
	 */
	@Override
	public ContextValues getContextValuesObject(HashMap<String, String> defaultValues, String primaryKey, String primaryKeyValue, Screen targetScreenConfig) {
		ArrayList<String> requiredFields = null;
		// A null screen leaves requiredFields null, so the copy keeps every column.
		if (targetScreenConfig != null) {
			 requiredFields = targetScreenConfig.getAllCompositeRequiredFields();
		}
		if (requiredFields != null) {
			if (requiredFields.size() == 0) {
				requiredFields = null;
			}
		}
		
		return new ContextValues(this, primaryKey, primaryKeyValue, requiredFields);
	}

	/**
	 * Returns the internal array itself, so a caller that writes into it changes this object's
	 * names.
	 */
	public String[] getAllColumnNames() {
		return mColumnNames;
	}

	/**
	 * Overwrites the value of an existing column. An unknown name appends a new slot at the end,
	 * growing all four arrays by one, with the name reused as the label and no image flag; e.g.
	 * with three slots, a new name puts its value at index 3.
	 */
	@Override
	public void setValue(String columnName, String value) {

		int iValue = getIndex(columnName);
		if (mValues != null && iValue > -1 && iValue < mValues.length) {
			mValues[iValue] = value;
		} else {
			int oldLength = mValues.length;
			String[] newArr = new String[mValues.length + 1];
			System.arraycopy(mValues, 0, newArr, 0, mValues.length);
			newArr[mValues.length] = value;
			mValues = newArr;
			mColumnNames = Arrays.copyOf(mColumnNames, oldLength + 1);
			mColumnNames[oldLength] = columnName;
			mColumnLabels = Arrays.copyOf(mColumnLabels, oldLength + 1);
			mColumnLabels[oldLength] = columnName;
			mIsImage = Arrays.copyOf(mIsImage, oldLength + 1);
			mIsImage[oldLength] = false;
		}
	}

	/**
	 * Decoded bitmaps are not serializable; the cache is emptied and getImage decodes again.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		this.mDecodedImages.clear();
		out.defaultWriteObject();
	}

	/**
	 * Same count as getValueCount: the number of slots.
	 */
	@Override
	public int getSize() {
		return mValues.length;
	}
}
