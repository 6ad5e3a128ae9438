package com.torbera.NY511.ui.layouts;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class ScrollableHorizontalLayout extends HorizontalScrollView
{

    public ScrollableHorizontalLayout(Context activity)
    {
        super(activity);
        setScrollContainer(true);
        innerLayout = new HorizontalLayout(activity);
        // A HorizontalScrollView takes only one direct child, so every added view goes into this
        // inner layout.
        super.addView(innerLayout);
    }

    public void addView(View view)
    {
        // -1, -2: match the parent's width and wrap the content's height.
        innerLayout.addView(view, new FrameLayout.LayoutParams(-1, -2));
    }

    public void addView(View view, FrameLayout.LayoutParams layoutparams)
    {
        innerLayout.addView(view, layoutparams);
    }

    HorizontalLayout innerLayout;
}
