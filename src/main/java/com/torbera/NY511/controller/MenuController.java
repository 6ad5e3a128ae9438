package com.torbera.NY511.controller;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.GNBConfig;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums.EDataBehavior;
import com.torbera.NY511.constant.Enums.EGNBMode;
import com.torbera.NY511.constant.Enums.EGestureType;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.constant.Enums.EScreenType;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.GNBActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.activity.SelectableListActivity;
import com.torbera.NY511.ui.controls.AbstractFormElement;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.BrowseMenuItem;
import com.torbera.NY511.ui.menus.ContentAuthLogoutMenuItem;
import com.torbera.NY511.ui.menus.DialMenuItem;
import com.torbera.NY511.ui.menus.EmailMenuItem;
import com.torbera.NY511.ui.menus.FindMenuItem;
import com.torbera.NY511.ui.menus.InvokeMenuItem;
import com.torbera.NY511.ui.menus.MapMenuItem;
import com.torbera.NY511.ui.menus.MyLocationMenuItem;
import com.torbera.NY511.ui.menus.NavigationMenuItem;
import com.torbera.NY511.ui.menus.PushRegistrationMenuItem;
import com.torbera.NY511.ui.menus.QRCodeScan;
import com.torbera.NY511.ui.menus.SMSMenuItem;
import com.torbera.NY511.ui.menus.SnapshotMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.IContentView;
import com.torbera.NY511.util.PyxisLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Contains menu management logic.
 */
public class MenuController {

	/**
	 * The counter used for menu item id's.
	 */
	private int optionId = 0;

	/**
	 * The counter used for context menu item id's.
	 */
	private int contextId = 0;

	/**
	 * The options menu that we'll be adding menu items to.
	 */
	private Menu optionsMenu;

	/**
	 * Hashtable for menu items. This is used to resolve the menu items from their IDs.
	 */
	private HashMap<Integer, BaseMenuItem> optionItems;

	/**
	 * Hashtable for context menu items. This is used to resolve the menu items from their IDs.
	 */
	private HashMap<Integer, BaseMenuItem> contextItems;

	/**
	 * The activity that owns this controller.
	 */
	private BaseActivity activity;

	/**
	 * Menu controller constructor.
	 * 
	 * @param activity The activity that owns the menu controller.
	 */
	public MenuController(BaseActivity activity) {
		this.activity = activity;
		optionItems = new HashMap<Integer, BaseMenuItem>();
		contextItems = new HashMap<Integer, BaseMenuItem>();
	}

	/**
	 * Populate a menu as appropriate for a given view.
	 * 
	 * @param screenID The screen ID for Find/Form views.
	 * @param menu The menu to populate.
	 * @param viewConfig The view to pull the data from.
	 */
	public void populateMenuForScreen(int screenID, Menu menu, ViewConfig viewConfig) {
		// Options-menu form: no context data, and items that need data are allowed.
		populateMenuForScreen(screenID, menu, null, viewConfig, true);
	}

