/*
 * Turns a pipe-delimited location in the item's field value into a Google Maps query URL and opens
 * it with an ACTION_VIEW intent. Coordinates are used when present and non-zero, and the address
 * fields when coordinates or the label are missing. The label and zoom are appended only when
 * their fields exist and are non-blank.
 */
package com.torbera.NY511.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

/**
 * Handles the Display Map menu item.
 */

public class MapMenuItem extends SystemMenuItem
{
	/**
	 * Constructor. 
	 * @param menuName
	 * @param activity
	 * @param contextSource
	 * @param clickToColumnIndex
	 * @param controlData
	 */
	public MapMenuItem(String menuName, BaseActivity activity, IContextValues contextSource, int clickToColumnIndex, String controlData) {
		super(Enums.EMenuCommand.COMMAND_MAP, menuName, activity, contextSource, clickToColumnIndex, controlData);
	}

	/**
	 * @see Runnable.run()
	 */
	@Override
	public void run()
	{
		// The pipe is escaped because split takes a regex. split also drops trailing empty
		// strings, so a value that ends in empty fields yields fewer elements and may fail the
		// length checks below.
		String[] loc = getFieldValue().split("\\|");
		if (loc.length > 5)	//need at least 5 pipes: address1, city, state, zip, country and name
		{
			StringBuilder sb = new StringBuilder("http://maps.google.com/maps?q=");
			String latLon = null;
			
			//get the map location
			if (loc.length > 7)
			{
				// Coordinates are read only when there are at least eight fields; the indices come
				// from Constants.
				String latitude = loc[Constants.GEO_LAT_INDEX].trim();
				String longitude = loc[Constants.GEO_LON_INDEX].trim();
				if (latitude.length() > 0 && longitude.length() > 0)
				{
					float testLat = Utilities.floatValue(latitude);
					float testLon = Utilities.floatValue(longitude);
					// A coordinate that parses to exactly 0 is treated as absent, and the URL then
					// falls back to the address.
					if (testLat != 0 && testLon != 0) 
					{
						latLon = latitude + "," + longitude;
						sb.append(latLon);
					}
				}
			}
			
			//Get the friendly name
			String name = loc[Constants.GEO_LABEL_INDEX].trim();
			// With coordinates but no label, the address goes in parentheses after them: lat
			// "40.7", lon "-74.0" gives q=40.7,-74.0+(addr,+city,+state+zip+country). Without
			// coordinates the address is the query itself.
			if(latLon == null ||  name.length() == 0)
			{
				if (latLon != null)
				{
					sb.append("+(");
				}
				//If either the latitude and longitude or friendly names are not present, append the address
				String address1 = loc[Constants.GEO_ADDR_INDEX];
				String city = loc[Constants.GEO_CITY_INDEX]; 
				String state = loc[Constants.GEO_STATE_INDEX];
				String zip = loc[Constants.GEO_ZIP_INDEX];
				String country = loc[Constants.GEO_COUNTRY_INDEX];
				
				sb.append(address1).append(",+").append(city).append(",+").append(state).append("+").append(zip).append("+").append(country);				

				if (latLon != null)
				{
					sb.append(")");
				}
			}
			
			// A non-blank label is always appended in parentheses, after either the coordinates or
			// the address.
			if (name.length() > 0)
			{
				sb.append("+(").append(name).append(")");
			}
			
			// Zoom is read only when there are at least ten fields, and is skipped when blank.
			if (loc.length > 9)
			{
				String zoomLevel = loc[Constants.GEO_ZOOM_INDEX].trim();
				if (zoomLevel.length() > 0)
				{
					sb.append("&z=").append(zoomLevel);
				}
			}
			
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString())));
		}
		else
		{
			String error = "Error in map location format. Client expects at least 5 pipe '|' characters. Found: " + (loc.length - 1) + " pipes." ;
			PyxisLog.e("Acme", error);
		}
	}	
};
