/*
 * Lets the user pick one lookup value from a searchable list and writes the choice back to the
 * LookupControl given as mDataControl. Current and original selections start from the control's
 * value. The Save menu item appears only while the list is dirty. save(), also run on every
 * selection change, commits the choice and closes the screen.
 */
package com.torbera.NY511.ui.activity;

import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

public class LookupSearchActivity extends SelectableListActivity {
	private LookupControl mLookupControl;

	/**
	 * Menu item with an empty title that calls save(); getSystemMenuItems offers it only while
	 * isDirty() is true.
	 */
	protected final SystemMenuItem saveSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_SAVE, "") {
		public void run() {
			LookupSearchActivity.this.save();
		}
	};

	/**
	 * A null or empty control value leaves the selections empty; otherwise they hold one entry
	 * mapping the value to its display text. The original map is a copy, so later changes to the
	 * current map leave it unchanged.
	 */
	protected void onCreateSetSelections() {
		mLookupControl = (LookupControl)mDataControl;

		mCurrentSelections = new HashMap<String, String>();
		String currentValue = mLookupControl.getValue();
		if (currentValue != null && currentValue.length() > 0) {
			String valueDisplayName = mLookupControl.getDisplayValue();
			mCurrentSelections.put(currentValue, valueDisplayName);
		}

		mOriginalSelections = new HashMap<String, String>(mCurrentSelections);
	}

	public synchronized void dispose() {
		isDisposed = true;
		mLookupControl = null;
		super.dispose();
	}

	/**
	 * Ignores the menus passed in and returns a new collection for this screenID, ordered by
	 * ScreenID then MenuItemOrder and built through CreateNewCollection(0).
	 */
	public ConfigCollection<MenuConfig> filterConfiguredMenus(ConfigCollection<MenuConfig> menus) {
		String orderBy = "ScreenID,MenuItemOrder";
		ArrayConfigCollection<MenuConfig> assocMenus = new ArrayConfigCollection<MenuConfig>(
				   screenID, "ScreenID", MenuConfig.class, orderBy);
		assocMenus.CreateNewCollection(0);
		return assocMenus;
	}

	/**
	 * Returns an empty map.
	 */
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems() {
		EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems =
				new EnumMap<Enums.EMenuCommand, BaseMenuItem>(Enums.EMenuCommand.class);
		return menuitems;
	}

	public ArrayList<BaseMenuItem> getSystemMenuItems() {
		ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();
		if (isDirty()) {
			systemMenus.add(saveSystemMenu);
		}
		return systemMenus;
	}

	//this is a special save, it does not call its parent's save.
	public void save() {
		String currentValue = null;
		// With no chosen item currentValue stays null, the row check below is skipped, and null is
		// passed to the control.
		NameValuePair item = mView.updateCurrentSelection(mCurrentSelections);

		if (item != null) {
			currentValue = item.getValue();
		}

		// the original value may not have been included in the returned
		// table so make sure to include it
		DataTable currentResult = getRootBaseView().getCurrentContentView().getTable();
		if (currentResult != null)
		{
			// The table is scanned by its ID column; only when no row holds the chosen value is a
			// new row filled with the item's value and name.
			if (currentValue != null && currentValue.length() > 0) {
				int rowCount = currentResult.getRowCount();
				String valueColumnName = getIDColumnName();
				boolean foundCurrentValue = false;
				String itemValue;

				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
				{
					itemValue = currentResult.getColumnValue(valueColumnName, rowIndex);

					if (currentValue.equals(itemValue)) {
						foundCurrentValue = true;
						break;
					}
				}

				if (!foundCurrentValue) {
					String nameColumnName = getNameColumnName();

					int valueColumnIndex = currentResult.getColumnIndex(valueColumnName);
					int nameColumnIndex = currentResult.getColumnIndex(nameColumnName);

					IDataTableRow newRow = currentResult.newRow();

					currentResult.getCell(valueColumnIndex, newRow.getIndex()).setValue(item.getValue());
					currentResult.getCell(nameColumnIndex, newRow.getIndex()).setValue(item.getName());
				}
			}
			// The table is handed to the control before the value is set, so the value always has
			// a matching row.
			mLookupControl.setDataTable(currentResult);
		}

		mLookupControl.setValueInternalWithEvent(currentValue, true);
		finish();
	}

	/**
	 * Any selection change commits immediately and closes the screen.
	 */
	public void selectionChanged() {
		save();
	}

	public boolean isSearchBar() {
		return true;
	}
}
