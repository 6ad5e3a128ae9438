package com.torbera.NY511.ui.activity;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torbera.NY511.common.User;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.Script;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.scripting.IScriptEngine;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.controls.AssociationControl;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FindView;
import com.torbera.NY511.ui.views.IFindResultsView;
import com.torbera.NY511.ui.views.IFormView;
import com.torbera.NY511.util.PyxisLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Collects find parameters from a form, then either shows the results on a target screen or hands
 * the parameters back to the calling association list.
 */
public class FindActivity extends BaseActivity implements IFormActivity
{
    /**
     * Marks the back screen and view ids as unset.
     */
    private static final int INVALID = -1;

    protected int backScreenID = INVALID;

    protected int backViewID = INVALID;

    protected String launchScreenID = null;

    protected final SystemMenuItem clearAll = new SystemMenuItem(
            Enums.EMenuCommand.COMMAND_CLEAR_ALL, "")
    {
        @Override
        public void run()
        {
            findView.currentDataView().clearAllFields();
        }
    };
    protected final SystemMenuItem cancel = new SystemMenuItem(
            Enums.EMenuCommand.COMMAND_CANCEL, "")
    {
        @Override
        public void run()
        {
            FindActivity.this.onBackPressed();
        }
    };
    
    @Override
    protected void onResume()
    {
    	markForDeath(false);
        super.onResume();
    }
    
    @Override
    protected void loadDataFromPreviousActivity()
    {
        // The calling activity is read once and then cleared, so later activities never pick up
        // this stale caller.
        BaseView callingView =  ScreenFlowManager.getCallingActivity().getRootBaseView();
        ScreenFlowManager.setCallingActivity(null);
    	if (callingView instanceof IFindResultsView)
    	{
    		mCallingView = callingView;
    		HashMap<String, String> oldParams = mCallingView.getFindParams();
    		if(oldParams != null && !oldParams.isEmpty())
    		{
    			// Only a non-empty map is copied; otherwise findParams keeps its previous value.
    			// The copy keeps later puts here out of the caller's map.
    			findParams = new HashMap<String, String>(oldParams);
    		}
    	}
    	
    	// Runs last so mCallingView and findParams are already set when the base class loads.
    	super.loadDataFromPreviousActivity();
    }
    @Override
    public synchronized void dispose()
    {
    	// Set first, under this lock, so the synchronized checks in the menu callbacks return
    	// false from now on.
    	isDisposed = true;
        findView = null;
        mCallingView = null;
        launchScreenID = null;
    	super.dispose();
    }
    @Override
    public FindView create(int initialViewID)
    {
        findView = new FindView(this, screenConfig, initialViewID, null);
        return findView;
    }

    /**
     * performFind - looks for a find control on the current view, or else a
     * find menu, and runs the find with its target screen and view
     */
    public void performFind()
    {
    	ArrayList<IFormElement> controls = findView.getCurrentDataView()
                .getAllFormControls();

    	// Look for a find button directly on the screen
        if (controls != null)
        {
        	for (IFormElement control : controls)
            {
        		// Lookup and association controls are skipped even when they carry COMMAND_FIND.
        		// The first match wins, and screen controls win over menus.
        		if (control == null
                        || control.getAction() != Enums.EMenuCommand.COMMAND_FIND
                        || control instanceof LookupControl
                        || control instanceof AssociationControl)
                {
                    continue;
                }

                performFind(control.getTargetScreenID(),
                		control.getTargetViewID());
                return;
            }
        }

        // Look for a find button in the menu
        ArrayConfigCollection<MenuConfig> menus = findView.getScreenConfig()
                .getMenus();

        if (menus != null)
        {
        	// If neither a control nor a menu carries COMMAND_FIND, nothing happens.
        	for (Object item : (Iterable) menus)
            {
        		MenuConfig menu = (MenuConfig) item;
        		if (menu == null
                        || menu.getCommandID() != Enums.EMenuCommand.COMMAND_FIND)
                {
                    continue;
                }

                performFind(menu.getTargetScreenID(),
                		menu.getTargetViewID());
                return;
            }
        }
    }

