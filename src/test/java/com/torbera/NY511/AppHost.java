/*
 * Walks the first three screens in one test: login, the startup list, and an event form, writing a
 * screenshot once each is reached. Each transition waits through AppDriver.waitFor on the expected
 * activity type and shown text.
 */
package com.torbera.NY511;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.views.LoginView;

/**
 * The start: `mvn test -Dtest=AppHost`. Launches the launcher activity against the stand-in
 * server, signs in as a user of the server's data, and writes a PNG of each screen it reaches
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(LoginActivity.class);
		app.screenshot("1-login");
		// The user.id and user.password system properties let the run sign in as another account
		// in the server's data.
		app.type(LoginView.USER_ID, System.getProperty("user.id", "jsmith"));
		app.type(LoginView.PASSWORD_ID, System.getProperty("user.password", "traffic1"));
		app.click(LoginView.BTN_ID);
		app.waitFor("the startup list", () -> app.current instanceof ListActivity && app.findText("I-87") != null);
		app.screenshot("2-startup-list");
		app.tap(app.findText("I-87"));
		// The form counts as reached once the top activity is no longer the list and the form
		// shows Exit 7. waitFor follows the start the tap queued.
		app.waitFor("the event form", () -> !(app.current instanceof ListActivity) && app.findText("Exit 7") != null);
		app.screenshot("3-event-form");
	}
}
