package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.common.User;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.configobjects.annotations.Field;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.HashMap;

/**
 * Holds one row of the AppPropertyConfig section: a numeric property ID and its raw string value.
 * The typed getters turn the raw value into the form a caller needs and fall back to defaults when
 * no value was loaded.
 */
@ConfigSection(name = "AppPropertyConfig", primaryKey = "PropertyID")
public class AppProperty extends ConfigBase
{

	private static final long serialVersionUID = 3696944588880655809L;

	private static final String propertyIDName = "PropertyID";
	private static final String propertyValueName = "PropertyValue";

	/**
	 * Fallback string values, keyed by the same integer IDs as the constants below. Only IDs
	 * listed here have a default; any other ID with no loaded value gives null, 0, false or ""
	 * depending on the getter.
	 */
	public static HashMap<Integer, String> defaults = new HashMap<Integer, String>(42);

	// Fallback values used when a property is missing from the configuration
	static
	{
		defaults.put(148, "0");
		defaults.put(149, "35");
		defaults.put(150, "-1");
		defaults.put(151, "15");
		defaults.put(160, "120");
		defaults.put(159, "120");
		defaults.put(41, "0");
		defaults.put(127, "-");
		defaults.put(31, "0");
		defaults.put(157, "16711935");
		defaults.put(53, "-1");
		defaults.put(54, "-7829368");
		defaults.put(137, "-3355444");
		defaults.put(161, "16711935");
		defaults.put(162, "16711935");
		defaults.put(43, "-12303292");
		defaults.put(181, "1");
		defaults.put(182, "30");
		defaults.put(61, "0");
		defaults.put(97, "0");
		defaults.put(96, "0");
		defaults.put(40, "1");
		defaults.put(58, "0");
		defaults.put(124, "0");
		defaults.put(111, "");
		defaults.put(156, "");
		defaults.put(131, "0");
		defaults.put(132, "168");
		defaults.put(141, "20");
		defaults.put(133, "0");
		defaults.put(135, "0");
		defaults.put(136, "0");
		defaults.put(145, "4");
		defaults.put(146, "1");
		defaults.put(33, "0");
		defaults.put(177, "0");
		defaults.put(178, "0");
		defaults.put(179, "All");
		defaults.put(220, "10");
		defaults.put(196, "-4276546");
		defaults.put(197, "-13487566");
		defaults.put(198, "-13487566");
		defaults.put(47, "6");
		defaults.put(106, "");
		defaults.put(107, "");
		defaults.put(109, "0");
		defaults.put(37, "0");
		defaults.put(219, "0");
		defaults.put(221, "0");
		defaults.put(223, "0");
		defaults.put(224, "Guest Access");
		defaults.put(225, "Not a registered user? Select Guest Access");
		defaults.put(235, "0");
		defaults.put(236, "30");
		// ID 124 is put twice. HashMap keeps the last put, so the effective default for AUTO_LOGIN
		// is "1", not the "0" above.
		defaults.put(124, "1");
	}

	/**
	 * Non-packaged configs use the base-class lookup. A packaged config needs a platform-aware
	 * query.
	 */
	@Override
	public Cursor getConfigData(String sectionName)
	{
		DBConfig.getInstance();
		Cursor data = null;
		if (!DBConfig.getInstance().isPackagedConfig())
		{
			data = super.getConfigData(sectionName);
		}
		else
		{
			boolean cursorSet = false;

			try
			{
				// The UNION returns the row for the current user's platform if one exists, and
				// otherwise the row whose PlatformID is a single space. The NOT IN subquery stops
				// both rows coming back for the same PropertyID.
				String query = String.format("Select * FROM %1$s WHERE PropertyID = %2$s and PlatformID = '%3$s' "
						+ "UNION " + "SELECT * FROM %1$s WHERE PropertyID = %2$s and PlatformID = ' ' "
						+ "AND PropertyID not in (Select PropertyID FROM %1$s WHERE PropertyID = %2$s and PlatformID = "
						+ "'%3$s')", sectionName, this.getPrimaryKey(),
						User.Current().getPlatformID());

				data = sqliteHelper.executeRawQuery(query, null);
				cursorSet = true;
			}
			catch (Exception e)
			{
				// If building or running the query throws, data is still null, so callers must
				// handle a null cursor here.
				PyxisLog.w("Pyxis", "Error retrieving configuration for section:" + sectionName);
				if (cursorSet)
				{
					data.close();
				}
			}
		}
		return data;
	}

