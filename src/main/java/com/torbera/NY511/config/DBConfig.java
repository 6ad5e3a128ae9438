/*
 * Serves configuration read from the on-device SQLite file "PyxisConfig.db" and keeps loaded
 * objects in memory maps keyed by id. One shared instance comes from getInstance, which throws
 * away the config file and caches and builds a new instance when the base URI changes. Most
 * getters check a map, build the config object from its id on a miss, store it, and then throw
 * BadConfigException if it reports itself invalid. A static packaged-config flag, set by
 * determineIfPackageConfig, switches several queries to forms filtered by the current user's
 * platform or user group. reInitializeCache drops single sections, clearMemoryObjects drops most
 * of them at once, and any failed collection load sets the version-mismatch flag.
 */
package com.torbera.NY511.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.torbera.NY511.common.User;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.ConfigJoins;
import com.torbera.NY511.configobjects.ConfigSelection;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.EventScript;
import com.torbera.NY511.configobjects.GNBConfig;
import com.torbera.NY511.configobjects.GlobalScript;
import com.torbera.NY511.configobjects.HashConfigCollection;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.exceptions.DatabaseNotFoundException;
import com.torbera.NY511.exceptions.InvalidDatabaseException;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * DBConfig.java
 * 
 * Handles the read-only queries against the config database.
 * All requests for config data should be directed to this class; loaded objects are cached in memory.
 */
public class DBConfig {
	/**
	 * The shared instance: getInstance replaces it when the base URI changes, and releaseInstance
	 * sets it to null.
	 */
	private static DBConfig _instance;

	/**
	 * Static and public, so the value outlives any replacement of the singleton;
	 * determineIfPackageConfig writes it and isPackagedConfig reads it to choose between the plain
	 * and the platform or user-group filtered queries.
	 */
	public static boolean packagedConfig = false;
	/**
	 * These start at 0 and are set to -1 on each reset; findStartupScreen and findSearchScreen
	 * fill them, and the screen getters treat any id below 10 as "none configured".
	 */
	private int startupScreenID;
	private int startupViewID;
	private int searchScreenID;
	private int searchViewID;
	/**
	 * Lazily filled by getScreenConfig and by the startup and search lookups;
	 * reInitializeCache("ScreenConfig") and clearMemoryObjects empty it.
	 */
	private HashMap<Integer, Screen> screens = new HashMap<Integer, Screen>();
	private HashMap<Integer, Entity> entities = new HashMap<Integer, Entity>();
	/**
	 * First view id per screen, used by getScreenDefaultViewID; neither reInitializeCache nor
	 * clearMemoryObjects touches this map, so entries last for the life of the instance.
	 */
	private HashMap<Integer, Integer> screenViewDefaultIds = new HashMap<Integer, Integer>();
	private HashMap<Integer, StyleConfig> styles = new HashMap<Integer, StyleConfig>();
	private HashMap<Integer, ViewConfig> views = new HashMap<Integer, ViewConfig>();
	/**
	 * Name-to-id index filled only when getStyleConfig(int) builds a new style;
	 * getStyleConfig(String) consults it before querying.
	 */
	private HashMap<String, Integer> styleIdsByName = new HashMap<String, Integer>();
	private HashMap<Integer, EventScript> eventScripts = new HashMap<Integer, EventScript>();
	private ArrayConfigCollection<GNBConfig> gnbItems;
	private boolean startupScreenInitialized = false;
	private boolean searchScreenInitialized = false;
	/**
	 * Set to true when a populate call throws BadConfigException and never set back to false in
	 * this class; read through isVersionMismatched.
	 */
	private boolean versionMismatch = false;
	private HashConfigCollection<AppProperty> mAppPropertyCollection;
	private ArrayConfigCollection<GlobalScript> globalScripts;
	private String myServerUrl;
	/**
	 * Decoded bitmaps keyed by section name plus orientation, e.g. "BannerConfig" with orientation
	 * 2 gives "BannerConfig2"; soft references let the collector free them, and the getter decodes
	 * again when a reference has been cleared.
	 */
	private final HashMap<String, SoftReference<Bitmap>> convertedImageCache;
	/**
	 * Decoded bitmaps keyed by resource id, filled by getCachedImageResource.
	 */
	private final SparseArray<SoftReference<Bitmap>> imageResourceCache;
	/**
	 * Built once by getSystemMenuConfig; set to null by the "MenuConfig" reset and by
	 * clearMemoryObjects so the next call rebuilds it.
	 */
	private HashMap<Enums.EMenuCommand, MenuConfig> mSystemMenuCollection;

	/**
	 * Stores the base URI so getInstance can detect a server change later.
	 */
	private DBConfig(final String baseURI) {
		this.myServerUrl = baseURI;
		this.convertedImageCache = new HashMap<String, SoftReference<Bitmap>>();
		this.imageResourceCache = new SparseArray<SoftReference<Bitmap>>();
	}

