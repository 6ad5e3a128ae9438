/*
 * Builds a tab strip for switching between a screen's configured views. addSelectorView puts the
 * tab widget in a horizontal scroller, adds either a thin gradient separator or the given header
 * under it, and attaches the whole to the tab host. createSelectorView makes one tab per view
 * config: a padded label, optionally framed by a state-dependent border. A selected tab scrolls
 * itself into view, and the shapes are rounded on top and square at the bottom.
 */
package com.torbera.NY511.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.SeparatorControl;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.layouts.VerticalLayout;
import com.torbera.NY511.util.Utilities;

public class TabView extends SelectorView
{
    /**
     * Scaled from density-independent values, so the spacing keeps the same physical size on any
     * screen; it is shared by the scroller, each label and each tab.
     */
    private static final int leftRightPadding = Utilities.getScaledPixels(6.0f);

    private static final int topBottomPadding = Utilities.getScaledPixels(3.0f);

    /**
     * Created in addSelectorView and read by each ViewTab when that tab becomes selected.
     */
    private HorizontalScrollView scrollView;

    private class ViewTab extends LinearLayout
    {
        /**
         * @param context
         */
        public ViewTab(Context context)
        {
            super(context);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.view.View#drawableStateChanged()
         */
        @Override
        public void drawableStateChanged()
        {
            // When a selected tab's right edge lies past the visible area, scrolls just far enough
            // to show that edge; for example, scroll 0, width 480 and right edge 600 give a scroll
            // of 120. A tab cut off on the left is not scrolled back.
            if (activity != null && isSelected())
            {
                if (scrollView.getScrollX() + activity.getWidth() < getRight())
                {
                    scrollView.scrollTo(getRight() - activity.getWidth(),
                            scrollView.getScrollY());
                }
            }
            super.drawableStateChanged();
        }
    }

    /**
     * Constructor for this class
     * @param context the parent activity
     * @param baseView this view's parent
     * @param headerView header to render at the top of the list
     */
    public TabView(BaseActivity context, BaseView baseView,
            ListHeaderViewCollection headerView)
    {
        super(context, baseView, headerView);
    }

