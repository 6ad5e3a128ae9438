/*
 * Drives the app's activities inside a Robolectric test in place of the Android system. The
 * constructor waits for the server's port; after that, launch or signIn builds the first activity,
 * and every later step acts on the field current. Activities the app starts are queued by the
 * shadow application. followStarts drains that queue into the task list, pausing and stopping the
 * activity below, and it pops finished activities to bring back the one beneath. waitFor is the
 * polling loop most tests rest on: it idles the main looper, follows starts and checks a condition
 * until a 30-second limit. The find helpers search the current window depth-first, and screenshot
 * draws that window to a file.
 */
package com.torbera.NY511;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.PyxisMapView;
import com.torbera.NY511.ui.activity.BaseActivity;

/**
 * Does the host's part for the app under Robolectric: starts the activities the app asks for,
 * runs the main looper while the app talks to the stand-in server, and draws screens to PNG.
 */
public class AppDriver {
	/**
	 * Read from the system property server.port, or 8511 when that is unset; tests also use it to
	 * build the URLs they expect the app to load.
	 */
	public static final int PORT = Integer.getInteger("server.port", 8511);
	/**
	 * The top activity. Every view lookup, input and menu method acts on it, so launch and
	 * followStarts set it to the task list's last entry each time they push.
	 */
	public Activity current;
	/** The started activities, oldest first, as the system's task keeps them. */
	private final java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> task = new java.util.ArrayList<>();

