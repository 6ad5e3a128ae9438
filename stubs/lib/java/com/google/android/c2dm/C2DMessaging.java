// Stand-in for com.google.android.c2dm.C2DMessaging (the C2DM push helper, not served by any
// registry; the push service itself no longer exists). Registration is answered on this machine:
// the id is a UUID kept in the preferences "com.google.android.c2dm" until unregister, and it is
// delivered to the app's C2DMBaseReceiver service in a REGISTRATION intent.
package com.google.android.c2dm;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging
{
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "registration_id";

	/** The sender id is not used; the id stays the same until unregister. */
	public static void register(Context context, String senderId)
	{
		String id = getRegistrationId(context);
		if (id.length() == 0)
			id = UUID.randomUUID().toString();
		setRegistrationId(context, id);
		C2DMBaseReceiver.deliver(context, new Intent(C2DMBaseReceiver.REGISTRATION).putExtra("registration_id", id));
	}

	public static void unregister(Context context)
	{
		setRegistrationId(context, null);
		C2DMBaseReceiver.deliver(context, new Intent(C2DMBaseReceiver.REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	/** The registration id, or "" when not registered. */
	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	/** Whether the running application holds a registration id. */
	public static boolean alreadyRegisteredForPush()
	{
		return getRegistrationId(ActivityThread.currentApplication()).length() > 0;
	}

	/** null removes the id. */
	static void setRegistrationId(Context context, String id)
	{
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, id).commit();
	}
}
