/*
 * Turns a menu selection into either a screen navigation or a data reload of an embedded screen
 * host on the current form. setupMenuItem must run before run: it recreates the extras table,
 * captures the root view's find parameters and, for context menus, disables targets that cannot
 * use the selection. run then builds context values from the selected item and forwards multi-row
 * selections to ScreenFlowManager. It then either feeds a matching ScreenHostControl or navigates
 * with the menu icon attached as a Base64 PNG extra.
 */
package com.torbera.NY511.ui.menus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.FormControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

public class NavigationMenuItem extends BaseMenuItem
{
    /**
     * Recreated empty on every setupMenuItem call, so a table given to setExtras before setup is
     * discarded; run adds the icon extra here and passes the table to navigateToNextScreen.
     */
    protected Hashtable<String, String> mExtras;
    protected HashMap<String,String> findParams; // save here to keep between searches
    private final boolean isContextMenu;
    /**
     * Static, so shared by all instances: the default icon is decoded and encoded once per process
     * and then reused; it stays null, and is retried on the next run, while BaseConfig says no
     * default icon should be shown.
     */
    private static String default_icon_base64String = null;

    public NavigationMenuItem(String title, BaseActivity activity)
    {
        super(com.torbera.NY511.constant.Enums.EMenuCommand.COMMAND_NAVIGATION, title, activity);
        isContextMenu = false;
    }

    public NavigationMenuItem(String title, BaseActivity activity, boolean isContextMenu)
    {
        super(com.torbera.NY511.constant.Enums.EMenuCommand.COMMAND_NAVIGATION, title, activity);
        this.isContextMenu = isContextMenu;
    }

    @Override
    public void setupMenuItem(IContextValues contextValues)
    {
        super.setupMenuItem(contextValues);
        mExtras = new Hashtable<String, String>();
        setPreviousFind();
        // Only context menus get this extra check; other items keep whatever navValid the base
        // setup produced.
        if (isNavigationValid() && isContextMenu) //only need to validate context nav
        {
            Screen targetScreen = getTargetScreenConfig();
            if(targetScreen != null)
            {
                Entity parentEnt = targetScreen.getParentEntity();
                String[] filterFields = targetScreen.getAdditionalColumnID();
                // A LIST or ADD target with no additional column IDs and no parent entity disables
                // the item and marks it as needing no data; if any one condition fails, e.g. a
                // LIST screen with a parent entity, the item stays valid.
                if((filterFields == null || filterFields.length < 1) &&
                   parentEnt == null &&
                   (targetScreen.getScreenType() == Enums.EScreenType.LIST || targetScreen.getScreenType() == Enums.EScreenType.ADD))
                {
                    dataNeeded = false;
                    navValid = false;
                }
            }
            else
            {
                // A target ID with no screen config cannot be navigated to, so the context item is
                // disabled.
                navValid = false;
            }
        }
    }
    
    private void setPreviousFind()
    {
        // Find parameters are read here at setup, not in run, so a search made after setup is not
        // carried along.
        BaseView baseView = mActivity.getRootBaseView();
        if (baseView != null)
        {
            findParams = baseView.getFindParams();
        }
        else
        {
            findParams = null;
        }
    }
    
