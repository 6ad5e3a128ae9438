package com.torbera.NY511;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.activity.VideoActivity;
import com.torbera.NY511.ui.controls.WebViewControl;
import com.torbera.NY511.ui.views.PyxisWebView;
import com.torbera.NY511.ui.views.PyxisVideoView;

/**
 * Click-to actions, QR scanning, video and web content, from the startup list's Travel
 * Desk (screens of config-travel-desk.sql). Another app the app starts is checked by the intent it gets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceActionsTest {
	private AppDriver app;

	@Before
	public void openTravelDesk() throws Exception {
		app = new AppDriver();
		app.signIn("jsmith", "traffic1");
		app.menu("Travel Desk");
		app.waitFor("the travel desk", () -> app.findText("Region 11 Traffic Desk") != null);
	}

	/** The form's menu, a tapped field and a row's context menu start intents with the record's values. */
	@Test
	@Config(instrumentedPackages = "deviceactions.clickTosStartTheirIntents")
	public void clickTosStartTheirIntents() throws Exception {
		install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.transitnow"), "org.example.transitnow");
		app.tap(app.findText("Region 11 Traffic Desk"));
		app.waitFor("the contact", () -> app.current instanceof FormActivity && app.findText("917-555-0178") != null);
		app.screenshot("device-actions-1-contact");
		app.menu("Dial");
		assertEquals("tel:(718) 555-0132", started(Intent.ACTION_DIAL).getDataString());
		app.menu("SMS");
		Intent sms = started(Intent.ACTION_VIEW);
		assertEquals("vnd.android-dir/mms-sms 9175550178 Lane closure question", sms.getType() + " " + sms.getStringExtra("address") + " " + sms.getStringExtra("sms_body"));
		app.menu("Email");
		Intent email = started(Intent.ACTION_SEND);
		assertEquals("region11.desk@example.org|Lane closure on I-495|Please tell me when the lanes reopen.",
			email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + "|" + email.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + email.getStringExtra(Intent.EXTRA_TEXT));
		app.menu("Browse");
		assertEquals("http://www.example.org/region11", started(Intent.ACTION_VIEW).getDataString());
		app.menu("Invoke");
		assertEquals("org.example.transitnow/.Main", started(Intent.ACTION_MAIN).getComponent().flattenToShortString());
		app.tap(app.findText("region11.desk@example.org"));
		assertEquals("region11.desk@example.org", started(Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		app.back();
		contextMenu("Thruway Help Line");
		contextItem("Dial");
		assertEquals("tel:518-555-0111", started(Intent.ACTION_DIAL).getDataString());
		contextMenu("Thruway Help Line");
		contextItem("Browse");
		assertEquals("https://thruway.example.net/help", started(Intent.ACTION_VIEW).getDataString());
	}

	/** The scan starts the scanner app; its result opens the screen it names, a URL, or shows the format message. */
	@Test
	@Config(instrumentedPackages = "deviceactions.scannedCodesOpenTheirTargets")
	public void scannedCodesOpenTheirTargets() throws Exception {
		install(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		scan("ContactID=2");
		app.waitFor("the scanned contact", () -> app.screen() == 1208 && app.findText("Thruway Help Line") != null);
		assertNull(app.findText("Region 11"));
		app.screenshot("device-actions-3-scanned-contact");
		app.back();
		scan("https://thruway.example.net/help");
		assertEquals("https://thruway.example.net/help", started(Intent.ACTION_VIEW).getDataString());
		int scanning = app.screen();
		scan("Thruway help line");
		app.waitFor("the format message", () -> app.current.getString(R.string.qrcode_incorrect_format).equals(app.dialogMessage()));
		app.followStarts();
		assertEquals("stays on the scanning screen", scanning, app.screen());
		app.screenshot("device-actions-4-after-wrong-format");
	}

	/** A camera's video screen plays the record's stream; a player error closes it. */
	@Test
	@Config(instrumentedPackages = "deviceactions.aCameraPlaysItsStream")
	public void aCameraPlaysItsStream() throws Exception {
		app.menu("Cameras");
		app.waitFor("the cameras", () -> app.findText("FDR Drive at E 42 St") != null);
		app.tap(app.findText("FDR Drive at E 42 St"));
		app.waitFor("the video", () -> app.current instanceof VideoActivity && app.find(PyxisVideoView.class) != null
			&& shadowOf(app.find(PyxisVideoView.class)).getVideoPath() != null);
		ShadowVideoView player = shadowOf(app.find(PyxisVideoView.class));
		assertEquals("http://127.0.0.1:" + AppDriver.PORT + "/video/fdr-e42.mp4", player.getVideoPath());
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("FDR Drive at E 42 St", shadowOf(loading).getMessage().toString());
		player.getOnPreparedListener().onPrepared(null);
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertFalse(loading.isShowing());
		app.screenshot("device-actions-5-video");
		player.getOnErrorListener().onError(null, 1, 0);
		assertTrue(app.current.isFinishing());
		assertEquals(app.current.getString(android.R.string.VideoView_error_text_unknown), ShadowToast.getTextOfLatestToast());
	}

	/** A notice's web control shows its served page or its HTML; its image is viewed and saved; a sign-in page opens the protected screen. */
	@Test
	@Config(instrumentedPackages = "deviceactions.webControlShowsPagesImagesAndSignsIn")
	public void webControlShowsPagesImagesAndSignsIn() throws Exception {
		String base = "http://127.0.0.1:" + AppDriver.PORT + "/";
		app.menu("Road Notices");
		app.waitFor("the notices", () -> app.findText("Bridge openings this week") != null);
		app.tap(app.findText("Bridge openings this week"));
		ShadowWebView page = shadowOf(webPage());
		assertEquals(base + "web/bridge-openings.html", page.getLastLoadedUrl());
		app.screenshot("device-actions-6-web-page");
		page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "camera/4.png"));
		assertTrue(webPage().showContextMenu());
		ShadowLooper.idleMainLooper();
		// A file of the same name that the user keeps on external storage is left as it is.
		java.io.File mine = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "4.png");
		java.nio.file.Files.write(mine.toPath(), "mine".getBytes());
		int toasts = ShadowToast.shownToastCount();
		contextItem("Save Image");
		assertEquals("the image is read off the UI thread", toasts, ShadowToast.shownToastCount());
		app.waitFor("the saved image", () -> "Image saved to the gallery.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("mine", new String(java.nio.file.Files.readAllBytes(mine.toPath())));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.current.getContentResolver()).getInsertStatements().get(0).getUri());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(webPage().showContextMenu());
		ShadowLooper.idleMainLooper();
		contextItem("View Image");
		assertEquals(base + "camera/4.png", page.getLastLoadedUrl());

		app.back();
		app.tap(app.findText("Winter travel advisory"));
		app.waitFor("the advisory", () -> app.findText("Winter travel advisory") != null && shadowOf(webPage()).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(webPage()).getLastLoadDataWithBaseURL().data.contains("Expect icy bridges north of Albany tonight."));

		app.back();
		app.back();
		app.menu("Work Zone Plans");
		assertEquals(base + "web/partner-signin.html", shadowOf(webPage()).getLastLoadedUrl());
		assertEquals(1207, app.screen());
		// The page's script calls pyx.FinishContentAuth(), which a web view lets it call when the method is marked for scripts.
		Object pyx = shadowOf(webPage()).getJavascriptInterface("pyx");
		assertNotNull(pyx.getClass().getMethod("FinishContentAuth").getAnnotation(JavascriptInterface.class));
		((WebViewControl.PyxisContentAuthCompleteFunction) pyx).FinishContentAuth();
		app.waitFor("the work zone plans", () -> app.findText("Work zone plan: I-90 Exit 24") != null);
	}

	/** The web control of the form that opens or shows now, once it has loaded something. */
	private PyxisWebView webPage() throws Exception {
		app.waitFor("the web control", () -> app.current instanceof FormActivity && app.find(PyxisWebView.class) != null
			&& (shadowOf(app.find(PyxisWebView.class)).getLastLoadedUrl() != null || shadowOf(app.find(PyxisWebView.class)).getLastLoadDataWithBaseURL() != null));
		return app.find(PyxisWebView.class);
	}


	/** Picks Scan Code on the current screen and answers as the scanner app does with that text. */
	private void scan(String text) throws Exception {
		Activity scanning = app.current;
		app.menu("Scan Code");
		ShadowActivity.IntentForResult request = shadowOf(scanning).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(scanning).receiveResult(request.intent, Activity.RESULT_OK,
			new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		ShadowLooper.idleMainLooper();
	}

	/** Lets the system know an app that answers the intent, as one installed on the device. */
	private static void install(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** The intent of another app the app started last, with that action. */
	private static Intent started(String action) {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(action, intent.getAction());
		return intent;
	}

	/** Long-presses the list row that shows the text, which opens its context menu. */
	private void contextMenu(String text) {
		View row = app.findText(text);
		while (!(row.getParent() instanceof AbsListView))
			row = (View) row.getParent();
		assertTrue(row.performLongClick());
		ShadowLooper.idleMainLooper();
	}

	/** Picks the item of that title in the shown context menu. */
	private void contextItem(String title) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (title.contentEquals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		fail("no context item " + title);
	}
}
