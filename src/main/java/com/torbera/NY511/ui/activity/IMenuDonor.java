package com.torbera.NY511.ui.activity;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.menus.BaseMenuItem;

import java.util.EnumMap;

/**
 * Implemented by views that supply their own options menu items.
 *
 */
public interface IMenuDonor
{
	
	/**
	 * Called to find out which menu items can be supported by the implementing view or its container.
	 * @return the menu items offered, or null.
	 */
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus();
	
}