	/**
	 * Synchronized so two threads cannot build separate instances. On a URI change the old
	 * instance deletes the config file, clears caches and releases the singleton before the new
	 * one is assigned.
	 */
	public static synchronized DBConfig getInstance() {
		if (DBConfig._instance == null) {
			DBConfig._instance = new DBConfig(BaseConfig.getBaseURI());
		} else if (!DBConfig._instance.myServerUrl.equals(BaseConfig.getBaseURI())) {
			DBConfig._instance.removeConfigAndClearCache();
			DBConfig._instance = new DBConfig(BaseConfig.getBaseURI());
		}

		return DBConfig._instance;
	}

	/**
	 * This is to be used as order not to clear all data file.</br>
	 * This will reload the specified configuration section of config.</br>
	 * The input string for each section should be the table Name in the database.
	 */
	public synchronized void reInitializeCache(final String sectionName) {
		if (sectionName.equals("AppPropertyConfig")) {
			// Resetting app properties also drops the navigation items before the application is
			// reinitialized.
			this.mAppPropertyCollection = null;
			this.gnbItems = null;
			AppController.getInstance().reintializeApplication(false);
		} else if (sectionName.equals("StyleConfig")) {
			this.styles.clear();
			this.styleIdsByName.clear();
		} else if (sectionName.equals("ScreenConfig")) {
			this.screens.clear();
			this.startupScreenInitialized = false;
			this.searchScreenInitialized = false;
			// -1 stays below the "no screen" threshold of 10 used by the startup and search screen
			// getters.
			this.startupScreenID = -1;
			this.startupViewID = -1;
			this.searchScreenID = -1;
			this.searchViewID = -1;
		} else if (sectionName.equals("MenuConfig")) {
			this.mSystemMenuCollection = null;
			for (final Screen screen : this.screens.values()) {
				screen.resetMenus();
			}
		} else if (sectionName.equals("ViewConfig") || sectionName.equals("ControlConfig")) {
			for (final Screen screen : this.screens.values()) {
				screen.resetViews();
			}
			this.views.clear();
		} else if (sectionName.equals("EntityConfig")) {
			this.entities.clear();
			for (final Screen screen : this.screens.values()) {
				screen.resetEntities();
			}
		} else if (sectionName.equals("AboutImageConfig") || sectionName.equals("BannerConfig") || sectionName.equals("IconConfig")
				|| sectionName.equals("WordmarkConfig") || sectionName.equals("GraphicalNavBackgroundConfig")
				|| sectionName.equals("GraphicalNavSelectionConfig") || sectionName.equals("TitleBackgroundImageConfig")
				|| sectionName.equals("RollOverIconConfig") || sectionName.equals("TitleIconConfig")) {
			// Any of these image sections only invalidates the decoded section images; resource
			// bitmaps by id are kept unless BinaryResourceConfig itself is reset.
			this.convertedImageCache.clear();
		} else if (sectionName.equals("BinaryResourceConfig")) {
			this.convertedImageCache.clear();
			this.imageResourceCache.clear();
		} else if (sectionName.equals("GraphicalNavConfig")) {
			this.gnbItems = null;
		}

	}

	/**
	 * Synchronized on this instance; the database helper is released before the file is deleted,
	 * and the cache is cleared even when no file exists.
	 */
	public synchronized void removeConfigAndClearCache() {
		if (DBConfig.configExists()) {
			final Context ctx = AppController.getAppContext();

			SQLiteHelper.releaseInstance("PyxisConfig.db");
			ctx.deleteFile("PyxisConfig.db");
		}

		AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.CACHE);

