/*
 * Holds the app's shared fixed values: integer bases and markers for generated IDs, string keys
 * for settings, columns, macros and request parameters, relative server page names, database file
 * names, format names, index positions into fixed-order arrays, and the bit flags of the NTLM
 * negotiate field. The class has no methods and no state beyond its fields, and every field except
 * UNI_ENCODING and OEM_ENCODING is final. Most fields are static final primitives or strings set
 * from literals, so the compiler copies their values into the classes that read them, and changing
 * one means recompiling every reader.
 */
package com.torbera.NY511.constant;

/**
 * Every member is public and static, so values are read as Constants.X without an instance; no
 * constructor is declared, so the default public one still allows instances, which hold nothing.
 */
public class Constants
{
	/**
	 * INVALID_INT_ID (-1) lies below MINIMUM_INT_ID (10), so a range check of id >= MINIMUM_INT_ID
	 * also turns away the invalid marker.
	 */
	public static final int MINIMUM_INT_ID = 10;
	public static final int INVALID_INT_ID = -1;
	/**
	 * Each BASE_* value is a single set bit, and together they form a doubling chain: 0x2000000 is
	 * bit 25, then 0x04000000 bit 26, 0x08000000 bit 27, 0x10000000 bit 28, 0x20000000 bit 29 and
	 * 0x40000000 bit 30. Because each base is half the next, base plus an offset smaller than the
	 * base stays below the next base, e.g. 0x04000000 + 0x10 = 0x04000010, still under 0x08000000.
	 */
	public static final int BASE_GEN_ID = 0x2000000;

	public static final int BASE_REGION_ID = 0x10000000;
	/**
	 * Bit 30 is the highest positive single bit of an int, so an offset added to this base must
	 * stay at or below 0x3FFFFFFF; the sum then peaks at 0x7FFFFFFF, and one more wraps to
	 * Integer.MIN_VALUE.
	 */
	public static final int BASE_LIST_HEADER_ID = 0x40000000;

	public static final int BASE_DECORATOR_ID = 0x08000000;
	public static final int BASE_LABEL_ID = 0x2000000;

	public static final int BASE_CONTROL_ID = 0x04000000;
	public static final int BASE_DUMMY_TITLE_ID = 0x20000000;
	public static final String PYXIS_BACKSTACK_TAG = "PyxisBackstack";
	public static final int MAX_BACKSTACK_SIZE = 4;

	/**
	 * The three levels rise 0, 1, 2 in the order of their names, so a numeric comparison ranks
	 * them.
	 */
	public static final int DATAGUARD_OFF = 0;
	public static final int DATAGUARD_WEAK = 1;
	public static final int DATAGUARD_STRONG = 2;

	/**
	 * These single-character strings are the same characters that appear in the call-style text of
	 * UPLD_STAT_DATE_FORMAT further down.
	 */
	public static final String LEFT_PAREN = "(";
	public static final String RIGHT_PAREN = ")";
	public static final String EQUAL = "=";
	public static final String COMMA = ",";
	public static final String DEFAULT_ID_COLUMN_NAME = "EntityID";
	public static final String DEFAULT_NAME_COLUMN_NAME = "EntityName";

	public static final String GROUP_ID_COLUMN = "PinGroupID";
	public static final String COLOR_COLUMN = "GroupColor";
	public static final String PIN_COLUMN = "PinImage";
	public static final String STICKY_HEADER_COLUMN = "PyxFreezeRow";

	public static final String FIND_VIEW = "FindView";
	public static final String ASSOCIATION = "association";
	public static final String ADD_TERR_FILTER = "AddTerrFilter";

	public static final String PARENT_CONTROL_ID = "ParentControlID";
	public static final String ASSOCIATION_OP_CODE_ADD = "A";
	public static final String ASSOCIATION_OP_CODE_EDIT = "E";
	public static final String ASSOCIATION_OP_CODE_VIEW = "V";
	public static final String ASSOCIATION_GET_PROPERTY_OP_CODE = "op";
	public static final String ASSOCIATION_GET_PROPERTY_ENTITY_ID = "SelectedType";
	public static final String ASSOCIATION_SELECTED_COLUMN_NAME = "Selected";
	public static final int DEFAULT_LOCAL_DATA_CLICK_TO = 0;

