/*
 * Encodes a list of map points into Google's encoded polyline text, adding one point at a time
 * until the next point would push the text past a length cap. Each point is stored as its offset
 * from the previous point. EncodeSignedNumber folds the sign into the low bit, and EncodeNumber
 * turns the result into printable characters.
 */
package com.torbera.NY511.util;

import android.util.Pair;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class GoogleMapUtilities {
	public static Pair<Boolean, String> EncodeCoordinates(ArrayList<GeoPoint> coordinates, int maxLength){
		int plat = 0;
        int plng = 0;    
        StringBuilder result = new StringBuilder();
		
		// Because the previous values start at 0, the first point is encoded as an offset from 0,0
		// and every later point as an offset from the point before it.
		for(GeoPoint currentPoint : coordinates){
			// Microdegrees times 0.1, truncated toward zero, gives units of 1e-5 degree; for
			// example, 40712345 becomes 4071234.
			int late5 = (int)(currentPoint.getLatitudeE6() * 1e-1);

            int lnge5 = (int)(currentPoint.getLongitudeE6() * 1e-1);

            String latString =  EncodeSignedNumber(late5 - plat);
            String lngString = EncodeSignedNumber(lnge5 - plng);
            
            // A point goes in whole or not at all. On overflow the Boolean is false and the string
            // holds only the points that fit.
            if(result.length() + latString.length() + lngString.length() > maxLength)
            	return new Pair<Boolean, String>(false, result.toString());
            
            result.append(latString + lngString);

            plat = late5;
            plng = lnge5;
		}
		
		return new Pair<Boolean, String>(true, result.toString());
	}
	
	/**
	 * Encode a signed number in the encode scheme.
	 */
	public static String EncodeSignedNumber(int num) {        
        // Shifting left and then inverting negative numbers puts the sign in bit 0. So 1 becomes 2
        // and encodes as 'A', while -1 becomes 1 and encodes as '@'.
        int sgn_num = num << 1;
        if (num < 0)
            sgn_num = ~sgn_num;

        return EncodeNumber(sgn_num);
    }
	
	public static String EncodeNumber(int num)
	{
		StringBuilder result = new StringBuilder();
		
		// Writes 5-bit groups, low bits first, setting 0x20 on every group except the last and
		// adding 63 to make each one printable. For example, 40 gives 'g' (8|0x20 plus 63)
		// followed by '@'.
		while (num >= 0x20)
		{
            result.append((char)((0x20 | (num & 0x1f)) + 63));
            num >>= 5;
        }
        
		result.append((char)(num + 63));
		return result.toString();
	}
}
