/*
 * Wraps Android SharedPreferences with one instance per store name, kept in a static table and
 * created on first request. init must supply a Context before the first getInstance, because the
 * constructor opens the store through that context. Values are strings that can be encrypted by
 * Encrypt when written and decrypted when read. Each write or removal method groups its changes in
 * one Editor and commits synchronously. removeAllPreferences clears a store but keeps the user id
 * keys when the store is the auth store.
 */
package com.torbera.NY511.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.torbera.NY511.common.Encrypt;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * helper class for accessing all application preferences
 */
public class AppPreferences {

	/**
	 * These three names are the SharedPreferences file names passed to getInstance; the constants
	 * that follow are keys inside those files.
	 */
	public static final String AUTH_PREFERENCE_STORE = "AuthPreference";
	public static final String DEVICE_PREFERENCE_STORE = "DevicePreference";
	public static final String OPTIONS_PREFERENCE_STORE = "OptionsPreference";
	public static final String PASSWORD_KEY = "Password";
	public static final String SAVE_PASSWD_VALUE_KEY = "RememberPassword";
	public static final String USERID_KEY = "UserID";
	public static final String APP_CRASHED_KEY = "AppCrashed";
	public static final String LAST_SUCCESSFUL_USERID_KEY = "LastSuccessfulUserID";
	public static final String CLIENT_VERSION_INSTALL = "Client Version Install";
	public static final String SERVER_URL_INSTALL = "Server URL Install";
	public static final String SERVER_URL = "Server URL";
	public static final String APP_ID = "Application ID";
	public static final String APP_ID_INSTALL = "Application ID Install";
	public static final String AUTH_MODE = "Authentication Mode";
	public static final String AUTH_MODE_INSTALL = "Authentication Mode Install";
	public static final String SNAPSHOT_TIMESTAMP = "SnapshotTimestamp";
	public static final String REGISTER_PUSH_CHOICE = "RegisterPushChoice";
    public static final String DEVICE_ID = "DeviceID"; 
    public static final String DEVICE_ID_OVERRIDE = "DeviceIDOverride";
    public static final String BUILD_DATE_TIME = "BUILD_DATE_TIME"; 
    public static final String LOCATION_GPS_ANSWER = "LocationGPSAnswer"; 
    public static final String LOCATION_NET_ANSWER = "LocationNetAnswer"; 
    public static final String LOG_LEVEL = "Log Level"; 
    public static final String LOCAL_AUTH_CACHE_STATUS = "Local Auth Cache Status";
    
    private SharedPreferences mPreferences;
	private String type;
	/**
	 * This is null until init runs, and every new instance opens its store through it.
	 */
	private static Context appContext;
	private static Hashtable<String,AppPreferences> preferenceCache;
    
    public static final void init(Context context) {
		appContext = context;
	}
	
	/**
	 * Get The Global instance of AppPreferences from the cache
	 */
	public static AppPreferences getInstance(String type) {
		// Repeated calls with the same type, such as AUTH_PREFERENCE_STORE, return the same cached
		// instance.
		if (preferenceCache == null) {
			preferenceCache = new Hashtable<String, AppPreferences>(3);
		}
		
		AppPreferences _instance = preferenceCache.get(type);
		if (_instance == null) {
			_instance = new AppPreferences(type);
			preferenceCache.put(type, _instance);
		}
		return _instance;
	}
	
	private AppPreferences(String type) {
		// MODE_PRIVATE limits the store to this application.
		mPreferences = appContext.getSharedPreferences(type, Context.MODE_PRIVATE);
		this.type = type; 
	}

	/**
	 * Wrapper for getting a non-encrypted preference.
	 */
	public String getPreference(String key, String defValue) {
		return getPreference(key, defValue, false);
	}
		
	/**
	 * Wrapper for getting a preference. Blob is transparent
	 */
	public String getPreference(String key, String defValue, boolean encrypted) {
		String value;
		// When the key is missing, the default value is used instead and goes through the same
		// decrypt step. Null or empty values are never decrypted.
		String storeValue = mPreferences.getString(key, defValue);

		// not encrypted or no value stored
		if (!encrypted || storeValue == null || storeValue.equals("")) 
			value = storeValue;
		else {
			value = Encrypt.getInstance().decrypt(storeValue);
			// Recover if the stored credential could not be decrypted
			if ((key.equals(USERID_KEY) || key.equals(PASSWORD_KEY)) && value.equals(storeValue)) {
				removePreference(USERID_KEY);
				value = "";
			}
		}
		return value;
	}
	
