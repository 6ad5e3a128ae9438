package com.torbera.NY511.ui.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.views.IListRow;
import com.torbera.NY511.ui.views.ListGridView;

import java.util.EnumMap;

/**
 * Derived BaseActivity that houses a ListGridView.
 *
 */


public class ListActivity extends BaseActivity
{
	/**
	 * When true, onCreate starts a search as soon as the view exists.
	 */
	protected boolean initiallySearching = false;


	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate must run first; the search below needs baseView, and the cast relies on
		// create() returning a ListGridView.
		super.onCreate(savedInstanceState);
		if (initiallySearching) {
			if (baseView != null)
				((ListGridView)baseView).startSearch();
		}
	}


	
	public synchronized void dispose()
	{
		isDisposed = true;
		super.dispose();
	}
	
	
	public ListGridView create(int initialViewID)
	{
		ListGridView listView = new ListGridView(this, screenConfig, initialViewID, null, false);
		return listView;
	}
	

	
	
	
	/**
	 * Bring together the menu items offered by this activity and any that exist on the current view.
	 * <P>At the end of this effort, the set of menu items will represent everything available
	 * from 1) the activity itself and 2) the current view, if it donates menu items.
	 * @return the combined set of valid menu items.
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems()
	{
		// View-donated items are added last, so for the same command they replace the activity's
		// own item.
		EnumMap<Enums.EMenuCommand, BaseMenuItem> myItems = super.getValidMenuItems();
		
		// Some of the menu items revolve around the child view of this activity.
		if (baseView instanceof IMenuDonor) {
			EnumMap<Enums.EMenuCommand, BaseMenuItem> viewItems = baseView.getValidMenus();
			
			if (viewItems != null)
				myItems.putAll(viewItems);
		}
		
		return myItems;
	}
	




	/**
	 *
	 * <P>Many views derived from ListGridView have ListRow objects (LinearLayout rows that contain data
	 * fields) that want to put something relevant onto context menus.<br>  That logic goes here
	 * since the lower-level ListRow object doesn't have the ability to manipulate this menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		synchronized (this) {
			if (isDisposed)
				return;
		}
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Only list-row targets get a context menu; other views leave it empty.
		if (info.targetView instanceof IListRow) {

			IListRow listRow = (IListRow) info.targetView;
			IDataTableRow contextValues = listRow.getDataRow();
			Screen screenConfig = listRow.getScreenConfig();
			ViewConfig viewConfig = listRow.getViewConfig();
			
			// With no screen config there is no header title.
			String nameColumn = null;
			if (screenConfig != null)
				nameColumn = screenConfig.getEntity().getNameColumn();
			if (nameColumn != null) {
				String nameTag = contextValues.valueAtColumn(nameColumn);
				if (nameTag != null && nameTag.length() > 0)
					menu.setHeaderTitle(nameTag);
			}
			
			// Unlike the form activities, this passes false as the last argument.
			menuController.populateMenuForScreen(screenConfig.getID(), menu, contextValues, viewConfig, false);
		}
	}
	
}
