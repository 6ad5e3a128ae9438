/*
 * Builds a driving-directions map URL from a pipe-separated location in the field value and opens
 * it with an ACTION_VIEW intent.
 */
package com.torbera.NY511.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.PyxisLog;

public class DirectionsMenuItem extends SystemMenuItem {
	
	public DirectionsMenuItem(String title,
							  BaseActivity activity,
							  IContextValues contextValues,
							  int clickToColumnIndex,
							  String controlData){
		super(Enums.EMenuCommand.COMMAND_MAP, title, activity, contextValues, clickToColumnIndex, controlData);
	}

	/**
	 * The pipe is escaped because split takes a regex. String.split drops trailing empty pieces,
	 * so A|C|S|Z|N| gives five pieces and is rejected.
	 */
	@Override
	public void run() {
        // Split the location in the various components
        String[] loc = getFieldValue().split("\\|");
        
        // Expected format:
        // <AddressLine1>|<City>|<State>|<ZipCode>|<Country>|...
        if(loc.length > 5) {
	        StringBuilder sb = new StringBuilder();
	        sb.append("http://maps.google.com/maps?f=d&");
	        sb.append("daddr=");
	        String addrLine = loc[Constants.GEO_ADDR_INDEX];
	        String city = loc[Constants.GEO_CITY_INDEX];
	        String state = loc[Constants.GEO_STATE_INDEX];
	        String zip = loc[Constants.GEO_ZIP_INDEX];
	        String country = loc[Constants.GEO_COUNTRY_INDEX];
	        // Pieces A|C|S|Z|N|X would give daddr=A,+C,+S+Z+N if the GEO index constants select
	        // the first five in order; + reads as a space in the query.
	        sb.append(addrLine + ",+" + city + ",+" + state + "+" + zip + "+" + country);
	        // Create the web page intent
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString())));
		} else {
			// The pipe count is the piece count minus one, and no intent is started.
			PyxisLog.e("Pyxis",
					   "Error in map location format. Client expects at least 5 pipe '|' characters. Found: "+(loc.length-1)+" pipes.");
		}
	}
}