	/**
	 * Configuration version.
	 */
	public static final int CONFIG_VERSION = -2;

	/**
	 * Application name.
	 */
	public static final int APP_NAME = -1;

	/**
	 * Number of allowed local authentication failures.
	 */
	public static final int LOCAL_AUTH_FAILURE_ATTEMPTS = 141;

	/**
	 * Local authentication timeout.
	 */
	public static final int LOCAL_AUTH_TIMEOUT = 132;

	/**
	 * Local authentication mode.
	 */
	public static final int LOCAL_AUTH_MODE = 131;

	/**
	 * Read title separator from configuration
	 */
	public static final int SCREEN_TITLE_SEPARATOR = 127;

	/**
	 * List top gradient color.
	 */
	public static final int LIST_GRADIENT_START = 165;

	/**
	 * List bottom gradient color.
	 */
	public static final int LIST_GRADIENT_END = 166;

	/**
	 * GPS auto detection.
	 */
	public static final int GPS_LOCATION_ENABLED = 148;

	/**
	 * Amount of time to wait before polling for location again.
	 */
	public static final int GPS_POLLING_TIME = 149;

	/**
	 * The amount of time in seconds(15) to use a previous location, if a new location cannot be found and
	 * updated.
	 */
	public static final int GPS_STALE_TIME = 151;

	/**
	 * Number of seconds to try and get a new location before timing out (-1 for indefinite).
	 */
	public static final int GPS_TIMEOUT = 150;

	/**
	 * Splash Screen minimum time.
	 */
	public static final int SPLASH_SCREEN_MINIMUM_TIME = 219;

	/**
	 * DataGuard timeout.
	 */
	public static final int DATAGUARD_TIMEOUT = 94;

	/**
	 * DataGuard security level.
	 */
	public static final int DATAGUARD_SECURITY_LEVEL = 143;

	/**
	 * Default value for pre-filling User Id upon Login.
	 */
	public static final int PREFILL_USER_ID = 40;

	/**
	 * Default value for saving password at Login.
	 */
	public static final int SAVE_PASSWORD = 58;

	/**
	 * Color of the border around each tab.
	 */
	public static final int TAB_OUTLINE_COLOR = 202;

	/**
	 * Text color for the tabs.
	 */
	public static final int TAB_TEXT_COLOR = 196;

	/**
	 * Text color for the highlighted tab.
	 */
	public static final int TAB_HIGHLIGHTED_TEXT_COLOR = 198;

	/**
	 * Text color for the selected tab.
	 */
	public static final int TAB_SELECTED_TEXT_COLOR = 197;

	/**
	 * Vertical move setting of the graphical navigation.
	 */
	public static final int GRAPHICAL_NAV_VERTICAL_MOVE = 145;

	/**
	 * Display selection background in Graphical Nav.
	 */
	public static final int GRAPHICAL_NAV_SHOW_SELECTION_BACKGROUND = 146;

	/**
	 * Minimum width of the graphical navigation bar.
	 */
	public static final int GRAPHICAL_NAV_BAR_MINIMUM_WIDTH = 33;

	/**
	 * Default color of data/detail screen text.
	 */
	public static final int BASE_SCREEN_TEXT_COLOR = 162;

	/**
	 * Default color of dashboard text.
	 */
	public static final int DASHBOARD_SCREEN_TEXT_COLOR = 161;

	/**
	 * Default color of login screen text.
	 */
	public static final int LOGIN_SCREEN_TEXT_COLOR = 157;

	/**
	 * Background color for alternating rows of a list (i.e.,odd numbered row background)
	 */
	public static final int ALTERNATE_ROW_BACKGROUND_COLOR = 43;

	/**
	 * Number of screens to store in the backstack.
	 */
	public static final int BACKSTACK_SIZE = 47;

	/**
	 * HTML to display on the about screen.
	 */
	public static final int ABOUT_SCREEN_HEADER = 107;

	/**
	 * HTML to display on the about screen.
	 */
	public static final int ABOUT_SCREEN_FOOTER = 106;