	/**
	 * Populate a menu as appropriate for a given view and given context values.
	 * The context values are null for Find/Form views.
	 * 
	 * @param screenID The screen ID for Find/Form views.
	 * @param menu The menu to populate.
	 * @param contextValues The current values of the context. May be null.
	 * @param viewConfig The view to pull the data from.
	 * @param includeContext Whether items that need data may show on the options menu
	 */
	public void populateMenuForScreen(int screenID, Menu menu, IContextValues contextValues, ViewConfig viewConfig,
			boolean includeContext) {

		PyxisLog.d("PyxisMenus", "Populating menu for screen #" + screenID);

		if (menu == null) {
			throw new NullPointerException("Menu must not be null");
		}

		EnumMap<EMenuCommand, BaseMenuItem> validMenuItems = activity.getValidMenuItems();

		Screen screen = DBConfig.getInstance().getScreenConfig(screenID);
		boolean isFormScreen = screen.isFormScreen();

		// Query the allowed menu items for the app
		ConfigCollection<MenuConfig> menus = activity.filterConfiguredMenus(screen.getMenus());

		// This keeps at most one refresh item per menu. It is set by a configured refresh or a
		// system refresh item, and checked before the fallback refresh at the end.
		boolean refreshAdded = false;

		// Walk through each menu from the configuration & determine which ones should be shown
		for (MenuConfig menuConfig : menus) {

			// This is reset for every item, so a substitution made for one navigation item does
			// not carry into the next.
			IContextValues alteredContextValues = contextValues;

			// Get the ID of the command that we're trying to process
			EMenuCommand command;

			try {
				command = menuConfig.getCommandID();
			} catch (IllegalArgumentException ex) {
				PyxisLog.w("PyxisMenus", ex.getMessage());
				continue;
			}

			BaseMenuItem item = null;

			String title = menuConfig.getMenuAlias();

			if (title == null && menuConfig.getTargetScreenID() > 0) {
				// Without an alias, the target screen ID serves as the title, e.g. target 12 gives
				// "12".
				title = String.valueOf(menuConfig.getTargetScreenID());
			}
			PyxisLog.d("PyxisMenus", "Menu item: " + command + " - " + title);

			// Determine which item to add
			switch (command) {
				case COMMAND_EMAIL:
				case COMMAND_BROWSE:
				case COMMAND_OUT_OF_APP_BROWSE:
				case COMMAND_DIAL:
				case COMMAND_SMS:
				case COMMAND_MMS:
				case COMMAND_INVOKE:
				case COMMAND_MAP:
				case COMMAND_PIN: {
					// If these menus are on context, the data in the bound controls is retrieved.
					// If they are on the option menu, everything is retrieved.
					Iterator<SystemMenuItem> clickToIterator;
					// Click-to items are added right here and item stays null, so the navigation
					// and options/context filtering below never applies to them.
					clickToIterator = getValidClickToItems(command, contextValues, viewConfig, isFormScreen).iterator();

					// A single click-to command may produce multiple menu items
					while (clickToIterator.hasNext()) {
						SystemMenuItem menuItem = clickToIterator.next();
						// Initialize menu item fields with messaging specified in configurations
						setConfiguredFields(menuItem, menuConfig);
						// Add the item
						addMenuItem(menu, menuItem);
					}

					break;
				}
				case COMMAND_QRCODE_SCAN:
					item = new QRCodeScan(command, title, this.activity);
					item.setTargetScreenID(menuConfig.getTargetScreenID());
					item.setTargetViewID(menuConfig.getTargetViewID());
					break;
				case COMMAND_PUSH_REGISTER:
					// Register appears only while not registered, and unregister only while
					// registered. Both use the same item class, told apart by command.
					if (false == C2DMessaging.alreadyRegisteredForPush()) {
						item = new PushRegistrationMenuItem(command, title, activity);
					}
					break;
				case COMMAND_PUSH_UNREGISTER:
					if (true == C2DMessaging.alreadyRegisteredForPush()) {
						item = new PushRegistrationMenuItem(command, title, activity);
					}
					break;
				case COMMAND_SNAPSHOT:
					// This uses the raw alias, not the fallback title. contextValues may be null.
					item = new SnapshotMenuItem(menuConfig.getMenuAlias(), contextValues, activity); // contextValues may be null
					item.setTargetScreenID(menuConfig.getTargetScreenID());
					item.setTargetViewID(menuConfig.getTargetViewID());
					break;

				// Commands that are not shown as menu items
				case COMMAND_SEPARATOR:
				case COMMAND_UPLOAD_STATUS:
				case COMMAND_PENDING_UPLOADS:
				case COMMAND_VIEW_NOTE:
					break;

				case COMMAND_REFRESH_SCREEN:
					// PREFILL screens never get a refresh item.
					if (!refreshAdded && screen.getDataBehavior() != EDataBehavior.PREFILL) {
						refreshAdded = true;
						item = validMenuItems.get(command);
					}
					break;

				case COMMAND_SAVE:
					// Save shows on a form whose save is shown, or on a selectable list with
					// unsaved changes.
					if ((activity instanceof FormActivity && ((FormActivity) activity).isSaveShown())
							|| (activity instanceof SelectableListActivity
									&& ((SelectableListActivity) activity).isDirty())) {
						item = validMenuItems.get(command);
						item.setTargetScreenID(menuConfig.getTargetScreenID());
						item.setTargetViewID(menuConfig.getTargetViewID());
					}
					break;

				case COMMAND_SAVE_AND_DIAL:
					if (activity instanceof FormActivity && ((FormActivity) activity).isSaveShown()) {
						item = validMenuItems.get(command);
						item.setTargetScreenID(menuConfig.getTargetScreenID());
						item.setTargetViewID(menuConfig.getTargetViewID());
					}
					break;

				case COMMAND_MY_LOCATION:
					item = new MyLocationMenuItem(title, activity, contextValues, 0, "");
					break;

				case COMMAND_NAVIGATION:
					// For navigation menu items, perform special GNB related validations,
					// but only if the current screen or app uses the GNB feature
					if (ScreenFlowManager.getInstance().shouldShowGNB()) {
						GNBActivity gnbActivity = ScreenFlowManager.getInstance().getGNBActivity();
						if (gnbActivity == null) {
							// With GNB in use but no GNB activity yet, navigation items are
							// skipped entirely.
							continue; // GNB is not initialized, skip navigation item since it is in GNB
						}
						Hashtable<String, GNBConfig> gnbConfigs = gnbActivity.getGNBConfigTable();
						boolean valid = validateGNBMenuItem(screen, menuConfig.getTargetScreenID(),
								menuConfig.getTargetViewID(), gnbConfigs);
						if (!valid) {
							continue; // Skip navigation menu since it is used for a GNB button
						}
					}
					// With no context data, a navigation to a FIND screen borrows the parent
					// activity's context values. A BadConfigException for the target is ignored
					// and the item is built with null context.
					if (alteredContextValues == null) {
						try {
							Screen targetScreenConfig = DBConfig.getInstance().getScreenConfig(
									menuConfig.getTargetScreenID());
							if (targetScreenConfig.getScreenType() == EScreenType.FIND) {
								alteredContextValues = activity.getParentContextValues();
							}
						} catch (BadConfigException ex) {
							// Do nothing
						}
					}
					// The third argument is true whenever this menu is not the registered options
					// menu, i.e. when a context menu is being built.
					item = new NavigationMenuItem(null, activity, menu != optionsMenu);
					item.setTargetScreenID(menuConfig.getTargetScreenID());
					item.setTargetViewID(menuConfig.getTargetViewID());
					break;

				case COMMAND_CONTENT_AUTH_LOGOUT:
					// Content authentication logout menu item
					ContentAuthLogoutMenuItem contentAuthLogoutItem = getContentAuthLogoutItem(activity);
					contentAuthLogoutItem.setTargetScreenID(menuConfig.getTargetScreenID());
					contentAuthLogoutItem.setTargetViewID(menuConfig.getTargetViewID());
					// Show item only if user is already logged in to Content Authentication
					if (contentAuthLogoutItem.isContentAuthLoggedIn()) {
						item = contentAuthLogoutItem;
					}
					break;
				
				case COMMAND_FIND:
					// Find Item
					item = activity.menuController.getFindItem(activity, null);
					item.setTargetScreenID(menuConfig.getTargetScreenID());
					item.setTargetViewID(menuConfig.getTargetViewID());
					break;

				// "User-defined" menus must be the standard system implementation,
				// which is captured in a config table.
				default:
					item = validMenuItems.get(command);
					break;
			}

			if (item != null) {

				// Initialize menu item fields with overriding messaging specified in configurations
				setConfiguredFields(item, menuConfig);
				item.setupMenuItem(alteredContextValues);

				// If it's a navigation menu item, make sure that it's valid
				if (item.getTargetScreenID() > 0) {
					// A target screen ID above 0 marks a navigation item. On non-form screens,
					// items needing data go only to the context menu, or also to the options menu
					// when includeContext is true. Items not needing data go only to the options
					// menu.
					if (!item.isNavigationValid()) {
						continue;
					}
					PyxisLog.d("PyxisMenus", "Navigation was validated");

					// For non-form screens...
					if (screen.getScreenType() != EScreenType.FORM) {
						// For items that need data
						if (item.isDataNeeded()) {
							// Make sure that we're not added to the options menu
							if (menu == optionsMenu && !includeContext) {
								PyxisLog.d("PyxisMenus", "Items that need data do not show on the options menu.");
								continue;
							}
						} else {
							// For items that do not need data
							// Make sure that we're added to the options menu
							if (menu != optionsMenu) {
								PyxisLog.d("PyxisMenus", "Only items that need data show in the context menu.");
								continue;
							}
						}
					}

					// Make sure the context menu only shows find views on prefill
					Screen targetScreen = item.getTargetScreenConfig();
					// Context menus list a FIND target only when its data behavior is PREFILL or
					// PREFILL_AND_REFRESH. The options menu is not restricted by this check.
					if (menu != optionsMenu && targetScreen.getScreenType() == EScreenType.FIND) {
						if (targetScreen.getDataBehavior() != EDataBehavior.PREFILL
								&& targetScreen.getDataBehavior() != EDataBehavior.PREFILL_AND_REFRESH) {
							PyxisLog.d("PyxisMenus", "Find items do not normally show in the context menu.");
							continue;
						}
					}
				} else {
					// Make sure the context menu only displays things like click-To's & navigation items.
					if (menu != optionsMenu) {
						// Items without a target screen that reach this point go on the options
						// menu only.
						PyxisLog.d("PyxisMenus",
								"Context menus should only contain click-to and navigation items.");
						continue;
					}
				}

				// Add the menu item
				addMenuItem(menu, item);
			}
		}

		// Check for any "system" menu items
		if (menu == optionsMenu) {
			// System items are appended after the configured ones, and only to the options menu.
			for (BaseMenuItem menuItem : activity.getSystemMenuItems()) {
				if (menuItem.getCommand() == EMenuCommand.COMMAND_REFRESH_SCREEN) {
					refreshAdded = true;
				}

				addMenuItem(menu, menuItem);
			}

			// If a refresh hasn't already been added, and the screen behavior is not prefill, add a refresh item
			if (!refreshAdded && screen.getDataBehavior() != EDataBehavior.PREFILL) {
				// The fallback refresh is added only when the content view exists and has no table
				// or zero rows. A missing content view adds nothing. viewConfig must be non-null
				// on this path.
				IContentView cView = activity.getRootBaseView().getContentViewForConfig(viewConfig.getID());

				// If the current view does not have a table, or the table is empty, add the refresh item
				if (cView != null) {
					if (cView.getTable() == null || cView.getTable().getRowCount() == 0) {
						// If no refresh item is registered, get returns null and addMenuItem logs
						// and skips it.
						addMenuItem(menu, validMenuItems.get(EMenuCommand.COMMAND_REFRESH_SCREEN));
					}
				}
			}
		}

		PyxisLog.d("PyxisMenus", "Added " + menu.size() + " menu items.");

	}

