package com.torbera.NY511.data;

import android.widget.Toast;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class encapsulates the raw data request as it is made to the server.
 * This class will also handle the creation of the request parameter
 * strings ?v1=asdf&v2=fdsa
 */
public class DataServerRequest implements Serializable{
	
	/**
	 * Maximum number of characters of each value that feed the digest.
	 */
	private static final int MAX_VALUE_HASH_SIZE = 10240;
	// --------------------------------------------------------
	// Instance members
	// --------------------------------------------------------
	
	private static final long serialVersionUID = -1663267064740097356L;
	
	private final String serviceName;
	private final Enums.ERequestType requestType;
	private final Enums.EMessagePriority priority;
	private final Enums.EDataDirection direction;
	private Enums.ECachePolicy cachePolicy;
	private boolean forceRefresh;
	private final boolean persistResponse;
	protected final boolean isImageRequest;
	private boolean forceCache;
	/**
	 * Set by every parameter change. The URL strings and the digest are rebuilt lazily on the next
	 * getter call.
	 */
	private volatile boolean needsRecalculate;
	private volatile boolean liveRequestReturned;
	private volatile boolean cachedRequestCompletedSuccessfully;
	private volatile boolean liveRequestCompletedSuccessfully;
	private final String messageID;
	/**
	 * Transient, so it is null on any copy made by deserialization.
	 */
	private transient ICommunicable requestor;
	
	private byte[] icon;
	private String title;
	private String viewId;
	
	// Maps used to hold the request parameters for URL creation
	private final TreeMap<String,String> requestParameterSet;
	private final TreeMap<String,String> postOnlyParameterSet;
	private final TreeMap<String,String> headerSet;
	private String urlParameters;
	private String legacyUrlParameters;
	protected String messageHash;
	// this request's copy of the names left out of the digest
	private HashSet<String> requestNonDigestList;

	// flag to store if a request is for the shared cache
	private boolean sharedDataRequest;

	/**
	 * Transient, so it is null on any copy made by deserialization.
	 */
	private transient Toast myToast;

	// --------------------------------------------------------
	// Static members for request List use
	// --------------------------------------------------------
	
	private static HashSet<String> endOfRequestList;	
	/**
	 * Static defaults shared by every request. Each request hashes with its own copy, which
	 * addToNonDigestList, removeFromNonDigestList and setSharedDataRequest change.
	 */
	private static HashSet<String> nonDigestList;	
	private static HashSet<String> requiredGetList;	
	
	static {
		initParamLists();
	}
	
	private static final void initParamLists(){
		// parameters left out of the SHA-1 digest
		if(nonDigestList == null){
			nonDigestList = new HashSet<String>(16);
			nonDigestList.add("NetworkName");
			nonDigestList.add("NetworkType");
			nonDigestList.add("Email");
			nonDigestList.add("Height");
			nonDigestList.add("Width");
			nonDigestList.add("mpScreenHeight");
			nonDigestList.add("mpScreenWidth");
			nonDigestList.add("Version");
			nonDigestList.add("SessionID");
			nonDigestList.add("OSVersion");
			nonDigestList.add("TimezoneOffset");
			nonDigestList.add("UseDaylightTime");
			nonDigestList.add("MessageDigest");
			nonDigestList.add("MessageID");
			nonDigestList.add("EULAAccepted");
			nonDigestList.add("ScreenHostID");
		}
		
		// parameters always sent in the URL rather than the post data
		if(requiredGetList == null){
			// Names that always go in the URL and never in the post body.
			requiredGetList = new HashSet<String>(10);
			requiredGetList.add("action");
			requiredGetList.add("ViewID");
			requiredGetList.add("UserID");
			requiredGetList.add("AppID");
			requiredGetList.add("Platform");
			requiredGetList.add("DeviceID");
			requiredGetList.add("MessageID");
			requiredGetList.add("ScreenHostID");		
			requiredGetList.add("PostData");		
			requiredGetList.add("Version");		
		}	
		// parameters appended at the end of the URL
		if(endOfRequestList == null){
			// Names held back and appended after all other URL parameters.
			endOfRequestList = new HashSet<String>(2);
			endOfRequestList.add("UserID");
			endOfRequestList.add("AppID");
		}
	}
	
	
	// --------------------------------------------------------
	// Instance methods (constructor, initialization and body)
	// --------------------------------------------------------
	 
