/*
 * Handles C2DM push events for the app. Registering or unregistering saves or clears the device
 * token as a user preference through DataServer, and this receiver gets the result callback. Each
 * pushed message is parsed by PayloadInformation from a "|"-separated payload into a title, a
 * description, an unread count and a navigation part of "&"-separated tokens. A notification is
 * always posted under one fixed ID, and opening it starts LoginActivity with the target screen,
 * view and extra parameters. When the app's process is in the foreground, the user is also asked
 * through the current BaseActivity to jump there, or the target is stored on ScreenFlowManager for
 * use after login.
 */
package com.torbera.NY511.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class C2DMReceiver extends C2DMBaseReceiver implements ICommunicable {
	public C2DMReceiver() { super("com.torbera"); }
	private final String payload = "payload";
	@Override
	public void onRegistrered(Context context, String registrationId) {
		HashMap<String, String> values = new HashMap<String, String>();
		// Passing this as the callback means the outcome of saving the token arrives in
		// onDataResponseSuccess or onDataResponseError.
		values.put("PushDeviceToken", registrationId);
		DataServer.Instance().setUserPreference(values, this);
		PyxisLog.v("Pyxis", "C2DMReceiver-onRegistered " + registrationId);
	}

	@Override
	public void onUnregistered(Context context) {
		HashMap<String, String> values = new HashMap<String, String>();
		// Storing a null value under the same key clears the saved token.
		values.put("PushDeviceToken", null);
		DataServer.Instance().setUserPreference(values, this);
		PyxisLog.v("Pyxis", "C2DMReceiver-onUnregistered, unregistered!");

	}

	@Override
	public void onError(Context context, String errorId) {
				PyxisLog.v("Pyxis", "C2DMReceiver-onError " + errorId);

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		boolean isAppActive = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningProcesses = activityManager
				.getRunningAppProcesses();
		// Every running process is checked, and isAppActive becomes true only when one has this
		// application's process name and exactly IMPORTANCE_FOREGROUND importance.
		for (RunningAppProcessInfo nowRunningProcess : runningProcesses) {
			if (nowRunningProcess.processName != null
					&& nowRunningProcess.processName
							.equals(context.getApplicationInfo().processName)
					&& nowRunningProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isAppActive = true;
			} else if (nowRunningProcess.processName != null
					&& nowRunningProcess.processName
							.equals(context.getApplicationInfo().processName)
					&& nowRunningProcess.importance > RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			}
		}
		// The message body is read from the intent extra named by the payload field, "payload".
		PyxisLog.v("Pyxis", "C2DMReceiver-onMessage received data: "
				+ intent.getStringExtra(payload));
		// A notification is always shown; when the app is in the foreground
		// the user is also offered to navigate to the pushed screen.
		if (isAppActive) {
			// The notification is posted before the dialog, so the user can still open it if the
			// dialog is dismissed.
			buildNotification(intent.getStringExtra(payload));
			navigateToScreen(intent.getStringExtra(payload));
		} else {
			buildNotification(intent.getStringExtra(payload));
		}
	}

	// Asks the user to navigate to the screen named in the payload, or
	// stores the navigation target to be used after login.
	private void navigateToScreen(String receivedPayload) {
		// The payload is parsed again here, separately from the parse in buildNotification.
		final PayloadInformation information = new PayloadInformation(receivedPayload);
		// When not authenticated, the navigation is flagged to happen after login.
		if (User.Current().isAuthenticated()) {
			Activity mCurrentActivity = ScreenFlowManager.getInstance()
					.getCurrentActivity();
			// If the current activity is missing or is not a BaseActivity, nothing happens for a
			// signed-in user beyond the notification already shown.
			if (mCurrentActivity != null && mCurrentActivity instanceof BaseActivity) {
				Runnable okRunnable = new Runnable() {
					@Override
					public void run() {
						// Opening the screen from the dialog removes the push notification, which
						// uses the same fixed ID as notify in buildNotification.
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(Constants.NOTIFICATION_ID_PUSH);
						ContextValues context = getNavigationAfterContextValues(
								information.screenID, 
								information.viewID, 
								information.extraParameters);
						ScreenFlowManager.getInstance().navigateToNextScreen(
								information.screenID, 
								information.viewID,
								null, 
								context, 
								false, 
								null);
					}
				};

				// The Runnable is wrapped in a Thread named C2DMNavigate and passed to
				// showConfirmDialog as the positive action, with no negative action.
				Thread okThread = new Thread(okRunnable, "C2DMNavigate");
				String displayConfirmationMessage = information.title + "\n" + information.description;
				
				((BaseActivity) mCurrentActivity).showConfirmDialog(
						"",
						displayConfirmationMessage, 
						okThread, 
						null, 
						getString(R.string.push_register_positive_confirmation),
						getString(R.string.push_register_negative_confirmation));
			}
		} else {
			ScreenFlowManager.getInstance().navigateAfterScreenID = information.screenID;
			ScreenFlowManager.getInstance().navigateAfterViewID = information.viewID;
			ScreenFlowManager.getInstance().shouldNavigateAfter = true;
			// The extra parameters map is assigned by reference, so ScreenFlowManager holds the
			// same map that PayloadInformation built.
			ScreenFlowManager.getInstance().navigateAfterParameters = information.extraParameters;
		}
	}
	
	/**
	 * Builds a DataTable with one row: each key becomes a String column, and its value goes in the
	 * matching cell. For example, {"RouteID":"5"} gives a column RouteID with the cell "5". An
	 * empty map leaves a row with no columns. The table is then turned into context values using
	 * the screen's configuration.
	 */
	private ContextValues getNavigationAfterContextValues(int screenID, int viewID, HashMap<String,String> additionalParameters){
		DataTable dt = new DataTable();
		DataTableRow row = dt.newRow();

		Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);

		// Build a single row holding each extra parameter as a string column
		Set<String> keySet = additionalParameters.keySet();
		Iterator<String> itr = keySet.iterator();

		String currentKey;
		while (itr.hasNext()) {
			currentKey = itr.next();

			DataTableColumn column = dt.newColumn();

			column.setName(currentKey);
			column.setDataType("String");

			row.newCell(currentKey).setValue(
					additionalParameters.get(currentKey));
		}
		return Utilities.buildContextForScreen(dt, screenConfig);
	}

	private void buildNotification(String receivedPayload) {
		PayloadInformation information = new PayloadInformation(receivedPayload);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = getIntent(information);
 
		PendingIntent pending = PendingIntent.getActivity(getBaseContext(), 0,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
	
		Notification not = new Notification(R.drawable.notification_icon,
				information.description, System.currentTimeMillis());

		// DEFAULT_ALL turns on the default sound, vibration and lights.
		not.defaults |= Notification.DEFAULT_ALL;
		// The badge number is the payload's unread count, or 0 when the payload is too short to
		// have one.
		not.number = information.unreadCount;
	
		not.setLatestEventInfo(getBaseContext(), information.title,
				information.description, pending);
	
		// Because the ID is fixed, each new push replaces the one shown before it.
		nm.notify(Constants.NOTIFICATION_ID_PUSH, not);
	}

	// Creates the intent launched when the notification is opened
	private Intent getIntent(PayloadInformation information) {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("ScreenID", information.screenID);
		intent.putExtra("ViewID", information.viewID);
		intent.putExtra("NavigateAfterLogin", true);

		if (information.extraParameters != null
				&& information.extraParameters.size() > 0) {
			Iterator<Map.Entry<String, String>> it = information.extraParameters
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				// Each extra parameter is added with a fixed prefix, so RouteID=5 becomes the
				// extra "NextToNavigationQueryStringPrefix_RouteID" with the value "5".
				intent.putExtra(
						"NextToNavigationQueryStringPrefix_" + pairs.getKey(),
						pairs.getValue());
			}
		}
		return intent;
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope obj) {
		PyxisLog.v("Pyxis", "Successfully saved RegistrationID for device/user.");
	}

	@Override
	public void onDataResponseError(MessageEnvelope obj) {
		PyxisLog.v("Pyxis", "Erro on call back from Set RegistrationID.");
	}

	@Override
	public boolean isDisposed() {
		return true;
	}
	
	/**
	 * Holds the fields parsed from one payload string. Any field whose index lies past the end of
	 * the split array falls back to "" or 0.
	 */
	private class PayloadInformation {
		public String title;
		public String description;
		public int unreadCount;
		public int screenID;
		public int viewID;
		public HashMap<String, String> extraParameters;
		
		public PayloadInformation(String receivedPayload) {
			this.extraParameters = new HashMap<String, String>();
			// A null payload becomes an empty array, so title and description are "" and the
			// navigation part is "".
			String[] payloadLines = receivedPayload != null
					? receivedPayload.split("\\|") : new String[0];

			String navigationInformation = payloadLines.length > Constants.Push_Navigation_Index ? payloadLines[Constants.Push_Navigation_Index] : "";
			title = payloadLines.length > Constants.Push_Title_Index ? payloadLines[Constants.Push_Title_Index] : "";
			description = payloadLines.length > Constants.Push_Description_Index ? payloadLines[Constants.Push_Description_Index] : "";

			unreadCount = payloadLines.length > Constants.Push_Unread_Count ? Utilities.IntValue(payloadLines[Constants.Push_Unread_Count]) : 0;

			// Splitting "" yields one empty token, so navTokens[0] always exists.
			String[] navTokens = navigationInformation.split("&");
			
			// The first token is the screen ID. For "12&ViewID=3&RouteID=5", "12" goes to IntValue
			// for the screen. In the loop, "12" has no "=" and is skipped, "ViewID=3" sets viewID
			// from "3", and "RouteID=5" is stored as an extra parameter.
			this.screenID = Utilities.IntValue(navTokens[0]);
			this.viewID = 0;

			String[] value = null;

			for (int i = 0; i < navTokens.length; i++) {
				value = navTokens[i].split("=");

				// Any token that contains "ViewID" anywhere is treated as the view ID. A token
				// that splits into anything other than exactly two parts is ignored as an extra
				// parameter.
				if (navTokens[i].contains("ViewID")) {
					if (value.length > 1) {
						this.viewID = Utilities.IntValue(value[1]);
					}
				} else if (value.length == 2) {
					this.extraParameters.put(value[0], value[1]);
				}
			}
		}
	}
}