	/**
	 * Validates a GNB (Graphical Nav Bar) menu item, determining if it should show as regular menu.
	 * Altogether, it validates if the menu should be hidden or shown depending on the GNB mode.
	 * See EGNBMode.
	 * 
	 * @param currentScreen The current screen, the actual screen being viewed by the user.
	 * @param targetScreenID The screen the menu will navigate to.
	 * @param targetViewID The specific view to navigate to, or 0 for the screen's default view.
	 * @param gnbConfigs Table of summarized gnb config objects for the given screen.
	 * @return True if Menu should be shown as usual, false if it should be hidden.
	 */
	private boolean validateGNBMenuItem(Screen currentScreen, int targetScreenID, int targetViewID,
			Hashtable<String, GNBConfig> gnbConfigs) {
		boolean valid = true;
		// Screens in NEVER_SHOW mode, and targets of 0 or below, always keep the menu.
		if (currentScreen.getGraphicalNavBarMode() != EGNBMode.NEVER_SHOW && targetScreenID > 0) {
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(targetScreenID);
			// A non-FIND target, or one with no config, is hidden when a GNB button already
			// carries it. A target view of 0 is looked up as the screen's default view so the tag
			// matches the button's.
			if (screenConfig == null || screenConfig.getScreenType() != EScreenType.FIND) {
				// Validate if menu should be displayed - if it matches a GNB button
				if (gnbConfigs.containsKey(GNBActivity.createGNBTag(targetScreenID, targetViewID == 0 ? DBConfig
						.getInstance().getScreenDefaultViewID(targetScreenID) : targetViewID, 0))) {
					valid = false;
				}
			}
		}
		return valid;
	}