	/**
	 * Fairly complex constructor for making a request.
	 * 
	 * @param requestedService 
	 * @param type
	 * @param direction
	 * @param priority
	 * @param cachePolicy
	 * @param forceRefresh
	 * @param persistMessage
	 * @param bIsImageRequest
	 * @param requestor
	 */
	public DataServerRequest(String requestedService, Enums.ERequestType type,  Enums.EDataDirection direction,
			Enums.EMessagePriority priority, Enums.ECachePolicy cachePolicy, boolean forceRefresh, boolean persistMessage, boolean bIsImageRequest,
			 ICommunicable requestor){
		
		this.serviceName =  requestedService;
		this.requestType = type;
		this.priority = priority;
		this.direction = direction;
		this.cachePolicy = cachePolicy; 
		this.forceRefresh = forceRefresh;
		this.persistResponse = persistMessage;
		this.isImageRequest = bIsImageRequest;

		this.forceCache = false;
		
		// Initialize computable values
		this.needsRecalculate = true;
		this.liveRequestReturned = false;
		this.cachedRequestCompletedSuccessfully = false;
		this.liveRequestCompletedSuccessfully = false;
		// A random UUID per instance, sent as MessageID. It is excluded from the digest.
		this.messageID = UUID.randomUUID().toString();
	
		// Internal data structures
		this.requestor = requestor;
		
		// Initialize
		requestParameterSet = new TreeMap<String,String>();
		postOnlyParameterSet = new TreeMap<String,String>();
		headerSet = new TreeMap<String,String>();	
		
		// Only save the parameters above for requests that need them
		if(requestType != Enums.ERequestType.DIRECT){
			// DIRECT requests carry no default parameters: their URL is the service name as given,
			// and their digest is taken over that URL.
			initializeRequestValues();					
		}

	}
	
	private void initializeRequestValues(){
		addRequestParam("UserID", User.Current().getEncryptedUserID());				
		addRequestParam("AppID", Integer.toString(User.Current().getAuthenticatedAppID()));				
		addRequestParam("Platform", BaseConfig.getPlatform());
		addRequestParam("DeviceID", Device.getInstance().getDeviceId());
		addRequestParam("MessageID", messageID);
		// If we have a sessionID, add it as well
		if(User.Current().getSessionID() != null)
			addRequestParam("SessionID", User.Current().getSessionID());			
	}	
	
	/**
	 * addRequestParam is a generic function for add request parameters to a user's request.  This function
	 * assumes that the developer has validated the parameters and is comfortable with making them part of
	 * the SHA-1 string.
	 * 
	 * @param paramName
	 * @param paramValue
	 */
	public void addRequestParam(String paramName, String paramValue){
		if(paramName == null || paramValue == null){
			PyxisLog.w("Pyxis", "Add request parameter called with nulls, dropping parameter: "+paramName+"="+paramValue);
		} else {
			needsRecalculate = true;
			requestParameterSet.put(paramName, paramValue);
			if ( "ViewID".equals( paramName ) )
				setViewId( paramValue );
			// Any parameter that must not go in the URL marks the request as carrying post data.
			// PostData is itself in requiredGetList, so the nested addRequestParam call stops
			// there.
			if(!requiredGetList.contains(paramName))
				addHasPostData();
		}

	}
	
	public void addRequestParam(String paramName, int paramValue){
		addRequestParam(paramName, String.valueOf(paramValue));
	}

