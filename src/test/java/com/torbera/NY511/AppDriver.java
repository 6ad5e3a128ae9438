package com.torbera.NY511;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Does the host's part for the app under Robolectric: starts the activities the app asks for,
 * runs the main looper while the app talks to the stand-in server, and draws screens to PNG.
 */
public class AppDriver {
	public static final int PORT = Integer.getInteger("server.port", 8511);
	public Activity current;

	public AppDriver() throws Exception {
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

	public Activity launch(Class<? extends Activity> cls) {
		current = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
		return current;
	}

	/** Starts each activity the app has asked for, as the system would. */
	public void followStarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			current = Robolectric.buildActivity(cls, next).setup().get();
		}
	}

	/** Runs the main looper and follows starts until the condition holds, or fails after the timeout. */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			followStarts();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + current);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void type(int id, String text) {
		((TextView) current.findViewById(id)).setText(text);
	}

	public void click(int id) {
		current.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the options menu and picks the item of the given title, as a user would. */
	public void menu(String title) {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(current);
		current.onCreateOptionsMenu(menu);
		current.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				current.onOptionsItemSelected(menu.getItem(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no menu item " + title + " on " + current);
	}

	/** The first shown TextView of the current window whose text contains the given text, or null. */
	public TextView findText(String text) {
		return findText(current.getWindow().getDecorView(), text);
	}

	private static TextView findText(View view, String text) {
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

	/** Writes the current activity's window to target/screens/name.png. */
	public File screenshot(String name) throws Exception {
		View root = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