    @Override
    public void run()
    {
        String primaryKey = mActivity.getEntityPrimaryKey();
        String primaryKeyValue = mActivity.getCurrentViewEntityPrimaryKeyValue();
        ContextValues contextValues = null;
        if(mContextValues != null)
        {
            // Merges the root view's default values, the current entity's primary key name and
            // value, and the target screen config into one ContextValues; it stays null when the
            // item has no context, and navigation then receives null.
            contextValues = mContextValues.getContextValuesObject(mActivity.getRootBaseView().getDefaultValues(), primaryKey, primaryKeyValue, getTargetScreenConfig());
        }
        //special case where mult lines were selected pass the selected rows along with the contextValues
        if(mContextValues instanceof IDataTableRow)
        {
            IDataTableRow row = (IDataTableRow)mContextValues;
            // Stores all rows of a multi-row selection in ScreenFlowManager as calling-view data,
            // alongside the single contextValues object.
            ScreenFlowManager.setCallingViewsData(row.getTableRows());
        }
        
        //Check to see if this is targeted but if we should slip in here for ContextValues.
        if (targetScreenHostID > 0)
        {
            // The host ID only applies when the root view is a FormView whose current data view
            // holds a ScreenHostControl with that ID; in any other case control falls through to
            // normal navigation.
            BaseView baseView = mActivity.getRootBaseView();
            if (baseView instanceof FormView)
            {
                FormView  formView = (FormView )baseView;
                FormControl targetFormControl = formView.getCurrentDataView().getFormControlById(targetScreenHostID);
                if(targetFormControl != null && targetFormControl instanceof ScreenHostControl)
                {
                    ScreenHostControl targetScreenHostControl = (ScreenHostControl)targetFormControl;
                    if ((new ScreenAndView(targetScreenID, targetViewID)) != null)
                    {
                        targetScreenHostControl.setRequestContextValues(contextValues);
                        targetScreenHostControl.getBaseView().requestData(false);
                        // Reloading the host in place replaces navigation, so no icon extra is
                        // built and shouldNavigate is never consulted.
                        return;
                    }
                }
            }
        }
        
        // Special case the menu item with other than the default needs to have an image inside
        
        if (shouldNavigate)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            if (menuItemImageBitmap != null)
            {
                // Quality 100 has no effect for lossless PNG; the bytes become a Base64 string
                // because the extras table only holds strings.
                menuItemImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                String base64MenuImage = Utilities.toBase64String(bos.toByteArray());
                mExtras.put ("com.torbera.NY511.extra.MenuIcon", base64MenuImage);
            }
            else 
            {
                if (default_icon_base64String == null && BaseConfig.shouldDisplayDefaultMenuItem())
                {
                        Bitmap defaultIcon = BitmapFactory.decodeResource(AppController.getAppContext().getResources(), R.drawable.menu_icon);
                        defaultIcon.compress (Bitmap.CompressFormat.PNG, 100, bos);
                        default_icon_base64String = Utilities.toBase64String (bos.toByteArray());
                }
                    
                if (default_icon_base64String != null && mExtras != null)
                {
                    mExtras.put ("com.torbera.NY511.extra.MenuIcon", default_icon_base64String);
                }
            }
            
            ScreenFlowManager.getInstance().navigateToNextScreen(targetScreenID, targetViewID, mExtras, contextValues, true, findParams);
        }
    }
    
    public void setExtras(Hashtable<String, String> extras)
    {
        mExtras = extras;
    }

    /**
     * True only when the host control under targetScreenHostID is configured to launch exactly
     * this item's target screen and view, unlike run, which feeds any ScreenHostControl found
     * under that ID whatever it launches.
     */
    public boolean isTargetingScreenHost()
    {
        if (targetScreenHostID > 0)
        {
            BaseView baseView = mActivity.getRootBaseView();
            if (baseView instanceof FormView)
            {
                FormView  formView = (FormView )baseView;
                FormControl targetFormControl = formView.getCurrentDataView().getFormControlById(targetScreenHostID);
                if(targetFormControl != null && targetFormControl instanceof ScreenHostControl)
                {
                    ScreenHostControl targetScreenHostControl = (ScreenHostControl)targetFormControl;
                    ScreenAndView screenAndView = new ScreenAndView(targetScreenID, targetViewID);
                    if (screenAndView != null && 
                          (screenAndView.getScreen().getID() == targetScreenHostControl.getControlConfig().getLaunchScreenID()) &&
                          (screenAndView.getView().getID() == targetScreenHostControl.getControlConfig().getLaunchViewID()) )
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