	public static final String OPERATION = "op";
	public static final String OPERATION_INSERT = "I";
	public static final String OPERATION_UPDATE = "U";

	public static final String NEXT_I_D = "NextID";
	public static final String PREV_I_D = "PrevID";

	public static final String EMAIL = "Email";
	public static final String PHONE_NUMBER = "PhoneNumber";

	public static final String CAN_REORIENT = "CanReorient";

	// Pyxis Setting Constants
	public static final String PLATFORM = "Platform";
	public static final String OS_VERSION = "OSVersion";
	public static final String LOCALE = "Locale";
	/**
	 * Two comma-separated parts, a timestamp text and "0"; splitting on COMMA yields exactly two
	 * fields.
	 */
	public static final String DEFAULT_CONFIG_DATETIME = "01/01/0001 12:00:00 AM,0";
	public static final String CONFIG_UPDATE_REQUIRED = "ConfigUpdateRequired";
	public static final String APP_ID = "AppID";
	/**
	 * These .aspx names carry no scheme or host, so each must be joined to a server base address
	 * before a request can be made.
	 */
	public static final String LOGIN_URL = "mp_login.aspx";
	public static final String USER_ID = "UserID";
	public static final String PASSWORD = "Password";
	public static final String CUSTOM_LOGIN_URL = "mp_CustomLogin.aspx";
	public static final String CONFIG_VERSION = "ConfigVersion";
	public static final String INVALID_CONFIG_DATABASE = "Invalid sqlite database.";
	public static final String DATA_SYNC_DATABASE_NOT_FOUND = "Pyxis daya sync database not found.";
	/**
	 * Charset.forName throws UnsupportedCharsetException on a JVM without this charset; unlike
	 * US-ASCII and UTF-16LE, Windows-1252 is not among the charsets every Java platform must
	 * support.
	 */
	public static final String SERVER_ENCODING = "Windows-1252";
	public static final String EMPTY_STRING = "";
	/**
	 * Stored as text, so callers must parse it; Integer.parseInt gives 60.
	 */
	public static final String DEFAULT_LOCAL_DATA_COLUMN_WIDTH = "60";
	public static final int DEFAULT_DEVICE_COLOR = 0xff00ff;
	/**
	 * Holds -1, the same number as INVALID_INT_ID.
	 */
	public static final int DEFAULT_SCREENHOST_ID = -1;
	public static final String CONFIG_DATABASE_NOT_FOUND = "Pyxis config database not found.";
	public static final String CONFIG_URL = "mpc_getConfig.aspx";
	public static final String SET_USER_PREFERENCE = "mp_setUserPreferences.aspx";
	public static final String UPGRADE_REQD = "UpgradeRequired";
	public static final String UPGRADE_URL = "UpgradeURL";
	public static final String ASSETS_DATABASE = "database";
	public static final String VERSION = "Version";
	public static final java.lang.String USER_GROUP_ID = "UserGroupID";
	public static final java.lang.String MESSAGE_OF_THE_DAY = "MessageOfTheDay";
	public static final java.lang.String USE_DAYLIGHT_TIME = "UseDaylightTime";
	public static final java.lang.String NETWORK_TYPE = "NetworkType";
	public static final java.lang.String NETWORK_NAME = "NetworkName";
	public static final java.lang.String TIMEZONE_OFFSET = "TimezoneOffset";
	public static final java.lang.String CLEAR_UI_DATA_ON_RESUME = "CLEAR_UI_DATA_ON_RESUME";
	public static final java.lang.String SUPPRESS_ACTIVITY_REFRESH = "PYXIS_SUPPRESS_REFRESH";
	/**
	 * Names passed to the server carry an mp_ prefix and several local counterparts drop it, as in
	 * mp_fmtSmartTime and fmtSmartTime; FMT_DATE_LOCAL, "DAT", does not follow that pattern.
	 */
	public static final java.lang.String FMT_DATE_TIME = "mp_fmtDateAndTime";
	public static final java.lang.String FMT_SMART_TIME = "mp_fmtSmartTime";
	public static final java.lang.String FMT_SMART_TIME_LOCAL = "fmtSmartTime";
	public static final java.lang.String FMT_SMART_TIME_INTL = "mp_fmtSmartTimeIntnl";
	public static final java.lang.String FMT_SMART_TIME_INTL_LOCAL = "fmtSmartTimeIntnl";
	public static final java.lang.String FMT_DATE = "mp_fmtDate";
	public static final java.lang.String FMT_DATE_LOCAL = "DAT";
	public static final java.lang.String FMT_TIME = "mp_fmtTime";
	public static final java.lang.String FMT_TELEPHONE = "mp_fmtTelephone";
	public static final java.lang.String FMT_CURRENCY = "mp_fmtCurrency";
	public static final String FMT_NUMERIC = "mp_fmtNumeric";
	public static final java.lang.String FMT_PERCENTAGE = "mp_fmtPercentage";
	/**
	 * Four '|'-separated fields, the first equal to FMT_SMART_TIME_LOCAL. String.split takes a
	 * regular expression, so split("\\|") gives the four parts, while split("|") would split
	 * between every character.
	 */
	public static final java.lang.String MASK_SMART_TIME = "fmtSmartTime|h:mm tt|MM/dd|M/d/yyyy";
	public static final java.lang.String ZERO = "0";
	public static final java.lang.String ONE = "1";
	public static final java.lang.String SPACE = " ";
	public static final String SCREEN_ID = "ScreenID";
	public static final String VIEW_ID = "ViewID";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String EULA = "EndUserLicenseAgreement";
	public static final String EULA_ACCEPTED = "EULAAccepted";
	public static final String REDIRECT_URL = "RedirectURL";
	public static final String USE_STICKY_FIND = "UseStickyFinds";
	public static final String FINDS_CROSS_TERRITORY = "FindsCrossTerritory";
	/**
	 * A key plus this suffix forms a second, separate key, e.g. Email + _old = Email_old.
	 */
	public static final String UPLOAD_OLD_VALUE_SUFFIX = "_old";
	public static final String INVALID_MENU = "Invalid menu command ID";
	public static final String INVALID_ORDINAL = "Invalid ordinal";
	public static final String INVALID_REGION = "Invalid region type ID";
	public static final String ACTION = "action";
	/**
	 * The text "FIND_LAUNCH:" followed by the value of VIEW_ID.
	 */
	public static final String FIND_LAUNCH_VIEW_ID = "FIND_LAUNCH:ViewID";
	public static final String BINARY_RESOURCE_CONFIG = "BinaryResourceConfig";
	/**
	 * Declared long, so multiplying by ONE_THOUSAND (also long) is done in 64 bits: 60 * 1000 =
	 * 60000 milliseconds.
	 */
	public static final long DATAGUARD_FREQUENCY_SECONDS = 60;
	public static final String REDIRECT_MESSAGE = "RedirectDisplayText";
	public static final String VERSION_DETECT_DISPLAY = "VersionDetectionDisplayText";
	public static final String STATUS_TEXT_CONTROL = "StatusText";
	public static final String PACKAGED_CONFIG = "packagedConfig";
    public static final String SERVER_VERSION = "ServerVersion";
    
