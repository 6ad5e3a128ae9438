/*
 * Shows a selectable list for editing the selections of an association control.
 * onCreateSetSelections copies the control's selections into a working map and an original map.
 * The view then reports changes into the working map. Configured menus are cut down to refresh
 * plus the first navigation to a find screen. The system menu offers save only while dirty. Save
 * pulls the view state into the working map and checks ordinality through the control, and it
 * writes back and finishes only when that check passes.
 */
package com.torbera.NY511.ui.activity;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.controls.AssociationControl;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.util.PyxisLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * @see AssociationControl
 */
public class AssociationListActivity extends SelectableListActivity {

	// Control for this activity, cast from mDataControl.
	private AssociationControl mAssocationControl;

	
	/**
	 * The empty title means the label comes from elsewhere, and getSystemMenuItems adds this item
	 * only when the list is dirty.
	 */
	protected final SystemMenuItem saveSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_SAVE, "") {
		@Override
		public void run() {
			AssociationListActivity.this.save();
		}
	};

	protected final SystemMenuItem selectAllSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_SELECT_ALL, "") {
		@Override
		public void run() {
			AssociationListActivity.this.setAllSelected(true);
		}
	};
	
	protected final SystemMenuItem clearAllSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_CLEAR_ALL, "") {
		@Override
		public void run() {
			AssociationListActivity.this.setAllSelected(false);
		}
	};
	
	/**
	 * Passing true to requestData asks the view to reload the list data.
	 */
	protected final SystemMenuItem refreshDataScreen = new SystemMenuItem(Enums.EMenuCommand.COMMAND_REFRESH_SCREEN, 's', "", this) {
		@Override
		public void run() {
			mView.requestData(true);
		}
	};

	
	@Override
	public synchronized void dispose() {
		isDisposed = true;
		mAssocationControl = null;
		super.dispose();
	}

	@Override
	protected void onCreateSetSelections() {
		// mDataControl must be an AssociationControl, or this cast throws; later calls use this
		// field.
		mAssocationControl = (AssociationControl) mDataControl;
		
				
		HashMap<String, String> currentSelections = mAssocationControl.getCurrentSelections();
		// A null from the control becomes two empty maps, so later code needs no null checks.
		// Separate copies keep edits to the current map out of the original.
		if (currentSelections != null) {
			mCurrentSelections = new HashMap<String, String>(currentSelections);
			mOriginalSelections = new HashMap<String, String>(currentSelections);
		} else {
			mCurrentSelections = new HashMap<String, String>();
			mOriginalSelections = new HashMap<String, String>();
		}
	}
	
	@Override
	public ConfigCollection<MenuConfig> filterConfiguredMenus(ConfigCollection<MenuConfig> menus) {
		// The new collection is keyed on this screen's ID and ordered by screen, then menu order.
		String orderBy = "ScreenID,MenuItemOrder";
		ArrayConfigCollection<MenuConfig> assocMenus = 
				new ArrayConfigCollection<MenuConfig>(screenID, "ScreenID", MenuConfig.class, orderBy);
		assocMenus.CreateNewCollection(0);
		
		// Only the first navigation item that targets a FIND screen is kept; with two such items,
		// the second is skipped.
		boolean findAdded = false;
		Enums.EMenuCommand command;
		Screen targetScreenConfig;
	     
		for (MenuConfig menuitem : menus) { 
			command = menuitem.getCommandID();
			 switch (command) {
			 	case COMMAND_REFRESH_SCREEN:
			 		assocMenus.put(menuitem);
			 		break;
			 	case COMMAND_NAVIGATION:
			 		targetScreenConfig = null;
			 		try {
			 			targetScreenConfig = 
			 					DBConfig.getInstance().getScreenConfig(menuitem.getTargetScreenID());
					} catch (BadConfigException e) {
						PyxisLog.w("Pyxis", String.format("Bad configuration found for Screen ID %d in association filter.", menuitem.getTargetScreenID()));
					}
			 			
			 		if (targetScreenConfig != null) {
			 			if (targetScreenConfig.getScreenType() == Enums.EScreenType.FIND && !findAdded) {
			 					assocMenus.put(menuitem);
			 					findAdded = true;
			 			}
			 		}
			 		break;
			 	// Every other command is left out of the association screen's menu.
			 	default:
			 		break;
			 	
			 }
		}
		
		return (ConfigCollection<MenuConfig>) assocMenus;
	}
	
	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem>getValidMenuItems() {
		EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(Enums.EMenuCommand.class);
		
		// Refresh is the only configured command this screen accepts.
		menuitems.put(refreshDataScreen.getCommand(), refreshDataScreen);
		
		return menuitems;
		
	}
	
	@Override
	public ArrayList<BaseMenuItem> getSystemMenuItems() {
		ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();
		
		// Save appears first and only when isDirty holds; select-all and clear-all are always
		// offered.
		if (isDirty()) {
			systemMenus.add(saveSystemMenu);
		}
		systemMenus.add(selectAllSystemMenu);
		systemMenus.add(clearAllSystemMenu);

		return systemMenus;
	}
	
	private void setAllSelected(boolean selected) {
		this.mView.setAllSelected(selected);
		// The view changes its rows first, then selectionChanged copies them into the current map.
		selectionChanged();
	}
	
	@Override
	public void save() {
		// The checked state lives in the view, so it is copied in before validation.
		this.mView.updateCurrentSelections(mCurrentSelections);
		// If validation fails, nothing is written to the control and the activity stays open.
		if (validateOrdinality()) {
			mAssocationControl.setCurrentSelections(mCurrentSelections);
			finish();
		}
	}

	@Override
	public void selectionChanged() {
		this.mView.updateCurrentSelections(mCurrentSelections);
		// Save shows only while the selections differ, so the menu is rebuilt on its next show.
		updateOptionsMenu = true;
	}
	
	public boolean validateOrdinality() {
		// The control decides whether the current selections meet its ordinality rules.
		return this.mAssocationControl.validateOrdinality(mCurrentSelections);
	}

	@Override
	public boolean isSearchBar() {
		return false;  // never a search bar for this class
	}
	
}
