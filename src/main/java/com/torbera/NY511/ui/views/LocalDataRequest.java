/*
 * Builds a downward, user-priority, uncached MDM data server request for a requesting view, and
 * tags it with that view's id when a view config is given.
 */
package com.torbera.NY511.ui.views;

import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServerRequest;

public class LocalDataRequest extends DataServerRequest {

	private static final long serialVersionUID = 4137692075090861181L;

	/**
	 * Public LocalDataRequest constructor.
	 * 
	 * @param requestor
	 * 				The view requesting the data.
	 * @param view
	 * 				The ViewConfig object.
	 */
	public LocalDataRequest(ICommunicable requestor, ViewConfig view) {
		super("", Enums.ERequestType.MDM, Enums.EDataDirection.DOWN, Enums.EMessagePriority.USER, Enums.ECachePolicy.NO_CACHE, false, false, false, requestor);
		// A null view config leaves the request's view id null instead of throwing.
		if(view == null){
			this.setViewId(null);
		}else{
			this.setViewId(String.valueOf(view.getID()));
		}
	}

}
