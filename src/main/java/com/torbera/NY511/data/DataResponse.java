package com.torbera.NY511.data;

import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;

import java.io.InputStream;

/**
 * @class DataResponse
 * This class is the model object used to model the response from a data server.
 * It represents a response for which the transaction completed.
 */
public class DataResponse extends DataServerResponse {
	private static final long serialVersionUID = -1637147857281917986L;
	/**
	 * Placeholder used for the cache category and key when the request supplies none.
	 */
	private static final String DEFAULT = "N/A";
	private static final Enums.ECachePolicy DEFAULT_POLICY = Enums.ECachePolicy.CACHE_AND_REFRESH;
		
	/**
	 * Default constructor, sets cache category and key to "N/A" and uses the default cache policy.
	 */
	public DataResponse() {
		super();
		
		cacheCategory = DEFAULT;
		cacheKey = DEFAULT;
		cachePolicy = DEFAULT_POLICY;
	}
	
	/**
	 * Constructor, uses retrieved requestInfo
	 */
	public DataResponse(DataServerRequest dsRequest) {
		super();
		
		// A null request skips all defaults, leaving the fields as set by super(), unlike the
		// no-argument constructor. Each null field on a request falls back separately and is
		// logged.
		if(dsRequest != null) {
			if(dsRequest.getScreenID() != null)
				cacheCategory = dsRequest.getScreenID();
			else {
				cacheCategory = DEFAULT;
				PyxisLog.e("Pyxis", "Error, DataResponse called with null screen, using default");
			}
				
			if(dsRequest.getMessageDigest() != null)
				cacheKey = dsRequest.getMessageDigest();
			else {
				cacheKey = DEFAULT;
				PyxisLog.e("Pyxis", "Error, DataResponse called with null parameters, using default");
			}
				
			if(dsRequest.getCachePolicy() != null)
				cachePolicy = dsRequest.getCachePolicy();
			else {
				cachePolicy = DEFAULT_POLICY;
				PyxisLog.e("Pyxis", "Error, DataResponse called with null policy, using default");
			}
			requestService = dsRequest.getService();
			// Keeps the request's parameters and headers on the response.
			requestParams.putAll(dsRequest.getUnfilteredParameters());
			requestHeaders.putAll(dsRequest.getUnfilteredHeaders());
			sharedDataRequest = dsRequest.isSharedDataRequest();
		}
		

	}
	
	@Override
	public void parseResponse(InputStream respStream, int length) {
		// An empty body becomes error -3 without parsing. Contact integration runs only after a
		// parse attempt.
		if(length==0) {
			ErrorMessage error = new ErrorMessage(-3, AppController.getString(R.string.empty_response));
			setError(error);
		}
		else {
			super.parseResponse(respStream, length);

			//Reapply device contact integration
			this.applyDeviceContactIntegration();
		}
	}
}
