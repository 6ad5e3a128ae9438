/*
 * Maps image property types to drawable resource ids through a static table filled when the class
 * loads. getImageProperty looks a type up and returns 0 for any type missing from the table. The
 * login and splash backgrounds are also exposed as constants.
 */
package com.torbera.NY511.ui;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.R;

import java.util.HashMap;

public class ImageProperty 
{
	public static final int login_background = R.drawable.login_background;
	public static final int splash_background = R.drawable.splash_background;
	
	public static HashMap<Enums.EImagePropertyType, Integer> imageProperties 
		= new HashMap<Enums.EImagePropertyType, Integer>();
	
	static {
		imageProperties.put(Enums.EImagePropertyType.LOGIN_BACKGROUND, 
				R.drawable.login_background);
		
		imageProperties.put(Enums.EImagePropertyType.SPLASH_BACKGROUND, 
				R.drawable.splash_background);
	}
	
	public static int getImageProperty(Enums.EImagePropertyType type)
	{
		if (imageProperties.containsKey(type))
		{
			return imageProperties.get(type);
		}
		else
		{
			return 0;
		}
	}
}
