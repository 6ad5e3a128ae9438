/*
 * Drives the login screen through AppDriver against the server at AppDriver.PORT. start picks a
 * site path and the sign-in type before the launch. The helpers type credentials, wait for the
 * startup list or a dialog, and press dialog buttons; post asks the server directly whether a
 * session is still live. The tests cover each sign-in type passed to start, a refused sign-in and
 * exit, the gate dialogs, an expired session, guest sign-in and a remembered password, and offline
 * sign-in with its limits.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;
import android.content.DialogInterface;
import android.util.Pair;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.cache.CacheMaintenanceService;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.LoginView;

/**
 * Sign-in in each of its forms, the sign-in gate, an expired session and exit. The app
 * keeps its state in static fields, so each test names an instrumented package of its own (none
 * exists): Robolectric then gives it a sandbox of its own, as a new process would be.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Set by start, or built directly by a test that must set preferences first.
	 */
	private AppDriver app;

	/** Sets the server URL (root or a site) and sign-in type as the Options screen does, then launches. */
	private void start(String site, String authType) throws Exception {
		app = new AppDriver();
		// AppPreferences is initialised with the application before the BaseConfig setters run;
		// every test here keeps this order.
		AppPreferences.init(RuntimeEnvironment.getApplication());
		BaseConfig.setBaseURI("http://127.0.0.1:" + AppDriver.PORT + "/" + site);
		BaseConfig.setAuthType(authType);
		app.launch(LoginActivity.class);
	}

	private void signIn(String user, String password) {
		app.type(LoginView.USER_ID, user);
		// A null password skips typing, for a login view that has no password field.
		if (password != null)
			app.type(LoginView.PASSWORD_ID, password);
		app.click(LoginView.BTN_ID);
	}

	private void waitForList() throws Exception {
		app.waitFor("the startup list", () -> app.current instanceof ListActivity && app.findText("I-87") != null);
	}

	/** Waits for a shown dialog whose message holds the text. */
	private AlertDialog dialog(String text) throws Exception {
		app.waitFor("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString().contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted, so its effect has happened before
		// the test goes on.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@Test
	@Config(instrumentedPackages = "signin.none")
	public void signInWithUserIDOnly() throws Exception {
		start("", "0");
		// With type "0" the login view has no password field at all.
		assertNull(app.current.findViewById(LoginView.PASSWORD_ID));
		signIn("mlopez", null);
		waitForList();
		assertEquals("mlopez", User.Current().getUserID());
	}

	@Test
	@Config(instrumentedPackages = "signin.errors")
	public void signInErrorsThenExit() throws Exception {
		start("", "2");
		signIn("jsmith", "wrong");
		answer(dialog("The user ID or password is incorrect."), DialogInterface.BUTTON_POSITIVE);
		signIn("jsmith", "traffic1");
		waitForList();
		// The startup list holds the server's active events, most severe first; a cleared one is left out.
		TextView first = app.findText("Accident on I-87"), last = app.findText("Disabled vehicle on NY-27");
		assertNotNull(app.findText("FDR Drive closed"));
		// locationOf compares y positions. Both views must share one root for this to mean
		// anything, and a smaller y means higher on the screen.
		assertTrue(first.getRootView() == last.getRootView() && locationOf(first) < locationOf(last));
		assertNull(app.findText("Henry Hudson"));
		String session = "SessionID=" + User.Current().getSessionID() + "&UserID=" + URLEncoder.encode(User.Current().getEncryptedUserID(), "UTF-8");
		// The reply holds <c>0</c> while the session is live. After exit the test waits for
		// <c>110</c>, because the session may end after the activity finishes.
		assertTrue(post(session).contains("<c>0</c>"));
		app.menu(app.current.getString(R.string.menu_exit));
		assertTrue(app.current.isFinishing());
		app.waitFor("the server to end the session", () -> post(session).contains("<c>110</c>"));

		// With the config loaded (auto sign-in off), empty fields are refused with the code's messages.
		app.launch(LoginActivity.class);
		// The user ID is cleared explicitly, since it may still hold the last one typed.
		app.type(LoginView.USER_ID, "");
		app.click(LoginView.BTN_ID);
		answer(dialog(app.current.getString(R.string.userid_missing)), DialogInterface.BUTTON_POSITIVE);
		signIn("jsmith", "");
		answer(dialog(app.current.getString(R.string.password_missing)), DialogInterface.BUTTON_POSITIVE);
	}

	private static int locationOf(TextView view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Only the y coordinate is used.
		return at[1];
	}

	/** The server's answer to a request for the startup list's data with the given session. */
	private static String post(String session) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/mdmController.aspx").openConnection();
		http.setDoOutput(true);
		// Sends action=11 with the session fields and returns the whole reply body, decoded as
		// UTF-8.
		http.getOutputStream().write(("action=11&" + session).getBytes("UTF-8"));
		return new String(http.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	@Config(instrumentedPackages = "signin.device")
	public void signInByDeviceID() throws Exception {
		app = new AppDriver();
		AppPreferences.init(RuntimeEnvironment.getApplication());
		// The device ID is overridden before start, so sign-in type "3" signs in without typing,
		// as the user the server maps to that device.
		AppPreferences.getInstance("DevicePreference").setPreference(new Pair<String, String>("DeviceIDOverride", "ny511-device-0042"));
		start("", "3");
		waitForList();
		assertEquals("dpark", User.Current().getUserID());
	}

	@Test
	@Config(instrumentedPackages = "signin.windows")
	public void signInWithWindowsAccount() throws Exception {
		start("windows/", "1");
		// Signs in with a domain-qualified name; the user ID that results has no domain part.
		signIn("CORP\\jsmith", "not-checked");
		waitForList();
		assertEquals("jsmith", User.Current().getUserID());
	}

	@Test
	@Config(instrumentedPackages = "signin.gate")
	public void signInGate() throws Exception {
		start("", "2");
		signIn("rchen", "detour3");
		// Declining a gate dialog finishes the login activity, so it is launched again for each
		// user.
		answer(dialog(app.current.getString(R.string.login_redirect)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.current.isFinishing());
		app.launch(LoginActivity.class);
		signIn("bnoor", "bridge5");
		answer(dialog("no longer supported"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.current.isFinishing());
		app.launch(LoginActivity.class);
		signIn("akim", "lanes4");
		answer(dialog("personal travel only"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.current.isFinishing());

		app.launch(LoginActivity.class);
		signIn("akim", "lanes4");
		// Accepting the agreement leads to the upgrade offer and then the message; the list opens
		// only after all three are answered.
		answer(dialog("personal travel only"), DialogInterface.BUTTON_POSITIVE);
		answer(dialog("Version 2 is out"), DialogInterface.BUTTON_NEGATIVE);
		answer(dialog("exit 17 closes"), DialogInterface.BUTTON_POSITIVE);
		waitForList();
		app.menu(app.current.getString(R.string.menu_exit));

		// Accepted once, the agreement is not asked again: the upgrade offer comes first.
		app.launch(LoginActivity.class);
		signIn("akim", "lanes4");
		answer(dialog("Version 2 is out"), DialogInterface.BUTTON_NEGATIVE);
		answer(dialog("exit 17 closes"), DialogInterface.BUTTON_POSITIVE);
		waitForList();
	}

	@Test
	@Config(instrumentedPackages = "signin.session")
	public void expiredSession() throws Exception {
		start("", "2");
		signIn("tshort", "brief7");
		waitForList();
		// The session has to lapse on the server, which runs on real time, so the test sleeps
		// instead of moving Robolectric's clock.
		Thread.sleep(2500);
		((BaseActivity) app.current).refreshScreen();
		app.waitFor("sign-in with the reason", () -> app.current instanceof LoginActivity && app.findText("Your session has ended") != null);
		// The login intent carries ScreenID 11.
		assertEquals(11, app.current.getIntent().getIntExtra("ScreenID", 0));
		signIn("tshort", "brief7");
		waitForList();
	}

	@Test
	@Config(instrumentedPackages = "signin.guest")
	public void guestAndRememberPassword() throws Exception {
		start("public/", "2");
		signIn("jsmith", "traffic1");
		waitForList();
		app.menu(app.current.getString(R.string.menu_exit));
		app.launch(LoginActivity.class);
		assertNotNull(app.findText("Guests see traffic events"));
		// Checking the box makes the next sign-in remember the password.
		app.click(LoginView.CHECKBOX_ID);
		signIn("jsmith", "traffic1");
		waitForList();
		app.menu(app.current.getString(R.string.menu_exit));
		app.launch(LoginActivity.class);
		assertEquals("traffic1", ((TextView) app.current.findViewById(LoginView.PASSWORD_ID)).getText().toString());
		app.findText("Continue as guest").performClick();
		waitForList();
		assertEquals("guest", User.Current().getUserID());
	}

	@Test
	@Config(instrumentedPackages = "signin.offline")
	public void offlineSignIn() throws Exception {
		start("field/", "2");
		signIn("jsmith", "traffic1");
		waitForList();
		app.menu(app.current.getString(R.string.menu_exit));
		goOffline();
		app.launch(LoginActivity.class);
		signIn("jsmith", "traffic1");
		app.waitFor("the startup screen", () -> app.current instanceof ListActivity);
		// A sign-in made while offline records LOCAL as the last sign-in type.
		assertEquals("LOCAL", BaseConfig.getLastAuthType());
		app.menu(app.current.getString(R.string.menu_exit));

		// Two wrong passwords (property 141) clear the saved sign-in.
		app.launch(LoginActivity.class);
		String wrong = app.current.getString(R.string.invalid_local_auth_credential);
		signIn("jsmith", "wrong");
		answer(dialog(wrong), DialogInterface.BUTTON_POSITIVE);
		// After one wrong password the saved sign-in is still kept; after the second it is gone.
		assertTrue(User.IsCachedForLocalAuth());
		signIn("jsmith", "wrong");
		answer(dialog(wrong), DialogInterface.BUTTON_POSITIVE);
		assertFalse(User.IsCachedForLocalAuth());
		// Robolectric prepares a managed dialog only when it first creates it: drop the error
		// dialog so the next one shows its own message.
		app.current.removeDialog(0);
		signIn("jsmith", "traffic1");
		answer(dialog(app.current.getString(R.string.local_auth_cache_expired)), DialogInterface.BUTTON_POSITIVE);
	}

	private void goOffline() {
		// Clearing the active network and broadcasting the connectivity change lets the app's
		// receiver see that the device is offline.
		shadowOf((ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.current.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The cache classes are instrumented so their clock is Robolectric's, which the test moves. */
	@Test
	@Config(instrumentedPackages = "com.torbera.NY511.cache")
	public void offlineSignInExpires() throws Exception {
		// Background data is always allowed since Android 4 (Robolectric's default says no).
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		start("field/", "2");
		signIn("jsmith", "traffic1");
		waitForList();
		app.menu(app.current.getString(R.string.menu_exit));
		// A refused sign-in drops the saved one; the next is saved for the site's hour (property 132).
		app.launch(LoginActivity.class);
		signIn("jsmith", "wrong");
		answer(dialog("incorrect"), DialogInterface.BUTTON_POSITIVE);
		signIn("jsmith", "traffic1");
		waitForList();
		assertTrue(User.IsCachedForLocalAuth());
		// The clock moves past the hour. The maintenance service is then started by hand, so its
		// expiry check runs now.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
		Robolectric.buildService(CacheMaintenanceService.class).create().startCommand(0, 1);
		app.waitFor("the saved sign-in to expire", () -> !User.IsCachedForLocalAuth());
		app.menu(app.current.getString(R.string.menu_exit));
		goOffline();
		app.launch(LoginActivity.class);
		signIn("jsmith", "traffic1");
		// With no saved sign-in left, an offline sign-in is refused with the expiry message.
		answer(dialog(app.current.getString(R.string.local_auth_cache_expired)), DialogInterface.BUTTON_POSITIVE);
	}
}