	/**
	 * Copyright text.
	 */
	public static final int COPYRIGHT_TEXT = 108;

	/**
	 * Whether the device displays logging or not (0 off, 1 on).
	 */
	public static final int DEVICE_LOGGING = 37;

	/**
	 * Frequency with which to check the cache.
	 */
	public static final int CACHE_CHECK_FREQUENCY = 36;

	/**
	 * Interval between upload retry attempts.
	 */
	public static final int UPLOAD_RETRY_INTERVAL = 42;

	/**
	 * Field separator between fields that are displayed in fields that does not represent a form.
	 */
	public static final int DEFAULT_FIELD_SEPARATOR = 49;

	/**
	 * Text to display when the user is being asked to verify a request.
	 */
	public static final int DEFAULT_CONFIRM_TEXT = 251;

	/**
	 * Default text to show when no data was returned..
	 */
	public static final int DEFAULT_EMPTY_DATA_TEXT = 253;

	/**
	 * Default text to display when there is an error attempting to get a location from the GPS
	 */
	public static final int DEFAULT_GPS_ERROR_TEXT = 255;

	/**
	 * Default text to display when a GPS location is not found.
	 */
	public static final int DEFAULT_GPS_WAIT_TEXT = 254;

	/**
	 * Error text to display when a request could not be uploaded or submitted.
	 */
	public static final int DEFAULT_ERROR_TEXT = 256;

	/**
	 * Default text to display when caching offline save request(s).
	 */
	public static final int DEFAULT_QUEUE_UPLOAD_TEXT = 250;

	/**
	 * Default text to dispaly when a request was successful.
	 */
	public static final int DEFAULT_SUCCESS_TEXT = 252;

	/**
	 * Default text to display when the user is waiting for a request to be completed (like a save).
	 */
	public static final int DEFAULT_WAITING_TEXT = 249;

	/**
	 * Interval of the Snapshot timer.
	 */
	public static final int SNAPSHOT_TIMER_INTERVAL = 259;

	/**
	 * Default text to display for Snapshot status
	 */
	public static final int SNAPSHOT_STATUS_TEXT = 258;

	/**
	 * Text of the Snapshot notification.
	 */
	public static final int SNAPSHOT_NOTIFICATION_TEXT = 260;

	/**
	 * Style of the Snapshot notification.
	 */
	public static final int SNAPSHOT_NOTIFICATION_STYLE = 261;

	/**
	 * Maximum number of failed upload requests that can be cached.
	 */
	public static final int UPLOAD_FAILED_CACHE_SIZE = 118;

	/**
	 * Maximum number of succeeded upload requests that can be cached.
	 */
	public static final int UPLOAD_SUCCEEDED_CACHE_SIZE = 119;

	/**
	 * Count of maximum number of recent items stored in the "Recently Looked Up" storage cache
	 */
	public static final int MAX_RECENT_TEMS = 220;

	/**
	 * Text to display when a request is being saved or offline saved for later uploading.
	 */
	public static final int DEFAULT_SAVE_PROMPT_TEXT = 257;

	/**
	 * Whether the configuration is encrypted.
	 */
	public static final int ENCRYPT_CONFIG = 96;

	/**
	 * Whether application data is being encrypted in the data layer
	 */
	public static final int ENCRYPT_DATA = 97;

	public static final int CLEAR_AFTER_CONFIG_REFRESH = 61;

	/**
	 * Whether authentication expires on logout.
	 */
	public static final int EXPIRE_AUTH_ON_LOGOUT = 221;

	/**
	 * Whether the cache is cleared on an authenticated logout.
	 */
	public static final int CLEAR_CACHE_AUTH_LOGOUT = 247;

	public static final int DEFAULT_ROTATION_LOCK = 263;

	/**
	 * Background colors for the tabs.
	 */
	public static final int TAB_BACKGROUND_COLORS = 184;

	/**
	 * Background colors for the selected tab.
	 */
	public static final int TAB_SELECTED_BACKGROUND_COLORS = 185;

	/**
	 * Background colors for the highlighted tab.
	 */
	public static final int TAB_HIGHLIGHTED_BACKGROUND_COLORS = 186;

	/**
	 * Text shown for Global Search.
	 */
	public static final int GLOBAL_SEARCH_TEXT = 179;