	public static final String GUEST_ACCESS = "GuestAccess";
	public static final String MESSAGE_DIGEST = "MessageDigest";
    public static final String LOOKUP = "lookup";
    public static final String SPINNER_NULL_CHOICE = "NULL_CHOICE_VALUE";
    
    public static final String DROID_MODEL = "Droid";
    public static final String VIDEO = "VIDEO";

	public static final String PLATFORM_ID = "PlatformID";
	public static final String SCREEN_HEIGHT = "mpScreenHeight";
	public static final String SCREEN_WIDTH = "mpScreenWidth";
	/**
	 * Two index sequences share numbers: Title, Description and Navigation are 0, 1 and 2, while
	 * Navigation Screen and View are 0 and 1 within a separate array.
	 */
	public static final int Push_Navigation_Screen_Index = 0;
	public static final int Push_Navigation_View_Index = 1;
	public final static int Push_Unread_Count = 5;
	public final static int Push_Title_Index = 0;
	public final static int Push_Description_Index = 1;
	public final static int Push_Navigation_Index = 2;

	public static final String OVERRIDE_KEY = "PYXIS_OVERRIDE_KEY";

	/**
	 * Neither encoding is final, so code anywhere can reassign it and every later reader sees the
	 * new name; they are also not copied into callers at compile time. UTF-16LE uses two bytes per
	 * character in the Basic Multilingual Plane and US-ASCII one, so "abc" encodes to 6 and 3
	 * bytes.
	 */
	public static String UNI_ENCODING = "UTF-16LE";
	public static String OEM_ENCODING = "US-ASCII";

