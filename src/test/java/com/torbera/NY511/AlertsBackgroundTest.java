/*
 * Robolectric tests that drive the app from its sign-in screen and then check push alerts,
 * background cache refresh, the DataGuard sign-out, a protected content screen and the ad banner.
 * JUnit builds a new instance for each test, so every test gets its own AppDriver from the
 * constructor. signInWith signs in once so the config is downloaded, writes property rows into
 * that config database, releases DBConfig and signs in again so the edited values are read. The
 * other helpers wait on dialogs, run the services the app started in the order they were queued,
 * and read the response cache through reflection. The FrameworkDialogs shadow is installed for the
 * whole class.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.admob.android.ads.AdView;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.NY511.common.C2DMReceiver;
import com.torbera.NY511.cache.CacheMaintenanceService;
import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.User;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.controls.TextControl;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.LoginView;

/**
 * Push alerts, background refresh, DataGuard, protected content and the ad banner,
 * driven as jsmith against the stand-in server. Push, DataGuard and ads change what every user
 * sees, so the config the server sends leaves them off and each test turns on its properties in
 * the downloaded config, as a config update would, then signs in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlertsBackgroundTest.FrameworkDialogs.class)
public class AlertsBackgroundTest {
	/**
	 * Robolectric's showDialog calls onPrepareDialog before the dialog is created, where an
	 * AlertDialog has no buttons yet; this lets the framework's own showDialog and dismissDialog run.
	 */
	@Implements(Activity.class)
	public static class FrameworkDialogs extends ShadowActivity {
		/**
		 * The activity behind this shadow; the reflector calls below are made on it.
		 */
		@RealObject private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// A direct call reaches Activity's own showDialog instead of this shadow method, which
			// would otherwise call itself again.
			return reflector(Direct.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Direct.class, activity).dismissDialog(id);
		}

		/**
		 * Reflector interface over Activity; methods marked Direct run the framework
		 * implementation rather than any shadow.
		 */
		@ForType(Activity.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct boolean showDialog(int id, Bundle args);
			@org.robolectric.util.reflector.Direct void dismissDialog(int id);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppDriver driver;

	public AlertsBackgroundTest() throws Exception {
		driver = new AppDriver();
	}

	/**
	 * Fills in and submits the login form but does not wait, so callers wait for the screen they
	 * expect themselves.
	 */
	private void signIn() throws Exception {
		driver.launch(LoginActivity.class);
		driver.type(LoginView.USER_ID, "jsmith");
		driver.type(LoginView.PASSWORD_ID, "traffic1");
		driver.click(LoginView.BTN_ID);
	}

	/** Signs in (downloading the config), sets the properties in it, and signs in again. */
	private void signInWith(String... properties) throws Exception {
		signIn();
		// The first sign-in must reach the list, with the config downloaded, before rows are
		// written into it.
		driver.waitFor("the startup list", () -> driver.current instanceof ListActivity && driver.findText("I-87") != null);
		SQLiteHelper config = SQLiteHelper.getInstance("PyxisConfig.db");
		// Arguments are read as ID and value pairs: ("235", "1", "236", "45") writes two rows. An
		// odd count throws on properties[i + 1].
		for (int i = 0; i < properties.length; i += 2) {
			ContentValues row = new ContentValues();
			row.put("PropertyID", Integer.parseInt(properties[i]));
			row.put("PropertyValue", properties[i + 1]);
			// With replace-on-conflict, a row that clashes with an existing property row replaces
			// it instead of failing the insert.
			config.insert("AppPropertyConfig", null, row, SQLiteDatabase.CONFLICT_REPLACE);
		}
		// Releasing the config instance before the second sign-in is what lets that sign-in see
		// the edited rows.
		DBConfig.releaseInstance();
		signIn();
	}

	/** Waits for a shown dialog whose message holds text, and presses its button. */
	private void answer(String text, int button) throws Exception {
		// Polls until the newest alert dialog is showing and its message contains text.
		// String.valueOf turns a null message into "null" rather than throwing.
		driver.waitFor("a dialog with " + text, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
		});
		// The dialog is looked up again after the wait. Its buttons exist only once the framework
		// has created it, which the FrameworkDialogs shadow allows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** Runs the C2DM receiver service with the intent, as the system would. */
	private void runPushService(Intent intent) {
		// Runs create, then startCommand with flags 0 and start ID 1, the same order the system
		// uses for a started service.
		Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
	}

	/** Runs the services the app has started (the C2DM registrations), in order. */
	private void runStartedServices() throws Exception {
		Intent next;
		// Each getNextStartedService call takes one intent off the application's queue, and null
		// ends the loop.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			runPushService(next);
			// Each registration change reaches the stand-in before the next, as one after another on a device.
			Thread.sleep(1000);
			driver.waitFor("the registration change sent", () -> true);
		}
	}

	/**
	 * The properties turn push on. Answering the push prompt queues the registration services, and
	 * running them stores a registration ID that the test reads back as the token.
	 */
	@Test
	@Config(instrumentedPackages = "alerts.pushAllowedStoresTheTokenAndAMessageOpensItsScreen")
	public void pushAllowedStoresTheTokenAndAMessageOpensItsScreen() throws Exception {
		signInWith("92", "16", "233", "alerts@ny511.example");
		answer("push", DialogInterface.BUTTON_POSITIVE);
		runStartedServices();
		String token = C2DMessaging.getRegistrationId(app);
		driver.waitFor("the startup list", () -> driver.current instanceof ListActivity && driver.findText("I-87") != null);

		// Parts of the payload reappear below: its middle text as the dialog message, and 1500 as
		// the ScreenID extra of the notification's intent.
		runPushService(new Intent("com.google.android.c2dm.intent.RECEIVE")
			.putExtra("payload", "Alerts on|This device gets NY511 alerts|1500&ViewID=1500"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		driver.waitFor("the notification", () -> shadowOf(notifications).getNotification(1) != null);
		Notification shown = shadowOf(notifications).getNotification(1);
		// The saved intent is the one wrapped by the notification's content PendingIntent, so its
		// target and extras can be checked.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1500, open.getIntExtra("ScreenID", 0));
		answer("This device gets NY511 alerts", DialogInterface.BUTTON_POSITIVE);
		// Finding the token on the alert settings screen shows the registration ID was stored and
		// shown there.
		driver.waitFor("the alert settings with the token", () -> driver.findText(token) != null);
	}

	/**
	 * Sets the DataGuard properties and signs in a second time. It then removes the connection and
	 * waits out the minute ticks until DataGuard signs the user out and deletes the local
	 * database.
	 */
	@Test
	@Config(instrumentedPackages = "alerts.lostConnectionTriggersDataGuard")
	public void lostConnectionTriggersDataGuard() throws Exception {
		signInWith("94", "5", "143", "2");
		driver.waitFor("the startup list", () -> driver.current instanceof ListActivity && driver.findText("I-87") != null);
		// Signing in again starts the count again, and it still counts once a minute.
		signIn();
		driver.waitFor("the startup list", () -> driver.current instanceof ListActivity && driver.findText("I-87") != null);
		File localProperties = new File(SQLiteHelper.getOSDatabaseLocation(), "LocalPersistedDb.sqlite");
		// Opening the local database through SQLiteHelper makes sure its file exists, so the later
		// check can see it removed.
		SQLiteHelper.getInstance("LocalPersistedDb.sqlite", true);
		assertTrue(localProperties.exists());
		// Four minutes without an exchange, then the device loses its connection: the fifth
		// minute's count comes first, and only the next minute triggers DataGuard.
		AppController.getInstance().setDataguardTickCount(4);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The broadcast has to be delivered by idling the main looper before Device reports no
		// connection.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(Device.getInstance().isCommAvailable());
		// The ticks are waited out in real time, and 61 seconds leaves a margin past the first
		// minute.
		Thread.sleep(61000);
		ShadowLooper.idleMainLooper();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// After that one tick no showing dialog may mention DataGuard. A missing or dismissed
		// dialog passes.
		assertFalse(shown != null && shown.isShowing() && String.valueOf(shadowOf(shown).getMessage()).contains("DataGuard"));
		Thread.sleep(60000);
		answer("DataGuard has been triggered", DialogInterface.BUTTON_POSITIVE);
		driver.waitFor("the user signed out", () -> !User.Current().isAuthenticated());
		// Level 2 also wipes the local data.
		assertFalse(localProperties.exists());
	}

	@Test
	@Config(instrumentedPackages = "alerts.bannerOnRootScreensInAdMode")
	public void bannerOnRootScreensInAdMode() throws Exception {
		// The properties switch on ad mode, after which the root list screen's advertisement
		// container must hold an AdView as its first child.
		signInWith("235", "1", "236", "45");
		driver.waitFor("the startup list", () -> driver.current instanceof ListActivity && driver.findText("I-87") != null);
		ViewGroup banner = driver.current.findViewById(BaseView.ADVERTISEMENT_ID);
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	@Config(instrumentedPackages = "alerts.protectedScreenAsksForItsSignIn")
	public void protectedScreenAsksForItsSignIn() throws Exception {
		// Opening Incident Reports asks for a separate sign-in. A wrong password gives a refusal
		// dialog, the right one opens the reports, and the menu sign-out returns to the form.
		signIn();
		driver.waitFor("the startup list", () -> driver.current instanceof ListActivity && driver.findText("I-87") != null);
		driver.menu("Incident Reports");
		driver.waitFor("the sign-in form", () -> driver.current instanceof FormActivity && driver.findText("Password") != null);
		contentSignIn("mlopez", "wrong");
		driver.waitFor("the refusal", () -> String.valueOf(driver.dialogMessage()).contains("That sign-in is not allowed"));
		contentSignIn("mlopez", "roadwork2");
		driver.waitFor("the incident reports", () -> driver.current instanceof ListActivity && driver.findText("Disabled vehicle") != null);
		driver.menu("Sign Out of Incidents");
		driver.waitFor("the sign-in form again", () -> driver.current instanceof FormActivity && driver.findText("Password") != null);
	}

	/**
	 * Sets the text of controls 15020 and 15021 directly, then submits through the Sign In menu
	 * item. The current activity must be a FormActivity or the cast throws.
	 */
	private void contentSignIn(String user, String password) {
		FormActivity form = (FormActivity) driver.current;
		((TextControl) form.getFormControlByID(15020)).getTextView().setText(user);
		((TextControl) form.getFormControlByID(15021)).getTextView().setText(password);
		driver.menu("Sign In");
	}

	/**
	 * The cache package is instrumented so its clock is the device's, which the test moves on.
	 * Background data is allowed, as on every device since Android 4.
	 */
	@Test
	@Config(instrumentedPackages = {"alerts.alarmFetchesExpiredResponsesAgain", "com.torbera.NY511.cache"})
	public void alarmFetchesExpiredResponsesAgain() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		signIn();
		driver.waitFor("the startup list", () -> driver.current instanceof ListActivity && driver.findText("I-87") != null);
		// Leaving the app pauses the services; coming back starts them, the alarm with the config's period.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		driver.leaveApp();
		driver.waitFor("the services paused", () -> !AppController.getInstance().areServicesRunning());
		driver.returnToApp();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm repeats every 6 hours, 6 * 3,600,000 = 21,600,000 ms, the period taken from
		// the config.
		assertEquals(6 * 3600000L, alarm.interval);
		driver.menu("Alert Settings");
		driver.waitFor("the alert settings response cached", () -> cachedTimes("1500").length == 1);
		long fetched = cachedTimes("1500")[0];
		// Two hours on, the alarm goes off: the one-hour-old response is dropped and fetched again.
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		alarms.fireAlarm(alarm);
		// Firing the alarm only queues a service start. The loop skips other queued services until
		// the CacheMaintenanceService intent comes up, and that service is then run by hand.
		Intent started;
		while (!CacheMaintenanceService.class.getName().equals((started = shadowOf(app).getNextStartedService()).getComponent().getClassName()));
		Robolectric.buildService(CacheMaintenanceService.class, started).create().startCommand(0, 1);
		// The new stored time must be at least two hours past the first one, which only a fetch
		// made after the clock moved can give.
		driver.waitFor("the response fetched again", () -> cachedTimes("1500").length == 1 && cachedTimes("1500")[0] >= fetched + 2 * 3600000L);
	}

	/** When each response a screen's cache holds was stored (the cache manager keeps them to itself); none before its first. */
	private static long[] cachedTimes(String screenID) {
		// getCache is private to the manager, so it is called by reflection with the screen ID. A
		// null result means nothing has been cached for that screen yet.
		Object cache = ReflectionHelpers.callInstanceMethod(DSResponseCacheManager.Instance(), "getCache", ClassParameter.from(String.class, screenID));
		if (cache == null)
			return new long[0];
		Object keys = ReflectionHelpers.callInstanceMethod(cache, "getKeys");
		// The keys from getKeys are passed back to getModificationTimes, which returns the stored
		// times.
		return ReflectionHelpers.callInstanceMethod(cache, "getModificationTimes", ClassParameter.from(String[].class, keys));
	}
}