	public void addAllRequestParams(Map<String,String> params){
		if(params != null){
			for(Map.Entry<String, String> e : params.entrySet()){
				addRequestParam( e.getKey(), e.getValue() );				
			}
		}
	}
	
	
	private void addHasPostData(){
		addRequestParam("PostData", "true");		
	}
	
	/**
	 * addPostParameter is a function that should be called for
	 * for things that are not send as part of the URI request
	 * but instead the post data.  These parameters are also
	 * considered in the SHA-1 id (uid).
	 * @param paramName
	 * @param paramValue
	 */
	public void addPostParameter(String paramName, String paramValue){
		this.needsRecalculate = true;
		// Unlike addRequestParam, there is no null check here. A null name makes TreeMap.put throw
		// NullPointerException.
		postOnlyParameterSet.put(paramName, paramValue);
		this.addHasPostData();
		
	}
	
	/**
	 * Add a header param.  Probably only used in the case of images
	 * @param paramName
	 * @param paramValue
	 */
	public void addHeaderParam(String paramName, String paramValue) {
		if(paramName == null || paramValue == null)
			PyxisLog.w("Pyxis", "Add header parameter called with nulls, dropping.");
		else
			headerSet.put(paramName, paramValue);
	}
	
	public void addHeaderParam(String paramName, int paramValue) {
		addHeaderParam(paramName, String.valueOf(paramValue));
	}
	
	public void addAllHeaderParams(Map<String,String> params){
		if(params != null){
			for(Map.Entry<String, String> e : params.entrySet()){
				addHeaderParam( e.getKey(), e.getValue() );				
			}
		}
	}
	
	/**
	 * addToNonDigestList will add a particular parameter name to the list of parameters that
	 * don't get added to the SHA-1.
	 * 
	 * @param toAdd
	 */
	public void addToNonDigestList(String toAdd){
		if(nonDigestList != null)
			getNonDigestList().add(toAdd);		
	}
	
	
	/**
	 * removeFromNonDigestList will remove a particular parameter name from the list of parameters that
	 * don't get added to the SHA-1.
	 * 
	 * @param toRemove
	 */
	public void removeFromNonDigestList(String toRemove){
		if(nonDigestList != null)
			getNonDigestList().remove(toRemove);
		
	}
	
	private HashSet<String> getNonDigestList(){
		if(requestNonDigestList == null)
			requestNonDigestList = new HashSet<String>(nonDigestList);
		return requestNonDigestList;
	}
	
	public String getService(){
		return serviceName;
	}
	
	/**
	 * getFullURL() is an all in one method that will return the request URL and all it's parameters.
	 * @return
	 */		
	public String getFullURL(){
		
		// Rebuilds urlParameters, legacyUrlParameters and the digest if any parameter changed
		// since the last build.
		if(needsRecalculate){
			recalculate();
		}
		
		StringBuilder sb = buildBaseURL();
		
		if(requestType != Enums.ERequestType.DIRECT)
			sb.append(getURLParameters());
		
		return sb.toString();
	}
	
	/**
	 * getLegacyURL
	 * 
	 * This essentially does what fullURL does which is expand 
	 * all parameters and append to base URL.  The difference
	 * is that this function adds back all parameters, not only
	 * the ones required in the URL.
	 * 
	 * @return
	 */
	public String getLegacyURL(){
		if(needsRecalculate){
			recalculate();
		}
		
		StringBuilder sb = buildBaseURL();
		
		if(requestType != Enums.ERequestType.DIRECT)
			sb.append(getLegacyURLParameters());
		
		return sb.toString();		
	}
	
	/**
	 * buildBaseURL will return a StringBuilder containing the URL but not the
	 * parameters.
	 * 
	 * @return
	 */
	protected StringBuilder buildBaseURL(){
		
		StringBuilder sb = new StringBuilder();

		if(requestType == Enums.ERequestType.DIRECT){
			sb = sb.append(serviceName);
		}else {
			// Base URL
			sb.append(BaseConfig.getBaseURI());
			sb.append(serviceName);
		}
		return sb;
	}	

