/*
 * Base class for the inspection tests. It runs them under Robolectric with native graphics and a
 * tall 360dp-wide screen, and gives subclasses the AppDriver and the steps they share.
 * openInspections must run first, because it creates the driver that every other helper uses.
 * openInspection and waitForValues then work on whatever screen is current.
 */
package com.torbera.NY511;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.controls.TextControl;

/**
 * The inspection forms (view, edit and save, add) and the controls they hold; one test
 * class a job, as the app keeps its state in singletons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public abstract class InspectionForms {
	/**
	 * Set only by openInspections; a helper called before it meets a null driver.
	 */
	protected AppDriver app;

	/** Signs in and opens the Inspections list from the startup list's menu. */
	protected void openInspections() throws Exception {
		app = new AppDriver();
		app.signIn("jsmith", "traffic1");
		app.menu("Inspections");
		// Waits for a known inspector's row, so the list's data has loaded before a test taps it.
		app.waitFor("the inspections", () -> app.findText("R. Alvarez") != null);
	}

	/** Taps the inspector's row of the list, which opens the inspection's form. */
	protected FormActivity openInspection(String inspector) throws Exception {
		app.tap(app.findText(inspector));
		// The "Inspector" label shows the form has drawn, not that its values have arrived;
		// waitForValues covers that.
		app.waitFor("the inspection form", () -> app.current instanceof FormActivity && app.findText("Inspector") != null);
		return (FormActivity) app.current;
	}

	/** Waits until the form shows the text and its list builder's rows have loaded: their load sets the form's values again. */
	protected void waitForValues(FormActivity form, String shown) throws Exception {
		com.torbera.NY511.ui.views.ListGridView tasks = (com.torbera.NY511.ui.views.ListGridView)
			((com.torbera.NY511.ui.controls.ListBuilderControl) form.getFormControlByID(9114)).getBaseView();
		// The adapter's first data table stays null until the rows load, so both conditions
		// together mean that the values will not be set again.
		app.waitFor("the values", () -> app.findText(shown) != null && tasks.getDataTableAdapter().getFirstDataTable() != null);
	}

	/** The size ("WxH") of the picture an image control shows. */
	protected static String shownSize(FormActivity form, int id) {
		android.graphics.drawable.Drawable shown = ((android.widget.ImageView) form.getFormControlByID(id).getInnerControl()).getDrawable();
		// Returns null when the control shows no bitmap drawable, such as an empty picture.
		return shown instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) shown).getBitmap().getWidth()
			+ "x" + ((android.graphics.drawable.BitmapDrawable) shown).getBitmap().getHeight() : null;
	}

	/**
	 * Writing through the control's TextView lets limits the view applies take effect, such as the
	 * maximum length InspectionRulesTest checks.
	 */
	protected static void text(FormActivity form, int id, String text) {
		((TextControl) form.getFormControlByID(id)).getTextView().setText(text);
	}
}