	/**
	 * A long, so seconds times this value stays in 64-bit arithmetic; the 30-second retry interval
	 * below becomes 30000 milliseconds.
	 */
	public static final long ONE_THOUSAND = 1000;
	public static final String SEC = "sec";

	public static final String PYXIS_PROFILING_TAG = "PyxisFlow";
	public static final String PYXIS_HEADER_TAG = "PyxisHeader";
	public static final String PYXIS_MENU_TAG = "PyxisMenus";
	public static final String PYXIS_SCRIPT_TAG = "PyxisScripting";
	public static final String PYXIS_MEASURE_TAG = "PyxisMeasureLayout";
	public static final String PYXIS_REGION_TAG = "PyxisRegionLayout";
	public static final String PYXIS_SCREEN_TAG = "PyxisScreens";
	public static final String PYXIS_GPS_TAG = "PyxisGPS";
	public static final String PYXIS_LOG_TAG = "Pyxis";
	public static final String PYXIS_TITLE_TAG = "PyxisTitle";

	public final static String Log_Message = "Message";
	public final static String DATA_REQUEST_LOG = "RequestDataFor:";
	public final static String DEVICE_ID = "DeviceID";

	public static final int NOTIFICATION_ID_PUSH = 1;
	public static final int NOTIFICATION_ID_UPLOAD_STATUS = 2;

	/**
	 * Ends with an underscore, so a key is this prefix followed directly by a suffix.
	 */
	public static final java.lang.String NextToNavigationQueryStringPrefix = "NextToNavigationQueryStringPrefix_";

	public static final long DEFAULT_UPLOAD_RETRY_INTERVALIN_SEC = 30;
	/**
	 * Sending Accept-Encoding: gzip allows the server to compress the body; a response marked
	 * Content-Encoding: gzip must then be read through a decompressor such as GZIPInputStream.
	 */
	public static final String HTTP_ENCODING_ACCEPT = "Accept-Encoding";
	public static final String GZIP = "gzip";

	public static final String MDM_CONTROLLER_URL = "mdmController.aspx";

	/**
	 * All four keys share the prefix com.torbera.NY511.extra., which keeps them apart from keys of
	 * other packages.
	 */
	public static final java.lang.String EXTRA_ERROR = "com.torbera.NY511.extra.Error";
	public static final java.lang.String EXTRA_REDIRECT = "com.torbera.NY511.extra.Redirect";
	public static final java.lang.String EXTRA_CONFIG_NEEDED = "com.torbera.NY511.extra.NeedsConfig";
	public static final java.lang.String EXTRA_MENU_ICON = "com.torbera.NY511.extra.MenuIcon";

	public static final String CONTENT_AUTH_URL = "mp_ContentAuth.aspx";

	// Message ID Detection
	public static final java.lang.String MESSAGE_ID = "MessageID";

	public static final String SERVER_LOG = "mp_insLogMessage.aspx";

