/*
 * Pairs one request with its response for the cache and upload queue. It tracks attempt count,
 * last attempt time, upload state and an optional copy of the intent used to edit the upload.
 * Upload state starts PENDING and is moved to FAILED or SUCCEEDED by the setters, and success also
 * drops the intent. getCacheKey combines the request digest with a memoised requestor hash.
 * isLocalData and isAdd classify the request from screen configuration and its "op" parameter, and
 * UploadStatusRecord copies all of this into a snapshot.
 */
package com.torbera.NY511.data;

import android.content.Intent;

import com.torbera.NY511.cache.Cacheable;
import com.torbera.NY511.common.PyxIntent;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.util.Utilities;
import com.torbera.NY511.util.mpTime;

public class MessageEnvelope implements Cacheable {
	private static final long serialVersionUID = -8713160102287800025L;
	/**
	 * Changed only by incrementAttempts, which also stamps lastAttempt.
	 */
	private int attemptCount = 0;
	/**
	 * Holds mpTime ticks, not milliseconds.
	 */
	private long lastAttempt;
	private DataServerRequest dataserverRequest;
	private DataServerResponse dataserverResponse;
	private boolean responseFromCache;
	private Enums.EUploadCacheState uploadCacheState = Enums.EUploadCacheState.PENDING;
	private boolean retryAfterFailure = true;
	/**
	 * Computed on the first getCacheKey call and reused afterwards, so a later change of requestor
	 * does not change the key.
	 */
	private String requestorHash = null;
	private PyxIntent uploadIntent;
	private String activityTag;
	
	public MessageEnvelope(DataServerRequest dataserverRequest, DataServerResponse dataserverResponse) {
		this.dataserverRequest = dataserverRequest;
		this.dataserverResponse = dataserverResponse;
		responseFromCache = false;
	}
	
	/**
	 * The intent is wrapped in a PyxIntent. Passing null leaves the upload without an intent,
	 * which UploadStatusRecord reports as not editable.
	 */
	public MessageEnvelope(DataServerRequest dataserverRequest, DataServerResponse dataserverResponse, Intent uploadIntent, String activityTag) {
		this(dataserverRequest,dataserverResponse);
		if (uploadIntent!=null) this.uploadIntent = new PyxIntent(uploadIntent);
		else this.uploadIntent = null;
		this.activityTag = activityTag;
	}

	
	/**
	 * Only the request's live-returned flag is cleared; attempt count, upload state and response
	 * are kept.
	 */
	public void reInitialize() {
		if (dataserverRequest != null) dataserverRequest.setLiveRequestReturned(false);
	}
	
	public DataServerRequest getDataServerRequest() {
		return dataserverRequest;
	}
	
	public DataServerResponse getDataServerResponse() {
		return dataserverResponse;
	}
	
	public boolean isResponseFromCache() {
		return responseFromCache;
	}

	public void setResponseFromCache(boolean responseFromCache) {
		this.responseFromCache = responseFromCache;
	}

	/**
	 * Key = message digest + requestor hash code as text; for example, digest "ab12" and hash 42
	 * give "ab1242". The requestor part is "" when there is no requestor, and the whole key is ""
	 * when there is no request.
	 */
	public String getCacheKey() {
		String ans = "";
		if (dataserverRequest != null) {
			if (requestorHash == null) requestorHash = dataserverRequest.getRequestor() != null? String.valueOf(dataserverRequest.getRequestor().hashCode()):"";
			ans = dataserverRequest.getMessageDigest() + requestorHash;
		}
		return ans;
	}
	
	public void setDontRetry(){
		retryAfterFailure = false;
	}
	
	public boolean isRetryAfterFailure() {
		return retryAfterFailure;
	}

	public long getLastAttemptTime() {
		return lastAttempt;
	}

	public void setLastAttemptTime(long lastAttemptTime) {
		this.lastAttempt = lastAttemptTime;
	}

	public int getAttemptCount() {
		return attemptCount;
	}

	/**
	 * The timestamp is the current time converted to ticks, matching what getLastAttemptTime
	 * returns.
	 */
	public void incrementAttempts() {
		attemptCount++;
		long ticks = mpTime.getTimeInTicks(System.currentTimeMillis());
		setLastAttemptTime(ticks);
	}

	public Enums.EUploadCacheState getUploadCacheState() {
		return uploadCacheState;
	}

	public void setUploadCacheStateFailed() {
		uploadCacheState = Enums.EUploadCacheState.FAILED;
	}
	
	/**
	 * Clearing the intent means a succeeded upload can no longer be edited.
	 */
	public void setUploadCacheStateSucceeded() {
		uploadCacheState = Enums.EUploadCacheState.SUCCEEDED;
		uploadIntent = null;
	}

	public void setUploadCacheStatePending() {
		uploadCacheState = Enums.EUploadCacheState.PENDING;		
	}

	public PyxIntent getUploadIntent() {
		return uploadIntent;
	}

	public String getActivityTag() {
		return activityTag;
	}
	
	/**
	 * Screen IDs whose integer value is below 10 are never looked up and count as not local.
	 * Otherwise the data is local only when the screen configuration exists and its behaviour is
	 * LOCAL or PREFILL_AND_LOCAL.
	 */
	public boolean isLocalData(){
		boolean ans = false;
		String screenID = this.dataserverRequest.getScreenID();
		int sid =  Utilities.IntValue(screenID);
		if (sid >= 10) {
			Screen screen = DBConfig.getInstance().getScreenConfig(sid);
			ans = (screen != null && (screen.getDataBehavior() == Enums.EDataBehavior.LOCAL || screen.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL)); 
		}
		return ans;
	}
	
	public boolean isAdd(){
		boolean ans = false;
		// True only when the "op" parameter is exactly "I"; a missing parameter gives false.
		String sOperation = dataserverRequest.getUnfilteredParameters().get("op");
		if (sOperation != null) ans = sOperation.equals("I");
		return ans;
	}
}
