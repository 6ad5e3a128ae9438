/*
 * Holds the application-wide singleton that installs a crash handler, keeps the app context, and
 * starts or stops the device listener, data server and repeating cache-maintenance alarm together.
 * init must run first: it stores the static context that the other methods read, then
 * reinitializes, which stops services, re-inits screen flow, the response cache, the device and
 * recent items, optionally flushes the cache and restarts services. Cache clearing is chosen by
 * policy and runs either inline or on an AsyncTask whose result drives a toast or an error dialog.
 * The class also lazily creates shared executors and holds DataGuard tick counts and flags.
 */
package com.torbera.NY511.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.cache.CacheMaintenanceService;
import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataResponse;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.localobjects.RecentItemController;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.ShakeReceiver;
import com.torbera.NY511.ui.UserFriendlyError;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AppController implements ShakeReceiver {
	/**
	 * Wraps the previous default handler. Each uncaught exception sets an AppCrashed preference
	 * and appends a tab-separated line to a private log file. A UserFriendlyError, thrown directly
	 * or as the immediate cause, is shown as a fatal screen and the process exits with status 1;
	 * anything else goes to the wrapped handler.
	 */
	public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

		private static final String fileName = "PyxisErrors.log";
		/**
		 * Whatever Thread.getDefaultUncaughtExceptionHandler returned in init, before this handler
		 * replaced it; it receives every exception that is not user-friendly.
		 */
		Thread.UncaughtExceptionHandler defaultHandler;

		public ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
			this.defaultHandler = defaultHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			PyxisLog.e("Pyxis", "Pyxis Mobile Uncaught Exception");
			AppPreferences prefStore = AppPreferences
					.getInstance("AuthPreference");
			String errorFormat = "%s\tThread: %s\tType: %s\n%s\n";
			// The crash flag is stored before the file write, so it persists even when writing the
			// log fails.
			prefStore.setPreference(new Pair<String, String>("AppCrashed",
					String.valueOf(true)));
			String date = new Date().toString();
			String currentThread = "null";
			if (thread != null)
				currentThread = thread.getName();
			String type = "TorbeRaError";
			try {
				// MODE_APPEND keeps earlier entries. Each record is the date, the thread name and
				// a fixed type label, with the exception's toString on the next line.
				FileOutputStream fout = appContext.openFileOutput(fileName,
						Context.MODE_APPEND);
				fout.write(String.format(errorFormat, date, currentThread, type,
						ex.toString()).getBytes());
			}
			catch (Exception e1) {
				// A failed log write is only logged, so the crash still reaches the screen manager
				// or the default handler.
				PyxisLog.e("Pyxis", "Error writing error trace!");
			}
			// if this is a user-friendly error, let the screen manager display
			// the error and exit
			if (ex instanceof UserFriendlyError) {
				ScreenFlowManager.getInstance().fatalError(ex);
				System.exit(1);
			}
			// or check for wrapped user-friendly error
			else if (ex.getCause() instanceof UserFriendlyError) {
				ScreenFlowManager.getInstance().fatalError(ex.getCause());
				System.exit(1);
			}
			else {
				// otherwise the default handler will take care of this
				this.defaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * Runs clearSystemCache on a background thread with updateUI false, then on the UI thread
	 * reports the outcome unless the pair's second element asked to skip UI. doInBackground stores
	 * the policy and flag in fields so onPostExecute can read them.
	 */
	private class GetClearSystemCacheTask extends
			AsyncTask<Pair<Enums.EClearDataPolicy, Boolean>, Integer, DataServerResponse> {
		Enums.EClearDataPolicy mPolicy;
		boolean ignoreUI;

		@Override
		protected DataServerResponse doInBackground(
				Pair<Enums.EClearDataPolicy, Boolean>... params) {
			Pair<Enums.EClearDataPolicy, Boolean> input = params[0];

			mPolicy = input.first;
			ignoreUI = input.second;

			clearSystemCache(mPolicy, false);
			// A new DataResponse is returned, so the error handed to the UI step comes from this
			// object and not from the clearing calls.
			return new DataResponse();
		}

		@Override
		protected void onPostExecute(DataServerResponse response) {
			if (!ignoreUI) {
				updateUIAfterClearCache(mPolicy, response.getError());
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	private static AppController mySelf = null;
	/**
	 * Set by init. Every method that reaches system services, resources or files reads it, so all
	 * of them need init to have run first.
	 */
	private static Context appContext;
	/**
	 * Stays zero until setNotificationBarHeight stores a value; getNotificationBarHeight replaces
	 * any non-positive value with a default.
	 */
	private static int notificationBarHeight;
	private static ExecutorService executor = null;
	private static ScheduledExecutorService scheduledExecutor = null;
	/**
	 * Elapsed-realtime stamp of the last real start. It also serves as the token that
	 * stopServicesConditionally compares against.
	 */
	private volatile long lastServiceStart;
	/**
	 * Guards startServices and stopServices, so a repeated call only logs a warning instead of
	 * registering or unregistering twice.
	 */
	private boolean servicesAreRunning;
	private int dataguardTickCount;
	private boolean isDataGuardRunning;
	private boolean cookiesEnabled;

	private AppController() {
	}

	public static AppController getInstance() {
		return mySelf == null ? (mySelf = new AppController()) : mySelf;
	}

	public static final Context getAppContext() {
		return AppController.appContext;
	}

	/**
	 * Created on first call as a cached pool; disposeThreadPoolExecutor does not touch it.
	 */
	public static final ExecutorService getPublicExecutor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
		return executor;
	}

	public static final ScheduledExecutorService getPublicScheduledExecutor() {
		if (scheduledExecutor == null) {
			// Two core threads. After disposeThreadPoolExecutor, the next call builds a new pool.
			scheduledExecutor = new ScheduledThreadPoolExecutor(2);
		}
		return scheduledExecutor;
	}

	public static void disposeThreadPoolExecutor() {
		if (scheduledExecutor != null) {
			scheduledExecutor.shutdown();
			scheduledExecutor = null;
		}
	}

	public static final String getString(int ID) {
		return appContext.getString(ID);
	}

	public static final String getString(int ID, Object... args) {
		return appContext.getString(ID, args);
	}

	/**
	 * Returns the start stamp as a token. A repeated call while services are running returns the
	 * earlier stamp unchanged, so that token still works with stopServicesConditionally.
	 */
	public synchronized long startServices() {
		PyxisLog.i("Pyxis", "Starting Services");
		if (servicesAreRunning) {
			PyxisLog.w("Pyxis",
					"Start Services Called When Services Already Running!");
		}
		else {
			servicesAreRunning = true;
			lastServiceStart = SystemClock.elapsedRealtime();
			Device.getInstance().startListening(appContext);
			DataServer.Instance().onApplicationResumed();
			startCacheService();
		}
		return lastServiceStart;
	}

	public synchronized long getLastServiceStart() {
		return lastServiceStart;
	}

	/**
	 * Stops only when no later start has happened. For example, a caller holding token 5000 cannot
	 * stop services after a restart has changed the stamp to 9000.
	 */
	public synchronized boolean stopServicesConditionally(
			long tokenFromLastServiceStart) {
		boolean stopped = false;
		if (tokenFromLastServiceStart == lastServiceStart) {
			stopServices();
			stopped = true;
		}
		return stopped;
	}

	/**
	 * lastServiceStart is left unchanged, so an old token still matches after a stop, and the
	 * repeated stop only logs a warning.
	 */
	public synchronized void stopServices() {
		PyxisLog.i("Pyxis", "Stopping Services");
		if (!servicesAreRunning) {
			PyxisLog.w("Pyxis",
					"Stop Services Called When Services Already Stopped!");
		}
		else {
			servicesAreRunning = false;
			Device.getInstance().stopListening(appContext);
			DataServer.Instance().onApplicationPaused();
			stopCacheService();
		}
	}

	/**
	 * The cached helper for the database name is released before the file is deleted, so no open
	 * helper keeps using it. Deletion happens only if the file exists at the OS database location.
	 */
	public void deleteLocalPropetiesDb() {

		Context ctx = getAppContext();

		String fullpath = SQLiteHelper.getOSDatabaseLocation()
				+ "LocalPersistedDb.sqlite";
		File file = new File(fullpath);

		SQLiteHelper
				.releaseInstance("LocalPersistedDb.sqlite");

		if (file.exists()) {
			ctx.deleteFile("LocalPersistedDb.sqlite");
		}
	}

	/**
	 * This public entry never updates the UI; clearSystemCacheAsync is the path that reports with
	 * a toast or dialog.
	 */
	public void clearSystemCache(Enums.EClearDataPolicy policy) {
		clearSystemCache(policy, false);
	}

	private void clearSystemCache(Enums.EClearDataPolicy policy,
			boolean updateUI) {
		DSResponseCacheManager cacheMgr = DSResponseCacheManager.Instance();
		// CACHE drops cached responses, the sync database and recent items. ALL_RECORDS clears the
		// auth caches, config, the sync database, the local properties database and all WebView
		// cookies, but leaves recent items. LOCAL_DATA clears only recent items.
		switch (policy) {
			case CACHE:
				DataServer.Instance().clearDataCache();
				DataServer.Instance().removeSyncDatabase();
				RecentItemController.getInstance().clearRecentItems();
				break;
			case ALL_RECORDS:
				cacheMgr.clearLocalAuthCache();
				cacheMgr.clearContentAuthScreens();
				DBConfig.getInstance().removeConfigAndClearCache();
				DataServer.Instance().removeSyncDatabase();
				getInstance().deleteLocalPropetiesDb();
				CookieManager.getInstance().removeAllCookie();
				CookieSyncManager.getInstance().sync();
				break;
			case LOCAL_DATA:
				RecentItemController.getInstance().clearRecentItems();
				break;
		}
		if (updateUI) {
			updateUIAfterClearCache(policy, null);
		}
	}

	public void clearCacheAfterConfigRefresh() {
		// The configured value selects the action: 1 applies the CACHE policy, which itself
		// removes the sync database; 3 removes the sync database first and then does the same; 2
		// only removes the sync database; any other value does nothing.
		int shouldClear = DBConfig.getInstance().getAppPropertyInt(AppProperty.CLEAR_AFTER_CONFIG_REFRESH);
		switch (shouldClear) {
			case 3:
				DataServer.Instance().removeSyncDatabase();
				// falls through to also clear the data cache
			case 1:
				AppController.getInstance().clearSystemCache(
						Enums.EClearDataPolicy.CACHE);
			break;
			case 2:
				DataServer.Instance().removeSyncDatabase();
				break;
		}
	}

	/**
	 * Dismisses both the progress dialog and the root view's spinner before reporting. A non-null
	 * error shows an error dialog; otherwise a toast is shown, with its text chosen by policy and
	 * the generic cache-cleared text used for CACHE.
	 */
	private void updateUIAfterClearCache(Enums.EClearDataPolicy policy,
			ErrorMessage errorMessage) {
		ScreenFlowManager manager = ScreenFlowManager.getInstance();
		manager.dismissProgressDialog();

		// The current activity is dereferenced directly, so one must be showing when this runs.
		BaseView baseView = manager.getCurrentActivity().getRootBaseView();
		if (baseView != null) {
			baseView.hideProgress();
		}

		if (errorMessage != null) {
			PyxisLog.w("Pyxis", "Cache Clear Failed" + errorMessage);
			manager.showErrorDialog(
					getString(R.string.cache_clear_failed),
					errorMessage.getErrorMessage());
		}
		else {
			String message = getString(R.string.cache_cleared_success);
			if (policy == Enums.EClearDataPolicy.ALL_RECORDS) {
				message = getString(R.string.delete_records_success);
			}
			else if (policy == Enums.EClearDataPolicy.LOCAL_DATA) {
				message = getString(R.string.delete_local_data_success);
			}
			manager.showToast(message);
		}
	}

	public void clearSystemCacheAsync(
			Enums.EClearDataPolicy clearDataPolicy, boolean ignoreUI) {
		new GetClearSystemCacheTask().execute(new Pair<Enums.EClearDataPolicy, Boolean>(
				clearDataPolicy, ignoreUI));

	}

	public void clearSystemCacheAsync(Enums.EClearDataPolicy clearDataPolicy) {
		clearSystemCacheAsync(clearDataPolicy, false);
	}

	public boolean areServicesRunning() {
		return servicesAreRunning;
	}

	@Override
	public void onShake() {
	}

	/**
	 * The crash handler is installed before anything else, so failures later in initialization are
	 * recorded. Cookie setup runs only with a non-null context, but BaseConfig and
	 * reinitialization run in either case.
	 */
	public synchronized void init(Context applicationContext) {
		Thread.UncaughtExceptionHandler defaultHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				defaultHandler));
		AppPreferences.init(applicationContext);
		AppController.appContext = applicationContext;
		if (AppController.appContext == null) {
			PyxisLog.e("Pyxis", "Bad Context Initializing AppController");
		}
		else {
			CookieSyncManager.createInstance(applicationContext);
			CookieManager.getInstance().removeExpiredCookie();
			CookieSyncManager.getInstance().sync();
			setCookiesEnabled(true);
		}
		BaseConfig.init();
		reintializeApplication(false);
	}

	/**
	 * Services are stopped before the subsystems re-init and restarted only after the optional
	 * flush, so the restart records a new lastServiceStart token. On the first call from init,
	 * stopServices only logs a warning because nothing is running yet.
	 */
	public void reintializeApplication(boolean forceCacheFlush) {

		if (!User.Current().isAuthenticated()) {
			BaseConfig.setAuthMode(Enums.EAuthMode.NOTAUTHENTICATED);
		}

		stopServices();

		ScreenFlowManager.getInstance().Init(forceCacheFlush);

		DSResponseCacheManager.Instance().Init();

		Device.getInstance().init();

		RecentItemController.getInstance().Init();

		if (forceCacheFlush) {
			clearSystemCache(Enums.EClearDataPolicy.CACHE);
		}

		startServices();
	}

	/**
	 * Frequency is in hours: a value of 6 gives 3600000 × 6 = 21600000 ms for both the first
	 * trigger and the repeat interval. A zero or negative value, or background communication not
	 * being allowed, registers nothing.
	 */
	public void startCacheService() {
		int cacheCheckFrequency = DBConfig.getInstance().getAppPropertyInt(AppProperty.CACHE_CHECK_FREQUENCY);
		if (cacheCheckFrequency > 0 && Device.getInstance().isBackgroundCommAllowed()) {
			final AlarmManager alm = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			long currRTC = SystemClock.elapsedRealtime();
			long delay = 3600000l * cacheCheckFrequency;
			final PendingIntent cacheIntent = createCacheServiceIntent();
			PyxisLog.d("Pyxis", "Registering Background Service");
			// Cancelling first replaces any alarm registered earlier for the same service intent.
			alm.cancel(cacheIntent);
			alm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					currRTC + delay, delay, cacheIntent);
			PyxisLog.d("Pyxis",
					"Registered Background Cache Service With Frequency: "
							+ cacheCheckFrequency + " hrs");
		}
	}

	public void stopCacheService() {
		PyxisLog.d("Pyxis", "Unregistering Background Service");
		final AlarmManager alm = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
		alm.cancel(createCacheServiceIntent());
	}

	/**
	 * Start and stop both build the intent here, with the same component and request code 0, so
	 * AlarmManager.cancel matches the registered alarm.
	 */
	private PendingIntent createCacheServiceIntent() {
		Intent service = new Intent(appContext, CacheMaintenanceService.class);
		final PendingIntent cacheIntent = PendingIntent.getService(appContext,
				0, service, PendingIntent.FLAG_CANCEL_CURRENT);
		return cacheIntent;
	}

	public static void setNotificationBarHeight(int titleHeight) {
		AppController.notificationBarHeight = titleHeight;
	}

	public static int getNotificationBarHeight() {
		// The default is 27.75 passed through Utilities.getScaledPixels. It is cached in the
		// field, so the error logs again only if a non-positive height is later set.
		if (notificationBarHeight <= 0) {
			PyxisLog.e("Pyxis",
					"Get notification bar height called before it was set, returning default");
			notificationBarHeight = Utilities.getScaledPixels(27.75f);
		}

		return notificationBarHeight;
	}

	public void clearNotifications() {
		if (appContext != null) {
			NotificationManager manager = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(1);
			manager.cancel(2);
		}
	}

	public void executeDataGuard() {
		// Runs when the dialog closes, whatever the result code. The strong level falls through to
		// the weak one: it clears the cache, the local properties database and the local auth
		// cache, then logs out and exits. Any other level leaves the app running.
		PyxDialog.ResultListener errorListener = new PyxDialog.ResultListener() {
			@Override
			public void onResult(DialogInterface dialog, int result) {
				// Check which DataGuard level is set
				int dataGuardLevel = DBConfig.getInstance().getAppPropertyInt(AppProperty.DATAGUARD_SECURITY_LEVEL);
				switch (dataGuardLevel) {
					case Constants.DATAGUARD_STRONG:
						// Level 2 - clear local and remote data, then fall
						// through to level 1
						clearSystemCache(Enums.EClearDataPolicy.CACHE);
						deleteLocalPropetiesDb();
						DSResponseCacheManager.Instance().clearLocalAuthCache();

					case Constants.DATAGUARD_WEAK:
						// Level 1 - logout and exit
						ScreenFlowManager.getInstance().logoutAndExit();
						break;
				}
			}
		};

		// Posting to the current activity's UI thread lets executeDataGuard be called from any
		// thread.
		ScreenFlowManager.getInstance().getCurrentActivity()
				.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ScreenFlowManager
								.getInstance()
								.showErrorDialog("DataGuard",
										getString(R.string.dataguard_message),
										errorListener);
					}
				});
	}

	public synchronized void setDataguardTickCount(int dataguardTickCount) {
		this.dataguardTickCount = dataguardTickCount;
	}

	public int getDataguardTickCount() {
		return dataguardTickCount;
	}

	/**
	 * The increment is synchronized so that concurrent ticks are not lost.
	 */
	public synchronized void iterateDataguardTickCount() {
		dataguardTickCount++;
	}

	public void setDataGuardEnabled(boolean isDataGuardRunning) {
		this.isDataGuardRunning = isDataGuardRunning;
	}

	public boolean isDataGuardEnabled() {
		return isDataGuardRunning;
	}

	/**
	 * Only stores the flag; init sets it to true after cookie setup.
	 */
	public void setCookiesEnabled(boolean enabled) {
		cookiesEnabled = enabled;

	}

	public boolean areCookiesEnabled() {
		return cookiesEnabled;
	}
}