		// After this the singleton is null, so the next getInstance call builds a fresh instance.
		DBConfig.releaseInstance();

	}

	public boolean isVersionMismatched() {
		return this.versionMismatch;
	}

	public static synchronized void releaseInstance() {
		DBConfig._instance = null;
	}

	public static boolean isValid() {
		return DBConfig._instance == null;
	}

	/**
	 * Only checks that the database file exists, through the helper; it does not open or validate
	 * it.
	 */
	public static final boolean configExists() {
		return SQLiteHelper.exists("PyxisConfig.db");
	}

	/**
	 * An invalid screen is still stored before the check, so later calls for the same id throw
	 * again without rebuilding until the screen cache is cleared.
	 */
	public Screen getScreenConfig(final int screenID) throws BadConfigException {
		Screen screen = this.screens.get(screenID);

		if (screen == null) {
			screen = new Screen(screenID);
			this.screens.put(screenID, screen);
		}

		if (!screen.isValid()) {
			throw new BadConfigException(screen.getError());
		}

		return screen;
	}

	public ViewConfig getViewConfig(final int viewID) throws BadConfigException {
		ViewConfig view = this.views.get(viewID);

		if (view == null) {
			view = new ViewConfig(viewID);
			this.views.put(viewID, view);
		}

		if (!view.isValid()) {
			throw new BadConfigException(view.getError());
		}

		return view;
	}

	/**
	 * Returns null when no image data is found; nothing is cached then, so each later call queries
	 * the database again.
	 */
	public Bitmap getConvertedImageConfig(final String configSection, final int orientation) {
		final String key = configSection + orientation;
		final SoftReference<Bitmap> ref = this.convertedImageCache.get(key);
		Bitmap b = null;
		if (ref != null) {
			b = ref.get();
		}
		if (b == null) {
			final byte[] imageData = this.getImageConfig(configSection, orientation);
			if (imageData != null && imageData.length > 0) {
				b = Utilities.decodeImage(imageData, false);
				this.convertedImageCache.put(key, new SoftReference<Bitmap>(b));
			}
		}
		return b;
	}

	/**
	 * Returns 0 when the table is missing, no row matches, or the database cannot be opened; if
	 * several rows share the name, the first row returned wins.
	 */
	public int getScreenIDByName(final String screenName) {
		int id = 0;
		Cursor cursor = null;
		try {
			final SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (sqliteHelper.containsTable("ScreenConfig")) {
				final String query = "SELECT ScreenID" + " FROM " + "ScreenConfig" + " WHERE ScreenName=?";
				cursor = sqliteHelper.executeRawQuery(query, new String[] { screenName });
				if (cursor != null && cursor.moveToNext()) {
					id = cursor.getInt(0);
				}
			}
		} catch (final DatabaseNotFoundException dne) {
			PyxisLog.w("Pyxis", "Error getting image from config", dne);
		} catch (final InvalidDatabaseException ide) {
			PyxisLog.w("Pyxis", "Error getting image from config", ide);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return id;
	}

	/**
	 * Same lookup as getScreenIDByName against ViewConfig, with 0 as the "not found" result.
	 */
	public int getViewIDByName(final String viewName) {
		int id = 0;
		Cursor cursor = null;

		try {
			final SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (sqliteHelper.containsTable("ViewConfig")) {
				final String query = "SELECT ViewID" + " FROM " + "ViewConfig" + " WHERE ViewName=?";
				cursor = sqliteHelper.executeRawQuery(query, new String[] { viewName });
				if (cursor != null && cursor.moveToNext()) {
					id = cursor.getInt(0);
				}
			}
		} catch (final DatabaseNotFoundException dne) {
			PyxisLog.w("Pyxis", "Error getting image from config", dne);
		} catch (final InvalidDatabaseException ide) {
			PyxisLog.w("Pyxis", "Error getting image from config", ide);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return id;
	}

	/**
	 * Loaded once; if populate fails the error is logged and the collection is still kept, so a
	 * failed load is not retried until this field is cleared.
	 */
	public ConfigCollection<GlobalScript> getGlobalScripts() {
		if (this.globalScripts == null) {

			this.globalScripts = new ArrayConfigCollection<GlobalScript>(null, null, GlobalScript.class);
			try {
				this.globalScripts.populate();
			} catch (final BadConfigException e) {
				PyxisLog.e("PyxisScripting", "Error loading global scripts from config into memory.", e);
				e.printStackTrace();
			}
		}

		return this.globalScripts;
	}

	/**
	 * Each call constructs a fresh EventScript and stores it under the id before checking
	 * validity.
	 */
	public EventScript getEventScript(final int id) throws BadConfigException {

		EventScript script = this.eventScripts.get(id);

		script = new EventScript(id);
		this.eventScripts.put(id, script);

		if (!script.isValid()) {
			throw new BadConfigException(script.getError());
		}

		return script;
	}

	/**
	 * In packaged mode the query unions the rows for the user's platform with default rows whose
	 * resource id has no platform row. With orientation 2 and at least two rows the second row's
	 * blob is used; otherwise the first, e.g. one row and orientation 2 still returns that one
	 * row.
	 */
	private byte[] getImageConfig(final String configSection, final int orientation) {
		byte[] imageData = null;
		Cursor cursor = null;

		try {
			final SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (sqliteHelper.containsTable(configSection)) {
				String query;
				if (DBConfig.getInstance().isPackagedConfig()) {
					// for Data set Filter
					query = String
							.format("Select RC.ResourceData FROM BinaryResourceConfig RC INNER JOIN %1$s CS ON CS.ResourceID = RC.ResourceID WHERE PlatformID = '%2$s' UNION SELECT RC2.ResourceData FROM BinaryResourceConfig RC2 INNER JOIN %1$s CS2 ON CS2.ResourceID = RC2.ResourceID WHERE IsDefault = 1 AND RC2.ResourceID NOT IN (SELECT ResourceID from BinaryResourceConfig WHERE PlatformID = '%2$s')",
									configSection, User.Current().getPlatformID());
				} else {
					query = "SELECT ResourceData FROM " + "BinaryResourceConfig RC" + " INNER JOIN  " + configSection
							+ " CS ON CS.ResourceID = RC.ResourceID";
				}
				cursor = sqliteHelper.executeRawQuery(query, null);
				if (cursor != null && cursor.moveToNext()) {
					if (orientation == 2 && cursor.getCount() > 1) {
						// if we have landscape, get the second result
						cursor.moveToNext();
					}
					imageData = cursor.getBlob(0);
				}
			}
		} catch (final DatabaseNotFoundException dne) {
			PyxisLog.w("Pyxis", "Error getting image from config", dne);
		} catch (final InvalidDatabaseException ide) {
			PyxisLog.w("Pyxis", "Error getting image from config", ide);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return imageData;
	}

	/**
	 * A hit requires both a stored reference and a bitmap that has not been collected; empty or
	 * missing data returns null without caching.
	 */
	public Bitmap getCachedImageResource(final int resourceID) {
		SoftReference<Bitmap> ref = this.imageResourceCache.get(resourceID);
		if (ref == null || ref.get() == null) {
			final byte[] image = this.getResourceByID(resourceID);
			if (image == null || image.length == 0) {
				return null;
			}
			final Bitmap b = Utilities.decodeImage(image);
			ref = new SoftReference<Bitmap>(b);
			this.imageResourceCache.put(resourceID, ref);
		}

		return ref.get();
	}

	/**
	 * Id 0 returns null without touching the database; any exception is logged without its cause
	 * and also yields null.
	 */
	public byte[] getResourceByID(final int resourceID) {
		byte[] resource = null;
		if (resourceID != 0) {
			// Only used by the non-packaged branch.
			final String selection = "ResourceID=" + resourceID;
			Cursor resourceCursor = null;
			try {
				final SQLiteHelper instance = SQLiteHelper.getInstance("PyxisConfig.db");

				if (DBConfig.getInstance().isPackagedConfig()) {
					// Prefers the row for the user's platform; otherwise the default row for the
					// same id, provided no platform row exists for it.
					final String query = String
							.format("Select RC.ResourceData From %1$s RC where ResourceID = %2$s and PlatformID = '%3$s' UNION Select RC2.ResourceData FROM %1$s RC2 WHERE RC2.IsDefault = 1 AND RC2.ResourceID = %2$s AND RC2.ResourceID NOT IN (Select ResourceID from BinaryResourceConfig where PlatformID = '%3$s')",
									"BinaryResourceConfig", String.valueOf(resourceID), User.Current().getPlatformID());
					resourceCursor = instance.executeRawQuery(query, null);
				} else {

					final String[] columns = { "ResourceData" };
					resourceCursor = instance.executeQuery("BinaryResourceConfig", columns, selection, null, null, null, null, null);
				}
				if (resourceCursor != null) {
					if (resourceCursor.moveToNext()) {
						resource = resourceCursor.getBlob(0);
					}
				}
			} catch (final Exception e) {
				PyxisLog.w("Pyxis", "Error retrieving resource for id=" + resourceID);
			} finally {
				if (resourceCursor != null) {
					resourceCursor.close();
				}
			}
		}
		return resource;
	}

	/**
	 * Returns true if ANY views in the database have GPS enabled.
	 */
	public boolean isViewGPSEnabled() {
		// True when at least one ViewConfig row has EnableGps non-zero; moveToFirst is false for
		// an empty result, and any exception leaves the result false.
		boolean viewGPSEnabled = false;
		Cursor resourceCursor = null;
		final String selection = "EnableGps <> 0";

		try {
			final SQLiteHelper instance = SQLiteHelper.getInstance("PyxisConfig.db");
			resourceCursor = instance.executeQuery("ViewConfig", null, selection, null, null, null, null, null);
			viewGPSEnabled = resourceCursor.moveToFirst();

		} catch (final Exception e) {
			PyxisLog.w("Pyxis", "Error finding view GPS status.");
		} finally {
			if (resourceCursor != null) {
				resourceCursor.close();
			}
		}

		return viewGPSEnabled;
	}

	public Entity getEntity(final int entityID) throws BadConfigException {
		Entity entity = this.entities.get(entityID);

		if (entity == null) {
			entity = new Entity(entityID);
			this.entities.put(entityID, entity);
		}

		if (!entity.isValid()) {
			throw new BadConfigException(entity.getError());
		}

		return entity;
	}

	/**
	 * Returns null when no linking row exists (id 0 or below); otherwise the entity goes through
	 * the same cache and validity check as getEntity.
	 */
	public Entity getCrossEntity(final int entityID, final int screenEntityID) throws BadConfigException {
		Entity crossEntity = null;

		final int crossEntityID = this.getCrossEntityID(entityID, screenEntityID);
		if (crossEntityID > 0) {
			crossEntity = this.getEntity(crossEntityID);
		}

		return crossEntity;
	}

	private int getCrossEntityID(final int entityID, final int screenEntityID) {
		int id = 0;
		Cursor cursor = null;

		try {
			final SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (sqliteHelper.containsTable("EntityConfig")) {
				// Matches the pair in either direction, e.g. entityID 5 and screenEntityID 7
				// matches parent 5/child 7 or parent 7/child 5.
				final String query = String
						.format("SELECT EntityID FROM EntityConfig WHERE (ParentEntityID=%s AND ChildEntityID=%s) OR (ParentEntityID=%s AND ChildEntityID=%s)",
								entityID, screenEntityID, screenEntityID, entityID);

				cursor = sqliteHelper.executeRawQuery(query, null);
				if (cursor != null && cursor.moveToNext()) {
					id = cursor.getInt(0);
				}
			}
		} catch (final DatabaseNotFoundException dne) {
			PyxisLog.w("Pyxis", "Error getting cross-entity id from config", dne);
		} catch (final InvalidDatabaseException ide) {
			PyxisLog.w("Pyxis", "Error getting cross-entity id from config", ide);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return id;
	}

	/**
	 * Loads all properties on first use; may return null when the id is not in the collection,
	 * which the typed getters below handle.
	 */
	public AppProperty getAppProperty(final int id) {
		if (this.mAppPropertyCollection == null) {
			this.loadAppProperties();
		}

		return this.mAppPropertyCollection.getItem(id);
	}

	/**
	 * Returns the App Property specified, or a default value if not found in database.
	 */
	public boolean getAppPropertyBoolean(final int id) {
		// The fallback builds an AppProperty from the id alone and takes its value as the default.
		final AppProperty appProperty = this.getAppProperty(id);
		return appProperty == null ? new AppProperty(id).getPropertyValueBoolean() : appProperty.getPropertyValueBoolean();
	}

	/**
	 * Returns the App Property specified, or a default value if not found in database.
	 */
	public long getAppPropertyLong(final int id) {
		final AppProperty appProperty = this.getAppProperty(id);
		return appProperty == null ? new AppProperty(id).getPropertyValueLong() : appProperty.getPropertyValueLong();
	}

	/**
	 * Returns the App Property specified, or a default value if not found in database.
	 */
	public String getAppPropertyString(final int id) {
		final AppProperty appProperty = this.getAppProperty(id);
		return appProperty == null ? new AppProperty(id).getPropertyValueString() : appProperty.getPropertyValueString();
	}

	/**
	 * Returns the App Property specified, or a default value if not found in database.
	 */
	public int getAppPropertyInt(final int id) {
		final AppProperty appProperty = this.getAppProperty(id);
		return appProperty == null ? new AppProperty(id).getPropertyValueInt() : appProperty.getPropertyValueInt();
	}

	private void loadAppProperties() {
		// The collection is assigned before populate, so a failed load leaves a non-null
		// collection and is not retried; only versionMismatch records the failure.
		this.mAppPropertyCollection = new HashConfigCollection<AppProperty>(null, null, AppProperty.class);

		try {
			if (DBConfig.getInstance().isPackagedConfig()) {
				// Takes the user's platform rows, plus rows with a single-space PlatformID whose
				// PropertyID has no platform-specific row.
				final String query = String
						.format("SELECT * FROM AppPropertyConfig WHERE PlatformID = '%1$s' UNION SELECT * FROM AppPropertyConfig WHERE PlatformID = ' ' AND PropertyID NOT IN (Select PropertyID FROM AppPropertyConfig WHERE PlatformID = '%1$s')",
								User.Current().getPlatformID());
				this.mAppPropertyCollection.overridenQuery = query;

			}
			this.mAppPropertyCollection.populate();
		} catch (final BadConfigException bce) {
			this.versionMismatch = true;
		}
	}

	/**
	 * The name index is updated only when the style is first built; an invalid style stays cached
	 * and throws on every call.
	 */
	public StyleConfig getStyleConfig(final int styleID) throws BadConfigException {

		StyleConfig style = this.styles.get(styleID);
		if (style == null) {
			style = new StyleConfig(styleID);
			this.styles.put(styleID, style);
			this.styleIdsByName.put(style.getStyleName(), styleID);
		}

		if (!style.isValid()) {
			throw new BadConfigException(style.getError());
		}

		return style;
	}

	/**
	 * On an index miss the styles are queried by StyleName. A match is stored in the id cache but
	 * not in the name index, so later lookups by the same name query again. Populate failure sets
	 * versionMismatch and throws.
	 */
	public StyleConfig getStyleConfig(final String styleName) throws BadConfigException {
		final Integer id = this.styleIdsByName.get(styleName);

		if (id == null) {

			ArrayConfigCollection<StyleConfig> styleItems = null;
			try {
				styleItems = new ArrayConfigCollection<StyleConfig>(null, null, StyleConfig.class);
				final ConfigSelection selection = new ConfigSelection("AND", "StyleName", "=", styleName);
				styleItems.configSelections = new ArrayList<ConfigSelection>();
				styleItems.configSelections.add(selection);

				styleItems.populate();
			} catch (final BadConfigException bce) {
				this.versionMismatch = true;

				throw new BadConfigException("No style exists with a name of: " + styleName);
			}
			if (styleItems != null) {
				for (int i = 0; i < styleItems.size(); i++) {
					final StyleConfig itemAt = styleItems.getItemAt(i);
					if (itemAt != null) {
						// Re-checked with an exact, case-sensitive comparison against the queried
						// rows.
						if (itemAt.getStyleName().equals(styleName)) {
							if (this.styles != null) {
								this.styles.put(itemAt.getID(), itemAt);
							}
							return itemAt;
						}
					}
				}
			}
			throw new BadConfigException("No style exists with a name of: " + styleName);

		} else {
			return this.getStyleConfig(id);
		}
	}

	/**
	 * Returns the system menu configuration list
	 */
	public HashMap<Enums.EMenuCommand, MenuConfig> getSystemMenuConfig() {
		// Loads menus whose ScreenID is 0, ordered by ScreenID then MenuItemOrder. Items sharing a
		// command overwrite earlier ones, so the last in that order wins; the map is built even
		// after a populate failure.
		if (this.mSystemMenuCollection == null) {
			final String orderBy = "ScreenID,MenuItemOrder";
			final ArrayConfigCollection<MenuConfig> sysMenuConfig = new ArrayConfigCollection<MenuConfig>(Integer.valueOf(0), "ScreenID",
					MenuConfig.class, orderBy);
			try {
				sysMenuConfig.populate();
			} catch (final BadConfigException bce) {
				this.versionMismatch = true;
			}
			this.mSystemMenuCollection = new HashMap<Enums.EMenuCommand, MenuConfig>();
			final Iterator<MenuConfig> sysMIter = sysMenuConfig.iterator();
			while (sysMIter.hasNext()) {
				final MenuConfig configItem = sysMIter.next();
				if (configItem != null) {
					final Enums.EMenuCommand menuCommand = configItem.getCommandID();
					this.mSystemMenuCollection.put(menuCommand, configItem);
				}
			}
		}
		return this.mSystemMenuCollection;
	}

	/**
	 * Returns the StyleConfig that should be used for the special fields. If none should be used, returns null.
	 */
	public StyleConfig getSpecialFieldStyleConfig() throws BadConfigException {
		final StyleConfig specialFieldStyle;
		// Ids below 10 yield null, e.g. 0 gives null and 12 loads style 12 through
		// getStyleConfig(int).
		final int id = this.getAppPropertyInt(AppProperty.SPECIAL_FIELD_FONT_STYLE);

		if (id < 10) {
			// They did not assign one
			specialFieldStyle = null;
		} else {
			specialFieldStyle = this.getStyleConfig(id);
		}
		return specialFieldStyle;
	}

	/**
	 * Maps each section to "DateTime,RowCount", e.g. ("ScreenConfig", T, 42) gives "T,42"; a null
	 * time gives the placeholder with row count 0. No rows or a null cursor returns null, while a
	 * missing, invalid or failing database returns an empty map.
	 */
	public Hashtable<String, String> getTimeStampsFromDB() {
		final Hashtable<String, String> configTimestamps = new Hashtable<String, String>();
		Cursor timestamps = null;

		try {
			final SQLiteHelper sqlhelper = SQLiteHelper.getInstance("PyxisConfig.db");
			final String[] columns = { "Section", "DateTime", "RowCount" };
			timestamps = sqlhelper.executeQuery("DateTime", columns, null, null, null, null, null, null);
			if (timestamps != null && timestamps.getCount() != 0) {
				int count = 0;
				while (timestamps.moveToNext()) {

					final String configSecName = timestamps.getString(0);
					final String time = timestamps.getString(1);

					String configTimestampStr;
					if (time != null) {
						final int rowCount = timestamps.getInt(2);
						configTimestampStr = time + "," + rowCount;
					} else {
						final String noTimeStamp = "01/01/0001 12:00:00 AM";
						final String rowZeroStr = "0";
						configTimestampStr = noTimeStamp + "," + rowZeroStr;
					}

					configTimestamps.put(configSecName, configTimestampStr);
					count++;
				}
			} else {
				return null;
			}
		} catch (final DatabaseNotFoundException dne) {
			return configTimestamps;
		} catch (final InvalidDatabaseException ide) {
			return configTimestamps;
		} catch (final SQLiteException e) {
			return configTimestamps;
		} finally {
			if (timestamps != null) {
				timestamps.close();
			}
		}

		return configTimestamps;
	}

	/*
	 * This frees up all memory potentially in use by cached configuration data.
	 */
	public void clearMemoryObjects() {
		// Drops every cached section that reInitializeCache can reset; globalScripts, eventScripts
		// and screenViewDefaultIds are not cleared here.
		this.mAppPropertyCollection = null;
		this.gnbItems = null;

		this.styles.clear();
		this.styleIdsByName.clear();

		this.screens.clear();
		this.startupScreenInitialized = false;
		this.searchScreenInitialized = false;
		this.startupScreenID = -1;
		this.startupViewID = -1;
		this.searchScreenID = -1;
		this.searchViewID = -1;
		this.mSystemMenuCollection = null;

		this.views.clear();

		this.entities.clear();

		this.convertedImageCache.clear();
		this.convertedImageCache.clear();
		this.imageResourceCache.clear();
	}

	/**
	 * In packaged mode the items are inner-joined with ScreenConfig on ScreenID and, when the user
	 * has a non-empty group, filtered to that group. Populate failure keeps the collection and
	 * sets versionMismatch.
	 */
	public ArrayConfigCollection<GNBConfig> getGNBConfig() {
		if (this.gnbItems == null) {

			this.gnbItems = new ArrayConfigCollection<GNBConfig>(null, null, GNBConfig.class);
			if (DBConfig.getInstance().isPackagedConfig()) {
				final ConfigJoins join = new ConfigJoins("INNER JOIN", "ScreenConfig", "ScreenID");
				this.gnbItems.configJoins = new ArrayList<ConfigJoins>();
				this.gnbItems.configJoins.add(join);
				if (User.Current().getUserGroupID() != null && User.Current().getUserGroupID().length() > 0) {
					final ConfigSelection selection = new ConfigSelection("AND", "UserGroupID", "=", User.Current().getUserGroupID());
					this.gnbItems.configSelections = new ArrayList<ConfigSelection>();
					this.gnbItems.configSelections.add(selection);
				}
			}
			try {
				this.gnbItems.populate();
			} catch (final BadConfigException bce) {
				this.versionMismatch = true;
			}
		}

		return this.gnbItems;
	}

	/**
	 * The packaged flag is refreshed first so the query matches the database. The first returned
	 * screen with at least one view wins; its first view becomes the startup view and the screen
	 * is cached. The lookup is marked done even when nothing is found, so it is not repeated until
	 * a screen reset.
	 */
	public void findStartupScreen() {
		if (!this.startupScreenInitialized) {

			final ArrayConfigCollection<Screen> startupScreens = new ArrayConfigCollection<Screen>(Integer.valueOf(1), "IsStartUpScreen", Screen.class);
			try {
				DBConfig.getInstance().determineIfPackageConfig();
				if (DBConfig.getInstance().isPackagedConfig()) {
					final ConfigSelection selection = new ConfigSelection("AND", "UserGroupID", "=", User.Current().getUserGroupID());
					startupScreens.configSelections = new ArrayList<ConfigSelection>();
					startupScreens.configSelections.add(selection);
				}
				startupScreens.populate();
			} catch (final BadConfigException bce) {
				this.versionMismatch = true;
			}

			for (int i = 0; i < startupScreens.size(); i++) {
				final Screen screen = startupScreens.getItemAt(i);
				if (screen != null) {
					final int screenID = screen.getID();
					if (DBConfig.getInstance().isPackagedConfig()) {
						final String userGroupID = User.Current().getUserGroupID();
						if (userGroupID != null && userGroupID.length() > 0) {
							// With a non-empty user group, screens whose group is null or differs
							// are skipped.
							if (screen.getUserGroupID() == null || screen.getUserGroupID().compareTo(userGroupID) != 0) {
								continue;
							}
						}
					}
					final ArrayConfigCollection<ViewConfig> views = screen.getViews();
					if (views != null && views.size() != 0) {
						final int viewID = views.getItemAt(0).getID();
						this.screens.put(screenID, screen);

						this.startupScreenID = screenID;
						this.startupViewID = viewID;
						break;
					}
				}
			}

			this.startupScreenInitialized = true;
			if (this.startupScreenID < 1) {
				PyxisLog.e("Pyxis", "There is no startup screen configured! This is the beginning of bad things.");
			}

		} else {
			return;
		}
	}

	/**
	 * Runs the lookup on first use; the result stays -1 or 0 when no startup screen was found.
	 */
	public int getStartupScreenID() {
		if (!this.startupScreenInitialized)
			this.findStartupScreen();
		return this.startupScreenID;
	}

	public int getStartupViewID() {
		if (!this.startupScreenInitialized)
			this.findStartupScreen();
		return this.startupViewID;
	}

	/**
	 * Ids below 10 are treated as missing, which covers -1 after a reset and 0 before any lookup.
	 */
	public Screen getStartupScreen() throws BadConfigException {
		final Screen startupScreen;
		final int screenID = this.getStartupScreenID();

		if (screenID < 10) {
			// No valid startup screen was found
			startupScreen = null;
		} else {
			startupScreen = this.getScreenConfig(screenID);
		}

		return startupScreen;
	}

	/**
	 * Picks screens by the global search result screen type with no user-group filter; the first
	 * one with a view wins, and a missing screen is only a warning.
	 */
	public void findSearchScreen() {
		if (!this.searchScreenInitialized) {

			final ArrayConfigCollection<Screen> searchScreens = new ArrayConfigCollection<Screen>(
					Integer.valueOf(Enums.EScreenType.GLOBAL_SEARCH_RESULT.getID()), "ScreenType", Screen.class);
			try {
				searchScreens.populate();
			} catch (final BadConfigException bce) {
				this.versionMismatch = true;
			}

			for (int i = 0; i < searchScreens.size(); i++) {
				final Screen screen = searchScreens.getItemAt(i);
				if (screen != null) {
					final int screenID = screen.getID();
					final ArrayConfigCollection<ViewConfig> views = screen.getViews();
					if (views != null && views.size() != 0) {
						final int viewID = views.getItemAt(0).getID();
						this.screens.put(screenID, screen);

						this.searchScreenID = screenID;
						this.searchViewID = viewID;
						break;
					}
				}
			}

			this.searchScreenInitialized = true;
			if (this.searchScreenID < 1) {
				PyxisLog.w("Pyxis", "There is no Global Search Results screen configured.");
			}

		} else {
			return;
		}
	}

	public int getSearchScreenID() {
		if (!this.searchScreenInitialized) {
			this.findSearchScreen();
		}
		return this.searchScreenID;
	}

	public int getSearchViewID() {
		if (!this.searchScreenInitialized) {
			this.findSearchScreen();
		}
		return this.searchViewID;
	}

	/**
	 * Same threshold as getStartupScreen: any id below 10 returns null.
	 */
	public Screen getSearchScreen() throws BadConfigException {
		final Screen searchScreen;
		final int screenID = this.getSearchScreenID();

		if (screenID < 10) {
			// No search screen configured
			searchScreen = null;
		} else {
			searchScreen = this.getScreenConfig(screenID);
		}

		return searchScreen;
	}

	/**
	 * Takes the first ViewConfig row for the screen, limited to one row by "0,1". An empty result
	 * returns 0 uncached so it is retried, while database errors cache 0 for that screen.
	 */
	public int getScreenDefaultViewID(final int screenID) {
		int viewID = 0;

		if (this.screenViewDefaultIds.containsKey(screenID)) {
			viewID = this.screenViewDefaultIds.get(screenID);
		} else {
			Cursor view = null;
			try {
				final SQLiteHelper sqlhelper = SQLiteHelper.getInstance("PyxisConfig.db");
				view = sqlhelper.executeQuery("ViewConfig", new String[] { "ViewID" }, "ScreenID=?", new String[] { String.valueOf(screenID) },
						null, null, null, "0,1");
				if (view != null && view.getCount() != 0) {
					view.moveToFirst();
					viewID = view.getInt(0);
				} else {
					// No view found; the result is not cached
					return viewID;
				}
			} catch (final DatabaseNotFoundException dne) {
				// Falls through and caches the default of 0
			} catch (final InvalidDatabaseException ide) {
				// Falls through and caches the default of 0
			} catch (final SQLiteException e) {
				// Falls through and caches the default of 0
			} finally {
				if (view != null) {
					view.close();
				}
			}
			this.screenViewDefaultIds.put(screenID, viewID);
		}

		return viewID;
	}

	public boolean isPackagedConfig() {

		return DBConfig.packagedConfig;
	}

	/**
	 * Packaged only when the file exists, the helper opens it, and selecting UserGroupID from
	 * ScreenConfig succeeds; any failure on the way leaves the flag false.
	 */
	public void determineIfPackageConfig() {
		if (!DBConfig.configExists()) {
			DBConfig.packagedConfig = false;
			return;
		}

		SQLiteHelper instance;
		try {
			instance = SQLiteHelper.getInstance("PyxisConfig.db");

		} catch (final DatabaseNotFoundException dnfe) {
			DBConfig.packagedConfig = false;
			return;
		} catch (final InvalidDatabaseException e) {
			DBConfig.packagedConfig = false;
			return;
		}
		Cursor cursor = null;
		try {
			cursor = instance.executeRawQuery("SELECT UserGroupID FROM ScreenConfig", null, true);
		} catch (final Exception e) {
			DBConfig.packagedConfig = false;
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DBConfig.packagedConfig = true;
	}

	/**
	 * Returns the Upload Status screen config, or null if none is configured.
	 */
	public Screen getUploadStatusScreen() {
		// Not cached: each call queries screens of the upload-status type and returns the first,
		// setting versionMismatch if populate fails.
		final ArrayConfigCollection<Screen> screenConfig = new ArrayConfigCollection<Screen>(
				Integer.valueOf(Enums.EScreenType.UPLOAD_STATUS.getID()), "ScreenType", Screen.class);
		Screen result = null;

		try {
			screenConfig.populate();
		} catch (final BadConfigException bce) {
			this.versionMismatch = true;
		}

		if (screenConfig.size() >= 1) {
			result = screenConfig.getItemAt(0);
		}

		return result;
	}

}
