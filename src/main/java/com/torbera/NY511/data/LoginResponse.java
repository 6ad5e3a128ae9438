/*
 * Turns the server's answer to a login or logout request into user and configuration state. The
 * constructor copies the request's cache category, key, policy, service, parameters and headers
 * onto the response. For a login, setResponse parses the stream through the inherited parser and
 * records an error when no table comes back. Otherwise postParseResponse copies the table's
 * columns into the current User and into BaseConfig. Logout responses never read the stream.
 */
package com.torbera.NY511.data;

import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.Utilities;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public class LoginResponse extends DataServerResponse {

	private static final long serialVersionUID = 1L;
	private boolean logout;
	
	public LoginResponse(DataServerRequest dsRequest, boolean isLogout){
		if (dsRequest != null) {	
			// logging in without an existing config: answer the login from the cache
			if (!isLogout) {
				if (!DBConfig.configExists()) dsRequest.setCachePolicy(Enums.ECachePolicy.CACHE);
			}
			
			this.cacheCategory = dsRequest.getScreenID();
			this.cacheKey = LoginResponse.generateCacheKey(dsRequest);
			this.cachePolicy = dsRequest.getCachePolicy(); 
			this.requestService = dsRequest.getService(); 
			this.requestParams.putAll(dsRequest.getUnfilteredParameters());
			this.requestHeaders.putAll(dsRequest.getUnfilteredHeaders());
			
			logout = isLogout;
		}
	}
	
	/**
	 * Only the base URL and the names and values of UserID, Password and AppID feed the hash, so
	 * two logins that differ only in other parameters share a cache key. A missing parameter
	 * appends the text "null" through StringBuilder, giving for example base +
	 * "UserIDbobPasswordnullAppID7".
	 */
	public static final String generateCacheKey(DataServerRequest request) {
		final String[] keys = {"UserID", "Password", "AppID"};
		StringBuilder sb = new StringBuilder(request.buildBaseURL());
		Map<String,String> p = request.getUnfilteredParameters();
		
		for (String key: keys) {
			sb.append(key).append(p.get(key));
		}
		return DataServerRequest.createMsgHash(sb.toString());
	}
	
	/**
	 * For a logout, the stream is left unread and no error is set. The error check runs before
	 * postParseResponse, so a failed parse or a missing table never reaches the user setup.
	 */
	public void setResponse(InputStream respStream, int messageSize, boolean isCompressed){
		if (!logout) {
			isRawResponseCompressed = isCompressed;
			parseResponse(respStream, messageSize);
			DataTable loginDataResponse =  this.getParsedResponse();
			if (loginDataResponse == null && this.getError() == null) this.setError(new ErrorMessage(AppController.getString(R.string.login_response_not_parsed)));
			if (this.getError() == null) postParseResponse();
		}
	}
	
	/**
	 * Writes into the process-wide current User and does nothing when no table was parsed.
	 */
	public void postParseResponse() {
		DataTable loginDataResponse =  this.getParsedResponse();
		if (loginDataResponse != null){
			User currentUser = User.Current();
			InitializeUser(currentUser, loginDataResponse);
		}
	}
	
	/**
	 * SessionID is only overwritten when the column exists, so an earlier session ID survives a
	 * response without one. The database string joins name and version with a comma: "Main" and
	 * "3" gives "Main,3", while a null or empty name gives just "3".
	 */
	private void InitializeUser(User user,DataTable loginDataResponse){
		
		user.setAuthenticatedAppID(Utilities.IntValue(loginDataResponse.getColumnValue("AppID")));
		user.setLastName(loginDataResponse.getColumnValue("LastName"));
		user.setFirstName(loginDataResponse.getColumnValue("FirstName"));
		user.setUserID(loginDataResponse.getColumnValue("UserID"));
		if (loginDataResponse.hasColumn("SessionID")) user.setSessionID(loginDataResponse.getColumnValue("SessionID"));
		user.setFindsCrossTerritory(Utilities.BooleanValue(loginDataResponse.getColumnValue("FindsCrossTerritory")));
		BaseConfig.setServerVersion(loginDataResponse.getColumnValue("ServerVersion"));
		String database = loginDataResponse.getColumnValue("DatabaseName");
		if (database == null) database = "";
		else if (database.length()>0) database += ",";
		BaseConfig.setDatabase(database + loginDataResponse.getColumnValue("DatabaseVersion"));
		BaseConfig.setLastServerResponse(new Date().toGMTString());
	}

	public boolean isLogoutResponse() {
		return this.logout;
	}
	
}