	/**
	 * Bit flags: 3 equals 1 | 2, so (value & CLEAR_AFTER_CFG_REFRESH_CACHE) != 0 holds for both 1
	 * and 3; CLEAR_AFTER_CFG_REFRESH_OFF, 0, is declared further down.
	 */
	public static final int CLEAR_AFTER_CFG_REFRESH_CACHE = 1;
	public static final int CLEAR_AFTER_CFG_REFRESH_LOCALDATA = 2;
	public static final int CLEAR_AFTER_CFG_REFRESH_CACHEANDLOCALDATA = 3;

	/**
	 * PYXIS_CONFIG_DATABASE begins with this prefix; each of the config and sync files has a
	 * temporary counterpart name.
	 */
	public static final java.lang.String PYXIS_CONFIG_DATABASE_PREFIX = "PyxisConfig";
	public static final java.lang.String PYXIS_LOCAL_PROPERTY_DATABASE = "LocalPersistedDb.sqlite";
	public static final java.lang.String PYXIS_CONFIG_DATABASE = "PyxisConfig.db";
	public static final java.lang.String PYXIS_TEMP_CONFIG_DB = "TempPyxisConfig.db";
	public static final java.lang.String PYXIS_SYNC_DATABASE = "PyxisData.db";
	public static final java.lang.String PYXIS_TEMP_SYNC_DATABASE = "PyxisTempData.db";
	/**
	 * The METADATA table's two column names follow, pairing a table name with its version string.
	 */
	public static final java.lang.String PYXIS_SYNC_VESRION_PREFIX = "pyx_";
	public static final java.lang.String PYXIS_SYNC_METADATA_TABLE = "METADATA";
	public final static java.lang.String PYXIS_SYNC_METADATA_TABLENAME_COLUMN = "TableName";
	public final static java.lang.String PYXIS_SYNC_METADATA_VERSIONSTRING_COLUMN = "VersionString";

	/**
	 * The two device kinds are 1 and 2; neither takes 0.
	 */
	public final static int DEVICE_TABLET = 1;
	public final static int DEVICE_SMARTPHONE = 2;

	public static final java.lang.String DATA_SYNC_URL = "mp_dataSync.aspx";

	public static final String LOGOFF_PARAM_NAME = "logoff";

	public static final java.lang.String POST_PARAM = "PostData";

	/**
	 * Four orientation modes numbered 0 to 3.
	 */
	public final static int ORIENTATION_OFF = 0;
	public final static int ORIENTATION_LANDSCAPE = 1;
	public final static int ORIENTATION_PORTRAIT = 2;
	public final static int ORIENTATION_APPSETTING = 3;

	public static final int GOOGLE_MAP_STREET_VIEW_ZOOM = 19;

	// Positions of the geo fields
	public static final int GEO_ADDR_INDEX = 0;
	/**
	 * The geo positions run without gaps from 0 to 11, so an array read with GEO_PIN_COLOR_INDEX
	 * needs at least 12 elements; a shorter one throws ArrayIndexOutOfBoundsException.
	 */
	public static final int GEO_CITY_INDEX = 1;
	public static final int GEO_STATE_INDEX = 2;
	public static final int GEO_ZIP_INDEX = 3;
	public static final int GEO_COUNTRY_INDEX = 4;
	public static final int GEO_LABEL_INDEX = 5;
	public static final int GEO_LAT_INDEX = 6;
	public static final int GEO_LON_INDEX = 7;
	public static final int GEO_YOU_ARE_HERE_INDEX = 8;
	public static final int GEO_ZOOM_INDEX = 9;
	public static final int GEO_PIN_TYPE_INDEX = 10;
	public static final int GEO_PIN_COLOR_INDEX = 11;

	public static final int TOUCHABLE_HEIGHT = 20;

