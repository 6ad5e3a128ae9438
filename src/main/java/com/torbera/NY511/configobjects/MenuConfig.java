package com.torbera.NY511.configobjects;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

/**
 * A MenuConfig object. Each object represents a single menu item.
 *
 */
@ConfigSection(name = "MenuConfig", primaryKey= MenuConfig.commandIDName)
public class MenuConfig extends ConfigBase {
	
	private static final long serialVersionUID = 8885759912226632153L;
	private static final String screenIDName = "ScreenID";
	/**
	 * Also names the primary key column in the ConfigSection annotation, so renaming it changes
	 * both the key and the column populate reads.
	 */
	public static final String commandIDName = "CommandID";
	private static final String targetScreenIDName = "TargetScreenID";
	private static final String targetViewIDName = "TargetViewID";
	private static final String hotKeyName = "HotKey";
	private static final String isDefaultName = "IsDefault";
	private static final String menuAliasName = "MenuAlias";
	private static final String gestureName = "Gesture";
	private static final String transitionStyleName = "TransitionStyle";
	private static final String menuImageIDName = "MenuItemImageID";
	private static final String menuItemOrderName = "MenuItemOrder";

	private int ScreenID;
	private Enums.EMenuCommand CommandID;
	private int TargetScreenID;
	private int TargetViewID;
	private char HotKey;
	private String MenuAlias;
	private boolean Default;
	private Enums.EGestureType Gesture;
	private int MenuItemImageID;
	private int menuItemOrder;

	/**
	 * configID becomes this item's ID in ConfigBase. Fields keep Java defaults until populate or
	 * the setters fill them.
	 */
	public MenuConfig(int configID) {
		super(configID);
	}

	/**
	 * Retrieve the identifier of the Screen on which this menu item occurs.
	 * 
	 * @return the identifier of the Screen on which this menu item occurs
	 */
	public int getScreenID() {
		return this.ScreenID;
	}

	/**
	 * Set the identifier of the Screen on which this menu item occurs.
	 * 
	 * @param screenID
	 *            the identifier of the Screen on which this menu item occurs
	 */
	public void setScreenID(int screenID) {
		this.ScreenID = screenID;
	}

	/**
	 * Retrieve the command identifier associated with this menu item.
	 * 
	 * @return the command identifier associated with this menu item
	 */
	public Enums.EMenuCommand getCommandID() {
		return this.CommandID;
	}

	/**
	 * Set the command identifier associated with this menu item.
	 * 
	 * @param commandID
	 *            the command identifier associated with this menu item
	 */
	public void setCommandID(int commandID) {
		// An unknown command number does not abort loading. It is logged and the item falls back
		// to COMMAND_NONE, so the menu still builds.
		try{
			this.CommandID = Enums.EMenuCommand.convert(commandID);
		}catch(IllegalArgumentException exc){
			PyxisLog.e("PyxisMenus", "Error creating menu, setting to none" + exc.getMessage());
			this.CommandID =  Enums.EMenuCommand.COMMAND_NONE;
		}
	}

	/**
	 * Retrieve the text that is to appear in this menu item.
	 * 
	 * @return the text that is to appear in this menu item
	 */
	public String getMenuAlias() {
		return this.MenuAlias;
	}

	/**
	 * Set the text that is to appear in this menu item.
	 * 
	 * @param menuAlias
	 *            the text that is to appear in this menu item
	 */
	public void setMenuAlias(String menuAlias) {
		this.MenuAlias = menuAlias;
	}

	/**
	 * Retrieve the identifier of the target Screen to display when this menu
	 * item is selected.
	 * 
	 * @return the identifier of the target Screen to display when this menu
	 *         item is selected
	 */
	public int getTargetScreenID() {
		return this.TargetScreenID;
	}

	/**
	 * Set the identifier of the target Screen to display when this menu item is
	 * selected.
	 * 
	 * @param targetScreenID
	 *            the identifier of the target Screen to display when this menu
	 *            item is selected
	 */
	public void setTargetScreenID(int targetScreenID) {
		this.TargetScreenID = targetScreenID;
	}

	/**
	 * Retrieve the identifier of the target view for this menu item. Used in
	 * concert with the TargetScreenID.
	 * 
	 * @return the identifier of the target view for this menu item
	 */
	public int getTargetViewID() {
		return this.TargetViewID;
	}

