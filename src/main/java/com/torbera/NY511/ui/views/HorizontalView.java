package com.torbera.NY511.ui.views;

import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.layouts.VerticalLayout;
import com.torbera.NY511.util.Utilities;

/**
 * ISelectorView interface which creates a horizontally-oriented TabHost
 * SelectorView
 * 
 */
public class HorizontalView extends SelectorView {

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            current activity
	 * @param parent
	 *            the view to which this selector is attached
	 * @param header
	 *            the header view collection, may be null
	 */
	public HorizontalView(BaseActivity activity, BaseView parent, ListHeaderViewCollection header) {
		super(activity, parent, header);
	}

	/**
	 * Add the view to the ScreenHost and set the proper layout parameters
	 */
	@Override
	public void addSelectorView() {
		// Tabs sit in a horizontal scroller inside a vertical layout. A prepared header is
		// scrolled only when it has form controls.
		selectorView = new VerticalLayout(activity);
		
		HorizontalScrollView scroller = new HorizontalScrollView(activity);
		scroller.setScrollbarFadingEnabled(true);
		scroller.addView(tabWidget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		selectorView.addView(scroller);
		
		
		if (headerView != null)
		{
			headerView.prepare();
			
			if (headerView.getAllFormControls() != null && headerView.getAllFormControls().size() > 0)
			{
				headerView.scrollToVisibleView();
			}
		}
		
		// Fill-viewport stretches the tabs to the full width when they are narrower than the
		// screen.
		scroller.setFillViewport(true);
		tabHost.addView(selectorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Create a single tab-like selector button with the right elements and
	 * styles
	 */
	@Override
	public View createSelectorView(ViewConfig viewConfig) {
		
		LinearLayout tabContainer = new LinearLayout(
				activity);

		StyledTextView textView = new StyledTextView(activity);
		
		String tabText = viewConfig.getShortName();
		// When the short name is null or empty, the display name is used instead.
		if (tabText == null || tabText.length() == 0)
			tabText = viewConfig.getDisplayName();
		
		textView.setText(tabText);
		
		int padding = Utilities.getScaledPixels(3f);
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(Gravity.CENTER);
		textView.setLines(1);

		addTextStates(textView);

		StateListDrawable drawable = createStateDrawable();

		textView.setBackgroundDrawable(drawable);

		// The text view takes the container's pressed and selected states, so its state
		// backgrounds follow the tab.
		textView.setDuplicateParentStateEnabled(true);
		tabContainer.addView(textView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//provide a gap between tabs
		tabContainer.setPadding(Utilities.getScaledPixels(1f), 0, 0, 0);
		
		return tabContainer;
	}

	/**
	 * Get the corner radii for the selector shape; no corners are rounded
	 * 
	 * @return an array of the width and height of the radius of the corner for
	 *         each of the four corners
	 */
	@Override
	public float[] getShapeRadii() {
		// Eight values form x/y radius pairs for the four corners. All are zero, to match
		// RectShape.
		return new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	/**
	 * Returns a Rect Shape
	 */
	@Override
	public Shape getViewShape() {
		return new RectShape();
	}
}