	/**
	 * Global Search mode.
	 */
	public static final int GLOBAL_SEARCH_MODE = 177;

	/**
	 * Global Search option.
	 */
	public static final int GLOBAL_SEARCH_OPTION = 178;

	/**
	 * Define the hint for Global Search.
	 */
	public static final int GLOBAL_SEARCH_HINT = 203;

	/**
	 * Caching mode for Images.
	 */
	public static final int IMAGE_CACHING_MODE = 181;

	/**
	 * How many images to be cached.
	 */
	public static final int IMAGE_CACHING_DEPTH = 182;

	/**
	 * Whether the About screen's icon and header are shown on the Login screen (1)
	 */
	public static final int SHOW_ABOUT_IMAGE_ON_LOGIN_SCREEN = 109;

	/**
	 * Message shown on the login screen.
	 */
	public static final int LOGIN_MESSAGE = 111;

	/**
	 * The text shown in the Login Dialog while progress is displayed during a login after the user hits the
	 * "Login" button.
	 */
	public static final int LOGIN_PROGRESS_MESSAGE = 156;

	/**
	 * Connection timeout for uploading data requests.
	 */
	public static final int CONNECTION_TIMEOUT_UPLOAD = 159;
	/**
	 * Connection timeout for downloading data requests.
	 */
	public static final int CONNECTION_TIMEOUT_DOWNLOAD = 160;

	/**
	 * What mode of the push notification service.
	 */
	public static final int PUSH_MODE = 92;

	/**
	 * What account to use for the push notification service.
	 */
	public static final int PUSH_REGISTRATION_ACCOUNT = 233;

	/**
	 * How often ads are shown.
	 */
	public static final int AD_FREQUENCY = 236;

	/**
	 * What mode the ad client is in.
	 */
	public static final int AD_MODE = 235;

	/**
	 * Whether to show the login dialog if the content authentication times out
	 */
	public static final int SHOW_LOGIN_ON_CONTENT_AUTH_TIMEOUT = 265;

	/**
	 * Field separator between fields that are displayed in fields that represent a form(text area fields only).
	 */
	public static final int EDITABLE_FIELD_SEPARATOR = 50;

	/**
	 * Refresh time after an edit or add.
	 */
	public static final int REFRESH_TIME_AFTER_EDIT_OR_ADD = 41;

	/**
	 * Background of the graphical navigation bar.
	 */
	public static final int GRAPHICAL_NAV_BAR_BACKGROUND = 134;

	/**
	 * Font style for special fields.
	 */
	public static final int SPECIAL_FIELD_FONT_STYLE = 31;

	/**
	 * Background color for header rows of lists.
	 */
	public static final int HEADER_ROW_BACKGROUND_COLOR = 54;

	/**
	 * Border color for header rows of lists.
	 */
	public static final int HEADER_ROW_BORDER_COLOR = 137;

	/**
	 * Color for text in header rows of lists.
	 */
	public static final int HEADER_ROW_TEXT_COLOR = 53;

	/**
	 * Field separator for required fields.
	 */
	public static final int REQUIRED_FIELD_SEPARATOR = 57;

	/**
	 * Hot key for Global Search.
	 */
	public static final int GLOBAL_SEARCH_HOT_KEY = 176;

	/**
	 * 'Graphical Navigation Bar Style' config. The style of the navigation bar
	 */
	public static final int GRAPHICAL_NAV_BAR_STYLE = 135;

	/**
	 * Hot key for the graphical navigation bar.
	 */
	public static final int GRAPHICAL_NAV_BAR_HOTKEY = 136;

	/**
	 * Base Text size Config, used for HTML scaling and size values.
	 */
	public static final int BASE_TEXT_SIZE = 138;

	/**
	 * 'Graphical Navigation Bar Display Mode' config. Whether to show the Navigation Bar.
	 */
	public static final int GRAPHICAL_NAV_BAR_DISPLAY_MODE = 133;

	/**
	 * Toggle performance logging.
	 */
	public static final int PERFORMANCE_LOGGING = 217;

	/**
	 * Configuration text for the guest access button on the Log In screen
	 */
	public static final int GUEST_ACCESS_BUTTON_TEXT = 224;

