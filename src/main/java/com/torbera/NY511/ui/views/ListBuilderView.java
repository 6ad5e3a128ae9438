package com.torbera.NY511.ui.views;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.Script;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.ConfiguredFormElement;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A list grid view whose rows can be added and deleted, keeping the data and UI synced and a set of configured controls for each row.
 */
public class ListBuilderView extends ListGridView {

	protected static final int DEFAULT_ROW_PADDING = 0;
	/**
	 * Determines if this list is able to have rows added.  Defaults to true unless explicitly set otherwise.
	 */
	protected boolean isAddRowAllowed = true;
	protected int minCardinality = 0;
	protected int maxCardinality = 0;
	
	private ImageButton addButton;

	/**
	 * The original controls that define a row. This is how each row should be created.
	 */
	protected HashMap<String, IFormElement> initialFormControls;
	/**
	 * the interal array of control references for all rows
	 */
	protected ArrayList<ArrayList<ConfiguredFormElement>> rowControlReferences;
	
	/**
	 * The initial row controls copied into a flat list of configured elements, used as templates for each row.
	 */
	private ArrayList<ConfiguredFormElement> flatenedInitialControls;
	/**
	 * lets all extending classes disable add/delete behavior if needed
	 */
	public boolean disableAddDelete = false;
	
	public ListBuilderView(BaseActivity act, Screen screenConfig, int viewID, ScreenHostControl host, boolean hasBasicHeader) {
		super(act, screenConfig, viewID, host, hasBasicHeader);
		rowDeletable = new ArrayList<Boolean>();

		if (host != null && host.getControlConfig() != null) {
			//get the input mask for the min and max card
			String inputMask = host.getControlConfig().getInputMaskString();
			if (inputMask != null && inputMask.length() > 0) {
				// The mask holds "min,max", for example "1,5" gives min 1 and max 5. Any other
				// number of parts leaves both at 0, which means no limit.
				String[] values = inputMask.split(",");
				if (values != null && values.length == 2) {
					try {
						minCardinality = Integer.valueOf(values[0]);
						maxCardinality = Integer.valueOf(values[1]);
					} catch (NumberFormatException e) {
						// Both are reset even when the first value parsed, so a bad mask never
						// leaves a half-applied range.
						minCardinality = 0;
						maxCardinality = 0;
						PyxisLog.w("Pyxis",
								"List Builder's input mask was in the incorrect format.  Defaulting cardinality to 0.");
					}
				}
			}
			
			//check if the max length is 1...if so disable add/delete row functionality
			int maxLength = host.getControlConfig().getMaxLength();
			// A list of length 1 has no add button and no delete menu.
			if (maxLength == 1) {
				disableAddDelete = true;
			}	
		}
	}
	
	@Override
	protected void onPrepareFinish() {
		super.onPrepareFinish();
		//build the blank datatable if applicable
		DataTable emptyDT = new DataTable();
		// Only add screens start with an empty table: one column per configured control name, then
		// one row, or two when the basic header is on.
		if (isParentFormType(Enums.EScreenType.ADD)) {
			ViewConfig vConfig = getCurrentViewConfig();
			if (vConfig != null) {
				ArrayConfigCollection<Control> controls = vConfig.getControls();
				if (controls != null) {
					for (Control currentControl : controls) {
						DataTableColumn column = emptyDT.newColumn();
						column.setName(currentControl.getControlName());
					}
				}
			}
		}
		
		
		if (isParentFormType(Enums.EScreenType.ADD)) {
			updateData(emptyDT);
		}
		
		if (isParentFormType(Enums.EScreenType.ADD)) {
			addNewRow();
			
			//see if basic header is turned on, if so throw one more row up there
			if (hasBasicHeadersEnabled()) {
				// The second row is added with the basic header on.
				addNewRow();
			}
		}
	}
	
	private boolean isParentFormType(Enums.EScreenType form) {
		return (host != null) && (host.getParentDataView() != null) && (host.getParentDataView().getScreenConfig() != null) &&
				(host.getParentDataView().getScreenConfig().getScreenType() == form);
	}
	
