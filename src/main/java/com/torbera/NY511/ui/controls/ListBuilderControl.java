package com.torbera.NY511.ui.controls;

import com.torbera.NY511.adapter.DataTableAdapter;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.ui.views.ListGridView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;

/**
 * Serializes the list's form-column values into one string and can write the same format back into
 * the rows.
 */
public class ListBuilderControl extends ScreenHostControl{

	public ListBuilderControl(BaseActivity activity, Control controlObject, RelativeDataView parentRelativeDataView){
		super(activity, controlObject, parentRelativeDataView);
	}
	
	/**
	 * This method concatenates the adapter contents together in the following format:
	 * 
	 * ControlID0~Row0Col0Value^Row1Col0Value^Row2Col0Value^Row...ValueN;ControlID1~Row0Col1Value^Row1Col1Value^Row2Col1Value^Row...ValueN;ControlIDN~Row0ColNValue^Row1ColNValue^Row2ColNValue^Row...ValueN
	 * 
	 * The first thing this will check is if the column is a form field or not.  Only form fields will be handled.
	 * 
	 * Important note about missing form fields...
	 * Null values in the adapters back-end cells will be represented as empty strings (RowValue^^Row2Value) as per design.
	 */
	@Override
	public String getValue() {
		// Pass one writes "id~;" for each form column, so columns 3 and 7 give "3~;7~;". Pass two
		// inserts each row's values into those slots.
		StringBuilder returnBuilder = new StringBuilder();
		BaseView mBaseView = getBaseView();
		ViewConfig mViewConfig = mBaseView.getCurrentViewConfig();
		ArrayList<String> formColumnControlNames = new ArrayList<String>();
		
		if(mViewConfig != null){
			ArrayConfigCollection<Control> mControls = mViewConfig.getControls();
			if(mControls != null){
				for(int ii = 0; ii < mControls.size(); ii++){
					Control currControl = (Control) mControls.getItemAt(ii);
					Enums.EControlType controlType = currControl.getType();
					// Collapsible fields and separators hold no row data, so they get no slot.
					if( currControl.getPane() == Enums.EPane.FORM &&
							controlType != Enums.EControlType.COLLAPSIBLE_FIELD &&
							controlType != Enums.EControlType.SEPARATOR){
						returnBuilder.append(currControl.getID());
						returnBuilder.append("~");
						returnBuilder.append(";");
						formColumnControlNames.add(currControl.getControlName());
					}
				}
			}
		}
		
		
		// Drops the trailing separator, so "3~;7~;" becomes "3~;7~" and the last column runs to
		// the end of the string.
		if(returnBuilder.length() > 0)
			returnBuilder.deleteCharAt(returnBuilder.length() - 1); //get rid of last ;
		if(mBaseView instanceof ListGridView){
			ListGridView listView = (ListGridView) mBaseView;
			DataTableAdapter dtAdapter = listView.getDataTableAdapter();
			if(dtAdapter != null){
				ArrayList<IDataTableRow> rows = dtAdapter.getRows();
				if(rows == null || rows.size() <= 0){
					// With no rows the id list is discarded and the result is an empty string, not
					// "3~;7~".
					return "";
				}
				// Rows (a,b) then (c,d) over columns 3 and 7 build "3~a^c;7~b^d".
				for(int jj = 0; jj < rows.size(); jj++){
					IDataTableRow currRow = null;
					// When basic headers are on, row 0 is the header and is never serialized.
					if(jj == 0 && listView.hasBasicHeadersEnabled())
						continue;
					else
						currRow = rows.get(jj);
					// Reset for each row. Within a row, the search moves forward one "~" per
					// column, so columns must be visited in slot order.
					int offsetStart = 0;
					boolean putCaretBefore = false;
					for(int ii = 0; ii < formColumnControlNames.size(); ii++){
						String currColumnName = formColumnControlNames.get(ii);
						offsetStart = returnBuilder.indexOf("~", offsetStart);
						offsetStart++; //always just put our value right after the id~
						boolean notZeroRow = false; //control row can't be included in add
						if(jj != 0)
							notZeroRow = true; //this instead means any row after the first row
						// With headers on, row 1 is the first data row and must not get a leading
						// caret.
						if(listView.hasBasicHeadersEnabled() && jj == 1)
							notZeroRow = false; //headers for the first row shouldn't be included in the add
						// The slot already holds values, so append at the end of this column's
						// segment with a caret. For the last column no ";" follows, and the -1 is
						// handled below.
						if(returnBuilder.indexOf(";") != -1 && returnBuilder.length() > offsetStart && returnBuilder.charAt(offsetStart) != ';'){
								offsetStart = returnBuilder.indexOf(";", offsetStart);
								putCaretBefore = true;
						}
						else if(notZeroRow &&
								returnBuilder.indexOf(";", offsetStart) == offsetStart){
							offsetStart = returnBuilder.indexOf(";", offsetStart);
							putCaretBefore = true;
						}
						else if(notZeroRow && 
								(returnBuilder.length() == offsetStart || returnBuilder.indexOf(";") == -1)){
							offsetStart = returnBuilder.length();
							putCaretBefore = true;
						}
						
						if(offsetStart == -1){
							offsetStart = returnBuilder.length();
						}
						// Null cells become empty strings, so the row count per column stays
						// intact.
						String valToWrite = currRow.getValue(currColumnName);
						if(valToWrite == null)
							valToWrite = "";
						if(putCaretBefore){
							returnBuilder.insert(offsetStart, "^" + valToWrite);
							putCaretBefore = false;
						}
						else{
							returnBuilder.insert(offsetStart, valToWrite);
						}
					}
				}
			}
		}
		
		return returnBuilder.toString();
	}