    public static final String MACRO_USER_ID = "USERID";
    public static final String MACRO_APP_ID = "APPID";
    public static final String MACRO_ENT_USER_ID = "ENTUSERID";
    public static final String MACRO_DEVICE_ID = "DEVICEID";
    public static final String MACRO_TIMEZONE_OFFSET = "TIMEZONEOFFSET";
    public static final String MACRO_USE_DAYLIGHT_TIME = "USEDAYLIGHTTIME";
    public static final String MACRO_FIRST_NAME = "FIRSTNAME";
    public static final String MACRO_LAST_NAME = "LASTNAME";
    /**
     * The latitude, longitude and fix-time macro names are the same strings as PYXLAT, PYXLONG and
     * PYXLOCATIONFIXTIME further down; changing one without the other makes them differ.
     */
    public static final String MACRO_LATITUDE = "PyxLat";
    public static final String MACRO_LONGITUDE = "PyxLong";
    public static final java.lang.String MACRO_SNAPSHOT_TIMESTAMP = "LastSyncTime";
    public static final java.lang.String MACRO_PLATFORM = "DEVICEPLATFORM";
    public static final java.lang.String MACRO_MODEL = "DEVICEMODEL";
    public static final java.lang.String MACRO_OS_VERSION = "DEVICEOSVERSION";
    public static final java.lang.String MACRO_SCREEN_WIDTH = "DEVICESCREENWIDTH";
    public static final java.lang.String MACRO_SCREEN_HEIGHT = "DEVICESCREENHEIGHT";
    public static final java.lang.String MACRO_GPS_FIX_TIME = "PyxLocationFixTime";
    
    public static final java.lang.String MACRO_CARRIER_TYPE = "CARRIERTYPE";
    public static final java.lang.String MACRO_CARRIER_NAME = "CARRIERNAME";
	
	/**
	 * Counted in minutes, unlike DATAGUARD_FREQUENCY_SECONDS: 5 minutes is 300 seconds, five times
	 * that 60-second value.
	 */
	public static final int DATAGUARD_MIN_INTERVAL_MINUTES = 5;

	public static final String UPLD_STAT_DATE = "US_Date";
	/**
	 * Equals UPLD_STAT_DATE plus "_sort", the same pattern RECENTVIEW_LAST_ACCESS_SORT uses.
	 */
	public static final String UPLD_STAT_DATE_SORT = "US_Date_sort";
	/**
	 * Starts with the value of FMT_DATE_TIME followed by two arguments inside parentheses.
	 */
	public static final String UPLD_STAT_DATE_FORMAT = "mp_fmtDateAndTime(Long, 12)";
	public static final String UPLD_STAT_TITLE = "US_Title";
	public static final String UPLD_STAT_ICON = "US_Icon";
	public static final String UPLD_STAT_ERROR = "US_Error";
	public static final String UPLD_STAT_ATTEMPTS = "US_Attempts";
	public static final String UPLD_STAT_MSG_ID = "US_MessageID";
	public static final String UPLD_STAT_STATUS = "US_Status";
	/**
	 * Status suffixes begin with an underscore, so they append directly to a base name.
	 */
	public static final String UPLD_STAT_FAILED = "_Failed";
	public static final String UPLD_STAT_PENDING = "_Pending";
	public static final String UPLD_STAT_SUCCESS = "_Success";
	public static final String UPLD_STAT_ORIGINAL_VALUES = "US_OriginalValues";
	/**
	 * Repeats as literals, in the same order, the eight values from UPLD_STAT_DATE through
	 * UPLD_STAT_STATUS, leaving out the date format and original-values names; renaming one of
	 * those constants needs a matching edit here. final fixes only the array reference, so any
	 * code can still overwrite its elements.
	 */
	public static final String[] UPLD_STAT_NAMES =
	{ "US_Date", "US_Date_sort", "US_Title", "US_Icon", "US_Error", "US_Attempts", "US_MessageID", "US_Status" };

	public static final String UPLD_STAT_EXTRA_INTENT = "UPLD_STAT_EXTRA_INTENT";

	// Content Provider Parameter names
	public static final String PYXLAT = "PyxLat";
	public static final String PYXLONG = "PyxLong";
	public static final String PYXLOCATIONFIXTIME = "PyxLocationFixTime";