	/**
	 * Extract the switchboarded targets from a base view.
	 * 
	 * @param screenID the screen from which to get the list of switchboard targets.
	 * @param contextValues The current values of the context. May be null.
	 * @param viewConfig The view to pull the data from.
	 * @return list of targets represented as actionMenuItems
	 */
	public ArrayList<BaseMenuItem> getShortcutsForScreen(int screenID, IContextValues contextValues,
			ViewConfig viewConfig) {

		PyxisLog.d("PyxisMenus", "Getting shortcut items for screen #" + activity.getScreenConfig().getID());

		// not a list item since we don't need to distinguish by menu
		ArrayList<BaseMenuItem> gestures = new ArrayList<BaseMenuItem>();

		EnumMap<EMenuCommand, BaseMenuItem> validMenuItems = activity.getValidMenuItems();

		Screen screen = DBConfig.getInstance().getScreenConfig(screenID);
		boolean isFormScreen = screen.isFormScreen();

		// Query the configured menu items for the screen
		ConfigCollection<MenuConfig> menus = screen.getMenus();

		// Walk through each menu from the configuration & determine which ones should be shown
		for (MenuConfig menuConfig : menus) {

			// Get the ID of the command that we're trying to process
			EMenuCommand command = menuConfig.getCommandID();

			BaseMenuItem item = null;

			String title = menuConfig.getMenuAlias();

			if (title == null && menuConfig.getTargetScreenID() > 0) {
				title = String.valueOf(menuConfig.getTargetScreenID());
			}
			PyxisLog.d("PyxisMenus", "Shortcut item: " + command + " - " + title);

			// For shortcuts that don't specify either a gesture,
			// or hotkey, bypass the shortcut processing.
			if (menuConfig.getGesture() == EGestureType.NONE && menuConfig.getHotKey() == '\0') {
				PyxisLog.d("PyxisMenus", "No gesture or hotkey.");
				continue;
			}

			// Determine which item to add
			switch (command) {
				case COMMAND_EMAIL:
				case COMMAND_BROWSE:
				case COMMAND_OUT_OF_APP_BROWSE:
				case COMMAND_DIAL:
				case COMMAND_SMS:
				case COMMAND_MMS:
				case COMMAND_INVOKE:
				case COMMAND_MAP:
				case COMMAND_PIN:
					// If these menus are on context, the data in the bound controls is retrieved.
					// If they are on the option menu, everything is retrieved.
					Iterator<SystemMenuItem> clickToIterator;
					clickToIterator = getValidClickToItems(command, contextValues, viewConfig, isFormScreen)
							.iterator();

					// A single click-to command may produce multiple shortcut items
					while (clickToIterator.hasNext()) {
						SystemMenuItem menuItem = clickToIterator.next();
						setConfiguredFields(menuItem, menuConfig);
						gestures.add(menuItem); // shortcut menu items handled differently
					}

					break;

				// Commands that are not shown as shortcut items
				case COMMAND_SEPARATOR:
				case COMMAND_UPLOAD_STATUS:
				case COMMAND_PENDING_UPLOADS:
				case COMMAND_VIEW_NOTE:
					break;

				case COMMAND_SAVE:
					if ((activity instanceof FormActivity && ((FormActivity) activity).isSaveShown())) {
						item = validMenuItems.get(command);
					}
					break;

				case COMMAND_SAVE_AND_DIAL:
					if (activity instanceof FormActivity && ((FormActivity) activity).isSaveShown()) {
						item = validMenuItems.get(command);
						item.setTargetScreenID(menuConfig.getTargetScreenID());
						item.setTargetViewID(menuConfig.getTargetViewID());
					}
					break;

				case COMMAND_NAVIGATION:
					item = new NavigationMenuItem(null, activity);
					item.setTargetScreenID(menuConfig.getTargetScreenID());
					item.setTargetViewID(menuConfig.getTargetViewID());
					break;

				case COMMAND_CONTENT_AUTH_LOGOUT:
					// Content authentication logout menu item
					ContentAuthLogoutMenuItem contentAuthLogoutItem = getContentAuthLogoutItem(activity);
					contentAuthLogoutItem.setTargetScreenID(menuConfig.getTargetScreenID());
					contentAuthLogoutItem.setTargetViewID(menuConfig.getTargetViewID());

					// Show item only if user is already logged in to Content Authentication
					if (contentAuthLogoutItem.isContentAuthLoggedIn()) {
						item = contentAuthLogoutItem;
					}
					break;

				// "User-defined" menus must be the standard system implementation,
				// which is captured in a config table.
				default:
					item = validMenuItems.get(command);
					break;
			}

			if (item != null) {
				// Initialize menu item fields specified in configurations
				setConfiguredFields(item, menuConfig);

				// initialize the action menu item
				item.setupMenuItem(contextValues);

				// If it's a navigation menu item, make sure that it's valid
				if (item.getTargetScreenID() > 0) {
					if (!item.isNavigationValid()) {
						continue;
					}

					PyxisLog.d("PyxisMenus", "Navigation was validated");
				}

				// Add the menu item
				PyxisLog.d("PyxisMenus", "Adding shortcut item: " + item);
				gestures.add(item);
			}
		}

		PyxisLog.d("PyxisMenus", "Added " + gestures.size() + " shortcut items.");
		return gestures;
	}

