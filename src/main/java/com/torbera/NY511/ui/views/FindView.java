package com.torbera.NY511.ui.views;

import android.text.TextUtils;
import android.view.View;

import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.PyxisGestureListener;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.DataControl;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.util.PyxisLog;

import java.util.HashMap;
import java.util.Iterator;

/**
 * BaseView subclass used for Find screens
 * @see BaseView
 */
public class FindView extends BaseView implements IFormView{

	/**
	 * The current FindDataView, where we display the screen and accept input
	 */
	protected FindDataView dataView;
	/**
	 * The results of our find, i.e. the row that was returned by Pyxis Server
	 */
	protected IDataTableRow dataRow;

	/**
	 * The PyxisGestureListener to which we assign the dataView's touchListener, in order to allow scrolling behavior
	 */
	private PyxisGestureListener myDetector;

	/**
	 * Constructor
	 * @param context the current activity
	 * @param screenConfig the Screen config object for this view
	 * @param id the Pyxis ID of the Screen related to this view
	 * @param parent the screen host for this control
	 */
	public FindView(BaseActivity context, Screen screenConfig, int id, ScreenHostControl parent)
	{
		super(context, screenConfig, id, parent);
		// The config is checked only after super() has already received it, so a null config fails
		// here at construction instead of later, when createContentView and updateData read
		// screenConfig.getID().
		if (screenConfig == null)
		{
			throw new NullPointerException("Screen config is null");
		}

		// The listener is created before any content view exists; createContentView attaches it to
		// the data view's touch events and fills its menu items.
		myDetector = new PyxisGestureListener(null);
	}
	
	/**
	 * Clean up resources
	 */
	@Override
	public synchronized void dispose()
	{
		// The flag is set first. The touch listener is detached before the data view is disposed,
		// and the base class cleans up last.
		isDisposed = true;
		if(dataView != null)
		{
			dataView.getContentView().setOnTouchListener(null);
			dataView.dispose();
		}
		dataView = null;
		dataRow = null;
		myDetector = null;
		
		super.dispose();
	}

	/**
	 * Create the content view for this view and prepare the FindDataView
	 */
	@Override
	protected IContentView createContentView(ViewConfig config) {
		dataView = new FindDataView(activity, this, screenConfig, config);
		dataView.setScrollable(true);
		// prepare() runs before the touch listener is attached. The menu shortcuts are built with
		// null context values because no row has been loaded yet.
		dataView.prepare();
		dataView.getContentView().setOnTouchListener(myDetector);
		myDetector.setMenuItems(activity.menuController.getShortcutsForScreen(screenConfig.getID(), null, config));
		return dataView;
	}
	

	/**
	 * Get the dataView on which new data should be updated
	 */
	public FindDataView currentDataView()
	{
		return dataView;
	}
	
	/**
	 * Refresh the data-driven controls and visible screen hosts, then run the load script
	 */
	@Override
	public void requestData(boolean disableControlsForRefresh, HashMap<String, String> oldValues, boolean waitForImagesIncluded)
	{					
		hideRefreshAfterSnapshot();
		ViewConfig viewConfig = getCurrentViewConfig();
		
		//The only controls that actually require the data to be requested at this point are:
		//1. association/autocompletes (for dynamic filtering)
		//2. lookup fields (for dynamic filtering)
		//3. screen hosts
		
		if (viewConfig != null)
		{
			ArrayConfigCollection<Control> controls = viewConfig.getControls();
			for (Iterator<Control> iter = controls.iterator(); iter.hasNext();)
			{
				Control control = iter.next();
				Enums.EControlType ct = control.getType();
				
				// Only associations, lookup edit fields and screen hosts need data at this point.
				// Other control types are left as they are.
				if ((ct == Enums.EControlType.ASSOCIATION) || (ct == Enums.EControlType.EDIT_FIELD && LookupControl.isLookupControl(control)))
				{
					DataControl dataControl = ((DataControl)dataView.getFormControlById(control.getID()));
					dataControl.refreshData(disableControlsForRefresh);
				}
				else if (ct == Enums.EControlType.SCREEN_CONTAINER)
				{
					//refresh the subview if it's visible
					ScreenHostControl shc = (ScreenHostControl)dataView.getFormControlById(control.getID());
					// A host that is missing or hidden (GONE) is skipped and logged rather than
					// refreshed.
					if (shc != null && shc.getVisibility() != View.GONE)
					{
						shc.getBaseView().requestData(disableControlsForRefresh);
					}
					else
					{
						PyxisLog.w("Pyxis", "Screen host was null or not of type base config; skipping refresh");
					}
				}
			}
			// The load script runs only when a view config exists.
			runOnLoadScript();
		}
	}

