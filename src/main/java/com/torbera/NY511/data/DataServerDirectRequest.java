package com.torbera.NY511.data;

import android.net.UrlQuerySanitizer;

import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.util.Utilities;

/**
 * Request built from a full URL. The service is parsed from the URL and the query attributes
 * become request parameters.
 */
public class DataServerDirectRequest extends DataServerRequest{
	
	/*
	 *	Use this constructor when you want to make a request with a 
	 *	fully qualified URL
	 */
	public DataServerDirectRequest(String URL, Enums.ERequestType type,
			Enums.EDataDirection direction, Enums.EMessagePriority priority,
			Enums.ECachePolicy cachePolicy, boolean forceRefresh,
			boolean persistResponse, boolean isImage,
			ICommunicable requestor){
		super(
				Utilities.parseServiceFromURL(URL),
				type, 
				direction, 
				priority, 
				cachePolicy, 
				forceRefresh, 
				persistResponse,
				isImage, 
				requestor);
		// MessageID is skipped so it does not interfere with the parameter ID during encoding;
		// every other pair is added as given.
		for(UrlQuerySanitizer.ParameterValuePair p : Utilities.getAttributesFromURL(URL)){
			//Leave out the message ID to not mess up parameter ID during encoding
			if(!"MessageID".equals(p.mParameter))
				addRequestParam(p.mParameter, p.mValue);
		}
	}
	
	//SUID
	private static final long serialVersionUID = -1458898879767892074L;

}
