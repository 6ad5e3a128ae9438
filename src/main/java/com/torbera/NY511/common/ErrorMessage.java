/*
 * A serializable value that holds an error code, a message and an optional extended message. The
 * negative codes mark conditions raised inside the app, such as a cache miss or a pending request,
 * while callers pass other codes explicitly. The one-argument constructor files its message under
 * UNKNOWN_ERROR_CODE.
 */
package com.torbera.NY511.common;

import com.torbera.NY511.util.PyxisLog;

import java.io.Serializable;

public class ErrorMessage implements Serializable {
	
	private String extendedErrorMessage;
	private String errorMessage;
	private int errorCode;
	private static final long serialVersionUID = -4769285736882110085L;
	
	public final static int UNKNOWN_ERROR_CODE = -1;
	/**
	 * Indicates that no data is found in Cache
	 */
	public final static int CACHE_MISS_CODE = -2;
	/**
	 * Indicates that a request returned an empty response.
	 */
	public final static int EMTPY_RESPONSE_CODE = -3;
	/**
	 * Indicates that the location of the device could not be obtained.
	 */
	public final static int NO_LOCATION_CODE = -4;
	/**
	 * Indicates that a similar request was already sent.
	 */
	public final static int DUP_REQUEST_CODE = -5;
	
	/**
	 * Indicates that a request for the data is already pending.
	 */
	public final static int WAITING_FOR_DATA_CODE = -6;
	
	/**
	 * Indicates a successful result that should be handled as an error.
	 */
	public final static int HANDLE_AS_ERROR_ON_SUCCESS_CODE = -7;
	
	public final static int MDM_106 = 106;

	public final static int MDM_107 = 107;
	
	public final static int MDM_110 = 110;
	
	public final static int MDM_111 = 111;
	
	/**
	 * Indicates that there is no data connection available on the phone.
	 */
	public final static int NO_COMM_ERROR_CODE = 1;
	
	public ErrorMessage(String errorMessage) {
		init(UNKNOWN_ERROR_CODE, errorMessage, null);
	}
	
	public ErrorMessage(int errorCode, String errorMessage) {
		init(errorCode, errorMessage, null);
	}
	
	public ErrorMessage(int err, String errorMessage, String extendedErrorMessage) {
		init(err, errorMessage, extendedErrorMessage);
	}
	
	/**
	 * Shared by the three field constructors so that each one sets all three fields, with null
	 * standing for a missing extended message.
	 */
	private void init(int err, String errorMessage, String extendedErrorMessage) {
		this.errorCode = err;
		this.errorMessage = errorMessage;
		this.extendedErrorMessage = extendedErrorMessage;
	}
	
	/**
	 * Copies only the code and message, so the extended message stays null. A null source gives
	 * code 0 and a null message, after a logged warning.
	 */
	public ErrorMessage(ErrorMessage error) {
		if(error != null) {
			this.errorCode = error.errorCode;
			this.errorMessage = error.errorMessage;
		}
		else {
			PyxisLog.w("Acme", "Warning, Error Constructor called with null argument, setting attributes to null");
			this.errorCode = 0;
			this.errorMessage = null;
		}
	}
	
	public String getErrorMessage() {
		// Falls back to the extended message when the main one is null or empty, so the caller
		// sees whichever text is set.
		return (errorMessage != null && errorMessage.length() > 0) ? errorMessage : extendedErrorMessage;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String toString() {
		// Example: code -2 with message "x" and no extended text gives "[-2]-[x]-[null]".
		return "[" + errorCode + "]-[" +  errorMessage + "]-[" + extendedErrorMessage + "]";
	}
}