    @Override
    public void addSelectorView()
    {
        // The tab widget goes into the scroller before the scroller goes into the vertical layout,
        // and the separator or header follows so that it sits under the tabs.
        selectorView = new VerticalLayout(activity);
        scrollView = new HorizontalScrollView(activity);
        scrollView.setScrollbarFadingEnabled(true);
        scrollView.addView(tabWidget, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        scrollView.setPadding(leftRightPadding, topBottomPadding,
                leftRightPadding, 0);             
        selectorView.addView(scrollView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
 
        
        // Without a header, a separator three scaled pixels high is drawn under the tabs, with a
        // gradient between two configured colors.
        if (headerView == null)
        {
            SeparatorControl separatorControl = new SeparatorControl(activity);
            separatorControl.prepare();
            
            String colorsString = DBConfig.getInstance().getAppPropertyString(AppProperty.TAB_SELECTED_BACKGROUND_COLORS);
            
            // Fewer than two comma-separated entries leave both ends light gray; entries after the
            // second are ignored.
            String[] colors = colorsString.split(",");
            
            int fromColor = Color.LTGRAY;
            int toColor = Color.LTGRAY;
            
            if (colors.length > 1)
            {
                fromColor = Utilities.IntValue(colors[0]);
                // This exact value is replaced by light gray, here and for the second color.
                if (fromColor == 16711935) // use Color.LTGRAY instead
                {
                    fromColor = Color.LTGRAY;
                }
                
                toColor = Utilities.IntValue(colors[1]);
                if (toColor == 16711935) // use Color.LTGRAY instead
                {
                    toColor = Color.LTGRAY;
                }                
            }
            
            StyleFactory.setBackgroundStyle(separatorControl
                    .getInnerControl(), fromColor, toColor, Color.TRANSPARENT,
                    false);
            ViewGroup.LayoutParams layputParams = separatorControl
                    .createLayoutParams();

            layputParams.height = Utilities.getScaledPixels(3.0f);
            selectorView.addView(separatorControl.getInnerLayout(),
                    layputParams);
        }
        else
        {
            headerView.prepare();
            // The header is scrolled only when it has at least one form control.
            if ((headerView.getAllFormControls() != null) && (headerView.getAllFormControls().size() > 0))
            {
            	headerView.scrollToVisibleView();
                
            }
        }

        tabHost.addView(selectorView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public View createSelectorView(ViewConfig viewConfig)
    {
        ViewTab tabView = new ViewTab(activity);

        final StyledTextView textView = new StyledTextView(activity);
        textView.setText(viewConfig.getDisplayName());
        textView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
        addTextStates(textView);

        StateListDrawable background = createStateDrawable();
        textView.setBackgroundDrawable(background);
        // Because the label duplicates its parent's state, selecting the tab also switches the
        // label's text and background states.
        textView.setDuplicateParentStateEnabled(true);
        
        DBConfig dbConfig = DBConfig.getInstance();
        int defaultBorderColor = dbConfig.getAppPropertyInt(AppProperty.TAB_OUTLINE_COLOR);
        int selectedborderColor = dbConfig.getAppPropertyInt(AppProperty.HEADER_ROW_BACKGROUND_COLOR);
        
        // A border frame is built only when at least one of the two colors is non-zero; when both
        // are zero, the label goes straight into the tab.
        if ((defaultBorderColor != 0) || (selectedborderColor != 0))
        {  
            LinearLayout selector = new LinearLayout(activity);
            
            StateListDrawable borderStateDrawable = new StateListDrawable();
            
            // One scaled pixel larger than the shared corner radius; the eight radii round the
            // top-left and top-right corners and leave the bottom corners square.
            int radius = (int)(StyleFactory.cornerRadius + Utilities.getScaledPixels(1.0f));
            RoundRectShape shape = new RoundRectShape(new float[] {radius, radius, radius, radius, 0f,0f,0f,0f}, null, null);
            ShapeDrawable defaultFrameBackground = new ShapeDrawable(shape);
            
            // Separate drawables for the two states, so each keeps its own paint color.
            shape = new RoundRectShape(new float[] {radius, radius, radius, radius, 0f,0f,0f,0f}, null, null);
            ShapeDrawable selectedFrameBackground = new ShapeDrawable(shape);
            
            Paint defaultPaint = defaultFrameBackground.getPaint();
            Paint selectedPaint = selectedFrameBackground.getPaint();

            // The selected frame takes the first slot and the default frame the other two; the
            // colors set below still apply, because each paint belongs to its drawable.
            addDrawableStates(borderStateDrawable, selectedFrameBackground, defaultFrameBackground, defaultFrameBackground);
            selector.setDuplicateParentStateEnabled(true);
                        
            defaultPaint.setColor(defaultBorderColor);
            selectedPaint.setColor(selectedborderColor);
            
            int borderSize = StyleFactory.getBorderSize();
            
            // With zero bottom padding, the frame color shows only on the top and sides, as a
            // border of the configured size.
            StyleFactory.setPadding(selector, borderSize, borderSize, borderSize, 0);
            selector.setBackgroundDrawable(borderStateDrawable);
            
            selector.addView(textView);
            tabView.addView(selector);
        }
        else
        {
            tabView.addView(textView);
        }

        // keep the right padding
        tabView.setPadding(0, 0, topBottomPadding, 0);

        return tabView;
    }

    @Override
    public float[] getShapeRadii()
    {
        // Same top-rounded, bottom-square layout as the border frames, at the base corner radius.
        int radius = StyleFactory.cornerRadius;
        float[] outerRadii = new float[] { radius, radius, radius, radius, 0f, 0f, 0f, 0f };

        return outerRadii;
    }

    @Override
    public Shape getViewShape()
    {
        int radius = StyleFactory.cornerRadius;
        return new RoundRectShape(
                new float[]
                { radius, radius, radius, radius, 0f, 0f, 0f, 0f }, null, null);
    }

}
