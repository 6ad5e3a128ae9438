package com.torbera.NY511;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.FormActivity;

/**
 * Saves made offline (an edit in BEST_AVAILABLE mode, an add in ASYNCHRONOUS mode) are listed as
 * pending, reach the stand-in after reconnecting, then show as sent.
 */
public class Issue14QueueTest extends UploadQueue {
	@Test
	public void offlineSavesAreSentWhenTheNetworkReturns() throws Exception {
		signIn();
		open("Lane Closures", 1400);
		FormActivity form = openRow("I-87 Exit 4");
		app.waitFor("values", () -> app.findText("Left lanes closed") != null);
		online(false);
		text(form, 14012, "5");
		app.menu("Save");
		app.waitFor("the list", () -> screen() == 1400);
		app.menu("New Lane Closure");
		app.waitFor("the add form", () -> screen() == 1402);
		text((FormActivity) app.current, 14021, "NY-17 Exit 122");
		text((FormActivity) app.current, 14022, "1");
		app.menu("Save");
		app.waitFor("the queued toast", () -> "Lane closure queued for upload.".equals(ShadowToast.getTextOfLatestToast()));
		app.waitFor("the list", () -> screen() == 1400);
		open("Upload Status", 1410);
		app.waitFor("the pending uploads", () -> app.findText("I-87 Exit 4") != null && app.findText("New Lane Closure") != null);
		app.screenshot("i14-1-pending");
		online(true);
		waitForNo(Enums.EUploadCacheState.PENDING);
		app.tap(app.findText("Sent"));
		app.waitFor("the sent uploads", () -> app.findText("I-87 Exit 4") != null && app.findText("New Lane Closure") != null);
		app.screenshot("i14-2-sent");
		open("Lane Closures", 1400);
		app.waitFor("the changes", () -> app.findText("5") != null && app.findText("NY-17 Exit 122") != null);
	}
}