	/**
	 * Wrapper for setting a non-encrypted preference
	 */
	public void setPreference( Pair<String, String> keyValue ){
		setPreference(keyValue, false);
	}
	/**
	 * Wrapper for setting a preference
	 */
	public void setPreference( Pair<String, String> keyValue, boolean encrypt )
	{
		if ( keyValue != null )
		{
			// A null pair writes nothing. commit writes to disk before returning.
			SharedPreferences.Editor keyEditor = mPreferences.edit();
			updatePreference(keyEditor, keyValue.first, keyValue.second, encrypt);
			keyEditor.commit();
		}
	}

	/**
	 * Set a list of preferences
	 */
	public void setPreference( ArrayList<Pair<String, String>> keyValues, boolean encrypt )
	{
		if ( keyValues != null )
		{
			// Every pair uses the same encrypt flag and is written in a single commit.
			SharedPreferences.Editor keyEditor = mPreferences.edit();
			for ( Pair<String, String> keyValue : keyValues )
			{
				updatePreference(keyEditor, keyValue.first, keyValue.second, encrypt);
			}
			keyEditor.commit();
		}
	}
	
	private void updatePreference( SharedPreferences.Editor editor, final String key, final String value, final boolean encrypt )
	{
		String storeValue = value;
		
		// Null and empty values are stored without encryption, matching the read path, which skips
		// decrypting them.
		if ( encrypt && value != null && !value.equals("") )
			storeValue = Encrypt.getInstance().encrypt(value);
		editor.putString(key, storeValue);	
	}
	
	/**
	 * helper method for clearing/removing preference<br>
	 * WARNING!!!<br>
	 * this blocks the application. consider using faster calls/bulk fetches
	 * when possible
	 */
	public void removePreference(final String key) {
		
		SharedPreferences.Editor keyEditor = mPreferences.edit();
		// The commit still runs when the key is absent and writes nothing new.
		if ( mPreferences.contains(key))
			keyEditor.remove(key);

		keyEditor.commit();
	}
	
	/**
	 * helper method for removing list of preferences<br>
	 * WARNING!!!<br>
	 * this blocks the application. consider using faster calls/bulk fetches
	 * when possible
	 */
	public void removePreference( final ArrayList<String> removePrefs)
	{
		if ( removePrefs != null )
		{
			SharedPreferences.Editor keyEditor = mPreferences.edit();
			for ( String key : removePrefs )
			{
				if ( mPreferences.contains(key))
					keyEditor.remove(key);
			}
			keyEditor.commit();
		}
	}
	
	/**
	 * helper method for clearing/removing all preferences<br>
	 * WARNING!!!<br>
	 * this blocks the application. consider using faster calls/bulk fetches
	 * when possible
	 */
	public void removeAllPreferences() {
		String lastUserId = null;
		String lastSuccessfullUserID = null;
		// Only the auth store keeps the user id and last successful user id across a clear; other
		// stores are emptied completely.
		if(type.equals(AUTH_PREFERENCE_STORE)){
			lastUserId = mPreferences.getString(USERID_KEY, "");
			lastSuccessfullUserID = mPreferences.getString(LAST_SUCCESSFUL_USERID_KEY, "");
		}
		
		SharedPreferences.Editor keyEditor = mPreferences.edit();
		
		// SharedPreferences applies clear before the puts in the same commit, so the restored ids
		// survive. Empty ids are not written back.
		keyEditor.clear();
		
		if(lastUserId != null && lastUserId.length()>0){
			keyEditor.putString(USERID_KEY, lastUserId);
		}
		if(lastSuccessfullUserID != null && lastSuccessfullUserID.length()>0){
			keyEditor.putString(LAST_SUCCESSFUL_USERID_KEY, lastSuccessfullUserID);
		}

		keyEditor.commit();
	}
}