	// process the request and its form parameters as url (get style) parameters 
	private StringBuilder buildGetParameterString( boolean bLegacy )
	{
		// The result always starts with "?" and, when any pair is written, ends with "&". For
		// example, action=x, AppID=1, UserID=u and PostData=true give
		// "?PostData=true&action=x&UserID=u&AppID=1&". The last two pairs may come in either
		// order.
		StringBuilder sb = new StringBuilder();			
		
		// Setup parameters
		sb.append("?");
		
		// generic hash list
		for (Map.Entry<String, String> e : requestParameterSet.entrySet()) {
			String name = e.getKey();
		 	// Legacy mode writes every parameter. Otherwise only the names in requiredGetList are
		 	// written.
		 	if ( !endOfRequestList.contains( name ) && ( bLegacy || requiredGetList.contains( name ) ) )
				appendURLKeyValue( sb, e.getKey(), e.getValue() );
		 }

		// push things that go last
		for ( String name : endOfRequestList )
		{
			String val;
			if ( null != (val = requestParameterSet.get( name )) && ( bLegacy || requiredGetList.contains( name ) ) )
				appendURLKeyValue( sb, name, val );
		}	
		
		return sb; // may contain trailing & !! 				
	}
	
	
	
	/**
	 * buildDigestableItemsString creates a string with all the key/value pairs functions
	 * that are to be part of the SHA1 function.
	 * 
	 * @return
	 */
	private StringBuilder buildDigestableItemsString(){
		StringBuilder sb = new StringBuilder();		
		
		// TreeMap iteration is sorted by key, so the digest does not depend on the order in which
		// parameters were added.
		sb = appendDigestableParamsToString(requestParameterSet, sb);
		sb = appendDigestableParamsToString(postOnlyParameterSet, sb);

		// headers only count towards the digest for image requests
		if ( isImageRequest )
			sb = appendDigestableParamsToString(headerSet, sb);
		
		return sb;
	}
	
	/**
	 * appendDigestableParamsToString will append parameters
	 * to a String for the creation of the SHA-1 hash.  We check to make sure the parameter is not
	 * in the nonDigestList (screen size is still kept for image requests).
	 * 
	 * @param paramSet
	 * @param sb
	 * @return
	 */
	protected StringBuilder appendDigestableParamsToString(TreeMap<String,String> paramSet, StringBuilder sb){
		
		for(Map.Entry<String, String> entry : paramSet.entrySet()){
			// Skips names in nonDigestList. For image requests, mpScreenHeight and mpScreenWidth
			// are still hashed so that images for different screen sizes get different digests.
			if(entry == null || (getNonDigestList().contains(entry.getKey()) && (!isImageRequest ||
					!(entry.getKey().equals("mpScreenHeight") || entry.getKey().equals("mpScreenWidth"))))){
				continue;
			}
			String val = entry.getValue();
			// Only the first MAX_VALUE_HASH_SIZE characters of a value count. Two values that
			// share their first 10240 characters give the same digest.
			if ( null != val && val.length() > MAX_VALUE_HASH_SIZE )
				val = val.substring( 0, MAX_VALUE_HASH_SIZE );

			sb.append(entry.getKey()).append(val);
			
		}

		return sb;
	}

	
	/**
	 * adds a key/value pair in URL escaped form to the given string
	 * @param sb your string
	 * @param key
	 * @param value
	 */
	private void appendURLKeyValue( StringBuilder sb, String key, String value )
	{
		StringBuilder ekey = new StringBuilder( Utilities.formValueEncode( key ) );
		StringBuilder eVal = new StringBuilder( Utilities.formValueEncode( value ) );

		sb.append(ekey).append("=").append(eVal).append("&");
	}
	