	/**
	 * Set the identifier of the target view for this menu item. Used in concert
	 * with the TargetScreenID.
	 * 
	 * @param targetViewID
	 *            the identifier of the target view for this menu item
	 */
	public void setTargetViewID(int targetViewID) {
		this.TargetViewID = targetViewID;
	}

	/**
	 * Retrieve the hotkey associated with this menu item.
	 * 
	 * @return the hotkey associated with this menu item
	 */
	public char getHotKey() {
		return HotKey;
	}

	/**
	 * Set the hotkey associated with this menu item.
	 * 
	 * @param hotKey
	 *            the hotkey associated with this menu item
	 */
	public void setHotKey(char hotKey) {
		this.HotKey = hotKey;
	}

	/**
	 * Retrieve a boolean value indicating whether this menu item is the default
	 * item on the screen.
	 * 
	 * @return a boolean value indicating whether this menu item is the default
	 *         item on the screen.
	 */
	public boolean isDefault() {
		return this.Default;
	}

	/**
	 * Set the boolean value indicating whether this menu item is the default
	 * item on the screen.
	 * 
	 * @param defaultValue
	 *            a boolean value indicating whether this menu item is the
	 *            default item on the screen
	 */
	public void setDefault(boolean defaultValue) {
		this.Default = defaultValue;
	}

	public Enums.EGestureType getGesture() {
		return this.Gesture;
	}

	public void setGesture(String gesture) {
		// Unlike setCommandID, nothing here catches an IllegalArgumentException from the
		// conversion, so any exception from convert escapes populate.
		this.Gesture = Enums.EGestureType.convert(gesture);
	}
	
	/**
	 * The image is not stored on this object. Each call asks DBConfig for the resource by
	 * MenuItemImageID, and getMenuItemImageBitmap goes through getCachedImageResource instead.
	 */
	public byte[] getMenuItemImage(){
		return DBConfig.getInstance().getResourceByID(MenuItemImageID);
	}
	
	public Bitmap getMenuItemImageBitmap(){
		return DBConfig.getInstance().getCachedImageResource(MenuItemImageID);
	}
	
	public void setMenuItemImageID(int menuItemImageID){
		this.MenuItemImageID = menuItemImageID;
	}
	
	public int getMenuItemOrder(){
		return menuItemOrder;
	}
	
	public void setMenuItemOrder(int value){
		menuItemOrder = value;
	}

	/**
	 * Overridden toString method for use in debugging outputs.
	 * 
	 * @return the menu ID and ScreenID associated with this menu item, as well
	 *         as the menu item text.
	 */
	public String toString() {
		// The alias may be null, in which case %s prints "null".
		return String.format("Menu #%d on Screen #%d (%s)", this.getID(), this.getScreenID(), this.getMenuAlias());
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException {
		// The count is only a lower bound. Every value below is fetched by column name, so the
		// query's column order does not matter.
		if (configCursor.getColumnCount() < 9) {
			PyxisLog.e("Pyxis", "Bad config trying to populate the menu config");
			throw new BadConfigException("Menu with fewer than 9 columns");
		}
		// set the data based on the returned cursor
		this.setScreenID(Utilities.getColumnIntValue(configCursor,screenIDName));
		// CommandID is both the primary key and a stored enum. A failed conversion is absorbed by
		// setCommandID.
		this.setCommandID(Utilities.getColumnIntValue(configCursor,commandIDName));
		this.setMenuAlias(Utilities.getColumnStringValue(configCursor,menuAliasName));
		this.setTargetScreenID(Utilities.getColumnIntValue(configCursor,targetScreenIDName));
		this.setTargetViewID(Utilities.getColumnIntValue(configCursor,targetViewIDName));
		// HotKey and IsDefault arrive as text and are converted with getChar and getBoolean before
		// storing.
		this.setHotKey(getChar(Utilities.getColumnStringValue(configCursor,hotKeyName)));
		this.setDefault(getBoolean(Utilities.getColumnStringValue(configCursor,isDefaultName)));
		// Gesture text is converted in setGesture, where no exception is caught.
		this.setGesture(Utilities.getColumnStringValue(configCursor,gestureName));
		this.setMenuItemImageID(Utilities.getColumnIntValue(configCursor,menuImageIDName));
		this.setMenuItemOrder(Utilities.getColumnIntValue(configCursor, menuItemOrderName));
	}
}