	/**
	 * Set configuration specific fields on a menu item 
	 * 
	 * @param menuItem menu item to initialize
	 * @param menuConfig source configuration from which menu is initialized
	 */
	private void setConfiguredFields(BaseMenuItem menuItem, MenuConfig menuConfig) {
		if (menuItem == null || menuConfig == null)
			return; // return if null arguments

		menuItem.setTitle(menuConfig.getMenuAlias());
		menuItem.setHotKey(menuConfig.getHotKey());
		menuItem.setGesture(menuConfig.getGesture());
		menuItem.setMenuItemImageBitmap(menuConfig.getMenuItemImageBitmap()); // set icon bitmap from config 
	}

	/**
	 * Add a menu item to a menu.
	 * 
	 * @param menu The menu to add the item to.
	 * @param menuData The menu item to add.
	 * 
	 * @return Returns the newly added MenuItem object.
	 */
	public MenuItem addMenuItem(Menu menu, BaseMenuItem menuData) {
		MenuItem item = null;

		// A null item, e.g. from a command missing in validMenuItems, is logged and nothing is
		// added. Returns null in that case.
		if (menuData == null) {
			PyxisLog.w("PyxisMenus", "Menu data was null when trying to add a menu item");
			return item;
		}

		PyxisLog.d("PyxisMenus", "Adding menu item: " + menuData);

		// Alias and icon must be set up before the menu reads them below.
		menuData.setupAlias(); // setup alias for this menu
		menuData.setupMenuIcon(); // setup icon for this menu

		// Only load the icons for the options menu
		if (menu == optionsMenu) {
			// optionId is both the item ID and its order, and it keys optionItems so runOptionItem
			// can map a click back. IDs only grow until clearMenu resets them; removeMenuItem
			// never reuses one.
			item = menu.add(Menu.NONE, optionId, optionId, menuData.getAlias());

			// Use the configured icon, or the default icon if enabled
			Bitmap menuItemImageBitmap = menuData.getMenuItemImageBitmap();			
			// A configured bitmap wins; otherwise the stock icon is used only if enabled. Context
			// menus never get icons.
			if (menuItemImageBitmap != null) {
				BitmapDrawable menuItemImageDrawable = new BitmapDrawable(AppController.getAppContext().getResources(),
						menuItemImageBitmap);
				item.setIcon(menuItemImageDrawable);
			} else if (BaseConfig.shouldDisplayDefaultMenuItem()) {
				item.setIcon(R.drawable.menu_icon);
			}

			// Load shortcut, if not empty or menu requires tap or shake
			if (menuData.getHotKey() != (char) 0 && menuData.getHotKey() != '\\' && menuData.getHotKey() != '^') {
				item.setAlphabeticShortcut(menuData.getHotKey());
			}

			// Set ID and add the menu item to the hashtable
			optionItems.put(optionId, menuData);
			optionId++;
		} else {
			// Set the ID and add the context menu item to the hashtable
			item = menu.add(Menu.NONE, contextId, contextId, menuData.getAlias());
			contextItems.put(contextId, menuData);
			contextId++;
		}

		return item;
	}