	public static final String SESSION_ID = "SessionID";

	public static final String PushDeviceToken = "PushDeviceToken";

	/**
	 * The sizing modes (0 to 2) and the sides (0 to 3) reuse the same numbers, so an int alone
	 * does not say which set it belongs to.
	 */
	public static final int NONE = 0;
	public static final int PERCENTAGE = 1;
	public static final int ABSOLUTE = 2;
	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;

	public static final String SCREEN_HOST_ID = "ScreenHostID";

	public static final String RECENTVIEW_TITLE_TEXT = "RVI_TITLE_TEXT";
	public static final String RECENTVIEW_SUBTITLE_TEXT = "RVI_SUBTITLE";
	public static final String RECENTVIEW_LAST_ACCESS = "RVI_ACCESS_DATE";
	public static final String RECENTVIEW_LAST_ACCESS_SORT = "RVI_ACCESS_DATE_sort";
	public static final String RECENTVIEW_ACTIVITY_KEY = "RVI_ACTIVITY_KEY";
	public static final String RECENTVIEW_SELECTED_VIEW = "RVI_SELECTED_VIEW";
	public static final String RECENTVIEW_ICON = "RVI_ICON";
	public static final String RECENTVIEW_FINDRESULTS_TITLE = "FindResultsRecentItemTitle";
	public static final String QUICK_FIND_QUERY = "QuickFindQuery";

	public static final String ASSOCIATION_DEFAULT_TEXT = "Associate";
	public static final String LOOKUP_DEFAULT_TEXT = "SELECT";
	
	/**
	 * The association and lookup row IDs are 100 and 200.
	 */
	public static final int ASSOCIATION_DATA_ROW_ID = 100;
	public static final int LOOKUP_DATA_ROW_ID = 200;
    public static final String DEVICE_INTEGRATION_CONTACT = "_DeviceContacts";
    public static final String DEVICE_INTEGRATION_CONTACT_ADD = "_DeviceContactsADD";
    public static final String DEVICE_IDIOM = "idiom";
    
    public static final String DEV_MODEL = "devModel";
	/**
	 * Each device-contact column key holds its own constant name as its value.
	 */
	public static final String DEVICE_INTEGRATION_CONTACT_FIRSTLAST_ALL_COLUMN = "DEVICE_INTEGRATION_CONTACT_FIRSTLAST_ALL_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_LASTFIRST_COLUMN = "DEVICE_INTEGRATION_CONTACT_LASTFIRST_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN = "DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_FIRSTLASTPHONE_COLUMN = "DEVICE_INTEGRATION_CONTACT_FIRSTLASTPHONE_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_LASTFIRSTPHONE_COLUMN = "DEVICE_INTEGRATION_CONTACT_LASTFIRSTPHONE_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_IMAGE_COLUMN = "DEVICE_INTEGRATION_CONTACT_IMAGE_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_FIRSTNAME_COLUMN = "DEVICE_INTEGRATION_CONTACT_FIRSTNAME_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_LASTNAME_COLUMN = "DEVICE_INTEGRATION_CONTACT_LASTNAME_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN = "DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_NUMBER_LABEL_COLUMN = "DEVICE_INTEGRATION_CONTACT_NUMBER_LABEL_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_PHONE_ALL_COLUMN = "DEVICE_INTEGRATION_CONTACT_PHONE_ALL_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_GROUP_ID_COLUMN = "DEVICE_INTEGRATION_CONTACT_GROUP_ID_COLUMN";
	public static final String DEVICE_INTEGRATION_CONTACT_ID_COLUMN = "DEVICE_INTEGRATION_CONTACT_ID_COLUMN";
    public static final String DEVICE_INTEGRATION_CONTACT_NUMBER_ID_COLUMN = "DEVICE_INTEGRATION_CONTACT_NUMBER_ID_COLUMN";
    
	public static final String FIRST_NAME = "FirstName";
	public static final String LAST_NAME = "LastName";
	public static final java.lang.String DATABASE_NAME = "DatabaseName";
	public static final java.lang.String DATABASE_VERSION = "DatabaseVersion";
	public static final int CLEAR_AFTER_CFG_REFRESH_OFF = 0;
    
