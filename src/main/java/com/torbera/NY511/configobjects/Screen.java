/*
 * Represents one screen's configuration row, keyed by ScreenID, and loads its child data on
 * demand. populate(Cursor) first checks the column count and then copies each column into a field,
 * turning text into enums or booleans along the way. Views, menus and entities are fetched the
 * first time they are asked for, either from ArrayConfigCollection keyed on ScreenID or from the
 * DBConfig singleton. The reset methods clear those fetched values. Find and global-search targets
 * are worked out together by locateFindView, starting from navigation menu items or from the
 * screens embedded in the first view. Required fields are gathered across every nested
 * screen-container control, and the search mode is settled once by setUpGlobalSearch, with flags
 * marking when each result is ready.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.configobjects.annotations.Field;
import com.torbera.NY511.constant.Enums.EBackGroundImageMode;
import com.torbera.NY511.constant.Enums.EComparePrefillMode;
import com.torbera.NY511.constant.Enums.EControlType;
import com.torbera.NY511.constant.Enums.EDataBehavior;
import com.torbera.NY511.constant.Enums.EEditMode;
import com.torbera.NY511.constant.Enums.EGNBMode;
import com.torbera.NY511.constant.Enums.EGlobalSearchAppMode;
import com.torbera.NY511.constant.Enums.EGlobalSearchScreenMode;
import com.torbera.NY511.constant.Enums.EGroupDropDownMode;
import com.torbera.NY511.constant.Enums.ELocalSearchMode;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.constant.Enums.EScreenType;
import com.torbera.NY511.constant.Enums.EViewSelectionMode;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

@ConfigSection(name = "ScreenConfig", primaryKey = "ScreenID")
public class Screen extends ConfigBase {
	/**
	 * Fixed so that serialized Screen objects stay compatible as long as the field layout does not
	 * change.
	 */
	private static final long serialVersionUID = 2723049268763876073L;
	private String screenName; // What's it called?
	private int screenIconId; // What's its icon id?

	/**
	 * Column names in the ScreenConfig section. populate(Cursor) reads each column by name, and
	 * most setters also carry the same name in their Field tag.
	 */
	private static final String screenTypeName = "ScreenType";
	private static final String entityIDName = "EntityID";
	private static final String parentEntityIDName = "ParentEntityID";
	private static final String alternateRowColorsName = "AlternateRowColors";

	/**
	 * The AuthTimeout column fills contentAuthTimeout, and the MenuItemImageID column fills
	 * screenIconId. The field names therefore do not match the column names for these two.
	 */
	private static final String authTimeoutName = "AuthTimeout";
	private static final String screenNameName = "ScreenName";
	private static final String menuItemImageIDName = "MenuItemImageID";
	private static final String userGroupIDName = "UserGroupID";

	private static final String startupLoadName = "StartupLoad";
	private static final String verticalIndicatorName = "VerticalIndicator";
	private static final String viewDropDownModeName = "ViewDropDownMode";
	/**
	 * Add columns from this screen's entity, regardless if they appear on a view.
	 */
	private static final String additionalColumnIDName = "AdditionalColumnID";
	/**
	 * Label displayed in view list.
	 */
	private static final String viewListLabelName = "ViewListLabel";
	/**
	 * Label displayed in group list.
	 */
	private static final String groupListLabelName = "GroupListLabel";
	/**
	 * Label displayed in application-level quickfind button.
	 */
	private static final String quickFindLabelName = "QuickFindLabel";
	/**
	 * The value read from this column decides whether getRequiredFields and
	 * getAllCompositeRequiredFields build a list at all. The three PREFILL variants make both
	 * return null.
	 */
	private static final String dataBehaviorName = "DataBehavior";
	private static final String horizontalIndicatorsName = "HorizontalIndicators";
	private static final String cacheRefreshName = "CacheRefresh";
	private static final String persistCacheName = "PersistCache";
	/**
	 * Quick Find displayed on this form/screen.
	 */
	private static final String displayQuickFindName = "DisplayQuickFind";
	/**
	 * Logical alias for menu item associated with this screen.
	 */
	private static final String menuAliasName = "MenuAlias";

	private static final String groupDropDownModeName = "GroupDropDownMode";
	private static final String smartCachingName = "SmartCaching";
	private static final String batchDownloadName = "BatchDownload";

	private static final String graphicalNavBarModeName = "GraphicalNavBarMode";

	private static final String cacheAgeName = "CacheAge";

	private static final String cacheDepthName = "CacheDepth";
	private static final String findBehaviorName = "FindBehavior";
	private static final String findAcrossTerritoriesName = "FindAcrossTerritories";

	private static final String hideTitleBarName = "HideTitleBar";
	private static final String showEntityIconName = "ShowEntityIcon";

	private static final String titleStyleIDName = "TitleStyleID";
	private static final String statusStyleIDName = "StatusStyleID";
	private static final String addToBackStackName = "AddToBackStack";
	private static final String localSearchModeName = "LocalSearchMode";

	/**
	 * The RotationLock column is stored as orientationPreference, not under a field named after
	 * rotation.
	 */
	private static final String rotationLockName = "RotationLock";
	private static final String addToRecentStackName = "AddToRecentStack";
	private static final String displayAsPopupName = "DisplayAsPopup";
	private static final String editModeName = "EditMode";
	private static final String isStartupScreenName = "IsStartupScreen";
	private static final String markAsReadName = "MarkAsRead";

	private static final String screenStyleIDName = "ScreenStyleID";

	/**
	 * ScreenID is the primary key of this section. It is also the column that getViews and
	 * getMenus pass when loading the child rows that belong to this screen.
	 */
	private static final String screenIDName = "ScreenID";

	private static final String enableSaveUnconditionallyName = "EnableSaveUnconditionally";

	private static final String comparePrefillModeName = "ComparePrefillMode";
	/**
	 * Authenticate the device against this screen's Entity.
	 */
	private static final String isAuthenticationScreenName = "IsAuthenticationScreen";
	private static final String authenticationScreenIDName = "AuthenticationScreenID";

	private static final String showViewDropdownOnAlternateName = "ShowViewDropdownOnAlternate";

	private static final String showGlobalSearchOnAlternateName = "ShowGlobalSearchOnAlternate";

	private static final String showQuickFindOnAlternateName = "ShowQuickFindOnAlternate";

	private static final String portraitBackgroundImageIDName = "PortraitBackgroundImageID";

	private static final String landscapeBackgroundImageIDName = "LandscapeBackgroundImageID";

	private static final String globalSearchModeName = "GlobalSearchMode";
	private static final String backgroundImageModeName = "BackgroundImageMode";
	private static final String viewSelectorStyleIDName = "ViewSelectorStyleID";
	private static final String showRowCountName = "ShowRowCount";
	private static final String popoverScreenWidthName = "PopoverScreenWidth";
	private static final String maxPopoverScreenHeightName = "MaxPopoverScreenHeight";

	/**
	 * These are the minimum column counts that populate(Cursor) checks, from the largest (57) down
	 * to the smallest (48). A cursor needs at least 57 columns to be accepted.
	 */
	private final Integer maxNumberOfScreenColumnsFor73 = 57;
	private final Integer maxNumberOfScreenColumnsFor72 = 56;
	private final Integer maxNumberOfScreenColumnsFor70 = 48;

	/**
	 * Child views for this screen.
	 */
	private ArrayConfigCollection<ViewConfig> views;

	/**
	 * Cache of the view ids of this screen.
	 */
	private int[] viewIds;

	/**
	 * Child menu items for this screen.
	 */
	private ArrayConfigCollection<MenuConfig> menus;

	/**
	 * Logical entity. Rather than table.
	 */
	private Entity entity;

	/**
	 * Parent entity (if any).
	 */
	private Entity parentEntity;

	/**
	 * This is filled only when DBConfig reports a packaged config. Otherwise it stays null.
	 */
	private String userGroupID;

	/**
	 * Taken from the RotationLock column. It is stored and returned unchanged.
	 */
	private int orientationPreference;

	private EScreenType screenType;
	/**
	 * An ID below 10 means there is no entity. getEntity returns null in that case and does not
	 * query DBConfig.
	 */
	private int entityID;
	private int parentEntityID;
	private boolean alternateRowColors;

	private boolean isAuthenticationScreen;

	private int authenticationScreenID;

	private boolean batchDownload;

	private int cacheAge;

	private int cacheDepth;

	private boolean cacheRefresh;

	private boolean displayQuickFind;

	private boolean findAcrossTerritories;

	private String groupListLabel;

	private boolean horizontalIndicators;

	private String quickFindLabel;

	/**
	 * The column is FindBehavior, so the getter and setter use the findBehavior names while the
	 * field keeps this name.
	 */
	private boolean requireFindBeforeAdd;

	private int startupLoad;

	private boolean verticalIndicators;

	private EViewSelectionMode viewDropDownMode;

	private String viewListLabel;

	/**
	 * Stays null when the column is null or empty. getRequiredFields treats null as no extra
	 * columns.
	 */
	private String[] additionalColumnID;

	private EGroupDropDownMode groupDropdownMode;

	/**
	 * setMenuAlias turns null into an empty string, so the contact checks and toString can call
	 * string methods on it once populate(Cursor) has run.
	 */
	private String menuAlias;

	private boolean persistCache;

	private EGNBMode graphicalNavBarMode;

	private boolean hideTitlebar;

	private boolean showEntityIcon;

	private int titleStyleID;

	private int statusStyleID;
	private boolean addToBackStack;
	private ELocalSearchMode localSearchMode;
	private boolean addToRecentStack;
	private boolean displayAsPopup;
	private EEditMode editMode;
	private boolean startupScreen;
	private boolean showRowCount;
	private int screenStyleID;
	private boolean enableSaveUnconditionally;
	private EComparePrefillMode comparePrefillMode;

	private int viewSelectorStyleID;

	private EDataBehavior dataBehavior;

	private boolean showViewDropDownOnAlternate;

	private boolean showGlobalSearchOnAlternate;

	private EGlobalSearchScreenMode globalSearchMode;

	private boolean showQuickFindOnAlternate;

	private int landscapeBackgroundImageID;

	/**
	 * The resource ID of the portrait image, read from the PortraitBackgroundImageID column. The
	 * field keeps the spelling potrait.
	 */
	private int potraitBackgroundImageID;

	private EBackGroundImageMode backgroundImageMode;

	private int popoverScreenWidth;

	private int maxPopoverScreenHeight;

	private int contentAuthTimeout;

	/**
	 * Caches the result of getRequiredFields. It stays null for prefill screens, so those screens
	 * go through the early-return check on every call.
	 */
	private ArrayList<String> mRequiredFields;

	/**
	 * Set by setUpGlobalSearch the first time getSearchDisplayMode is called. searchInitialized
	 * prevents it from being worked out again.
	 */
	protected EGlobalSearchAppMode searchDisplayMode;

	protected boolean searchInitialized = false;

	/**
	 * The ID goes to the superclass before populate() runs, and this class has no populate() of
	 * its own, so the inherited no-argument populate() runs once the ID is in place.
	 */
	public Screen(int screenID) {
		super(screenID);
		populate();
	}

	public String getUserGroupID() {
		return userGroupID;
	}

	@Field(name = userGroupIDName, type = "String")
	private void setUserGroupID(String userGroupdID) {
		this.userGroupID = userGroupdID;
	}

	public EScreenType getScreenType() {
		return screenType;
	}

	@Field(name = screenTypeName, type = "String")
	public void setScreenType(String screenType) {
		// Stores the enum that EScreenType.convert returns for the column text. Every screen-type
		// check in this class compares against that stored enum.
		this.screenType = EScreenType.convert(screenType);
	}

	public int getEntityID() {
		return entityID;
	}

	@Field(name = entityIDName, type = "int")
	public void setEntityID(int entityID) {
		this.entityID = entityID;
	}

	public int getParentEntityID() {
		return parentEntityID;
	}

	@Field(name = parentEntityIDName, type = "int")
	public void setParentEntityID(int parentEntityID) {
		this.parentEntityID = parentEntityID;
	}

	public boolean isAlternateRowColors() {
		return alternateRowColors;
	}

	public int getAuthenticationScreenID() {
		return authenticationScreenID;
	}

	@Field(name = authenticationScreenIDName, type = "int")
	public void setAuthenticationScreenID(int authenticationScreenID) {
		this.authenticationScreenID = authenticationScreenID;
	}

	public boolean isAuthenticationScreen() {
		return isAuthenticationScreen;
	}

	@Field(name = isAuthenticationScreenName, type = "boolean")
	public void setIsAuthenticationScreen(boolean isAuthenticationScreen) {
		this.isAuthenticationScreen = isAuthenticationScreen;
	}

	@Field(name = alternateRowColorsName, type = "boolean")
	public void setAlternateRowColors(boolean alternateRowColors) {
		this.alternateRowColors = alternateRowColors;
	}

	public boolean isAddToBackStack() {
		return addToBackStack;
	}

	@Field(name = addToBackStackName, type = "boolean")
	public void setAddToBackStack(boolean addToBackStack) {
		this.addToBackStack = addToBackStack;
	}

	public boolean isBatchDownload() {
		return batchDownload;
	}

	@Field(name = batchDownloadName, type = "boolean")
	public void setBatchDownload(boolean batchDownload) {
		this.batchDownload = batchDownload;
	}

	public int getCacheAge() {
		return cacheAge;
	}

	@Field(name = cacheAgeName, type = "int")
	public void setCacheAge(int cacheAge) {
		this.cacheAge = cacheAge;
	}

	public int getCacheDepth() {
		return cacheDepth;
	}

	@Field(name = cacheDepthName, type = "int")
	public void setCacheDepth(int cacheDepth) {
		this.cacheDepth = cacheDepth;
	}

	public boolean isCacheRefresh() {
		return cacheRefresh;
	}

	@Field(name = cacheRefreshName, type = "boolean")
	public void setCacheRefresh(boolean cacheRefresh) {
		this.cacheRefresh = cacheRefresh;
	}

	public EComparePrefillMode getComparePrefillMode() {
		return comparePrefillMode;
	}

	@Field(name = comparePrefillModeName, type = "String")
	public void setComparePrefillMode(String comparePrefillMode) {
		this.comparePrefillMode = EComparePrefillMode.convert(comparePrefillMode);
	}

	public boolean isDisplayQuickFind() {
		return displayQuickFind;
	}

	@Field(name = displayQuickFindName, type = "boolean")
	public void setDisplayQuickFind(boolean displayQuickFind) {
		this.displayQuickFind = displayQuickFind;
	}

	public boolean isFindAcrossTerritories() {
		return findAcrossTerritories;
	}

	@Field(name = findAcrossTerritoriesName, type = "boolean")
	public void setFindAcrossTerritories(boolean findAcrossTerritories) {
		this.findAcrossTerritories = findAcrossTerritories;
	}

	public String getGroupListLabel() {
		return groupListLabel;
	}

	@Field(name = groupListLabelName, type = "String")
	public void setGroupListLabel(String groupListLabel) {
		this.groupListLabel = groupListLabel;
	}

	public boolean isHorizontalIndicators() {
		return horizontalIndicators;
	}

	@Field(name = horizontalIndicatorsName, type = "boolean")
	public void setHorizontalIndicators(boolean horizontalIndicators) {
		this.horizontalIndicators = horizontalIndicators;
	}

	public String getQuickFindLabel() {
		return quickFindLabel;
	}

	@Field(name = quickFindLabelName, type = "String")
	public void setQuickFindLabel(String quickFindLabel) {
		this.quickFindLabel = quickFindLabel;
	}

	/**
	 * Returns requireFindBeforeAdd. The getter is named after the FindBehavior column, not after
	 * the field.
	 */
	public boolean getFindBehavior() {
		return requireFindBeforeAdd;
	}

	@Field(name = findBehaviorName, type = "boolean")
	public void setFindBehavior(boolean requireFindBeforeAdd) {
		this.requireFindBeforeAdd = requireFindBeforeAdd;
	}

	public int getStartupLoad() {
		return startupLoad;
	}

	@Field(name = startupLoadName, type = "int")
	public void setStartupLoad(int startupLoad) {
		this.startupLoad = startupLoad;
	}

	public boolean isVerticalIndicator() {
		return verticalIndicators;
	}

	@Field(name = verticalIndicatorName, type = "boolean")
	public void setVerticalIndicator(boolean verticalIndicators) {
		this.verticalIndicators = verticalIndicators;
	}

	public EViewSelectionMode getViewDropDownMode() {
		return viewDropDownMode;
	}

	@Field(name = viewDropDownModeName, type = "String")
	public void setViewDropDownMode(String viewDropDownMode) {
		this.viewDropDownMode = EViewSelectionMode.convert(viewDropDownMode);
	}

	public String getViewListLabel() {
		return viewListLabel;
	}

	@Field(name = viewListLabelName, type = "String")
	public void setViewListLabel(String viewListLabel) {
		this.viewListLabel = viewListLabel;
	}

	public String[] getAdditionalColumnID() {
		return additionalColumnID;
	}

	@Field(name = additionalColumnIDName, type = "String")
	public void setAdditionalColumnID(String additionalColumnID) {
		// Splits the comma-separated list in place. For example, "A,B" gives {"A","B"}, and "A,B,"
		// gives {"A","B"} because String.split drops trailing empty parts. Spaces are kept as they
		// are. A null or empty input leaves any earlier array untouched.
		if ((additionalColumnID != null) && (additionalColumnID.length() > 0)) {
			String[] tAdd = additionalColumnID.split(",");
			this.additionalColumnID = new String[tAdd.length];
			for (int i = 0; i < tAdd.length; i++) {
				this.additionalColumnID[i] = tAdd[i];
			}
		}
	}

	public EGroupDropDownMode getGroupDropdownMode() {
		return groupDropdownMode;
	}

	@Field(name = "GroupDropdownMode", type = "String")
	public void setGroupDropdownMode(String groupDropdownMode) {
		this.groupDropdownMode = EGroupDropDownMode.convert(groupDropdownMode);
	}

	public String getMenuAlias() {
		return menuAlias;
	}

	@Field(name = menuAliasName, type = "String")
	public void setMenuAlias(String menuAlias) {
		// Mapping null to "" keeps the endsWith calls in isContactAdder, isContactPicker and
		// isContactScreen from failing on a null alias.
		this.menuAlias = (menuAlias == null) ? "" : menuAlias;
	}

	public boolean isPersistCache() {
		return persistCache;
	}

	@Field(name = persistCacheName, type = "boolean")
	public void setPersistCache(boolean persistCache) {
		this.persistCache = persistCache;
	}

	public EGNBMode getGraphicalNavBarMode() {
		return graphicalNavBarMode;
	}

	@Field(name = graphicalNavBarModeName, type = "String")
	public void setGraphicalNavBarMode(String graphicalNavBarMode) {
		this.graphicalNavBarMode = EGNBMode.convert(graphicalNavBarMode);
	}

	public boolean isHideTitlebar() {
		return hideTitlebar;
	}

	@Field(name = "HideTitlebar", type = "boolean")
	public void setHideTitlebar(boolean hideTitlebar) {
		this.hideTitlebar = hideTitlebar;
	}

	public boolean isShowEntityIcon() {
		return showEntityIcon;
	}

	@Field(name = showEntityIconName, type = "boolean")
	public void setShowEntityIcon(boolean showEntityIcon) {
		this.showEntityIcon = showEntityIcon;
	}

	public int getTitleStyleID() {
		return titleStyleID;
	}

	@Field(name = titleStyleIDName, type = "int")
	public void setTitleStyleID(int titleStyleID) {
		this.titleStyleID = titleStyleID;
	}

	public int getStatusStyleID() {
		return statusStyleID;
	}

	@Field(name = statusStyleIDName, type = "int")
	public void setStatusStyleID(int statusStyleID) {
		this.statusStyleID = statusStyleID;
	}

	public ELocalSearchMode getLocalSearchMode() {
		return localSearchMode;
	}

	@Field(name = localSearchModeName, type = "String")
	public void setLocalSearchMode(String localSearchMode) {
		this.localSearchMode = ELocalSearchMode.convert(localSearchMode);
	}

	public boolean isDisplayAsPopup() {
		return displayAsPopup;
	}

	@Field(name = displayAsPopupName, type = "boolean")
	public void setDisplayAsPopup(boolean displayAsPopup) {
		this.displayAsPopup = displayAsPopup;
	}

	public EEditMode getEditMode() {
		return editMode;
	}

	@Field(name = editModeName, type = "String")
	public void setEditMode(String editMode) {
		this.editMode = EEditMode.convert(editMode);
	}

	public boolean isStartupScreen() {
		return startupScreen;
	}

	@Field(name = isStartupScreenName, type = "boolean")
	public void setIsStartupScreen(boolean startupScreen) {
		this.startupScreen = startupScreen;
	}

	public int getScreenStyleID() {
		return screenStyleID;
	}

	@Field(name = screenStyleIDName, type = "int")
	public void setScreenStyleID(int screenStyleID) {
		this.screenStyleID = screenStyleID;
	}

	public boolean isEnableSaveUnconditionally() {
		return enableSaveUnconditionally;
	}

	@Field(name = enableSaveUnconditionallyName, type = "boolean")
	public void setEnableSaveUnconditionally(boolean enableSaveUnconditionally) {
		this.enableSaveUnconditionally = enableSaveUnconditionally;
	}

	/**
	 * Loads the views only on the first call, or on the first call after resetViews. viewIds is
	 * rebuilt in the same step so that the two always describe the same list.
	 */
	public ArrayConfigCollection<ViewConfig> getViews() {
		if (views == null) {
			String orderBy = "ScreenID, ViewOrder";
			// The ViewOrder part of the sort key sets the view order, so index 0 is the first
			// configured view. getViewOrDefault and locateFindView both treat that view as the
			// default.
			views = new ArrayConfigCollection<ViewConfig>(getID(), screenIDName, ViewConfig.class, orderBy);
			try {
				// A BadConfigException is only printed. views stays non-null after it, so no new
				// load is tried until resetViews is called.
				views.populate();
			} catch (BadConfigException be) {
				be.printStackTrace();
			}

			int size = views.size();
			// viewIds[i] holds the ID of views.getItemAt(i). indexOfView searches this array
			// instead of walking the collection.
			viewIds = new int[size];
			for (int i = 0; i < size; i++)
				viewIds[i] = views.getItemAt(i).getID();
		}

		return views;
	}

	public ViewConfig getView(int id) {
		return getViews().getItem(id);
	}

	public ViewConfig getViewAt(int index) {
		return getViews().getItemAt(index);
	}

	/**
	 * IDs below 10 are treated as no ID. For example, 9 skips the lookup and returns the first
	 * view. An ID of 10 or more that matches nothing also falls back to the first view. The result
	 * is null only when the screen has no views.
	 */
	public ViewConfig getViewOrDefault(int id) {
		ViewConfig view = null;
		ArrayConfigCollection<ViewConfig> views = getViews();
		if (id >= 10) {
			view = views.getItem(id);
		}
		if (view == null && views.size() > 0) {
			view = views.getItemAt(0);
		}
		return view;
	}

	/**
	 * Returns the first view flagged as the failed-upload view. If none is flagged it returns the
	 * first view, and if there are no views it returns null.
	 */
	public ViewConfig getUploadFailedView() {
		ViewConfig view = null;
		ArrayConfigCollection<ViewConfig> views = getViews();
		if (views != null) {
			for (ViewConfig v : views) {
				if (v.isFailedUploadView()) {
					view = v;
					break;
				}
			}
			if (view == null && views.size() > 0) {
				view = views.getItemAt(0);
			}
			return view;
		} else {
			return null;
		}
	}

	/**
	 * Calling getViews when views is null makes sure viewIds exists before the loop. The result is
	 * -1 when no view has that ID.
	 */
	public int indexOfView(int id) {
		if (views == null)
			getViews();

		for (int i = 0; i < viewIds.length; i++)
			if (viewIds[i] == id)
				return i;

		return -1;
	}

	/**
	 * Clears both fields together, so the next getViews or indexOfView call reloads the views and
	 * rebuilds viewIds to match.
	 */
	public void resetViews() {
		views = null;
		viewIds = null;
	}

	/**
	 * Loads lazily in ScreenID, MenuItemOrder order. As with views, a load failure is printed and
	 * the collection is kept, so no reload happens until resetMenus.
	 */
	public ArrayConfigCollection<MenuConfig> getMenus() {
		if (menus == null) {
			String orderBy = "ScreenID,MenuItemOrder";
			menus = new ArrayConfigCollection<MenuConfig>(getID(), screenIDName, MenuConfig.class, orderBy);
			try {
				menus.populate();

			} catch (BadConfigException be) {
				be.printStackTrace();
			}
		}

		return menus;
	}

	public void resetMenus() {
		menus = null;
	}

	/**
	 * Returns null for IDs below 10. Otherwise it asks DBConfig once and keeps the result until
	 * resetEntities. A BadConfigException from DBConfig reaches the caller.
	 */
	public Entity getEntity() throws BadConfigException {
		if (entityID < 10) {
			return null;
		}

		if (entity == null)
			entity = DBConfig.getInstance().getEntity(entityID);
		return entity;
	}

	/**
	 * Works the same way as getEntity, but for parentEntityID and parentEntity.
	 */
	public Entity getParentEntity() throws BadConfigException {
		if (parentEntityID < 10) {
			return null;
		}

		if (parentEntity == null)
			parentEntity = DBConfig.getInstance().getEntity(parentEntityID);
		return parentEntity;
	}

	public void resetEntities() {
		entity = null;
		parentEntity = null;
	}

	public void setViewSelectorStyleID(int viewSelectorStyleID) {
		this.viewSelectorStyleID = viewSelectorStyleID;
	}

	public int getViewSelectorStyleID() {
		return viewSelectorStyleID;
	}

	/**
	 * This setter and the others after it have no Field tag. Their values come only from the
	 * explicit calls in populate(Cursor).
	 */
	public void setDataBehavior(String dataBehavior) {
		this.dataBehavior = EDataBehavior.convert(dataBehavior);
	}

	public EDataBehavior getDataBehavior() {
		return this.dataBehavior;
	}

	public EGlobalSearchScreenMode getGlobalSearchMode() {
		return globalSearchMode;
	}

	public void setGlobalSearchMode(String globalSearchMode) {
		this.globalSearchMode = EGlobalSearchScreenMode.convert(globalSearchMode);
	}

	public boolean isShowViewDropDownOnAlternate() {
		return showViewDropDownOnAlternate;
	}

	public void setShowViewDropDownOnAlternate(boolean showViewDropDownOnAlternate) {
		this.showViewDropDownOnAlternate = showViewDropDownOnAlternate;
	}

	public boolean isShowGlobalSearchOnAlternate() {
		return showGlobalSearchOnAlternate;
	}

	public void setShowGlobalSearchOnAlternate(boolean showGlobalSearchOnAlternate) {
		this.showGlobalSearchOnAlternate = showGlobalSearchOnAlternate;
	}

	public boolean isShowQuickFindOnAlternate() {
		return showQuickFindOnAlternate;
	}

	public void setShowQuickFindOnAlternate(boolean showQuickFindOnAlternate) {
		this.showQuickFindOnAlternate = showQuickFindOnAlternate;
	}

	/**
	 * An orientation of 2 returns the landscape bitmap. An orientation of 1, or any other value,
	 * returns the portrait bitmap, even though the local variable is named for portrait in every
	 * case.
	 */
	public Bitmap getBackgroundImage(int orientation) {
		Bitmap potraitBackgroundImageBitmap;
		switch (orientation) {
		case 1:
			potraitBackgroundImageBitmap = getPotraitBackgroundImageBitmap();
			break;
		case 2:
			potraitBackgroundImageBitmap = getLandscapeBackgroundImageBitmap();
			break;
		default:
			potraitBackgroundImageBitmap = getPotraitBackgroundImageBitmap();
			break;
		}
		return potraitBackgroundImageBitmap;
	}

	/**
	 * Returns the raw resource bytes from DBConfig. getPotraitBackgroundImageBitmap goes through
	 * DBConfig's cached image lookup for the same ID.
	 */
	public byte[] getPotraitBackgroundImage() {
		return DBConfig.getInstance().getResourceByID(potraitBackgroundImageID);
	}

	public Bitmap getPotraitBackgroundImageBitmap() {
		return DBConfig.getInstance().getCachedImageResource(potraitBackgroundImageID);
	}

	public void setPotraitBackgroundImageID(int potraitBackgroundImageID) {
		this.potraitBackgroundImageID = potraitBackgroundImageID;
	}

	public byte[] getLandscapeBackgroundImage() {
		return DBConfig.getInstance().getResourceByID(landscapeBackgroundImageID);
	}

	public Bitmap getLandscapeBackgroundImageBitmap() {
		return DBConfig.getInstance().getCachedImageResource(landscapeBackgroundImageID);
	}

	public void setLandscapeBackgroundImageID(int landscapeBackgroundImageID) {
		this.landscapeBackgroundImageID = landscapeBackgroundImageID;
	}

	public EBackGroundImageMode getBackgroundImageMode() {
		return backgroundImageMode;
	}

	public void setBackgroundImageMode(String backgroundImageMode) {
		this.backgroundImageMode = EBackGroundImageMode.convert(backgroundImageMode);
	}

	public boolean shouldAddToRecentStack() {
		return addToRecentStack;
	}

	public void setAddToRecentStack(boolean addToRecentStack) {
		this.addToRecentStack = addToRecentStack;
	}

	public boolean isShowRowCount() {
		return showRowCount;
	}

	public void setShowRowCount(boolean showRowCount) {
		this.showRowCount = showRowCount;
	}

	public int getPopoverScreenWidth() {
		return popoverScreenWidth;
	}

	public void setPopoverScreenWidth(int popoverScreenWidth) {
		this.popoverScreenWidth = popoverScreenWidth;
	}

	public int getMaxPopoverScreenHeight() {
		return maxPopoverScreenHeight;
	}

	public void setMaxPopoverScreenHeight(int maxPopoverScreenHeight) {
		this.maxPopoverScreenHeight = maxPopoverScreenHeight;
	}

	public void setContentAuthTimeout(int contentAuthTimeout) {
		this.contentAuthTimeout = contentAuthTimeout;
	}

	public int getContentAuthTimeout() {
		return this.contentAuthTimeout;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenIconId(int screenIconId) {
		this.screenIconId = screenIconId;
	}

	public int getScreenIconId() {
		return screenIconId;
	}

	/**
	 * Returns the raw bytes for screenIconId. getScreenIconBitmap returns the cached bitmap for
	 * that same ID.
	 */
	public byte[] getScreenIcon() {
		return DBConfig.getInstance().getResourceByID(screenIconId);
	}

	public Bitmap getScreenIconBitmap() {
		return DBConfig.getInstance().getCachedImageResource(screenIconId);
	}

	public void setOrientationPreference(int orientationPreference) {
		this.orientationPreference = orientationPreference;
	}

	public int getOrientationPreference() {
		return orientationPreference;
	}

	/**
	 * Does this represent a form?
	 * 
	 * @return Does this represent a form?
	 */
	public boolean isFormScreen() {
		// Four screen types count as forms here: FORM, ADD, FIND and GLOBAL_SEARCH_RESULT. LIST
		// and REPORT do not.
		return ((screenType == EScreenType.FORM) || (screenType == EScreenType.ADD)
				|| (screenType == EScreenType.FIND) || (screenType == EScreenType.GLOBAL_SEARCH_RESULT));
	}

	/**
	 * Does this screen depend on a parent?
	 * 
	 * @return Does this screen depend on a parent?
	 */
	public boolean isChildScreen() {
		// A FORM counts as a child screen even when it has no parent entity. Any other type counts
		// as one only when parentEntityID is above 0.
		return ((screenType == EScreenType.FORM) || (parentEntityID > 0));
	}

	/**
	 * Is this an Add screen, configured to add a contact?
	 * 
	 * @return Is this an Add screen, configured to add a contact?
	 */
	public boolean isContactAdder() {
		// Only ADD screens qualify. For example, an alias ending "_DeviceContactsADD" makes this
		// true and isContactPicker false, because endsWith also checks the last three letters.
		return ((screenType == EScreenType.ADD) && menuAlias.endsWith("_DeviceContactsADD"));
	}

	/**
	 * Is this an Add screen, configured to pick a contact?
	 * 
	 * @return Is this an Add screen, configured to pick a contact?
	 */
	public boolean isContactPicker() {
		return ((screenType == EScreenType.ADD) && menuAlias.endsWith("_DeviceContacts"));
	}

	/**
	 * Is this either an Add screen, configured to add or pick a contact?
	 * 
	 * @return Is this either an Add screen, configured to add or pick a contact?
	 */
	public boolean isContactScreen() {
		// Returns true exactly when isContactAdder or isContactPicker would return true.
		return ((screenType == EScreenType.ADD) && (menuAlias.endsWith("_DeviceContacts") || menuAlias
				.endsWith("_DeviceContactsADD")));
	}

	/**
	 * Get the ID of the view with SearchResult type if any.
	 * 
	 * @return the ID of the view with SearchResult type if any found.
	 */
	public int getSearchResultViewID() {
		// Returns the ID of the first view that reports isSearchResult, in ViewOrder order. It
		// returns 0 when there is none.
		ArrayConfigCollection<ViewConfig> views = getViews();
		if (views != null) {
			for (ViewConfig v : views) {
				if (v.isSearchResult()) {
					return v.getID();
				}
			}
		}
		return 0;
	}

	/**
	 * Everything from here to isQuickFind is filled in together by locateFindView. Each getter
	 * below runs it first if findInitialized is still false.
	 */
	protected Screen findScreen; // Screen with Find behavior for a given screen

	protected ViewConfig findView; // View with Find behavior
	protected ScreenAndView findScreenAndView; // Combined key for view with
												// Find behavior
	protected Control findField; // Find control
	protected Control globalSearchField; // Global Search find control

	protected ViewConfig globalSearchView; // View with global search behavior
	protected Screen globalSearchScreen; // Screen with global search behavior
	protected ScreenAndView globalSearchScreenAndView; // Global search screen
														// and view ids
	protected boolean findInitialized = false;
	/**
	 * Set by locateFindView. It becomes true when the find view has a Find control or the local
	 * search mode is SEARCH_ON_ALL_FIELDS.
	 */
	protected boolean isQuickFind = false;

	/**
	 * Like each getter in this group, it runs locateFindView only once, so later calls return the
	 * stored result without looking again.
	 */
	public Screen getFindScreen() {
		if (!findInitialized) {
			locateFindView();
		}
		return findScreen;
	}

	/**
	 * Get the view with Find behavior for this screen.
	 * 
	 * @return the view with Find behavior for this screen.
	 */
	public ViewConfig getFindView() {
		if (!findInitialized) {
			locateFindView();
		}
		return findView;
	}

	public ScreenAndView getFindScreenAndView() {
		if (!findInitialized) {
			locateFindView();
		}
		return findScreenAndView;
	}

	public Control getFindField() {
		if (!findInitialized) {
			locateFindView();
		}
		return findField;
	}

	public Screen getGlobalSearchScreen() {
		if (!findInitialized) {
			locateFindView();
		}
		return globalSearchScreen;
	}

	public ViewConfig getGlobalSearchView() {
		if (!findInitialized) {
			locateFindView();
		}
		return globalSearchView;
	}

	public ScreenAndView getGlobalSearchScreenAndView() {
		if (!findInitialized) {
			locateFindView();
		}
		return globalSearchScreenAndView;
	}

	public Control getGlobalSearchField() {
		if (!findInitialized) {
			locateFindView();
		}
		return globalSearchField;
	}

	/**
	 * Is this a Quick Find screen?
	 * 
	 * @return Is this a Quick Find screen?
	 */
	public boolean isQuickFind() {
		if (!findInitialized) {
			locateFindView();
		}
		return isQuickFind;
	}

	/**
	 * Becomes true in locateFindView when a non-list screen embeds a LIST or REPORT screen.
	 * isQuickFindOrHasQuickFindChild then returns true for that screen.
	 */
	protected boolean hasQuickFindChild = false;

	public boolean isQuickFindOrHasQuickFindChild() {
		if (!findInitialized) {
			locateFindView();
		}
		return isQuickFind || hasQuickFindChild;
	}

	/**
	 * Works the search mode out once through setUpGlobalSearch, then returns the stored value on
	 * later calls.
	 */
	public EGlobalSearchAppMode getSearchDisplayMode() {
		if (!searchInitialized) {
			setUpGlobalSearch();
		}
		return searchDisplayMode;
	}

	/**
	 * Identify a view's child view that can be used to define this view's find and search parameters or behaviors.
	 */
	protected void locateFindView() {
		// Every result is cleared first, so a branch that finds nothing leaves null or false
		// behind rather than values from an earlier run.
		findScreen = null;
		findView = null;
		findScreenAndView = null;
		findField = null;

		globalSearchScreen = null;
		globalSearchView = null;
		globalSearchScreenAndView = null;
		globalSearchField = null;

		isQuickFind = false;
		hasQuickFindChild = false;

		EScreenType type = getScreenType();
		// LIST and REPORT screens look for their own Find target. Every other type borrows the
		// Find target of the first embedded list or report screen.
		if ((type == EScreenType.LIST) || (type == EScreenType.REPORT)) {
			// Look through to see if this menu has a Navigation type menu item.
			// If so, look at a navigation target screen's type.
			// If it's a Find type, then we may need to define a Find experience.
			ArrayConfigCollection<MenuConfig> menus = getMenus();
			Iterator<MenuConfig> iter = menus.iterator();
			while (iter.hasNext()) {
				MenuConfig menuConfig = iter.next();
				// Only navigation items can point to a Find screen, so all other commands are
				// skipped.
				if (menuConfig.getCommandID() != EMenuCommand.COMMAND_NAVIGATION) {
					continue;
				}
				int targetID = menuConfig.getTargetScreenID();
				Screen targetScreen = null;
				try {
					targetScreen = DBConfig.getInstance().getScreenConfig(targetID);
				} catch (BadConfigException e) {
					// A missing target screen is only logged. targetScreen stays null and the loop
					// moves on to the next menu item.
					PyxisLog.e("Pyxis", "Missing screen #" + targetID + " for " + menuConfig);
				}
				if ((targetScreen != null) && (targetScreen.getScreenType() == EScreenType.FIND)) {
					findScreen = targetScreen;
					ArrayConfigCollection<ViewConfig> views = targetScreen.getViews();
					// If a Find screen has no views, findScreen is still kept but the loop goes
					// on, so a later Find target can replace it. The loop stops only at the first
					// Find screen that has a view.
					if (views.size() > 0) {
						findView = views.getItemAt(0);
						findScreenAndView = new ScreenAndView(targetScreen.getID(), findView.getID());
						break;
					}
				}
			}

			// Look through to see if this view has any fields marked as Find.
			// If so, then make note of the first one found.
			findFieldSearch: if (findView != null) {
				ArrayConfigCollection<Control> controls = findView.getControls();
				Iterator<Control> controlIter = controls.iterator();
				while (controlIter.hasNext()) {
					Control ctrl = controlIter.next();
					if (ctrl.isFindField()) {
						findField = ctrl;
						isQuickFind = true;
						break findFieldSearch;
					}
				}
			}

			// Search on all fields makes the screen a quick find even when no Find control was
			// found.
			if (this.getLocalSearchMode() == ELocalSearchMode.SEARCH_ON_ALL_FIELDS) { // Searching all fields?
				isQuickFind = true;
			}

			// A list or report screen uses its own Find target for global search as well.
			globalSearchScreen = findScreen;
			globalSearchView = findView;
			globalSearchScreenAndView = findScreenAndView;
			globalSearchField = findField;

		} else {
			// Query this type's views for other screens with have the same functionality. We're looking for a screen
			// that is a list/report.
			// This screen may be a form supporting other lists/reports. This means that we'll support the first
			// list/report that we find.
			ArrayList<Screen> composites = getCompositeScreens(null);
			Screen firstListScreen = null;
			for (int i = 0; i < composites.size(); i++) {
				Screen subScreen = composites.get(i);
				EScreenType subType = subScreen.getScreenType();
				if ((subType == EScreenType.LIST) || (subType == EScreenType.REPORT)) {
					firstListScreen = subScreen;
					break;
				}
			}
			if (firstListScreen != null) {
				// Each of these calls makes the child screen run its own locateFindView the first
				// time. The child therefore works out its Find target from its own navigation
				// menus.
				globalSearchScreen = firstListScreen.getFindScreen();
				globalSearchView = firstListScreen.getFindView();
				globalSearchScreenAndView = firstListScreen.getFindScreenAndView();
				globalSearchField = firstListScreen.getFindField();
				// This is set whenever a list or report child exists, even if that child found no
				// Find screen and its values are all null.
				hasQuickFindChild = true;
			}
		}
		// Set only at the end. An exception part-way through leaves the flag false, so the next
		// getter call tries again.
		findInitialized = true;
	}

	/**
	 * APP_DEFAULT takes the app-wide GLOBAL_SEARCH_MODE property, and SHOW_GLOBAL_SEARCH forces
	 * TOP. Any other screen mode gives OFF.
	 */
	protected void setUpGlobalSearch() {
		searchDisplayMode = EGlobalSearchAppMode.OFF;

		EGlobalSearchScreenMode displayMode = getGlobalSearchMode();
		switch (displayMode) {
		case APP_DEFAULT:
			// The app property is read as a string and turned into an enum by
			// EGlobalSearchAppMode.convert.
			String ordinal = DBConfig.getInstance().getAppPropertyString(AppProperty.GLOBAL_SEARCH_MODE);
			EGlobalSearchAppMode mode = EGlobalSearchAppMode.convert(ordinal);
			searchDisplayMode = mode;
			break;
		case SHOW_GLOBAL_SEARCH:
			searchDisplayMode = EGlobalSearchAppMode.TOP;
			break;
		default:
			searchDisplayMode = EGlobalSearchAppMode.OFF;
			break;
		}
		searchInitialized = true;
	}

	/**
	 * Returns true when any menu item of this screen has the NEXT or PREVIOUS command. Null items
	 * are skipped.
	 */
	public boolean menuHasNextPrevious() {
		ArrayConfigCollection<MenuConfig> menus = getMenus();
		boolean isFound = false;

		for (int menuIndex = 0; menuIndex < menus.size(); menuIndex++) {
			MenuConfig menu = menus.getItemAt(menuIndex);
			if (menu != null && ((menu.getCommandID() == EMenuCommand.COMMAND_NEXT) || (menu.getCommandID() == EMenuCommand.COMMAND_PREVIOUS))) {
				isFound = true;
				break;
			}
		}
		return isFound;
	}

	public boolean supportsNextPrevious() {
		// Look for a fixed button or menu item on this screen
		boolean isFound = false;

		// Only FORM screens are checked. Every other type returns false without loading menus or
		// views.
		if (screenType == EScreenType.FORM) {
			// Check menus first
			isFound = menuHasNextPrevious();
			// Check the default view controls
			ViewConfig view = getViewOrDefault(9);
			ArrayConfigCollection<Control> controls = view.getControls();
			if (controls != null) {
				Iterator<Control> iter = controls.iterator();
				while (iter.hasNext()) {
					Control currentControl = iter.next();
					// If a control on the first view has NEXT or PREVIOUS as its click behavior,
					// that counts as support even when no menu item does.
					if ((currentControl != null)
							&& ((currentControl.getOnClickBehavior() == EMenuCommand.COMMAND_NEXT) || (currentControl
									.getOnClickBehavior() == EMenuCommand.COMMAND_PREVIOUS))) {
						isFound = true;
						break;
					}
				}
			}
		}
		return isFound;
	}

	/**
	 * Determines the column names holding this screen's Entity primary key and Entity name in the given table.
	 * 
	 * @param table the table to look the columns up in
	 * @return the primary key column name and the name column name, in that order
	 */
	public String[] determineEntityColumnNames(DataTable table) {
		// Both names fall back to fixed defaults. For example, if the entity's name column is
		// present in the table at index 3, the name returned is the one the table gives for column
		// 3. If it is absent, or there is no entity, the result is "EntityName".
		String pkColumnName;
		String nameColumnName;
		// getEntity is not wrapped in a try here, so a BadConfigException it throws reaches the
		// caller.
		Entity entityConfig = getEntity();

		nameColumnName = (entityConfig != null) ? entityConfig.getNameColumn() : null;
		pkColumnName = (entityConfig != null) ? entityConfig.getPrimaryColumn() : null;

		int entityNameColumnIndex = -1;
		int entityPKColumnIndex = -1;

		// With a null table both indexes stay at -1, so the defaults "EntityID" and "EntityName"
		// are returned.
		if (nameColumnName != null && table != null)
			entityNameColumnIndex = table.getColumnNames().indexOf(nameColumnName);
		if (pkColumnName != null && table != null)
			entityPKColumnIndex = table.getColumnNames().indexOf(pkColumnName);

		if (nameColumnName == null || entityNameColumnIndex < 0) {
			nameColumnName = "EntityName";
		} else {
			nameColumnName = table.getColumn(entityNameColumnIndex).getName();
		}

		if (pkColumnName == null || entityPKColumnIndex < 0) {
			pkColumnName = "EntityID";
		} else {
			pkColumnName = table.getColumn(entityPKColumnIndex).getName();
		}

		return new String[] { pkColumnName, nameColumnName };
	}

	public ArrayList<String> getAllCompositeRequiredFields() {
		ArrayList<String> result;

		// If this refreshes from the server or uses a Find result, it's pointless to
		// generate this list.
		if (getDataBehavior() == EDataBehavior.PREFILL || getDataBehavior() == EDataBehavior.PREFILL_AND_REFRESH
				|| getDataBehavior() == EDataBehavior.PREFILL_AND_LOCAL) {
			// Prefill screens return null here just as getRequiredFields does. Callers have to
			// handle null as well as a list.
			result = null;
		} else {
			// Starts from this screen's own required fields, then adds the fields of each nested
			// screen that are not already in the list.
			result = new ArrayList<String>();
			if (getRequiredFields() != null) {
				result.addAll(getRequiredFields());
			}
			// Gather up all sub screens
			ArrayList<Screen> compositeScreens = getAllCompositeScreens(null);
			for (int compositeIndex = 0; compositeIndex < compositeScreens.size(); compositeIndex++) {
				Screen currentScreen = compositeScreens.get(compositeIndex);
				if (currentScreen != null) {
					// A nested prefill screen returns null, so it adds nothing, but the other
					// screens it contains still appear in the flat list and are counted.
					ArrayList<String> requireFieldScratch = currentScreen.getAllCompositeRequiredFields();
					if (requireFieldScratch != null) {
						for (int scratchIndex = 0; scratchIndex < requireFieldScratch.size(); scratchIndex++) {
							if (!result.contains(requireFieldScratch.get(scratchIndex)))
								result.add(requireFieldScratch.get(scratchIndex));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get a list of the required keys for this screen.
	 * 
	 * @return the required keys, or null if the screen prefills its data
	 */
	public ArrayList<String> getRequiredFields() {
		// The first non-null result is cached. Changing the entity, the parent entity or the
		// additional columns later has no effect until this field is cleared.
		if (mRequiredFields != null)
			return mRequiredFields;

		// If this refreshes from the server or uses a Find result, it's pointless to
		// generate this list.
		if (dataBehavior == EDataBehavior.PREFILL || dataBehavior == EDataBehavior.PREFILL_AND_REFRESH
				|| dataBehavior == EDataBehavior.PREFILL_AND_LOCAL) {
			// Nothing is cached for prefill screens, so every call goes through this check again.
			mRequiredFields = null;
			return mRequiredFields;
		}

		String targetPrimaryKey = null;
		String targetParentPrimaryKey = null;
		String targetName = null;
		String targetParentName = null;

		if (getEntity() != null) {
			targetPrimaryKey = getEntity().getPrimaryColumn();
			targetName = getEntity().getNameColumn();
		}
		if (getParentEntity() != null) {
			targetParentPrimaryKey = getParentEntity().getPrimaryColumn();
			targetParentName = getParentEntity().getNameColumn();
		}
		// Sets only the starting capacity of the list. For example, a FORM with a parent entity
		// and two additional columns reserves 4, yet it can hold up to 6 names, and ArrayList
		// grows as needed.
		int size = 0;
		size += (screenType == EScreenType.FORM) ? 1 : 0; // FORMs contain the
															// screen's name
															// and primary key.
		size += (getParentEntity() == null) ? 0 : 1; // This is a child screen.
														// Incorporate the
														// parent's name and
														// primary key.
		size += (additionalColumnID != null) ? additionalColumnID.length : 0;

		mRequiredFields = new ArrayList<String>(size);
		// For a FORM, the entity's primary key and name column come first. Null or empty names are
		// skipped, and the contains checks drop duplicates.
		if (screenType == EScreenType.FORM) {
			// If this is a FORM, then only nab the entity PK and name for a specifc text field.
			if ((targetPrimaryKey != null) && (targetPrimaryKey.length() > 0) && !mRequiredFields.contains(targetPrimaryKey))
				mRequiredFields.add(targetPrimaryKey);
			if ((targetName != null) && (targetName.length() > 0) && !mRequiredFields.contains(targetName))
				mRequiredFields.add(targetName);
		}

		// If there is a parent entity, its key and name columns come next, with the same checks
		// for null, empty and duplicate names.
		if (getParentEntity() != null) {
			if ((targetParentPrimaryKey != null) && (targetParentPrimaryKey.length() > 0) && !mRequiredFields.contains(targetParentPrimaryKey))
				mRequiredFields.add(targetParentPrimaryKey);
			if ((targetParentName != null) && (targetParentName.length() > 0) && !mRequiredFields.contains(targetParentName))
				mRequiredFields.add(targetParentName);
		}

		// Additional columns come last, in their comma order. A name already in the list is not
		// added again.
		if (additionalColumnID != null && additionalColumnID.length > 0) {
			for (int k = 0; k < additionalColumnID.length; k++) {
				if (!mRequiredFields.contains(additionalColumnID[k])) {
					mRequiredFields.add(additionalColumnID[k]);
				}
			}
		}

		return mRequiredFields;
	}

	/**
	 * Walks depth-first through the screen-container controls of the first view and appends each
	 * embedded screen before the screens inside it. When list is null a new one is created, and
	 * the same list is passed down and returned.
	 */
	public ArrayList<Screen> getAllCompositeScreens(ArrayList<Screen> list) {
		if (list == null) {
			list = new ArrayList<Screen>();
		}
		ViewConfig view = getViewOrDefault(9);
		if (view != null) {
			DBConfig dbc = DBConfig.getInstance();
			ArrayConfigCollection<Control> controls = view.getControls();
			for (int i = 0; i < controls.size(); i++) {
				Control ctrl = controls.getItemAt(i);
				if (ctrl.getType() == EControlType.SCREEN_CONTAINER) {
					Screen subScreen = null;
					try {
						// A screen that cannot be loaded is logged and skipped, and the walk
						// carries on with the next control.
						subScreen = dbc.getScreenConfig(ctrl.getLaunchScreenID());
					} catch (BadConfigException e) {
						PyxisLog.e("Pyxis", "Missing screen #" + ctrl.getLaunchScreenID());
					}
					if (subScreen != null) {
						list.add(subScreen);
						// Recursing with the same list flattens every level into one list. The
						// list is not checked for screens already added.
						subScreen.getAllCompositeScreens(list); // Gather up all subscreens too
					}
				}
			}
		}
		return list;
	}

	/**
	 * Collects only the screens embedded directly in the first view and does not look inside them.
	 * locateFindView uses this to find the first list or report child.
	 */
	public ArrayList<Screen> getCompositeScreens(ArrayList<Screen> list) {
		if (list == null) {
			list = new ArrayList<Screen>();
		}
		ViewConfig view = getViewOrDefault(9);
		if (view != null) {
			DBConfig dbc = DBConfig.getInstance();
			ArrayConfigCollection<Control> controls = view.getControls();
			for (int i = 0; i < controls.size(); i++) {
				Control ctrl = controls.getItemAt(i);
				if (ctrl.getType() == EControlType.SCREEN_CONTAINER) {
					Screen subScreen = null;
					try {
						subScreen = dbc.getScreenConfig(ctrl.getLaunchScreenID());
					} catch (BadConfigException e) {
						PyxisLog.e("Pyxis", "Missing screen #" + ctrl.getLaunchScreenID());
					}
					if (subScreen != null) {
						list.add(subScreen);
					}
				}
			}
		}
		return list;
	}

	@Override
	public String toString() {
		// For example, screen 42 with alias "Home" prints as "Screen #42 (Home)". Before the alias
		// is set, it prints as null.
		return String.format("Screen #%d (%s)", getID(), getMenuAlias());
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException {
		// The checks run from 48 up to 57, so the first limit that fails picks the message. For
		// example, 50 columns gives the 7.2 error, 56 gives the 7.3 error, and 57 or more passes.
		int maxIndex = configCursor.getColumnCount();
		if (maxIndex < maxNumberOfScreenColumnsFor70.intValue()) {
			String err = "Screen with fewer than " + maxNumberOfScreenColumnsFor70 + " columns; is this a pre-7.0 config?";
			PyxisLog.e("Pyxis", "Bad ScreenConfig: " + err);
			throw new BadConfigException(err);
		}

		if (maxIndex < maxNumberOfScreenColumnsFor72.intValue()) {
			String err = "Screen with fewer than " + maxNumberOfScreenColumnsFor72 + " columns; is this a pre-7.2 config?";
			PyxisLog.e("Pyxis", "Bad ScreenConfig: " + err);
			throw new BadConfigException(err);
		}

		if (maxIndex < maxNumberOfScreenColumnsFor73.intValue()) {
			String err = "Screen with fewer than " + maxNumberOfScreenColumnsFor73 + " columns; is this a pre-7.3 config?";
			PyxisLog.e("Pyxis", "Bad ScreenConfig: " + err);
			throw new BadConfigException(err);
		}

		// Boolean columns are read as strings and passed through getBoolean. Int columns are read
		// directly through Utilities.getColumnIntValue.
		setOrientationPreference(Utilities.getColumnIntValue(configCursor, rotationLockName));
		setAddToRecentStack(getBoolean(Utilities.getColumnStringValue(configCursor, addToRecentStackName)));
		setPopoverScreenWidth(Utilities.getColumnIntValue(configCursor, popoverScreenWidthName));
		setMaxPopoverScreenHeight(Utilities.getColumnIntValue(configCursor, maxPopoverScreenHeightName));

		setContentAuthTimeout(Utilities.getColumnIntValue(configCursor, authTimeoutName));
		setScreenName(Utilities.getColumnStringValue(configCursor, screenNameName));
		setScreenIconId(Utilities.getColumnIntValue(configCursor, menuItemImageIDName));
		// Outside a packaged config the UserGroupID column is not read, and userGroupID keeps
		// whatever value it already had.
		if (DBConfig.getInstance().isPackagedConfig())
			setUserGroupID(Utilities.getColumnStringValue(configCursor, userGroupIDName));

		// Enum-valued columns are passed to their setters as text, and each setter does the
		// conversion.
		setScreenType(Utilities.getColumnStringValue(configCursor, screenTypeName));
		setEntityID(Utilities.getColumnIntValue(configCursor, entityIDName));
		setParentEntityID(Utilities.getColumnIntValue(configCursor, parentEntityIDName));
		setAlternateRowColors(getBoolean(Utilities.getColumnStringValue(configCursor, alternateRowColorsName)));
		setBatchDownload(getBoolean(Utilities.getColumnStringValue(configCursor, batchDownloadName)));
		setCacheAge(Utilities.getColumnIntValue(configCursor, cacheAgeName));
		setCacheDepth(Utilities.getColumnIntValue(configCursor, cacheDepthName));
		setCacheRefresh(getBoolean(Utilities.getColumnStringValue(configCursor, cacheRefreshName)));
		setComparePrefillMode(Utilities.getColumnStringValue(configCursor, comparePrefillModeName));
		setDisplayQuickFind(getBoolean(Utilities.getColumnStringValue(configCursor, displayQuickFindName)));
		setFindAcrossTerritories(getBoolean(Utilities.getColumnStringValue(configCursor, findAcrossTerritoriesName)));
		setGroupListLabel(Utilities.getColumnStringValue(configCursor, groupListLabelName));
		setHorizontalIndicators(getBoolean(Utilities.getColumnStringValue(configCursor, horizontalIndicatorsName)));
		setQuickFindLabel(Utilities.getColumnStringValue(configCursor, quickFindLabelName));
		// dataBehavior is set here, before any call to getRequiredFields, which reads it.
		setDataBehavior(Utilities.getColumnStringValue(configCursor, dataBehaviorName));
		setFindBehavior(getBoolean(Utilities.getColumnStringValue(configCursor, findBehaviorName)));
		setStartupLoad(Utilities.getColumnIntValue(configCursor, startupLoadName));
		setVerticalIndicator(getBoolean(Utilities.getColumnStringValue(configCursor, verticalIndicatorName)));
		setViewDropDownMode(Utilities.getColumnStringValue(configCursor, viewDropDownModeName));
		setViewListLabel(Utilities.getColumnStringValue(configCursor, viewListLabelName));
		// Empty column text leaves additionalColumnID unchanged rather than clearing it.
		setAdditionalColumnID(Utilities.getColumnStringValue(configCursor, additionalColumnIDName));
		setGroupDropdownMode(Utilities.getColumnStringValue(configCursor, groupDropDownModeName));
		setMenuAlias(Utilities.getColumnStringValue(configCursor, menuAliasName));
		setPersistCache(getBoolean(Utilities.getColumnStringValue(configCursor, persistCacheName)));

		setGraphicalNavBarMode(Utilities.getColumnStringValue(configCursor, graphicalNavBarModeName));
		setHideTitlebar(getBoolean(Utilities.getColumnStringValue(configCursor, hideTitleBarName)));
		setShowEntityIcon(getBoolean(Utilities.getColumnStringValue(configCursor, showEntityIconName)));
		setTitleStyleID(Utilities.getColumnIntValue(configCursor, titleStyleIDName));
		setStatusStyleID(Utilities.getColumnIntValue(configCursor, statusStyleIDName));
		setAddToBackStack(getBoolean(Utilities.getColumnStringValue(configCursor, addToBackStackName)));
		setLocalSearchMode(Utilities.getColumnStringValue(configCursor, localSearchModeName));
		setDisplayAsPopup(getBoolean(Utilities.getColumnStringValue(configCursor, displayAsPopupName)));
		setEditMode(Utilities.getColumnStringValue(configCursor, editModeName));
		setIsStartupScreen(getBoolean(Utilities.getColumnStringValue(configCursor, isStartupScreenName)));
		setScreenStyleID(Utilities.getColumnIntValue(configCursor, screenStyleIDName));
		setEnableSaveUnconditionally(getBoolean(Utilities.getColumnStringValue(configCursor, enableSaveUnconditionallyName)));
		// The global search mode is only stored here. setUpGlobalSearch reads it later, on the
		// first call to getSearchDisplayMode.
		setGlobalSearchMode(Utilities.getColumnStringValue(configCursor, globalSearchModeName));
		setIsAuthenticationScreen(getBoolean(Utilities.getColumnStringValue(configCursor, isAuthenticationScreenName)));
		setAuthenticationScreenID(Utilities.getColumnIntValue(configCursor, authenticationScreenIDName));
		setViewSelectorStyleID(Utilities.getColumnIntValue(configCursor, viewSelectorStyleIDName));
		setShowViewDropDownOnAlternate(getBoolean(Utilities.getColumnStringValue(configCursor, showViewDropdownOnAlternateName)));
		setShowGlobalSearchOnAlternate(getBoolean(Utilities.getColumnStringValue(configCursor, showGlobalSearchOnAlternateName)));
		setShowQuickFindOnAlternate(getBoolean(Utilities.getColumnStringValue(configCursor, showQuickFindOnAlternateName)));
		setPotraitBackgroundImageID(Utilities.getColumnIntValue(configCursor, portraitBackgroundImageIDName));
		setLandscapeBackgroundImageID(Utilities.getColumnIntValue(configCursor, landscapeBackgroundImageIDName));
		setBackgroundImageMode(Utilities.getColumnStringValue(configCursor, backgroundImageModeName));
		setShowRowCount(getBoolean(Utilities.getColumnStringValue(configCursor, showRowCountName)));
	}
}
