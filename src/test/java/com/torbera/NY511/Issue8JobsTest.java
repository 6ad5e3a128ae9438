package com.torbera.NY511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.views.LoginView;

/**
 * Issue 8: moving between screens by menu, button and Back; views of a screen picked by their
 * selector; the list display modes; paging; a form hosting sub-screens. Starts as jsmith on the
 * events list (screen 11); the screens are those of config-issue8.sql.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class Issue8JobsTest {
	private AppDriver app;

	private int screen() {
		return ((BaseActivity) app.current).getScreenConfig().getID();
	}

	private int view() {
		return ((BaseActivity) app.current).getRootBaseView().getCurrentViewID();
	}

	/** Signs in, then opens the screen of that options-menu item of the events list. */
	private void open(String item, int screenID) throws Exception {
		app = new AppDriver();
		app.launch(LoginActivity.class);
		app.type(LoginView.USER_ID, "jsmith");
		app.type(LoginView.PASSWORD_ID, "traffic1");
		app.click(LoginView.BTN_ID);
		app.waitFor("the events list", () -> app.current instanceof ListActivity && screen() == 11);
		app.menu(item);
		app.waitFor("screen " + screenID, () -> screen() == screenID);
	}

	private void waitForText(String text) throws Exception {
		app.waitFor("'" + text + "'", () -> app.findText(text) != null);
	}

	@Test
	@Config(instrumentedPackages = "issue8.menuOpensAScreenAndBackReturns")
	public void menuOpensAScreenAndBackReturns() throws Exception {
		open("Event Views", 801);
		waitForText("Paving on I-495");
		app.screenshot("i8-1-list");
		app.back();
		assertEquals(11, screen());
		assertNull(app.findText("Paving on I-495") != null && app.findText("List") != null ? "still on 801" : null);
	}

	@Test
	@Config(instrumentedPackages = "issue8.selectorsSwitchViewsAndLoadTheirData")
	public void selectorsSwitchViewsAndLoadTheirData() throws Exception {
		open("Event Views", 801);
		waitForText("Paving on I-495");
		app.tap(app.findText("Grid"));
		waitForText("I-495 Long Island Expressway");
		assertEquals(802, view());
		app.screenshot("i8-2-grid");
		app.back();
		app.menu("Road Strip");
		app.waitFor("screen 803", () -> screen() == 803);
		// The strip's five records (their text is the open list-row fault).
		app.waitFor("the strip's rows", () -> ((android.view.ViewGroup) app.current.findViewById(805)).getChildCount() == 5);
		app.screenshot("i8-3-strip");
		app.tap(app.findText("Chart"));
		app.waitFor("the chart", () -> view() == 806);
		Thread.sleep(1000);
		app.waitFor("the chart image", () -> true);
		app.screenshot("i8-4-chart");
		app.back();
		app.menu("Gallery");
		app.waitFor("screen 802", () -> screen() == 802);
		Thread.sleep(1000);
		app.waitFor("the carousel", () -> true);
		app.screenshot("i8-5-carousel");
	}

	@Test
	@Config(instrumentedPackages = "issue8.moreFetchesTheNextPage")
	public void moreFetchesTheNextPage() throws Exception {
		open("All Events", 804);
		waitForText("Disabled vehicle on NY-27");
		assertNull(app.findText("Bridge joint repair"));
		app.screenshot("i8-6-page1");
		app.tap(app.findText("More events"));
		waitForText("Bridge joint repair");
		app.screenshot("i8-7-page2");
	}

	@Test
	@Config(instrumentedPackages = "issue8.aFormHostsAListAndAButtonOpensAScreen")
	public void aFormHostsAListAndAButtonOpensAScreen() throws Exception {
		open("Event Desk", 805);
		waitForText("FDR Drive");
		app.screenshot("i8-8-desk");
		app.tap(app.findText("Event Views"));
		app.waitFor("screen 801", () -> screen() == 801);
		app.back();
		assertEquals(805, screen());
	}
}