	public static final String SCRIPT_DIRECTORY = "scripts";
    public static final String SCRIPT_WIDTH_MODE = "widthmode";
    public static final String SCRIPT_HEIGHT_MODE = "heightmode";
    public static final String SCRIPT_WIDTH = "width";
    public static final String SCRIPT_HEIGHT = "height";
    /**
     * Activity tags are the strings "1" to "5", one per activity, and must be compared with
     * equals, not ==.
     */
    public static final String SPLASH_ACTIVITY_TAG = "4";
    public static final String SPLASH_IGNORE_CONFIG = "splashIgnoreConfig";

    public static final String LOGIN_ACTIVITY_TAG = "1";
    public static final String OPTIONS_ACTIVITY_TAG = "3";
    
    public static final String ABOUT_ACTIVITY_TAG = "2";
    public static final String PUSH_ACTIVITY_TAG = "5";
    
    public static final String NAVIGATE_AFTER_LOGIN = "NavigateAfterLogin";
    
    //NTLM Authentication
    public static final int NTLMSSP_NEGOTIATE_UNICODE = 0x00000001;
    /**
     * Each NTLM flag is a single bit; combine with | and test with &, e.g. UNICODE | NTLM |
     * ALWAYS_SIGN = 0x1 | 0x200 | 0x8000 = 0x8201.
     */
    public static final int NTLMSSP_NEGOTIATE_OEM = 0x00000002;
    public static final int NTLMSSP_REQUEST_TARGET = 0x00000004;
    public static final int NTLMSSP_NEGOTIATE_SIGN = 0x00000010;
    public static final int NTLMSSP_NEGOTIATE_SEAL = 0x00000020;
    public static final int NTLMSSP_NEGOTIATE_LM_KEY = 0x00000080;
    public static final int NTLMSSP_NEGOTIATE_NTLM = 0x00000200;
    public static final int NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED = 0x00001000;
    public static final int NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED = 0x00002000;
    public static final int NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    public static final int NTLMSSP_TARGET_TYPE_DOMAIN = 0x00010000;
    public static final int NTLMSSP_TARGET_TYPE_SERVER = 0x00020000;
    public static final int NTLMSSP_TARGET_TYPE_SHARE = 0x00040000;
    public static final int NTLMSSP_NEGOTIATE_NTLM2 = 0x00080000;
    public static final int NTLMSSP_REQUEST_INIT_RESPONSE = 0x00100000;
    public static final int NTLMSSP_REQUEST_ACCEPT_RESPONSE = 0x00200000;
    public static final int NTLMSSP_REQUEST_NON_NT_SESSION_KEY = 0x00400000;
    public static final int NTLMSSP_NEGOTIATE_TARGET_INFO = 0x00800000;
    public static final int NTLMSSP_NEGOTIATE_128 = 0x20000000;
    public static final int NTLMSSP_NEGOTIATE_KEY_EXCH = 0x40000000;
    /**
     * 0x80000000 is the int sign bit, so this value is -2147483648: (flags & NTLMSSP_NEGOTIATE_56)
     * > 0 is false even when set, which is why the test must use != 0. Widening to long
     * sign-extends it to 0xFFFFFFFF80000000 unless masked with 0xFFFFFFFFL.
     */
    public static final int NTLMSSP_NEGOTIATE_56 = 0x80000000;
    /**
     * These three flags, bits 6, 8 and 14, are listed after the high bits but fill gaps below
     * NEGOTIATE_LM_KEY and NEGOTIATE_ALWAYS_SIGN.
     */
    public static final int NTLMSSP_NEGOTIATE_DATAGRAM_STYLE = 0x00000040;
    public static final int NTLMSSP_NEGOTIATE_NETWARE = 0x00000100;
    public static final int NTLMSSP_NEGOTIATE_LOCAL_CALL = 0x00004000;
}