	@Override
	protected void addTitleView() {
		super.addTitleView();
		//now make the button
		if (!disableAddDelete) {
			this.addButton = new ImageButton(activity);
			this.addButton.setId(titleButtonID);
			this.addButton.setBackgroundResource(android.R.drawable.btn_default_small);
			
			//anchor the title layout to the button
			if (titleBannerImageView != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)titleBannerImageView.getLayoutParams();
				// The banner and label are lined up with the button while it is shown;
				// setAddRowAllowed moves these anchors to the label when the button is removed.
				p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
			}
			
			if (titleLabel != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)titleLabel.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_TOP, titleButtonID);
				p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
			}
			
			this.addButton.setImageResource(R.drawable.ic_menu_add);
			this.addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addNewRow();
				}
			});
			//need to add the button to the view here
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// This height is in pixels, not dp.
			buttonLayoutParams.height = 50;
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addButton.setLayoutParams(buttonLayoutParams);
			titleView.addView(this.addButton);
		}
		
	}
	
	
	
	@Override
	public synchronized void updateData(DataTable table) {
		// The base view gets a deep copy of the table, and that copy is what the adapter and the
		// row controls from here on are built on.
		DataTable copiedTable = table.deepCopy();
		if (rowDeletable != null) {
			rowDeletable.clear();
		}
		
		
		
		super.updateData(copiedTable);
		//build the controls references
		if (initialFormControls != null) {
			// Row references are rebuilt only once the template controls are known;
			// setInitialRowControls builds them when the data came first.
			rowControlReferences = new ArrayList<ArrayList<ConfiguredFormElement>>();
			//build the inital row references list
			if (dataTableAdapter.getRows() != null && dataTableAdapter.getRows().size() > 0) {
				buildAllRowControlReferences(dataTableAdapter.getRows(), true);
			}
		}
		
		//we just restocked the list, so recheck the max cardinality and disable add button if needed
		if (dataTableAdapter.getCount() >= maxCardinality && maxCardinality != 0) {
			setAddRowAllowed(false);
		}
		
		if (host != null && host instanceof ListBuilderControl) {
			//finally set the state of linked model if needed
			((ListBuilderControl) host).setParentContextAsControlValue();
		}
		
		
	}
	
	public void addNewRow() {
		if (isAddRowAllowed && !disableAddDelete) {
			runOnWillAddScript();
		} else {
			PyxisLog.w("Pyxis", "Adding rows is set to not be allowed.");
		}
	}
	
	//method for the pre add delegate to call back into when done
	public void executeAddRowLogic() {
		this.executeAddRowLogic(false);
	}
	
	public void executeAddRowLogic(boolean suppressScript) {
		//before adding a new row we should to see if we have to ensure current ripple values of a previous row are persisted
		updateCurrentFocusBindingValues();
		// stopUpdateAdapter stays true while the adapter, rowDeletable and rowControlReferences
		// grow, and is cleared only after all three have the new row.
		stopUpdateAdapter = true;
		DataTableRow newRow = dataTableAdapter.addNewRow();
		// rowDeletable is kept one entry per adapter row, and deleteRow removes the same index
		// from both.
		rowDeletable.add(true);
		// The list is told about the change before the row's controls are built.
		notifyDataSetChanged();
		
		if (newRow != null && initialFormControls != null) {
			buildRowConfigureReference(newRow);
		}
		
		stopUpdateAdapter = false;
		
		//if the row count reached the max, disable the add button
		if (dataTableAdapter.getCount() >= maxCardinality && maxCardinality != 0) {
			setAddRowAllowed(false);
		}
		
		if (!suppressScript) {
			// The row-added script runs last, after the add button may already have been turned
			// off.
			runOnAddedScript();
		}
	}
	
	/**
	 * Call this before adding a row to ensure we grab the current active binding value and persist to our local data table.
	 * <p>
	 * Scenario:
	 * </p>
	 * <ol>
	 * <li>Tap binding control</li>
	 * <li>Change the value of the binding</li>
	 * <li>Tap the add row button</li>
	 * <li>The last row tapped is refreshed as its going to lose focus, but we never directly persisted the value of the binding we entered, so we have to force grab it.</li>
	 * </ol>
	 */
	public void updateCurrentFocusBindingValues() {
		final Class<ListExplodingRowView> clazz     = ListExplodingRowView.class;
		View focusedControl = activity.getCurrentFocus();
		
		ViewParent foundView = Utilities.getParent(clazz, focusedControl);
		// Only a focused control inside a list row has values to store; otherwise nothing is done.
		if (foundView != null && foundView instanceof ListExplodingRowView) {
			ListExplodingRowView selectedRow = (ListExplodingRowView) foundView;
			selectedRow.updateAdapterValues();
		}
	}
	
	private void runOnAddedScript() {
		//run on row was added
		ViewConfig currentViewConfig = getCurrentViewConfig();
		if (currentViewConfig != null)
		{
			Script script = currentViewConfig.getOnRowWasAddedScript();
			LuaScriptEngine.getInstance().runScript(script, this, null, null);
		}
	}
	
	private void runOnWillAddScript() {
		//run on row will be added
		ViewConfig currentViewConfig = getCurrentViewConfig();
		if (currentViewConfig != null)
		{
			Script script = currentViewConfig.getOnRowWillAddScript();
			//the runnable acts as a callback into android from the lua script; if the script did not run, add the row directly.
			boolean wasAdded = LuaScriptEngine.getInstance().runScript(script, this, null, new Runnable() {
				public void run() {
					executeAddRowLogic();
				}
			});
			if (!wasAdded) {
				executeAddRowLogic();
			}
		}
	}
	
	/**
	 * This uses an invert policy.  Let script decide to delete or not by calling back into yes or no.
	 * @param runnable the delete logic to run
	 */
	public void runOnWillDeleteScript(final Runnable runnable) {
		//run on row will be deleted
		ViewConfig currentViewConfig = getCurrentViewConfig();
		if (currentViewConfig != null)
		{
			Script script = currentViewConfig.getOnRowWillDeleteScript();
			// Same contract as adding: the script calls the runnable to allow the delete, and a
			// script that did not run deletes directly. With no view config, nothing is deleted.
			boolean wasAdded = LuaScriptEngine.getInstance().runScript(script, this, null, runnable);
			if (!wasAdded) {
				runnable.run();
			}
		}
	}
	
	public void runOnDeletedScript() {
		//run on row was deleted
		ViewConfig currentViewConfig = getCurrentViewConfig();
		if (currentViewConfig != null)
		{
			Script script = currentViewConfig.getOnRowWasDeletedScript();
			LuaScriptEngine.getInstance().runScript(script, this, null, null);
		}
	}
	
	@Override
	public RelativeLayout getTitleView() {
		return titleView;
	}
	
	public void addDeleteMenu(ContextMenu menu) {
		final Class<ListExplodingRowView> clazz     = ListExplodingRowView.class;
		View currentSelected = activity.getCurrentFocus();
		
		ViewParent foundView = Utilities.getParent(clazz, currentSelected);
		if (foundView != null && foundView instanceof ListExplodingRowView) {
			ListExplodingRowView selectedRow = (ListExplodingRowView) foundView;
			addDeleteMenu(menu, selectedRow);
		} else if (foundView == null && currentSelected instanceof ListExplodingRowView) {
			ListExplodingRowView selectedRow = (ListExplodingRowView) currentSelected;
			addDeleteMenu(menu, selectedRow);
		}
	}
	
	private void addDeleteMenu(ContextMenu menu, ListExplodingRowView selectedRow) {
		
		//check if we can show the delete menu
		if ((selectedRow.position < rowDeletable.size() && rowDeletable.get(selectedRow.position) == false) || disableAddDelete) {
			PyxisLog.w("Pyxis", "Row is set as un-deletable.");
		} else {
			//define the menu items to return
			SystemMenuItem menuToAdd = new SystemMenuItem(
					Enums.EMenuCommand.COMMAND_DELETE_LIST_BUILDER_ROW, activity.getString(R.string.list_builder_delete)) {
		        @Override
		        public void run() {
		       		selectedRow.deleteMe();
		       	}
			};
			activity.menuController.addMenuItem(menu, menuToAdd);
		}
	}
	
	public void deleteRow(final int position) {
		//keep both the adapter and the list that tracks deletable synced, latter of which is not bound by the adapter.
		if (position < rowDeletable.size()) {
			Boolean value = rowDeletable.get(position);
			if ((value == false) || disableAddDelete) {
				PyxisLog.w("Pyxis", "Row is set as un-deletable.");
				return;
			}
		}
		
		//if the row is on screen, let it delete itself
		if (adapterView != null) {
			// A row that is on screen deletes itself and the method stops here. Only rows that are
			// off screen take the script path below.
			int numberOfChildren = adapterView.getChildCount();
			for (int ii = 0; ii < numberOfChildren; ii++) {
				View currentView = adapterView.getChildAt(ii);
				if (currentView != null && currentView instanceof ListExplodingRowView) {
					if (((ListExplodingRowView) currentView).position == position) {
						((ListExplodingRowView) currentView).deleteMe();
						return;
					}
				}
			}
		}
		
		runOnWillDeleteScript(new Runnable() {
			public void run() {
				final Class<ListExplodingRowView> clazz     = ListExplodingRowView.class;
				View currentFocus = activity.getCurrentFocus();
				
				ViewParent foundView = Utilities.getParent(clazz, currentFocus);
				ListExplodingRowView selectedRow = null;
				if (foundView != null && foundView instanceof ListExplodingRowView) {
					selectedRow = (ListExplodingRowView) foundView;
				}
				//instead of calling a full update, we will just remove the row from the adapter and tell the controller that it needs to update
				if (dataTableAdapter != null) {
					stopUpdateAdapter = true;
					if (selectedRow != null) {
						selectedRow.setStopUpdateAdapterOnControls(true);
					}
					// The focused row's controls stop updating the adapter before its item is
					// removed.
					dataTableAdapter.removeItemAt(position);
					// With an int argument this removes by index, not by value, so it stays in
					// step with removeItemAt above.
					rowDeletable.remove(position);
					stopUpdateAdapter = false;
					notifyDataSetChanged();
				}
				//still need to remove the data ref
				removeRowControlReference(position);
				// The row-deleted script runs only after the adapter, rowDeletable and the
				// references have all dropped the row.
				runOnDeletedScript();
			}
		});
	}
	
	public void removeRowControlReference(int position) {
		rowControlReferences.remove(position);
	}
	
	public boolean isRowDeletable(int position) {
		// Unlike setRowDeletable, this does not check the range; a position past the end throws
		// IndexOutOfBoundsException.
		Boolean value = rowDeletable.get(position);
		if (value != null) {
			return value;
		}
		return false;
	}
	
	public void setRowDeletable(boolean deletable, int position) {
		// Positions out of range are ignored.
		if (position < rowDeletable.size() ) {
			rowDeletable.set(position, new Boolean(deletable));
		}
		
	}
	
	public void setAllRowsDeletable(boolean deletable) {
		for (int ii = 0; ii < rowDeletable.size(); ii++) {
			rowDeletable.set(ii, new Boolean(deletable));
		}
	}

	public boolean isAddRowAllowed() {
		return isAddRowAllowed;
	}

	public void setAddRowAllowed(boolean value) {
		//when turning this toggle off, remove the add button from the title; when turning it on, put it back
		if (isAddRowAllowed == true && value == false) {
			//anchor the title layout to the label
			if (titleBannerImageView != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)titleBannerImageView.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabelID);
			}
			
			if (titleLabel != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)titleLabel.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_TOP, titleLabelID);
				p.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabelID);
			}
			titleView.removeView(this.addButton);
			// The parent view is laid out again so the title takes its new height without the
			// button.
			host.getParentDataView().relayout();
		} else if (isAddRowAllowed == false && value == true) {
			//anchor the title layout to the button
			if (titleBannerImageView != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)titleBannerImageView.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
			}
			
			if (titleLabel != null) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)titleLabel.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_TOP, titleButtonID);
				p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
			}
			titleView.addView(this.addButton);
			host.getParentDataView().relayout();
		}
		isAddRowAllowed = value;
	}
	
	public void setInitialRowControls(HashMap<String, IFormElement> hashMap) {
		this.initialFormControls = hashMap;
		ArrayList<IDataTableRow> rows = dataTableAdapter.getRows();
		// References are built here only if updateData has not built them yet and rows already
		// exist.
		if (this.rowControlReferences == null && rows != null && rows.size() > 0) {
			//create the references list if it has not been built yet
			this.rowControlReferences = new ArrayList<ArrayList<ConfiguredFormElement>>();
			buildAllRowControlReferences(rows, false);
		}
	}
	
	public ArrayList<ArrayList<ConfiguredFormElement>> getRowControlReferences() {
		return this.rowControlReferences;
	}
	
	/**
	 * This actually clones all of the initial controls passed in via setInitialRowControls, then bind those references to the data table.
	 * @param arrayList the rows to build references for
	 * @param addRowDeletable unused
	 */
	private void buildAllRowControlReferences(ArrayList<IDataTableRow> arrayList, boolean addRowDeletable) {
		// The templates are rebuilt from initialFormControls each time, so
		// buildRowConfigureReference always reads the current set.
		flatenedInitialControls = flatenInitialControls();
		
		for (int ii = 0; ii < arrayList.size(); ii++) {
			// The addRowDeletable flag is not read; one deletable entry is always appended per
			// row.
			rowDeletable.add(true);
			if (initialFormControls != null) {
				//build reference for existing row
				IDataTableRow currentRow = arrayList.get(ii);
				buildRowConfigureReference(currentRow);
			}
		}
	}
	
	/**
	 * Copies all of the initial row controls into a flat list of configured elements.
	 */
	private ArrayList<ConfiguredFormElement> flatenInitialControls() {
		ArrayList<ConfiguredFormElement> result = new ArrayList<ConfiguredFormElement>();
		// Order follows HashMap iteration, not insertion order, but every row uses this same
		// order.
		Iterator<Map.Entry<String, IFormElement>> it = initialFormControls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, IFormElement> currentElement = it.next();
			// Every initial control must be an AbstractFormElement, or the cast throws
			// ClassCastException.
			ConfiguredFormElement newFormState = new ConfiguredFormElement(activity, currentElement.getValue().getControlConfig(), 
					((AbstractFormElement) currentElement.getValue()).getParentDataView(),
					(AbstractFormElement)currentElement.getValue(), null);
			newFormState.setFramePadding(currentElement.getValue().getFramePadding());
			result.add(newFormState);
		}
		return result;
	}
	
	private void buildRowConfigureReference(final IDataTableRow currentRow) {
		ArrayList<ConfiguredFormElement> rowConfiguredElements = new ArrayList<ConfiguredFormElement>();
		// Each row gets one element per template, bound to that row's cell with the same control
		// name.
		for (int jj = 0; jj < flatenedInitialControls.size(); jj++) {
			//create a refernce for the initial element
			ConfiguredFormElement currentReference = flatenedInitialControls.get(jj);
			String controlName = currentReference.getControlName();
			//take the row's cell for this control and build the control bound to it
			DataTableCell cellAtJJ = currentRow.cellAtColumn(controlName);
			ConfiguredFormElement newFormState = new ConfiguredFormElement(currentReference.getActivity(), 
					currentReference.getControlConfig(), 
					currentReference.getParentDataView(),
					currentReference, cellAtJJ);
			newFormState.setFramePadding(currentReference.getFramePadding());
			rowConfiguredElements.add(newFormState);
		}
		//now just cache the data
		rowControlReferences.add(rowConfiguredElements);
	}

	public HashMap<String, IFormElement> getInitialRowControls() {
		return initialFormControls;
	}
	
	public ArrayList<ArrayList<ConfiguredFormElement>> getAllRowControls() {
		return rowControlReferences;
	}
	
	public boolean isMinCardinalityMet() {
		// A min of 0 is always met. With min 2, one row is not enough.
		return dataTableAdapter.getCount() >= minCardinality || minCardinality == 0;
	}
}
