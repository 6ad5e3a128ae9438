// Stand-in for com.google.android.c2dm.C2DMBroadcastReceiver (the C2DM push helper): the receiver
// the manifest declares for com.google.android.c2dm.intent.REGISTRATION and RECEIVE. It hands each
// intent to the app's C2DMBaseReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		C2DMBaseReceiver.deliver(context, intent);
	}
}
