/*
 * Shows a selector as a horizontal strip of rounded "bubble" tabs. addSelectorView puts the
 * inherited tabWidget in a dark-gray HorizontalScrollView, stacks that in a vertical layout,
 * prepares the optional header view and adds the stack to tabHost. createSelectorView builds each
 * tab as a padded text view whose background and text states come from the base class helpers.
 * Both radius methods return the same radius for all eight corner values, so every corner of a
 * bubble is equally rounded.
 */
package com.torbera.NY511.ui.views;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.layouts.VerticalLayout;
import com.torbera.NY511.util.Utilities;

public class BubbleView extends SelectorView {

    /**
     * Computed once when the class loads: 11 units converted through getScaledPixels.
     */
    private static final int cornerRadius = Utilities.getScaledPixels(11);
    
    public BubbleView( BaseActivity context, BaseView parent, ListHeaderViewCollection headerView ) {
        super( context, parent, headerView);
    }
    
    
    @Override
    public void addSelectorView() {
        selectorView = new VerticalLayout( activity );
        
        scrollView = new HorizontalScrollView( activity );
        scrollView.setScrollbarFadingEnabled( true );
        scrollView.setBackgroundColor(Color.DKGRAY);
        final int padding = Utilities.getScaledPixels(6);
        scrollView.setPadding( 0, padding, 0, padding);
        // The tab strip fills the width and wraps its height, and the horizontal scroll view lets
        // a strip wider than the screen scroll sideways.
        scrollView.addView( tabWidget, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        selectorView.addView( scrollView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         
        // The header view is optional; it is scrolled only when it holds at least one form
        // control, since scrollToVisibleView targets one of those controls.
        if ( headerView != null ) {
            headerView.prepare();
            // Scroll the view if first control is off the screen
            if ( headerView.getAllFormControls() != null &&
                    headerView.getAllFormControls().size() > 0) {
                headerView.scrollToVisibleView();
            }
        }
        
        tabHost.addView( selectorView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  
    
    @Override
    public View createSelectorView( ViewConfig viewConfig) {
        final LinearLayout tabView = new LinearLayout( activity );
        final StyledTextView textView = new StyledTextView( activity );
        
        textView.setText( viewConfig.getDisplayName());
        final int horizontalPadding = Utilities.getScaledPixels(10);
        final int verticalPadding = Utilities.getScaledPixels(3);
        textView.setPadding( horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        addTextStates( textView);
        
        final StateListDrawable stateDrawable = createStateDrawable();
        textView.setBackgroundDrawable( stateDrawable);
        // The text view takes its pressed or selected state from the LinearLayout tab that holds
        // it, so the state drawable and text states follow the tab itself.
        textView.setDuplicateParentStateEnabled(true);
        tabView.addView( textView);
        
        final int padding = Utilities.getScaledPixels(4);
        tabView.setPadding( padding, 0, padding, 0);
        return tabView;
    }
    
    
    @Override
    public float[] getShapeRadii() {
        // The eight values are x and y radii for the four corners in turn, all set to
        // cornerRadius.
        return new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius };
    }
    
    
    @Override
    public Shape getViewShape() {
        return new RoundRectShape( new float[] { cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null);   
    }
}