    /**
     * performFind - validates the view, reads the find params from it and
     * shows the results for the given target screen and view
     * 
     * @param targetScreenID
     *            the screen to show the results on
     * @param targetViewID
     *            the view to show the results on
     */
    public void performFind(final int targetScreenID, final int targetViewID)
    {
        // perform form validation
        final String errorMsg = findView.currentDataView().validate();
        // On a validation error no script runs and nothing navigates.
        if (errorMsg != null)
        {
            showToast(errorMsg);
            return;
        }
        final FindView finalFindView = findView;
        
        Script script = this.getCurrentViewConfig().getOnSaveScript();
        
        // Runs after the on-save script completes, or directly when no script was queued.
        Runnable performAfterOnSaveEvent = new Runnable()
		{	
			
			public void run()
			{
				IScriptEngine.ScriptStatus status = LuaScriptEngine.getInstance().getStatus();
				// A script that cancels the save stops the find here.
				if(status != IScriptEngine.ScriptStatus.SaveCancelled)
				{
					// May be null, in which case the FindView and AddTerrFilter keys are not
					// added.
					findParams = getFindParamsFromView();
					if (findParams != null)
					{
						// save the current view id with the search params
						findParams.put("FindView", String.valueOf(findView
								.getCurrentViewID()));
						// also store the user pref for territory filtering
						findParams.put("AddTerrFilter", String.valueOf(User
								.Current().isFindsCrossTerritory()));
					}
		
					// Hashtable rejects null values, so a null recent-item title throws here.
					Hashtable<String, String> extras = new Hashtable<String, String>(1);
					extras
							.put(
									"FindResultsRecentItemTitle",
									findView.getTitleForRecentItemList());
		
					// if our caller is an AssociationListActivity then don't
					// navigate, the calling view runs the find with the new params
					if (((BaseView) mCallingView).getActivity() instanceof AssociationListActivity)
					{
						// hide the keyboard
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// runOnUiThread runs this at once on the UI thread and posts it
								// from any other thread.
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null && getWindow() != null)
								{
									View v = getWindow().peekDecorView();
									if (v != null)
									{
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									}
								}
							}
						});

						// The calling view re-runs its find with the new params, and finish
						// returns to it.
						mCallingView.setFindParams(findParams, true);
						mCallingView.performFind(true);

						finish();
					}
					else if (targetScreenID >= 10)
					{
						// Screen and view ids below 10 count as unset. For example, targetViewID 0
						// falls back to the screen's search result view, and if that is also below
						// 10, the target view's own id is used with UseStickyFinds false.
						ScreenAndView target = new ScreenAndView(targetScreenID,
								targetViewID);
						// if this find has a declared targetViewID then we can try to
						// use that, if not use the default result view for the screen,
						// if there is none then the view of the target
						int searchResultViewID = targetViewID;
						if (searchResultViewID < 10)
						{
							searchResultViewID = target.getScreen()
									.getSearchResultViewID();
						}
						if (searchResultViewID < 10)
						{
							// if we were not able to find a list view to use, then
							// default to the view of the target
							searchResultViewID = target.getView().getID();
		
							// don't persist the find params in this case
							extras.put("UseStickyFinds",
									String.valueOf(false));
						}
						else
						{
							// persist the find params for the result list
							extras.put("UseStickyFinds",
									String.valueOf(true));
						}
		
						// pass along the view id the results are shown on
						extras.put("FIND_LAUNCH:ViewID",
								String.valueOf(searchResultViewID));
		
						ScreenFlowManager.getInstance().navigateToNextScreen(
								targetScreenID, searchResultViewID, extras, null, true,
								findParams);
					}
					else
					{
						// this view has no find target, so log it
						PyxisLog.e("Pyxis", "There was no target screen for the find "
								+ "operation on " + FindActivity.this);
					}
				}
			}
		};
		
		// Returns false when no script was queued; the continuation then runs synchronously on
		// this thread.
		boolean scriptAdded = LuaScriptEngine.getInstance().runScript(script, finalFindView, performAfterOnSaveEvent);
		if(scriptAdded == false)// no script was run, so continue directly
		{
			performAfterOnSaveEvent.run();
		}
    }

    public HashMap<String, String> getFindParamsFromView()
    {
        return findView.currentDataView().getFindParams();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	synchronized (this)
        {
			if (isDisposed)
			{
				return false;
			}
        }
        // The lock guards only the flag check, not the menu work.
        menuController.setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	synchronized (this)
        {
			if (isDisposed)
			{
				return false;
			}
        }
        // Rebuilt on every prepare so the items match the current view and data row.
        menuController.clearMenu(menu);
        menuController.populateMenuForScreen(
                screenConfig.getID(), 
                menu, 
                findView.getDataRow(),
                findView.getCurrentViewConfig(), 
                true);
        return true;
    }

    @Override
    public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems()
    {
        EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems = super
                .getValidMenuItems();
        // EnumMap.put replaces any base item registered under the same command.
        menuitems.put(clearAll.getCommand(), clearAll);
        menuitems.put(cancel.getCommand(), cancel);
        return menuitems;
    }

    @Override
    public AbstractFormElement getFormControlByID(int controlID)
    {
        AbstractFormElement formControl = findView.currentDataView()
                .getFormControlById(controlID);
        return formControl;
    }
    
    @Override
    public IFormView getFormView()
    {
    	return findView;
    }
}
