/*
 * Captures a MessageEnvelope's upload details at construction, for code that lists and manages
 * queued uploads. It copies the state, attempt count, last-attempt time (both raw ticks and
 * formatted text), error text, request title, icon, ID, cache key, URL, intent, activity tag and
 * post parameters. It also copies the local-data and add flags. Later changes to the envelope are
 * not reflected here. canEditUpload and canRetryUpload derive what may be done from the copied
 * intent and status.
 */
package com.torbera.NY511.data;

import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.PyxIntent;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.util.mpTime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

public class UploadStatusRecord {
	/**
	 * Not final, but assigned only in the constructor.
	 */
	private Enums.EUploadCacheState status;
	private final int attemptCount;
	private final long lastAttemptTimeInTicks;
	private final String lastAttemptTime;
	private final String errorMessage;
	private final String screenTitle;
	private final byte[] screenIcon;
	private final String messageID;
	private final String cacheKey;
	private final String url;
	private final PyxIntent uploadIntent;
	private final String activityTag;
	private final HashMap<String, String> uploadValues;
	private final boolean isLocalData;
	private final boolean isAdd;
	
	/**
	 * The envelope's request and response must both be non-null, since both are dereferenced. The
	 * last-attempt ticks are converted to GMT milliseconds, set on a calendar in the default time
	 * zone and formatted with mpTime's default format. A null error gives a null message, while an
	 * error with a null message becomes the text "null" through String.valueOf.
	 */
	public UploadStatusRecord(MessageEnvelope envelope) {
		this.status = envelope.getUploadCacheState();
		this.attemptCount = envelope.getAttemptCount();
		this.lastAttemptTimeInTicks = envelope.getLastAttemptTime();
		long msec = mpTime.convertTicksToMillisecondsGMT(this.lastAttemptTimeInTicks);
		// TODO: Build the output string from just the date-time info, rather
		// than building it with a convoluted set of calls to convert from
		// milliseconds to ticks to milliseconds to a calendar.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(msec);
		this.lastAttemptTime = mpTime.getDefaultFormat().format(cal.getTime());
		ErrorMessage error = envelope.getDataServerResponse().getError();
		if (error == null) this.errorMessage = null;
		else this.errorMessage = String.valueOf(error.getErrorMessage()); 
		
		this.screenTitle = envelope.getDataServerRequest().getTitle();
		this.screenIcon = envelope.getDataServerRequest().getIcon();
		this.messageID = envelope.getDataServerRequest().getMessageID();
		this.cacheKey = envelope.getCacheKey();
		this.url = envelope.getDataServerRequest().getFullURL();
		this.uploadIntent = envelope.getUploadIntent();
		this.activityTag = envelope.getActivityTag();
		// The map is sized to the post-parameter count, and when names repeat, the later value
		// wins.
		uploadValues  = new HashMap<String, String>(envelope.getDataServerRequest().getPostParmeters().size());
		for (BasicNameValuePair item: envelope.getDataServerRequest().getPostParmeters()) {
			uploadValues.put(item.getName(), item.getValue());
		}
		
		isLocalData = envelope.isLocalData();
		isAdd = envelope.isAdd();
	}

	public Enums.EUploadCacheState getStatus() {
		return status;
	}

	public int getAttemptCount() {
		return attemptCount;
	}

	public long getLastAttemptTimeInTicks() {
		return lastAttemptTimeInTicks;
	}

	public String getLastAttemptTime() {
		return lastAttemptTime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getScreenTitle() {
		return screenTitle;
	}

	public byte[] getScreenIcon() {
		return screenIcon;
	}

	public String getMessageID() {
		return messageID;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public String getUrl() {
		return url;
	}

	public PyxIntent getUploadIntent() {
		return uploadIntent;
	}

	public String getActivityTag() {
		return activityTag;
	}
	
	/**
	 * Reflects the intent held when the snapshot was taken; a success recorded in the envelope
	 * afterwards is not seen here.
	 */
	public boolean canEditUpload() {
		return (uploadIntent != null);
	}
	
	/**
	 * Only FAILED uploads are retryable; PENDING and SUCCEEDED are not.
	 */
	public boolean canRetryUpload() {
		return (status == Enums.EUploadCacheState.FAILED);
	}

	/**
	 * Returns the record's own map, so callers' changes show in later calls.
	 */
	public HashMap<String, String> getUploadValues() {
		return uploadValues;
	}

	public boolean isLocalData(){
		return this.isLocalData;
	}
	
	public boolean isAdd(){
		return this.isAdd;
	}
}
