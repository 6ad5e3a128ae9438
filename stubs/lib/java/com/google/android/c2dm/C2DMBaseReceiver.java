// Stand-in for com.google.android.c2dm.C2DMBaseReceiver (the C2DM push helper): the IntentService
// the app extends. It turns com.google.android.c2dm.intent.REGISTRATION intents (extras
// "registration_id", "unregistered" or "error") and com.google.android.c2dm.intent.RECEIVE intents
// (the message, e.g. the extra "payload") into the callbacks below, on the service's worker thread.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public abstract class C2DMBaseReceiver extends IntentService
{
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** The sender id names the worker thread. */
	public C2DMBaseReceiver(String senderId)
	{
		super(senderId);
	}

	/** The library's own spelling, which the app overrides. */
	public abstract void onRegistrered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * Unlike the library, this stub holds no wake lock while it works and schedules no retry when
	 * registration fails with SERVICE_NOT_AVAILABLE; such an error only reaches onError.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (RECEIVE.equals(intent.getAction()))
			onMessage(context, intent);
		else if (REGISTRATION.equals(intent.getAction()))
		{
			String id = intent.getStringExtra("registration_id");
			if (intent.getStringExtra("error") != null)
				onError(context, intent.getStringExtra("error"));
			else if (intent.getStringExtra("unregistered") != null)
			{
				C2DMessaging.setRegistrationId(context, null);
				onUnregistered(context);
			}
			else if (id != null)
			{
				C2DMessaging.setRegistrationId(context, id);
				onRegistrered(context, id);
			}
		}
	}

	/** Starts the app's service that extends this class (found among its manifest's services) with intent. */
	static void deliver(Context context, Intent intent)
	{
		try {
			ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			for (int i = 0; services != null && i < services.length; i++)
			{
				if (C2DMBaseReceiver.class.isAssignableFrom(Class.forName(services[i].name)))
				{
					context.startService(new Intent(intent).setClassName(context, services[i].name));
					return;
				}
			}
		}
		catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("The manifest declares no C2DMBaseReceiver service");
	}
}
