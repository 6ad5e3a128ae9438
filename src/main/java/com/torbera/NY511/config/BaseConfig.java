/*
 * Loads the shipped settings file once, when the class is first used, and puts the port into the
 * server URL. init must run once the app context exists; it records the client version and merges
 * the install defaults into the options store. Getters of stored settings read that store on every
 * call and fall back to the file's value only when a key is absent. Sign-in mode, server version,
 * database and last response live only in static fields and start over with each process.
 */
package com.torbera.NY511.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.activity.BuildConfig;
import com.torbera.NY511.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * BaseConfig.java
 * 
 * The settings the app runs with. Server URL, application ID, sign-in type and log level are kept
 * in the "OptionsPreference" store, which the Options screen edits; their install defaults come
 * from the settings.properties file shipped beside this class. The rest lasts while the process
 * does.
 */
public final class BaseConfig {
	private static final String SETTINGS_FILE = "com/torbera/NY511/config/settings.properties";
	/**
	 * Filled once by the static block and changed only there, so later reads see the URL with its
	 * port already filled in.
	 */
	private static final Properties settings = new Properties();

	private static String clientVersion;
	/**
	 * Raised by init when the installed version differs from the stored one; only
	 * setShouldRebuildPackageConfig lowers it again.
	 */
	private static boolean rebuildPackageConfig = false;
	/**
	 * Every process starts signed out.
	 */
	private static Enums.EAuthMode authMode = Enums.EAuthMode.NOTAUTHENTICATED;
	private static String lastAuthType;
	private static String serverVersion;
	private static String database;
	private static String lastServerResponse;

	static {
		final InputStream in = BaseConfig.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
		try {
			settings.load(in);
			in.close();
		} catch (IOException e) {
			// A read failure becomes ExceptionInInitializerError, so the class fails to load and
			// every later use of it fails as well.
			throw new ExceptionInInitializerError(e);
		}
		// The port in the URL is the file's, unless the system property server.port names one.
		final String port = System.getProperty("server.port", settings.getProperty("server.port"));
		settings.setProperty("server.url", settings.getProperty("server.url").replace("{port}", port));
	}

	private BaseConfig() {
	}

	/**
	 * Reads the client version and brings the stored settings up to the shipped defaults. A new
	 * client version asks for the packaged config to be rebuilt once.
	 */
	public static void init() {
		// init needs AppController to already hold the application context.
		final Context context = AppController.getAppContext();
		try {
			clientVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A package the manager doesn't know leaves the version empty, and the empty text
			// still goes through the comparison below.
			clientVersion = "";
		}

		final AppPreferences options = getOptions();
		// On first launch the stored version is null, so it differs from any version and a rebuild
		// is asked for. The same happens after each upgrade, and storing the new version keeps
		// later launches of that version from asking again.
		if (!clientVersion.equals(options.getPreference(AppPreferences.CLIENT_VERSION_INSTALL, null))) {
			rebuildPackageConfig = true;
			options.setPreference(new Pair<String, String>(AppPreferences.CLIENT_VERSION_INSTALL, clientVersion));
		}
		// Each of the three settings is merged on its own pair of keys; the log level has no
		// install key and only falls back to the file in getLogLevel.
		applyInstallDefault(options, AppPreferences.SERVER_URL, AppPreferences.SERVER_URL_INSTALL,
				settings.getProperty("server.url"));
		applyInstallDefault(options, AppPreferences.APP_ID, AppPreferences.APP_ID_INSTALL,
				settings.getProperty("app.id"));
		applyInstallDefault(options, AppPreferences.AUTH_MODE, AppPreferences.AUTH_MODE_INSTALL,
				settings.getProperty("auth.type"));
	}

	/**
	 * A setting that is missing, or still holds the default of the earlier install, takes the new
	 * default; one the user changed stays. The new default is recorded under the install key.
	 */
	private static void applyInstallDefault(final AppPreferences options, final String key,
			final String installKey, final String newDefault) {
		final String installed = options.getPreference(installKey, null);
		final String value = options.getPreference(key, null);
		// Example: previous default A, stored value A, new default B: the value still equals the
		// old default, so it becomes B. A value C the user chose stays C. On the first run the
		// value is null, so B is written.
		if (value == null || (!newDefault.equals(installed) && value.equals(installed))) {
			options.setPreference(new Pair<String, String>(key, newDefault));
		}
		// Writing only when the default changed saves a store write on ordinary launches and makes
		// B the default that the next comparison uses.
		if (!newDefault.equals(installed)) {
			options.setPreference(new Pair<String, String>(installKey, newDefault));
		}
	}

