package com.torbera.NY511;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.TextView;

import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.views.LoginView;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Test
	public void signInRefusesBadCredentialsThenShowsTheServersEvents() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(LoginActivity.class);

		// No user id: nothing is sent and the login screen stays.
		app.click(LoginView.BTN_ID);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(app.current instanceof LoginActivity);

		// A wrong password: the server's message, still on login.
		app.type(LoginView.USER_ID, "jsmith");
		app.type(LoginView.PASSWORD_ID, "wrong");
		app.click(LoginView.BTN_ID);
		app.waitFor("the server's message", () -> "The user ID or password is incorrect.".equals(app.dialogMessage()));
		assertTrue(app.current instanceof LoginActivity);
		ShadowDialog.getLatestDialog().dismiss();

		// The right password: the startup list holds the server's active events, most severe first.
		app.type(LoginView.PASSWORD_ID, "traffic1");
		app.click(LoginView.BTN_ID);
		app.waitFor("the startup list", () -> app.current instanceof ListActivity && app.findText("NY-27") != null);
		TextView first = app.findText("Accident on I-87");
		TextView last = app.findText("Disabled vehicle on NY-27");
		assertNotNull(app.findText("FDR Drive closed"));
		assertTrue(first.getRootView() == last.getRootView() && locationOf(first) < locationOf(last));
		assertNull(app.findText("Henry Hudson"));
	}

	private static int locationOf(TextView view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}
}
