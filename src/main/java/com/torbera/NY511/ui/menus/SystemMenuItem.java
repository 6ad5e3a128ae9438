/*
 * Base for built-in command menu items whose title and icon come from the system menu config,
 * keyed by command, when the item supplies none of its own. The title given to a constructor is
 * kept aside and the base title is set empty, so setupAlias can consult the config before falling
 * back to it. setMenuAlias clears the cached alias, resolves it through setupAlias, then expands
 * macros in the result.
 */
package com.torbera.NY511.ui.menus;

import android.graphics.Bitmap;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.Utilities;

import java.util.HashMap;

/**
 * This is an abstract building block for Menu Items that invoke a built-in system command
 */
public abstract class SystemMenuItem extends BaseMenuItem
{
	/**
	 * Last-resort title, used only when neither mTitle nor the system menu config supplies one.
	 */
	private String configIndependentTitle;
	
    public SystemMenuItem(Enums.EMenuCommand command, char hotKey, String title, BaseActivity activity)
    {
        super(command, "", activity);
        configIndependentTitle = title;
        this.hotKey = hotKey;
    }
    
    public SystemMenuItem(Enums.EMenuCommand command, String title)
    {
        super(command, "");
        configIndependentTitle = title;
    }
    
    public SystemMenuItem(Enums.EMenuCommand command, String title, BaseActivity activity, IContextValues contextValues,
            int clickToColumnIndex, String controldata)
    {
        super(command, "", activity);
        mColumnIndex = clickToColumnIndex;
        mControlData = controldata;
        configIndependentTitle = title;
        // setupMenuItem is virtual, so a subclass override runs here, before the subclass
        // constructor body and its field initializers.
        setupMenuItem(contextValues);
    }
    
    @Override
    protected void setMenuAlias(IContextValues contextValues)
    {
        mMenuAlias = null;
        String menuTitle = setupAlias();
        if (menuTitle != null && menuTitle.length() > 0)
        {
            mMenuAlias = Utilities.replaceMacros(menuTitle, contextValues, mColumnIndex, mFieldValue);
        }
    }
    
    @Override
    public void setupMenuIcon()
    {
        // An icon already set on the item wins; a command missing from the system menu config
        // leaves the bitmap null.
        if (menuItemImageBitmap == null)
        {
            HashMap<Enums.EMenuCommand,MenuConfig> sysMenuConfig = DBConfig.getInstance().getSystemMenuConfig();
            if (sysMenuConfig.containsKey(mCommand))
            {
                MenuConfig menuConfig = sysMenuConfig.get(mCommand); 
                Bitmap menuIcon = menuConfig.getMenuItemImageBitmap();
                menuItemImageBitmap = menuIcon;
            }
        }
    }
    
    @Override
    public String setupAlias()
    {
        String menuTitle;
        if(mMenuAlias != null && mMenuAlias.length() > 0)
        {
            menuTitle = mMenuAlias;
        }
        else
        {
            HashMap<Enums.EMenuCommand,MenuConfig> sysMenuConfig = DBConfig.getInstance().getSystemMenuConfig();
            menuTitle = mTitle;
            if ((menuTitle== null || menuTitle.equals("")) && sysMenuConfig.containsKey(mCommand))
            {
                MenuConfig menuConfig = sysMenuConfig.get(mCommand); 
                menuTitle = menuConfig.getMenuAlias();
            }
            
            if (menuTitle== null || menuTitle.equals(""))
            {
            	menuTitle = configIndependentTitle;
            }
            
            if(menuTitle != null && !menuTitle.equals(""))
            {
                mMenuAlias = menuTitle;
            }
            else
            {
                // With no title anywhere, the alias becomes the command's name or "", but the
                // returned menuTitle stays null or empty, so setMenuAlias keeps that name without
                // macro expansion.
                if (mCommand != null)
                {
                    mMenuAlias = mCommand.toString();
                }
                else
                {
                    mMenuAlias = "";
                }
            }
        }
        return menuTitle;
    }
}