	/**
	 * Remove a menu item from a menu.
	 * 
	 * @param menu The menu to remove the menu item from
	 * @param itemId The itemID of the menu item to remove
	 * 
	 * @return Returns the newly removed MenuData object
	 */
	public BaseMenuItem removeMenuItem(Menu menu, int itemId) {
		BaseMenuItem data;

		// Remove the item from the hashtable
		if (menu == optionsMenu) {
			// The map is chosen by identity with the registered options menu, the same test used
			// when the item was added.
			data = optionItems.remove(itemId);
		} else {
			data = contextItems.remove(itemId);
		}

		// Remove the physical item from the menu itself
		menu.removeItem(itemId);

		return data;
	}

	/**
	 * Clear all menu items from a menu and reset the counters.
	 * 
	 * @param menu The menu to remove the menu item from
	 */
	public void clearMenu(Menu menu) {
		// Every item is added with group Menu.NONE, so this drops them all. Only the options menu
		// is also cleared outright. For either menu, the ID map and counter restart at 0 so new
		// IDs match fresh entries.
		menu.removeGroup(Menu.NONE);

		if (menu == optionsMenu) {
			optionItems.clear();
			optionsMenu.clear();
			optionId = 0;
		} else {
			contextItems.clear();
			contextId = 0;
		}
	}

	public Menu getOptionsMenu() {
		return optionsMenu;
	}

	public void setOptionsMenu(Menu optionsMenu) {
		this.optionsMenu = optionsMenu;
	}

	/**
	 * Runs an option item.
	 * 
	 * @param selectedItem The menu item to run
	 * 
	 * @return Returns a Boolean value indicating whether or not the menu item's
	 * onClick event handled the click
	 */
	public boolean runOptionItem(MenuItem selectedItem) {
		// Is this an action menu?
		BaseMenuItem data = optionItems.get(selectedItem.getItemId());

		if (data != null) {
			// A failing item is only logged. The click still counts as handled, so it does not
			// fall through to the activity's own handling.
			try {
				data.run();
			} catch (Exception e) {
				PyxisLog.e("PyxisMenus", "Error while trying to execute menu item", e);
			}
			return true;
		}

		// If we didn't handle the click, bubble up to the default onOptionsItemSelected() of the activity
		return false;
	}

	/**
	 * Runs a context item.
	 * 
	 * @param selectedItem The menu item to run
	 * 
	 * @return Returns a Boolean value indicating whether or not the menu item's
	 * onClick event handled the click
	 */
	public boolean runContextItem(MenuItem selectedItem) {
		// Is this an action menu?
		BaseMenuItem data = contextItems.get(selectedItem.getItemId());

		if (data != null) {
			try {
				data.run();
			} catch (Exception e) {
				PyxisLog.e("PyxisMenus", "Error while trying to execute menu item", e);
			}
			return true;
		}

		return false;
	}

	/**
	 * Retrieve a Navigation menu item - this method is used in places where constructor methods
	 * or IDE are not suitable - e.g. dialogs 
	 * 
	 * @param contextValues context values for the controlled menu
	 * @param title title for the menu
	 * @param targetScreenID screen id to navigate to
	 * @param targetViewID target view id to navigate to
	 * @return navigation menu item
	 */
	public NavigationMenuItem getNavigationItem(IContextValues contextValues, String title, int targetScreenID,
			int targetViewID) {
		return getNavigationItem(contextValues, title, targetScreenID, targetViewID, null);
	}

	/**
	 * Retrieve a Navigation menu item - this method is used in places where constructor methods
	 * or IDE are not suitable - e.g. dialogs 
	 * 
	 * @param contextValues context values for the controlled menu
	 * @param title title for the menu
	 * @param targetScreenID screen id to navigate to
	 * @param targetViewID target view id to navigate to
	 * @param controlName Optional control data for the navigation item
	 * @return navigation menu item
	 */
	public NavigationMenuItem getNavigationItem(IContextValues contextValues, String title, int targetScreenID,
			int targetViewID, String controlName) {

		NavigationMenuItem navigator = new NavigationMenuItem(title, activity);
		navigator.setTargetScreenID(targetScreenID);
		navigator.setTargetViewID(targetViewID);
		navigator.setControlData(controlName);
		navigator.setupMenuItem(contextValues);

		return navigator;
	}

	/**
	 * Extract the data for a drill down of the given context
	 * 
	 * @param screenID The current screen ID
	 * @param contextValues context values for the controlled menu
	 * @param viewConfig view configuration
	 * @return target as action menu item
	 */
	public BaseMenuItem getDrilldownItem(int screenID, IContextValues contextValues, ViewConfig viewConfig) {
		ArrayList<BaseMenuItem> items = getShortcutsForScreen(screenID, contextValues, viewConfig);
		Iterator<BaseMenuItem> itemIterator = items.iterator();
		BaseMenuItem item;
		while (itemIterator.hasNext()) {
			item = itemIterator.next();
			// The first shortcut with a TAP gesture or a '\\' or '^' hotkey is the drilldown, and
			// shortcut order follows configuration order. Returns null when none qualifies.
			if (item.getGesture() == EGestureType.TAP || item.getHotKey() == '\\' || item.getHotKey() == '^') {
				return item;
			}
		}
		return null;
	}