	/**
	 * Display the first row of the new data table if it matches the current one
	 */
	@Override
	public synchronized void updateData(DataTable dataTable)
	{
		// A table that does not match the current data view's table is ignored. Only row 0 is
		// shown, and the shortcuts are rebuilt from the new context values.
		if (dataView.dataTable.quickEquals(dataTable))
		{
			dataRow = dataTable.getRow(0);
			dataView.updateData(dataRow);
			myDetector.setMenuItems(
					activity.menuController.getShortcutsForScreen(
							screenConfig.getID(),
							dataView.getContextValues(),
							dataView.getViewConfig()));
		}
	}

	/**
	 * Run the view post-display script
	 */
	@Override
	protected void onPrepareFinish()
	{
		super.onPrepareFinish();
		runOnLoadScript();
	}

	/**
	 * Run the view post-display script
	 */
	private void runOnLoadScript() 
	{
		LuaScriptEngine.getInstance().runScript(getCurrentViewConfig().getOnLoadScript(), this, null);
	}
	
	/**
	 * Get the data retrieved by the server
	 */
	public IDataTableRow getDataRow() {
		return dataRow;
	}

	/**
	 * Select the new view
	 */
	@Override
	public synchronized void onViewSelectionChanged(int newConfigID)
	{
		// dataView is switched before the base class handles the change, so currentDataView() and
		// getCurrentDataView() already return the newly selected view.
		dataView = (FindDataView)getContentViewForConfig(newConfigID);
		super.onViewSelectionChanged(newConfigID);
	}

	/**
	 * Called when the display changes
	 */
	@Override
	public void onDisplayChanged()
	{
		super.onDisplayChanged();

		dataView.onDisplayChanged();
	}

	/**
	 * Return the main content view
	 */
	@Override
	public RelativeDataView getCurrentDataView() {
		return dataView;
	}

	/**
	 * Get the value for the entity primary key control on the given view
	 */
	@Override
	public String getCurrentViewEntityPrimaryKeyValue()
	{
		String value = null;
		
		ViewConfig viewConfig = getCurrentViewConfig();
		if (viewConfig != null)
		{
			String aliasName = activity.getEntityPrimaryKey();
			// -1 means no control is named after the primary key alias. Only IDs of 10 or more are
			// looked up, so a missing match returns null.
			int pyxisControlId = -1;
			for (int i = 0; i < viewConfig.getControls().size(); i++)
			{
				Control control = (Control) viewConfig.getControls().getItemAt(i);
				
				if (TextUtils.equals(control.getControlName(), aliasName))
				{
					pyxisControlId = control.getID();
					break;
				}
			}
		
			if (pyxisControlId >= 10)
			{
				// The value of the form control wins. The context values are read only when the
				// view has no form control with that ID.
				FormControl formControl = dataView.getFormControlById(pyxisControlId);
				if (formControl != null)
				{
					return formControl.getValue();
				}

				IContextValues cv = dataView.getContextValues();
				if (cv != null)
				{
					value = cv.getValue(aliasName);
				}
			}
		}
		return value;
	}
	
	/**
	 *  Overridden with no functionality -- FindView will have no search bar
	 */
	@Override
	protected void addSearchView()
	{
		//do nothing here! FindScreen will have no search bar
	}
	
	/**
	 * Build a title describing this search for the recent item list
	 */
	public String getTitleForRecentItemList()
	{
		String recentItemListTitle = "Search for";
		
		HashMap<String, String> params = dataView.getFindParams();
		// A single parameter gives its value with no label, for example "Search for I-90". A null
		// map gives "". An empty map gives just "Search for".
		if (params != null && params.keySet().size() == 1)
		{
			String key = params.keySet().iterator().next();
			if (key != null)
			{
				recentItemListTitle = recentItemListTitle.concat(String.format(" %s", params.get(key)));
			}
		}
		else if (params != null)
		{
			boolean first = true;
			for (String key : params.keySet())
			{
				try
				{
					// With several parameters, only numeric keys that match a control on this view
					// add "label=value". Every entry after the first gets a leading ",", for
					// example "Search for Route=I-90 ,County=Erie". HashMap order decides the
					// sequence.
					int id = Integer.parseInt(key);
					FormControl findControl = dataView.getFormControlById(id);
					String separator = "";
					if (findControl != null)
					{
						if (!first)
						{
							separator = ",";
						}
						recentItemListTitle = recentItemListTitle.concat(String.format(" %s%s=%s", separator, findControl.getLabel(), findControl.getDisplayValue()));
						first = false;
					}
				}
				catch (NumberFormatException e)
				{
					// keys that are not control IDs are skipped
				}
			}
		}
		else
		{
			recentItemListTitle = "";
		}
		
		return recentItemListTitle;
	}
	

	@Override
	public View getFocusChild() {
		// Returns the inner control of the first form control, or null when there are no controls
		// or no data view.
		if (dataView != null)
		{
			if (dataView.getAllFormControls() != null && dataView.getAllFormControls().size() > 0) {
				IFormElement control = (IFormElement) dataView.getAllFormControls().get(0);
				if (control != null)
				{
					return control.getInnerControl();
				}
			}
		}
		return null;
	}	
}