	/**
	 * Data format should be the same format that is returned by the getValue() call here.  This assumes that only form column data will
	 * be set here.  Any values for non-form columns will be ignored.
	 * 
	 * Format must follow the following pattern...
	 * ControlID0~Row0Col0Value^Row1Col0Value^Row2Col0Value^Row...ValueN;ControlID1~Row0Col1Value^Row1Col1Value^Row2Col1Value^Row...ValueN;ControlIDN~Row0ColNValue^Row1ColNValue^Row2ColNValue^Row...ValueN
	 * 
	 * Empty values are set as empty strings.  For example, Row0^^Row2 will set Row1 of that column to "".
	 */
	@Override
	public void setValue(String data) {
		BaseView baseView = getBaseView();
		if(baseView instanceof ListGridView){
			if(data != null){
				ListGridView listView = (ListGridView) baseView;
				// Held true for the whole update. It is cleared on the format-error return and
				// after the final refresh.
				listView.stopUpdateAdapter = true;
				DataTableAdapter dtAdapter = listView.getDataTableAdapter();
				ViewConfig mViewConfig = baseView.getCurrentViewConfig();
				ArrayConfigCollection<Control> mControls = mViewConfig.getControls();
				String[] controlsSplit = data.split(";"); //each substring should contain 1 column's data
				for(int ii = 0; ii < controlsSplit.length; ii++){
					String[] idAndDataSplit = controlsSplit[ii].split("~", -1);
					// The -1 limit keeps trailing empty strings, so "5~" gives one empty value.
					// Columns handled before a malformed one keep their new values.
					if(idAndDataSplit.length != 2){
						PyxisLog.e("Pyxis", "SetValue for ListBuilder control is in the wrong format.  Cannot split on ~ to ControlID/Row data.");
						listView.stopUpdateAdapter = false;
						return; 
					}
					// "^" is a regex metacharacter and must be escaped. Trailing empty values are
					// kept, so "a^^" writes all three rows.
					String[] rowSplit = idAndDataSplit[1].split("\\^", -1);
					Control currControl = mControls.getItem(Utilities.IntValue(idAndDataSplit[0]));
					String currControlName = currControl.getControlName();
					ArrayList<IDataTableRow> allRows = dtAdapter.getRows();
					int offset = 0;
					// Incoming data never includes the header row, so value 0 goes to row 1.
					if(getBaseView() instanceof ListGridView && ((ListGridView) getBaseView()).hasBasicHeadersEnabled())
						offset = 1; //account for the fact that setValue splitting of currData does not account for header row (so skip processing it)
					for(int jj = 0; jj < rowSplit.length; jj++){ //should match up to the # of rows in the column
						// Fills existing rows in order and adds a row when the data holds more
						// values than the list.
						if(allRows != null && jj + offset < allRows.size() && allRows.get(jj + offset) != null)
							allRows.get(jj + offset).setValue(currControlName, rowSplit[jj]);
						else if (allRows != null){ //array needs more rows
							((ListBuilderView) mBaseView).executeAddRowLogic(true);
							allRows.get(jj + offset).setValue(currControlName, rowSplit[jj]);
						}
					}
				}
				listView.notifyDataSetChanged();
				listView.stopUpdateAdapter = false;
			}
		}
	}
	
	/**
	 * Sets the parent's screenHost control value to be equal to the screenhost control value object.
	 */
	public void setParentContextAsControlValue() {
		// Without a parent context, a new single-row table is created to hold this control's
		// serialized value.
		if(parentDataView != null){
			IContextValues parentContext = parentDataView.getContextValues();
			if(parentContext == null){
				DataTable dt = new DataTable();
				parentContext = new DataTableRow(dt, 0, 0);
			}
			parentContext.setValue(getControlName(), getValue());
			parentDataView.updateData(parentContext);
			parentDataView.includesScreenHostContextValues = true;
		}
	}
	
	/**
	 * Adds a new row to the end of the list builder.
	 */
	public void addNewRow(){
		if(mBaseView instanceof ListBuilderView)
			((ListBuilderView) mBaseView).addNewRow();
	}
	
	/**
	 * Deletes the row at the specified index in the ListBuilder.
	 */
	public void deleteRowAt(int rowNumber){
		if(mBaseView instanceof ListBuilderView)
			((ListBuilderView)mBaseView).deleteRow(rowNumber);
	}
	
	/**
	 * Gets the number of rows in the list builder.
	 */
	public int getRowCount(){
		return ((ListGridView) mBaseView).getRowCount();
	}

	/**
	 * Will check if the current fill-in-all values in the list meet the min cardinality requirement.
	 * Returns true if OK; false otherwise.
	 */
	public boolean isMinCardinalityMet() {
		if(mBaseView instanceof ListBuilderView){
			return ((ListBuilderView)mBaseView).isMinCardinalityMet();
		}
		else{
			return false;
		}
	}

}
