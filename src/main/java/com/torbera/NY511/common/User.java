/*
 * A process-wide record of the signed-in user, reached through Current(), which creates it on
 * first use. Login code fills it through the setters. Setting the user ID or the password also
 * stores an encrypted copy made with Encrypt's fixed key, so the copies don't vary by device.
 * ReInitialize resets profile and session state for a new login, and logout blanks the credentials
 * and session. The static pair of methods at the end keeps a local-auth flag in preferences rather
 * than in this object.
 */
package com.torbera.NY511.common;

import android.util.Pair;

import com.torbera.NY511.cache.AppPreferences;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = -5282033010009623352L;

	/**
	 * Starts unauthenticated, with app ID -1 and no upgrade required.
	 */
	private User() {
		findsCrossTerritory = false;
		this.isAuthenticated = false;
		this.authenticatedAppID = -1;
		upgradeRequired = false;
	}
	
	private static User currentUser;
	public static User Current() {
		if(currentUser == null) {
			currentUser = new User();
		}
		return currentUser;
	}
	
	/**
	 * Sets the new credentials first, then returns every profile, session and upgrade field to its
	 * starting value and marks the EULA accepted. The failed-login count, user group ID and
	 * platform ID are left as they are.
	 */
	public void ReInitialize(String userID,String password) {
		setUserID(userID);
		setPassword(password);
		firstName = null;
		lastName = null;
		findsCrossTerritory = false;
		workFlow = null;
		isAuthenticated = false;
		authenticatedAppID = -1;
		sessionID = null;
		loginMessage = null;
		versionDetectionDisplayText = null;
		upgradeRequired = false;
		upgradeURL = null;
		eulaAccepted = true;
	}
	private String firstName;
	private String lastName;
	private boolean findsCrossTerritory;
	private String workFlow;
	private boolean isAuthenticated;
	private int authenticatedAppID;
	private String sessionID;
	private String loginMessage;
	private String versionDetectionDisplayText;
	private boolean upgradeRequired;
	private String upgradeURL;
	private String userID;
	private String password;
	/**
	 * Holds Base64 DES text from Encrypt with '=' written as '~', or null if encryption failed.
	 */
	private String encryptedPassword;
	private String encryptedUserID;
	private boolean eulaAccepted;
	private String userGroupID;
	private String platformID;
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public boolean isFindsCrossTerritory() {
		return findsCrossTerritory;
	}
	public void setFindsCrossTerritory(boolean findsCrossTerritory) {
		this.findsCrossTerritory = findsCrossTerritory;
	}
	public String getWorkFlow() {
		return workFlow;
	}
	public void setWorkFlow(String workFlow) {
		this.workFlow = workFlow;
	}
	public boolean isAuthenticated() {
		return isAuthenticated;
	}
	public void setAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}
	public int getAuthenticatedAppID() {
		return authenticatedAppID;
	}
	public void setAuthenticatedAppID(int authenticatedAppID){
		this.authenticatedAppID = authenticatedAppID;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getLoginMessage() {
		return loginMessage;
	}
	public void setLoginMessage(String loginMessage){
		this.loginMessage = loginMessage;
	}
	public String getVersionDetectionDisplayText() {
		return versionDetectionDisplayText;
	}
	public void setVersionDetectionDisplayText(String versionDetectionDisplayText) {
		this.versionDetectionDisplayText = versionDetectionDisplayText;
	}
	public boolean isUpgradeRequired() {
		return upgradeRequired;
	}
	public void setUpgradeRequired(boolean upgradeRequired) {
		this.upgradeRequired = upgradeRequired;
	}
	public String getUpgradeURL() {
		return upgradeURL;
	}
	public void setUpgradeURL(String upgradeURL) {
		this.upgradeURL = upgradeURL;
	}
	
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
		// Encrypt reports any failure by returning null here, including the failure caused by a
		// null user ID.
		encryptedUserID = Encrypt.getInstance().encrypt(userID, true);
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
		encryptedPassword = Encrypt.getInstance().encrypt(password, true);
	}
	public String getEncryptedPassword() {
		return encryptedPassword;
	}
	public String getEncryptedUserID() {
		return encryptedUserID;
	}
	public boolean isEulaAccepted() {
		return eulaAccepted;
	}
	public void setEulaAccepted(boolean eulaAccepted) {
		this.eulaAccepted = eulaAccepted;
	}
	
	/** This method is used to reset the values which has been set in
	 * the current User.
	 */
	public void logout() {
		// Blanks the credentials and session to empty strings rather than null and clears
		// authentication; names, upgrade state and the failed-login count are kept.
		this.isAuthenticated = false;
		this.userID = "";
		this.encryptedUserID ="";
		this.password = "";
		this.encryptedPassword = "";
		this.sessionID = "";
	}
	
	/**
	 * The following member and methods keep the count of failed logins.
	 */
	
	private int failedLoginCount;
	
	public int getFailedLoginCount() {
		return failedLoginCount;
	}
	
	public void incrementFailedLoginCount() {
		failedLoginCount++;
	}
	
	/**
	 * The count lives only in this object, and neither ReInitialize nor logout touches it; only
	 * this method sets it back to zero.
	 */
	public void resetFailedLoginCount() {
		failedLoginCount = 0;
	}
	
	/**
	 * Below 2 methods read and store in the preference store whether the
	 * current user has been cached for local authentication
	 */
	public static boolean IsCachedForLocalAuth(){
		// The flag is stored as text in the AuthPreference store. Anything other than exactly
		// "true", including a missing entry, reads as false.
		String authCacheStatus = AppPreferences.getInstance("AuthPreference").getPreference("Local Auth Cache Status", "false");
		if(authCacheStatus != null && authCacheStatus.equals("true")) {
			return true;
		}
		return false;
	}
	
	public static void userIsCachedForLocalAuth(boolean status){
		// Writes the flag in the same text form that IsCachedForLocalAuth compares against.
		String value = status ? "true" : "false";
		Pair<String, String> prefference = new Pair<String, String>("Local Auth Cache Status", value);
		AppPreferences.getInstance("AuthPreference").setPreference(prefference);
	}
	
	public void setUserGroupID(String userGroupID){
		// A null argument is ignored, so the previous group ID is kept.
		if(userGroupID != null){
			this.userGroupID = userGroupID;
		}
	}
	
	public String getUserGroupID(){
		return userGroupID;
	}
	
	public void setPlatformID(String platformID) {
		// A null argument is ignored, so the previous platform ID is kept.
		if(platformID != null) {
			this.platformID = platformID;
		}
	}
	
	public String getPlatformID() {
		return this.platformID;
	}
}
