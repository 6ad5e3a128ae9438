/*
 * Each test signs in through AppDriver and works the app from its menus: options that take effect
 * at the next sign-in, and the About screen's cache, config and delete actions. Other tests
 * refresh the configuration after the server's data changes and follow the crash path for a
 * configuration the app rejects. Menu labels are read from the app's string resources through
 * text(), so the tests use the app's own wording. The refresh test writes a SQL file into the
 * server's data folder and deletes it in finally, so later runs start from the unchanged
 * configuration.
 */
package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.widget.Spinner;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.AboutActivity;
import com.torbera.NY511.ui.activity.CrashActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.OptionsActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.OptionsView;

/**
 * Options, About, refreshing the configuration, and the crash screen. Each test names its
 * own instrumentedPackages, so it runs in a sandbox of its own where the app's statics start fresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsAboutTest {
	private static AppDriver signIn() throws Exception {
		AppDriver app = new AppDriver();
		app.signIn("jsmith", "traffic1");
		return app;
	}

	/** The library's gesture of that name as a user draws it again, each point a little off. */
	private static Gesture redrawn(GestureLibrary gestures, String name) {
		// Takes the first stroke of the first stored gesture with that name; points is a flat
		// array of x, y pairs.
		float[] xy = gestures.getGestures(name).get(0).getStrokes().get(0).points;
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < xy.length; i += 2)
			points.add(new GesturePoint(xy[i] + i % 4, xy[i + 1], i));
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	@Config(instrumentedPackages = "options.options")
	public void optionsChangeTheNextSignIn() throws Exception {
		AppDriver app = signIn();
		// Exits and then launches the login screen fresh, whose menu holds Options.
		app.menu(text(R.string.menu_exit));
		app.launch(LoginActivity.class);
		app.menu(text(R.string.menu_options));
		app.waitFor("options", () -> app.current instanceof OptionsActivity);
		// Points the app at the port of the test server.
		app.type(OptionsView.TEXT_URL_ID, "http://localhost:" + AppDriver.PORT);
		((Spinner) app.current.findViewById(OptionsView.SPINNER_ID)).setSelection(0);
		// The gestures of res/raw/optiongestures show the hidden settings.
		GestureLibrary gestures = GestureLibraries.fromRawResource(app.current, R.raw.optiongestures);
		assertTrue(gestures.load());
		OptionsView options = (OptionsView) ((OptionsActivity) app.current).getRootBaseView();
		// Performing L, D and DD in that order reveals the log-level spinner, as the next assert
		// checks.
		for (String name : new String[] {"L", "D", "DD"})
			options.onGesturePerformed(null, redrawn(gestures, name));
		assertTrue(app.current.findViewById(OptionsView.SPINNER_LOGLEVEL_ID).isShown());
		app.type(OptionsView.DEVICEID_OVERRIDE_ID, "options-device");
		// Marks external storage as mounted so the debug-database export can write there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.findText(text(R.string.options_lbl_debug_database)).performClick();
		assertEquals(text(R.string.options_message_debug_database_success), ShadowToast.getTextOfLatestToast());
		// The first entry in external storage must be the exported config, whose name starts with
		// PyxisConfig.
		assertTrue(Environment.getExternalStorageDirectory().list()[0].startsWith("PyxisConfig"));
		// Runs the main-looper work due in the next 100 ms before the screenshot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		app.screenshot("options");

		app.current.onBackPressed();
		// The positive button of the leave prompt saves the changes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving the changes deleted the config, whose default signs the remembered user in at once:
		// sign-in type None sends no password, to the URL given without its trailing slash.
		app.waitFor("the startup list", () -> app.current instanceof ListActivity && app.findText("I-87") != null);
		assertEquals(Enums.EAuthType.NONE, BaseConfig.getAuthType());
		assertEquals("http://localhost:" + AppDriver.PORT + "/", BaseConfig.getBaseURI());
		assertEquals("options-device", Device.getInstance().getDeviceId());
	}

	@Test
	@Config(instrumentedPackages = "options.about")
	public void aboutShowsTheSignInClearsTheCacheAndFetchesANewConfig() throws Exception {
		AppDriver app = signIn();
		app.menu(text(R.string.menu_about));
		app.waitFor("about", () -> app.current instanceof AboutActivity);
		// Each of these texts must be found on the About screen.
		for (String shown : new String[] {"Traffic events, incidents", "jsmith", "1.0 (stand-in)", "StandIn,1", "SERVER", "help@example.org"})
			assertNotNull(shown, app.findText(shown));
		app.screenshot("about");

		app.menu(text(R.string.about_clear_cache));
		// Clearing the cache reports back by toast, so the wait watches the latest toast's text.
		app.waitFor("the cache cleared", () -> text(R.string.cache_cleared_success).equals(ShadowToast.getTextOfLatestToast()));

		// A full configuration replaces the file, so a table the server does not send goes.
		File config = new File(app.current.getFilesDir(), "PyxisConfig.db");
		// A table the server never sends is added straight into the config file, so its absence
		// afterwards shows the file was replaced.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(config.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("CREATE TABLE AboutMark (x)");
		db.close();
		app.menu(text(R.string.about_new_config));
		app.waitFor("the startup list", () -> app.current instanceof ListActivity && app.findText("I-87") != null);
		db = SQLiteDatabase.openDatabase(config.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// moveToFirst returns false when the query has no row, that is, when the table is gone.
		assertFalse(db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'AboutMark'", null).moveToFirst());
		db.close();

		app.menu(text(R.string.menu_about));
		app.waitFor("about", () -> app.current instanceof AboutActivity);
		app.menu(text(R.string.about_delete_all_records));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After deleting all records, the config file is gone and the activity is finishing.
		app.waitFor("the records deleted", () -> !config.exists() && app.current.isFinishing());
	}

	@Test
	@Config(instrumentedPackages = "options.refresh")
	public void refreshConfigShowsAScreenRenamedOnTheServer() throws Exception {
		AppDriver app = signIn();
		app.menu(text(R.string.menu_refresh_config));
		// The first refresh has no change; waiting until no download is in progress keeps the next
		// step from starting mid-download.
		app.waitFor("a refresh with no change", () -> !ScreenFlowManager.isConfigDownloadInProgress()
			&& app.current instanceof ListActivity && app.findText("Traffic Events") != null);

		// The running stand-in server builds its config again when a file of its data changes.
		File change = new File("stubs/server/data/config-zz-renamed-screen.sql");
		// The file renames screen 11 in the menu and sets property 219 to "3".
		Files.write(change.toPath(), ("-- Stands in for a change to the server's configuration; OptionsAboutTest writes and deletes it.\n"
			+ "UPDATE ScreenConfig SET MenuAlias = 'Traffic Alerts' WHERE ScreenID = 11;\n"
			+ "INSERT OR REPLACE INTO AppPropertyConfig VALUES (219, '3');\n").getBytes(StandardCharsets.UTF_8));
		try {
			app.menu(text(R.string.menu_refresh_config));
			app.waitFor("the renamed screen", () -> app.current instanceof ListActivity && app.findText("Traffic Alerts") != null);
			app.screenshot("refreshed-config");
			// Signed out, a second change: the next sign-in downloads it behind the process's second
			// splash, which waits property 219's 3 s. The stand-in stamps a change to the second.
			app.menu(text(R.string.menu_exit));
			// Sleeps until a full second has passed since the file's last write, e.g. written at
			// 10.400 s means appending no earlier than 11.400 s, so the append gets a new stamp.
			Thread.sleep(Math.max(0, change.lastModified() + 1000 - System.currentTimeMillis()));
			Files.write(change.toPath(), "UPDATE ScreenConfig SET MenuAlias = 'Traffic Notices' WHERE ScreenID = 11;\n".getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
			long start = System.currentTimeMillis();
			app.signIn("jsmith", "traffic1");
			// The sign-in must take at least the 3000 ms that property 219 sets.
			assertTrue(System.currentTimeMillis() - start >= 3000);
			assertNotNull(app.findText("Traffic Notices"));
		} finally {
			// Deleted in finally so the server's configuration goes back to its normal state even
			// when an assertion fails.
			change.delete();
		}
	}

	@Test
	@Config(instrumentedPackages = "options.crash")
	public void aRejectedConfigShowsTheFatalErrorDialog() throws Exception {
		AppDriver app = signIn();
		BadConfigException rejected = null;
		try {
			// Asking for screen 799 makes the config throw BadConfigException; the exception is
			// kept to give to the crash handler.
			DBConfig.getInstance().getScreenConfig(799);
		} catch (BadConfigException e) {
			rejected = e;
		}
		assertNotNull(rejected);
		// The app's handler of uncaught errors ends the process; the test keeps it alive.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Calls the app's default handler directly, on this thread, with the rejected
			// exception.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), rejected);
			fail("the app did not exit");
		} catch (SecurityException exit) {
		} finally {
			// The manager is removed in finally so the rest of the test runs without it.
			System.setSecurityManager(null);
		}
		// The handler started CrashActivity; followStarts makes it app.current, as the next assert
		// checks.
		app.followStarts();
		assertTrue(app.current instanceof CrashActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fatal Error", shadowOf(dialog).getTitle().toString());
		assertEquals(rejected.getMessage(), shadowOf(dialog).getMessage().toString());
		// The error log in the app's files directory must contain the exception's toString.
		assertTrue(new String(Files.readAllBytes(new File(app.current.getFilesDir(), "PyxisErrors.log").toPath()),
			StandardCharsets.UTF_8).contains(rejected.toString()));
		// The AppCrashed preference in AuthPreference is stored as the string "true".
		assertEquals("true", AppPreferences.getInstance("AuthPreference").getPreference("AppCrashed", null));
	}
}