	/**
	 * Return the first occurrence of the specified command in the click-to array. Note
	 * that if the command is dial, SMS or MMS, then a click-to of SMS or MMS matches as well.
	 * 
	 * @param command the click-to command
	 * @param table the data table
	 * @return index of element matching specified command is the array
	 */
	public final static int indexOfFirstClickTo(EMenuCommand command, DataTable table, Screen screen,
			ViewConfig viewConfig) {
		// Commands that are not click-tos never match.
		if (!EMenuCommand.isClickTo(command)) {
			return -1;
		}

		// Form screens need viewConfig to match columns to controls. Without it nothing can match.
		if (viewConfig == null && screen.isFormScreen()) {
			return -1;
		}

		int[] clickToCommands = table.getClickTos();

		// Look through each of the commands
		for (int i = 0; i < clickToCommands.length; i++) {
			// If the well-known command is 0 (not set), then skip it
			if (clickToCommands[i] == 0) {
				continue;
			}

			// On forms, a slot counts only if the table column at the same index has the name of
			// one of the view's controls.
			if (screen.isFormScreen()) {
				// If it's a form and the associated control doesn't appear in the content table, skip it.
				boolean matchFound = false;
				DataTableColumn column = table.getColumn(i);
				if (column != null) {
					String columnName = column.getName();
					for (Control control : viewConfig.getControls()) {
						if (control.getControlName().equals(columnName)) {
							matchFound = true;
							break;
						}
					}
				}

				if (!matchFound) {
					continue;
				}
			}
			EMenuCommand clickTo;

			// Do the well known commands match?
			try {
				clickTo = EMenuCommand.convert(clickToCommands[i]);
			} catch (IllegalArgumentException ex) {
				PyxisLog.w("PyxisMenus", ex.getMessage());
				continue;
			}

			// && binds tighter than ||, so this means an exact match, or an SMS/MMS click-to when
			// the request is dial, SMS or MMS. For example, a column configured as SMS also
			// satisfies a DIAL request, but a DIAL column never satisfies an SMS request.
			if (clickTo == command ||
					(clickTo == EMenuCommand.COMMAND_MMS || clickTo == EMenuCommand.COMMAND_SMS) &&
					(command == EMenuCommand.COMMAND_DIAL ||
							command == EMenuCommand.COMMAND_MMS || command == EMenuCommand.COMMAND_SMS)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Return items matching a specified <code>command</code> by checking for 
	 * valid instances in underlying table 
	 * 
	 * @param command the command for which actions are requested.
	 * @param contextValues the data for context menus 
	 * @param viewConfig the view configuration
	 * @param isFormScreen flag indicating if set of configured commands are to be retrieved from viewConfig (Form) or from contextValues (List and Drill)
	 * 
	 * @return tables of <code>command</code> actions.
	 */
	@SuppressWarnings("null")
	public ArrayList<SystemMenuItem> getValidClickToItems(EMenuCommand command, IContextValues contextValues,
			ViewConfig viewConfig, boolean isFormScreen) {

		ArrayList<SystemMenuItem> list = new ArrayList<SystemMenuItem>();

		int[] clickToCommands = null;
		boolean clickToFromContext = false;

		// Non-form screens with context data take click-tos from the row; otherwise the form
		// view's configured commands are used. clickToFromContext records which source supplies
		// the values.
		if (contextValues != null && !isFormScreen) {
			// List or Drill behavior
			clickToCommands = contextValues.getClickTos();
			clickToFromContext = true;
		} else if (viewConfig != null) {
			// Form behavior
			clickToCommands = viewConfig.getClickToCommands();
		}

		if ((contextValues != null || viewConfig != null) && EMenuCommand.isClickTo(command)
				&& clickToCommands != null) {

			// Look through each of the commands
			for (int i = 0; i < clickToCommands.length; i++) {
				// If the well-known command is 0 (not set), then skip it
				if (clickToCommands[i] == 0) {
					continue;
				}

				EMenuCommand clickTo;

				// Do the well known commands match?
				try {
					clickTo = EMenuCommand.convert(clickToCommands[i]);
				} catch (IllegalArgumentException ex) {
					PyxisLog.w("PyxisMenus", ex.getMessage());
					continue;
				}

				// This is the same matching as indexOfFirstClickTo: an SMS or MMS click-to also
				// answers a dial, SMS or MMS request.
				if (clickTo == command ||
						(clickTo == EMenuCommand.COMMAND_MMS || clickTo == EMenuCommand.COMMAND_SMS) &&
						(command == EMenuCommand.COMMAND_DIAL ||
								command == EMenuCommand.COMMAND_MMS || command == EMenuCommand.COMMAND_SMS)) {
					SystemMenuItem item;
					// Retrieve a column value by precedence
					String value = null;

					// realIndex starts as the click-to slot. If the control at that slot has a
					// target screen host, it moves to the position of the control whose ID equals
					// it; with no match it stays at i.
					int realIndex = i;
					// Honor a content view associated Control as the precedent
					// based on Control's Target Screen Host.
					if (viewConfig != null) {
						// Get the target view configuration
						ArrayConfigCollection<Control> controls = viewConfig.getControls();

						if (controls.getItemAt(i) != null) {
							int targetControlID = controls.getItemAt(i).getTargetScreenHostID();
							for (int j = 0; j < controls.size(); j++) {
								Control control = controls.getItemAt(j);

								if (targetControlID == control.getID()) {
									realIndex = j;
									break;
								}
							}
						}
					}

					if (clickToFromContext) {
						// List and drill data are read by position i, the click-to slot. realIndex
						// only changes the index handed to the created item.
						value = contextValues.getValue(i);
					} else {
						Control control = viewConfig.getControls().getItemAt(realIndex);
						if (control != null) {
							// Get the control name from the configuration
							String controlName = control.getControlName();
							if (contextValues != null) {
								// return the first non-empty column in the original index order
								value = contextValues.getValue(controlName);
							}
							// value can only be non-null here if contextValues was non-null, so
							// getIndex is reached only when context data exists. A found value
							// points realIndex at the context column; otherwise the root view's
							// default value for the control is used.
							if (value != null && value.length() >= 1) {
								realIndex = contextValues.getIndex(controlName);
							} else {
								// Retrieve the default value from the current screen, if it was actually populated
								value = activity.getRootBaseView().getDefaultValues().get(controlName);
							}

						}
					}

					// Empty or missing values produce no item.
					if (value != null && value.length() > 0) {
						// Get the appropriate action item
						item = getClickToItem(command, "", contextValues, realIndex, value);
						if (item != null) {
							list.add(item);
						}
					}
				}
			}

			// If to email form screen without the email field populated
			if (command == EMenuCommand.COMMAND_EMAIL && list.isEmpty()) {
				// create empty email instance
				SystemMenuItem item = getClickToItem(EMenuCommand.COMMAND_EMAIL, "", contextValues, -1, null);
				// When no email value was found, an email item with index -1 and no value is still
				// offered. So an EMAIL request yields at least one item whenever this block runs.
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Get a click-to item for the specified command.
	 * 
	 * @param command the command for which an action item is requested.
	 * @param title the title of the item.
	 * @param contextValues the data for context actions.
	 * @param index the column or control index. This can refer to a screen host or a content view column.
	 * @param value the value for the item.
	 * 
	 * @return an instance of an action item.
	 */
	public SystemMenuItem getClickToItem(EMenuCommand command, String title, IContextValues contextValues, int index,
			String value) {
		SystemMenuItem item = null;
		// Based on the command ID, determine which
		// kind of action item to instantiate
		switch (command) {
			case COMMAND_EMAIL:
				item = new EmailMenuItem(title, activity, contextValues, index, value);
				break;

			case COMMAND_BROWSE:
			case COMMAND_OUT_OF_APP_BROWSE:
				item = new BrowseMenuItem(title, activity, contextValues, index, value);
				break;

			case COMMAND_DIAL:
				item = new DialMenuItem(title, activity, contextValues, index, value);
				break;

			case COMMAND_SMS:
			case COMMAND_MMS:
				// synonymous for now
				item = new SMSMenuItem(title, activity, contextValues, index, value);
				break;

			case COMMAND_INVOKE:
				item = new InvokeMenuItem(title, activity, contextValues, index, value);
				break;

			case COMMAND_MAP:
				item = new MapMenuItem(title, activity, contextValues, index, value);
				break;
			case COMMAND_QRCODE_SCAN:
				item = new QRCodeScan(command, title, this.activity);
				break;
			case COMMAND_MY_LOCATION:
				item = new MyLocationMenuItem(title, activity, contextValues, index, value);
				break;

			// Other commands yield null, so callers must check the result.
			default:
				break;
		}
		return item;
	}

	/**
	 * Returns a ContentAuthLogoutMenuItem.
	 * 
	 * @param activity
	 *            The activity
	 * @return ContentAuthLogoutMenuItem
	 */
	public ContentAuthLogoutMenuItem getContentAuthLogoutItem(BaseActivity activity) {
		// A new item is created on every call.
		return new ContentAuthLogoutMenuItem(EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT, "", activity);
	}

	/**
	 * Returns a FindMenuItem.
	 * 
	 * @param activity
	 *            The activity
	 * @param control
	 *            The form control, may be null
	 * @return FindMenuItem
	 */
	public FindMenuItem getFindItem(BaseActivity activity, AbstractFormElement control) {
		return new FindMenuItem("", activity, control);
	}

	/**
	 * Returns a PushRegistrationItem
	 *  
	 * @param cmd the push command
	 * @param activity activity
	 * @return PushRegistrationMenuItem
	 */
	public PushRegistrationMenuItem getPushItem(EMenuCommand cmd, BaseActivity activity) {
		return new PushRegistrationMenuItem(cmd, "", activity);
	}

}