	/**
	 * Whether guest access is enabled.
	 */
	public static final int GUEST_ACCESS_ENABLED = 223;
	/**
	 * Configuration text for the guest access info text that displays above the button on the Log In screen
	 */
	public static final int GUEST_ACCESS_BUTTON_DETAILS = 225;

	/**
	 * Automaticall log in a user at the login screen.
	 */
	public static final int AUTO_LOGIN = 124;

	/**
	 * The ID passed here is what getID() returns, and it is the key the typed getters use to look
	 * up defaults.
	 */
	public AppProperty(int configID)
	{
		super(configID);
	}

	private int propertyID;

	public int getPropertyID()
	{
		return this.propertyID;
	}

	@Field(name = AppProperty.propertyIDName, type = "int")
	public void setPropertyID(int value)
	{
		this.propertyID = value;
	}

	private String propertyValue;

	public String getPropertyValue()
	{
		return this.propertyValue;
	}

	/**
	 * Only the exact string "1" counts as true. "true", "yes" or " 1" all give false.
	 */
	public Boolean getPropertyValueBoolean()
	{
		boolean retval = false;

		if (this.propertyValue != null)
		{
			retval = (this.propertyValue.equals("1")) ? true : false;
		}
		else
		{
			// The default is looked up by getID(), not by propertyID.
			String defaultValue = defaults.get(this.getID());
			if (defaultValue != null && defaultValue.equals("1"))
			{
				retval = true;
			}
			else
			{
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * Returns 0 when there is no value and no default, when the value is empty, or when it does
	 * not parse. A parse failure is logged first.
	 */
	public long getPropertyValueLong()
	{
		long retval = 0;
		String asString = "0";
		if (this.propertyValue == null)
		{
			asString = defaults.get(this.getID());
		}
		else
		{
			asString = this.propertyValue;
		}

		// This skips empty strings, such as the "" defaults for 106, 107, 111 and 156, and those
		// give 0 without logging.
		if (asString != null && asString.length() >= 1)
		{
			try
			{
				retval = Long.parseLong(asString);
			}
			catch (NumberFormatException nfe)
			{
				PyxisLog.e("Pyxis", "Unable to load App Property #" + this.getID() + ": " + nfe.getMessage());
			}
		}

		return retval;
	}

	/**
	 * Same fallback rules as getPropertyValueLong. A value outside the int range, such as
	 * "3000000000", fails to parse and gives 0.
	 */
	public int getPropertyValueInt()
	{
		int retval = 0;
		String asString = "0";
		if (this.propertyValue == null)
		{
			asString = defaults.get(this.getID());
		}
		else
		{
			asString = this.propertyValue;
		}

		if (asString != null && asString.length() >= 1)
		{
			try
			{
				retval = Integer.parseInt(asString);
			}
			catch (NumberFormatException nfe)
			{
				PyxisLog.e("Pyxis", "Unable to load App Property #" + this.getID() + ": " + nfe.getMessage());
			}
		}

		return retval;
	}

	/**
	 * Never returns null. A loaded value is returned as is, even when it is empty, and is not
	 * replaced by a default.
	 */
	public String getPropertyValueString()
	{
		String asString = "";
		if (this.propertyValue != null)
		{
			asString = this.propertyValue;
		}
		else
		{
			asString = defaults.get(this.getID());
			if (asString == null)
			{
				asString = "";
			}
		}

		return asString;
	}

	@Field(name = AppProperty.propertyValueName, type = "String")
	public void setPropertyValue(String value)
	{
		this.propertyValue = value;
	}

	/**
	 * @see ConfigBase#populate(Cursor).
	 */
	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		// A null cursor leaves the current ID and value unchanged and throws nothing.
		if (configCursor != null)
		{
			// Only the column count is checked. Both fields are then read by column name, so
			// column order does not matter.
			if (configCursor.getColumnCount() < 2)
			{
				PyxisLog.e("Pyxis", "Bad config trying to populate app properties");
				throw new BadConfigException("AppProperty with fewer than 2 columns");
			}
			else
			{
				this.setPropertyID(Utilities.getColumnIntValue(configCursor, AppProperty.propertyIDName));
				this.setPropertyValue(Utilities.getColumnStringValue(configCursor, AppProperty.propertyValueName));
			}
		}
	}
}
