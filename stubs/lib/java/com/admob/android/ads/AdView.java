// Stand-in for com.admob.android.ads.AdView (the AdMob banner, not served by any registry): an
// empty banner view that shows no ad.
package com.admob.android.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout
{
	public AdView(Context context)
	{
		super(context);
	}

	/** No ads are requested, so the interval (seconds) is not used. */
	public void setRequestInterval(int seconds)
	{
	}
}