	private void addPostValues(ArrayList<BasicNameValuePair> results, TreeMap<String,String> map){
		for(Map.Entry<String, String> e : map.entrySet()){
			// We may have included some
			// getable stuff from the updated list, filter those out here.
			if(!requiredGetList.contains(e.getKey())){
				results.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
		}		
	}

	/**
	 * getPostParameters provides a method to gather the request 
	 * parameters and put a List<BasicNameValuePair> form for 
	 * adding to by web requests
	 * 
	 * @return
	 */
	public List<BasicNameValuePair> getPostParmeters(){
		ArrayList<BasicNameValuePair> results;

		// DIRECT requests have no post body, so callers get null here, not an empty list.
		if ( requestType == Enums.ERequestType.DIRECT )
			results = null;
		else
		{
			if(needsRecalculate){
				recalculate();
			}
			results = new ArrayList<BasicNameValuePair>();
			addPostValues(results, requestParameterSet);
			addPostValues(results, postOnlyParameterSet);
		}
		return results;
	}

	/**
	 * getHeaderParameters provides a method to gather the request
	 * parameters associated with HTTP headers.
	 * @return
	 */
	public List<BasicNameValuePair> getHeaderParameters() {
		ArrayList<BasicNameValuePair> results = new ArrayList<BasicNameValuePair>(headerSet.size());
		
		for(Map.Entry<String, String> e : headerSet.entrySet()){
			results.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		
		return results; 
	}

	/**
	 * returns a view of the request parameters that you may 
	 * modify directly
	 * @return
	 */
	public Map<String,String> getUnfilteredParameters()
	{
		// This is the live map. Changes made through it do not set needsRecalculate, so cached URL
		// strings and the digest stay as they were until another add call.
		return requestParameterSet;
	}

	/**
	 * returns a view of the header parameters that you may
	 * modify directly
	 * @return
	 */
	public Map<String,String> getUnfilteredHeaders()
	{
		// This is the live map. Header changes made through it affect later getHeaderParameters
		// calls.
		return headerSet;
	}
	
	/**
	 * getURLParameters returns the URL parameter portion
	 * (form encoded) as a String without the Base-URI
	 * @return
	 */
	public String getURLParameters(){
		//precondition: the request Map has parametarized web request.
		if(needsRecalculate){
			recalculate();
		}
		return urlParameters;
	}

	/**
	 * getLegacyURLParameters returns the URL parameter portion
	 * (form encoded) with all parameters as a String without the Base-URI
	 * @return
	 */
	public String getLegacyURLParameters(){
		//precondition: the request Map has parametarized web request.
		if(needsRecalculate){
			recalculate();
		}
		return legacyUrlParameters;
	}
	
	/**
	 * recalculate will update our calculated string for the hash,
	 * the parameters list, and other cachable values.
	 */
	private void recalculate(){
		// No longer requires it	
		needsRecalculate = false;
		// The URL strings are built before updateMessageDigest runs, so they hold whatever
		// MessageDigest value was in the map at that moment.
		updateGetParameters();
		updateLegacyGetParameters();
		updateMessageDigest();
	}

	private void updateGetParameters() {
		urlParameters = buildGetParameterString( false ).toString();
	}

	private void updateLegacyGetParameters(){
		legacyUrlParameters = buildGetParameterString( true ).toString();
	}
	
	/**
	 * updateMessageDigest will process all the parameters
	 * and then create a new SHA1 hash for the request, newly
	 * encoded.
	 */
	private void updateMessageDigest(){
		if(requestType == Enums.ERequestType.DIRECT){
			setDigest(getFullURL());
		}else{
			String digestable = buildDigestableItemsString().toString();
			setDigest(digestable);
		}
	}
	
	/**
	 * set the digest for this request
	 * @param digestable
	 */
	protected void setDigest( String digestable )
	{
		messageHash = createMsgHash(digestable);
		// Written with put rather than addRequestParam so that storing the digest does not set
		// needsRecalculate again. MessageDigest is in nonDigestList, so it never feeds its own
		// hash.
		requestParameterSet.put("MessageDigest", messageHash);
	}
	
	/**
	 * getMessageDigest returns the SHA1 hash for this request
	 * @return
	 */
	public String getMessageDigest(){
		if(needsRecalculate){
			recalculate();
		}
		return messageHash;
	}

	/**
	 * getScreenID returns the action ID for this request, or if
	 * there's no ID provided it returns the service name
	 * @return
	 */
	public String getScreenID(){

		String actionID = "";
		if(requestParameterSet != null)
			actionID = requestParameterSet.get("action");
		// Falls back to the service name when no action parameter was added.
		if(actionID == null)
			actionID = serviceName;

		return actionID;
	}

	/**
	 * returns the originator of this request
	 * @return
	 */
	public ICommunicable getRequestor(){

		return requestor;
	}

	/**
	 * gets the unique messageID for this request
	 * @return
	 */
	public String getMessageID(){
		return messageID;
	}

	public String getTitle(){
		return title;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public byte[] getIcon(){
		return icon;
	}

	public void setIcon(byte[] screenIcon){
		this.icon = screenIcon;
	}

	public Enums.ECachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(Enums.ECachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}
	
	public Enums.ERequestType getRequestType(){
		return requestType;
	}

	public boolean isForceCache() {
		return forceCache;
	}

	public void setForceCache(boolean forceCache) {
		this.forceCache = forceCache;
	}
	
	public boolean isSharedDataRequest() {
		return sharedDataRequest;
	}

	public void setSharedDataRequest(boolean isShared) {
		this.sharedDataRequest = isShared;
		
		// Leaves needsRecalculate untouched, so a digest that is already cached keeps ViewID until
		// some parameter changes.
		if(this.sharedDataRequest)
			addToNonDigestList("ViewID");
		else
			removeFromNonDigestList("ViewID");
	}
	
	/**
	 * Returns if the live request for this request has returned.
	 *        
	 * @return
	 */
	public boolean isLiveRequestReturned() {
		return liveRequestReturned;
	}

	public void setLiveRequestReturned(boolean completed) {
		// The flags are volatile, so getters read them without locking. Only the setters
		// synchronize.
		synchronized(this){
			this.liveRequestReturned = completed;
		}
	}

	public boolean isCachedRequestCompletedSuccessfully() {
		return cachedRequestCompletedSuccessfully;
	}

	public void setCachedRequestCompletedSuccessfully(boolean cachedRequestCompleted) {
		synchronized(this){
			this.cachedRequestCompletedSuccessfully = cachedRequestCompleted;
		}
	}

	public boolean isLiveRequestCompletedSuccessfully() {
		return liveRequestCompletedSuccessfully;
	}

	public void setLiveRequestCompletedSuccessfully(boolean liveRequestCompletedSuccessfully) {
		synchronized(this){
			this.liveRequestCompletedSuccessfully = liveRequestCompletedSuccessfully;
		}
	}

	public void setToast(Toast toast) {
		myToast = toast;
	}

	public Toast getToast() {
		return myToast;
	}

	public void setViewId( String viewId )
	{
		this.viewId = viewId;
	}

	public String getViewId()
	{
		return viewId;
	}
	
	public Enums.EDataDirection getDirection() {
		return direction;
	}

	public static String createMsgHash(String uniqueString){
		
    	 String messageDigest = "";
				 try {
					 MessageDigest md = MessageDigest.getInstance("SHA-1");
					 // getBytes uses the platform default charset.
					 byte[] digest = md.digest(uniqueString.getBytes());
					 // Slashes in the encoded digest are turned into underscores.
					 messageDigest = Utilities.toBase64String(digest).replace('/','_');
					 
				 } catch (NoSuchAlgorithmException e) {
					 // Fallback when SHA-1 is unavailable: the decimal String.hashCode of the same
					 // input.
					 messageDigest = Integer.toString(uniqueString.hashCode());
				 }

		return messageDigest;
	}
}