	private static AppPreferences getOptions() {
		return AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE);
	}

	/**
	 * The server's base URL, ending in "/".
	 */
	public static String getBaseURI() {
		// init writes this key whenever it is missing, so the file fallback only matters before
		// init has run.
		return getOptions().getPreference(AppPreferences.SERVER_URL, settings.getProperty("server.url"));
	}

	public static void setBaseURI(String baseURI) {
		// The setters write straight to the store, so the next getter call sees the new value;
		// nothing is checked.
		getOptions().setPreference(new Pair<String, String>(AppPreferences.SERVER_URL, baseURI));
	}

	public static String getAppID() {
		return getOptions().getPreference(AppPreferences.APP_ID, settings.getProperty("app.id"));
	}

	public static void setAppID(String appID) {
		getOptions().setPreference(new Pair<String, String>(AppPreferences.APP_ID, appID));
	}

	/**
	 * The sign-in type is stored as its ordinal, "0" to "3", the keys of the Options spinner.
	 */
	public static Enums.EAuthType getAuthType() {
		// Whatever text is stored, even one outside the spinner keys, is handed unchanged to
		// EAuthType.convert, which decides its meaning.
		return Enums.EAuthType.convert(getOptions().getPreference(AppPreferences.AUTH_MODE,
				settings.getProperty("auth.type")));
	}

	public static void setAuthType(String authType) {
		getOptions().setPreference(new Pair<String, String>(AppPreferences.AUTH_MODE, authType));
	}

	public static Enums.EAuthMode getAuthMode() {
		return authMode;
	}

	/**
	 * A sign-in, against the server or from the local cache, is also kept as the last one, which
	 * stays after a sign-out.
	 */
	public static void setAuthMode(Enums.EAuthMode mode) {
		authMode = mode;
		// A sign-out only resets authMode and leaves lastAuthType as it was.
		if (mode != Enums.EAuthMode.NOTAUTHENTICATED) {
			lastAuthType = mode.name();
		}
	}

	/**
	 * How the last sign-in was done (SERVER or LOCAL), or null before the first.
	 */
	public static String getLastAuthType() {
		return lastAuthType;
	}

	/**
	 * The android.util.Log level, stored as text.
	 */
	public static int getLogLevel() {
		// Text that is not a number gives level 0 through IntValue.
		return Utilities.IntValue(getOptions().getPreference(AppPreferences.LOG_LEVEL,
				settings.getProperty("log.level")));
	}

	public static void setLogLevel(String logLevel) {
		getOptions().setPreference(new Pair<String, String>(AppPreferences.LOG_LEVEL, logLevel));
	}

	/**
	 * The versionName of the app's package.
	 */
	public static String getClientVersion() {
		return clientVersion;
	}

	public static String getServerVersion() {
		return serverVersion;
	}

	public static void setServerVersion(String version) {
		serverVersion = version;
	}

	public static String getDatabase() {
		return database;
	}

	public static void setDatabase(String databaseNameAndVersion) {
		database = databaseNameAndVersion;
	}

	public static String getLastServerResponse() {
		return lastServerResponse;
	}

	public static void setLastServerResponse(String time) {
		lastServerResponse = time;
	}

	public static String getLocaleString() {
		// Locale.toString gives language and country joined by '_', e.g. "en_US".
		return Device.getInstance().getLocale().toString();
	}

	public static String getPlatform() {
		return Constants.DROID_MODEL;
	}

	public static String getMapsApiKey() {
		return settings.getProperty("maps.api.key");
	}

	/**
	 * "0": the remember-password box starts unticked.
	 */
	public static String getRememberPasswordDefaultValue() {
		return Constants.ZERO;
	}

	public static boolean isMemoryTrackingEnabled() {
		// Tracking follows the build type: on in debug builds, off in release builds.
		return BuildConfig.DEBUG;
	}

	public static boolean shouldRebuildPackageConfig() {
		return rebuildPackageConfig;
	}

	public static void setShouldRebuildPackageConfig(boolean rebuild) {
		// Lets callers lower the flag init raised; nothing in this class lowers it.
		rebuildPackageConfig = rebuild;
	}

	/**
	 * The app's own banner, menu icon and background stand in where the config has none.
	 */
	public static boolean shouldDisplayBanner() {
		return true;
	}

	public static boolean shouldDisplayDefaultMenuItem() {
		return true;
	}

	public static boolean shouldDisplayScreenBackground() {
		return true;
	}
}
