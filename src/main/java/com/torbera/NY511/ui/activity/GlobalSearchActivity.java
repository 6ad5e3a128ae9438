package com.torbera.NY511.ui.activity;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.views.FormDataView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.IListRow;

/**
 * Derived BaseActivity that houses a FormView for searching.
 *
 */
public class GlobalSearchActivity extends BaseActivity
{
		
	/**
	 * Set by create() and cleared by dispose(); the menu methods assume it is non-null.
	 */
	protected FormView formView = null;
	
	
	/**
	 * isDisposed is set under the lock that onCreateContextMenu checks.
	 */
	public synchronized void dispose()
	{
		isDisposed = true;
		formView = null;
		super.dispose();
	}
	
	/**
	 * Unlike FormActivity, the launching Intent's error extra is not shown here.
	 */
	protected FormView create(int initialViewID)
	{
		formView = new FormView(this, screenConfig, initialViewID, null);
		
		return formView;
	}
	
	protected void initOptionsMenu(Menu menu)
	{
		menuController.setOptionsMenu(menu);
	
		menuController.clearMenu(menu);
		
		menuController.populateMenuForScreen(
				screenConfig.getID(),
				menu,
				formView.getCurrentDataView().getContextValues(),
				formView.getCurrentViewConfig(),
				true);
		
		// Saved so the base class can tell when the options menu must be rebuilt; requires a
		// current data view.
		lastOptionsMenuState = createCurrentStateString();
	}
	
	
	/** Store the last "state" of the context values which were applied to the menu at creation time.
	 * If the state changes (due to Dial or whatever) we can force the menu to recreate itself again.
	 * <P>Also watch current screen status, just like BaseActivity.
	 */
	protected String createCurrentStateString()
	{
		// the activity state gets watched by the base class
		String s = super.createCurrentStateString();
		StringBuilder sb = new StringBuilder();
		// -4 stands for "no data view or no context values", so those cases produce one fixed
		// state string.
		int dataRowCode = -4;
		FormDataView fdv = formView.getCurrentDataView();
		if (fdv != null) {
			IContextValues row = fdv.getContextValues();
			if (row != null)
				dataRowCode = row.hashCode();
		}
		sb.append(s);
		sb.append(":");
		sb.append(dataRowCode);
		return sb.toString();
	}
	

	/**
	 * List rows of the form put their row name and screen menu onto the context menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Returns without building a menu once dispose() has run.
		synchronized (this) {
			if (isDisposed)
				return;
		}
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Only list rows contribute. The title comes from the entity's name column when that value
		// is non-empty.
		if (info != null && info.targetView != null && info.targetView instanceof IListRow) {
			IListRow listRow = (IListRow) info.targetView;
			IDataTableRow contextValues = listRow.getDataRow();
			Screen config = listRow.getScreenConfig();
			ViewConfig viewConfig = listRow.getViewConfig();
			
			String nameColumn = config.getEntity().getNameColumn();
			if (nameColumn != null) {
				String nameTag = contextValues.valueAtColumn(nameColumn);
				if (nameTag != null && nameTag.length() > 0)
					menu.setHeaderTitle(nameTag);
			}
			
			menuController.populateMenuForScreen(config.getID(), menu, contextValues, viewConfig, true);
		}
	}
	
}
