// Stand-in for com.admob.android.ads.AdManager (the AdMob settings, not served by any registry):
// its static setters. No ads are requested, so the settings are not used.
package com.admob.android.ads;

public class AdManager
{
	public static void setTestDevices(String[] testDevices)
	{
	}

	public static void setAllowUseOfLocation(boolean allow)
	{
	}
}