	/**
	 * The flag override runs before any activity is built, so every later embedded start sees it.
	 */
	public AppDriver() throws Exception {
		hostEmbeddedActivities();
		// Polls by opening a TCP connection to the local port every 200 ms and returns on the
		// first success, so no test starts before the server listens. After 60 seconds the last
		// connection error is rethrown.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * An activity started inside another (LocalActivityManager: the map, tabs) goes through
	 * ActivityThread's SDK-sandbox check, which reads the system context; Robolectric's
	 * ActivityThread has none, so this host turns that check off (the app's own activities pass
	 * it on a device).
	 */
	private static void hostEmbeddedActivities() {
		// Wraps the real flags in a fake, sets the one flag to false and stores the fake in Flags'
		// static FEATURE_FLAGS field, so every later flag read in this JVM gets the fake.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * Builds the activity from an explicit intent for its class and runs setup, which takes it
	 * through create, start and resume. Unlike followStarts, it does not pause the previous top
	 * activity.
	 */
	public Activity launch(Class<? extends Activity> cls) {
		task.add(Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup());
		current = task.get(task.size() - 1).get();
		return current;
	}

	/** Signs in from the launcher activity and waits for the startup list with the server's events. */
	public void signIn(String user, String password) throws Exception {
		launch(com.torbera.NY511.ui.activity.LoginActivity.class);
		type(com.torbera.NY511.ui.views.LoginView.USER_ID, user);
		type(com.torbera.NY511.ui.views.LoginView.PASSWORD_ID, password);
		click(com.torbera.NY511.ui.views.LoginView.BTN_ID);
		// The wait passes only once the list shows I-87, so both the sign-in reply and the first
		// data fetch must have been handled on the main looper.
		waitFor("the startup list", () -> current instanceof com.torbera.NY511.ui.activity.ListActivity && findText("I-87") != null);
	}

	/** Starts each activity of the app it has asked for, as the system would; another app's (no component) is left for the test. */
	public void followStarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		// Peeks before taking, so an intent with no component, such as a dial or send intent,
		// stays queued for the test to check. The loop stops at the first such intent, so any
		// starts queued after it also wait.
		while ((next = shadowOf(app).peekNextStartedActivity()) != null && next.getComponent() != null) {
			shadowOf(app).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// The activity below is paused before the new one is set up and stopped after it, in
			// the order a device uses. An activity that is already finishing is left alone but
			// kept in the task; the second loop pops it once the activity above it finishes.
			org.robolectric.android.controller.ActivityController<? extends Activity> below = task.isEmpty() || current.isFinishing() ? null : task.get(task.size() - 1);
			if (below != null)
				below.pause();
			task.add(Robolectric.buildActivity(cls, next).setup());
			current = task.get(task.size() - 1).get();
			if (below != null)
				below.stop();
		}
		// When the current activity finishes, the one below it comes back, as on a device.
		while (current.isFinishing() && task.size() > 1) {
			task.remove(task.size() - 1).pause().stop().destroy();
			org.robolectric.android.controller.ActivityController<? extends Activity> below = task.get(task.size() - 1);
			current = below.get();
			if (!current.isFinishing())
				below.restart().resume();
		}
	}

	/** Runs the main looper and follows starts until the condition holds, or fails after the timeout. */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// A condition that returns null or false counts as not yet met. The loop checks only after
		// idling and following starts, so the condition sees the newest top activity.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			followStarts();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + current);
			// The 50 ms sleep lets background threads, such as network calls, post their results;
			// the idle that follows runs those posts before the next check.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Sets the text directly, with no key events, so text watchers run but editor actions do not.
	 */
	public void type(int id, String text) {
		((TextView) current.findViewById(id)).setText(text);
	}

	/**
	 * Idles once but does not follow starts, so an activity this click starts becomes current only
	 * on a later waitFor or back.
	 */
	public void click(int id) {
		current.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Touches the middle of the view and lifts, as a finger would, then lets the taps' timers run. */
	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The touch point is the view's centre in window coordinates. Example: a view at (100,
		// 200) that is 300 by 40 is touched at (250, 220).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		View root = view.getRootView();
		// Dispatching from the root view makes the touch go through the same hit testing as a real
		// finger. The up event comes 50 ms after the down.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the looper clock by a second runs the click callbacks that touch handling
		// posts with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Leaves the app for the home screen: the current activity pauses and stops. */
	public void leaveApp() {
		// The task's last controller is the one for current, so the pause and stop reach the
		// activity the tests act on.
		task.get(task.size() - 1).pause().stop();
	}

	/** Comes back to the app: the current activity restarts and resumes. */
	public void returnToApp() {
		task.get(task.size() - 1).restart().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Presses Back, and follows what the app does then. */
	public void back() throws Exception {
		// The first idle lets a finish or start from the back handling reach the queue. The second
		// idle runs the revealed activity's resume work.
		current.onBackPressed();
		ShadowLooper.idleMainLooper();
		followStarts();
		ShadowLooper.idleMainLooper();
	}

	/** Each activity's options menu, made once and prepared each time it opens, as on a device. */
	private final java.util.Map<Activity, org.robolectric.fakes.RoboMenu> menus = new java.util.IdentityHashMap<>();

	/** Opens the options menu and picks the item of that title, as a user would. */
	public void menu(String title) {
		// Menus are keyed by instance identity, so each activity gets its own menu and its
		// onCreateOptionsMenu runs only once. The prepare step runs on every call.
		org.robolectric.fakes.RoboMenu menu = menus.get(current);
		if (menu == null) {
			menus.put(current, menu = new org.robolectric.fakes.RoboMenu(current));
			current.onCreateOptionsMenu(menu);
		}
		current.onPrepareOptionsMenu(menu);
		// Titles are CharSequences, so contentEquals compares text regardless of type. The first
		// matching item is picked.
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				current.onOptionsItemSelected(menu.getItem(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no menu item " + title + " on " + current);
	}

	/** The message of the dialog shown last, while it shows, or null. */
	public String dialogMessage() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Null when no dialog was shown, when it has closed, or when its layout has no
		// android.R.id.message view.
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/**
	 * The location managers the app reads: Robolectric keeps a location manager's state per
	 * context (a device has one location service), and the app's context lives on from test to test.
	 */
	public Set<LocationManager> locationManagers() {
		// The LinkedHashSet drops duplicates when several contexts return the same manager, so
		// each manager gets one simulated fix. The map's context is skipped when no map view is
		// shown.
		Set<LocationManager> managers = new LinkedHashSet<>();
		PyxisMapView map = find(PyxisMapView.class);
		for (Context context : new Context[] {RuntimeEnvironment.getApplication(), AppController.getAppContext(), current, map == null ? null : map.getContext()})
			if (context != null)
				managers.add((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		return managers;
	}

	/** The device's network position, now, in every location manager the app reads. */
	public void position(double latitude, double longitude) {
		// The fix is sent to every manager from locationManagers, so listeners registered through
		// any of those contexts receive the same position.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		for (LocationManager lm : locationManagers())
			shadowOf(lm).simulateLocation(location);
	}

	/** The configured ID of the current screen. */
	public int screen() {
		// Casts current, so it works only while a BaseActivity is on top.
		return ((BaseActivity) current).getScreenConfig().getID();
	}

	/** The configured ID of the view the current screen shows. */
	public int view() {
		return ((BaseActivity) current).getRootBaseView().getCurrentViewID();
	}

	/** The first shown TextView of the current window whose text contains the given text, or null. */
	public TextView findText(String text) {
		return findText(current.getWindow().getDecorView(), text);
	}

	private static TextView findText(View view, String text) {
		// Pre-order search: a matching TextView is returned before its children are searched.
		// Matching is by substring, so I-87 also finds a longer label that contains it. Hidden
		// views never match.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits until no script of the app's Lua engine is running: the engine drops a control's script while another runs. */
	public void waitForScripts() throws Exception {
		// Reads the engine's private runningTasks list by reflection. The condition also holds
		// when the list is empty.
		waitFor("no script running", () -> ((java.util.List<java.util.concurrent.Future<?>>) org.robolectric.util.ReflectionHelpers
			.getField(com.torbera.NY511.scripting.LuaScriptEngine.getInstance(), "runningTasks")).stream().allMatch(java.util.concurrent.Future::isDone));
	}

	/** The first view of that class in the current window, or null. */
	public <T extends View> T find(Class<T> cls) {
		return find(current.getWindow().getDecorView(), cls);
	}

	/** The first view of that class under the given one, or null. */
	public static <T extends View> T find(View view, Class<T> cls) {
		// Pre-order and depth-first, starting with the view itself. Unlike findText, it does not
		// check whether the view is shown.
		if (cls.isInstance(view))
			return cls.cast(view);
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			T found = find(((android.view.ViewGroup) view).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Writes the current activity's window to target/screens/name.png. */
	public File screenshot(String name) throws Exception {
		View root = current.getWindow().getDecorView();
		// Each side is at least 1 because a bitmap cannot have a zero size, which the decor view
		// has before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the JVM's working directory, and mkdirs creates any
		// missing folders.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
