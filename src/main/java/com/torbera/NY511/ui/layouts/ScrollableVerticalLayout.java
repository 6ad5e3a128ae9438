/*
 * A vertical ScrollView that passes every add and remove to one inner VerticalLayout, because a
 * ScrollView takes a single direct child. The inner column fills the scroll view's width and grows
 * to the height of its content, which gives it room to scroll.
 */
package com.torbera.NY511.ui.layouts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.torbera.NY511.ui.activity.BaseActivity;

public class ScrollableVerticalLayout extends ScrollView
{

    public ScrollableVerticalLayout(BaseActivity activity)
    {
        super(activity);
        this.activity = activity;
        setScrollContainer(true);
        innerLayout = new VerticalLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        super.addView(innerLayout, layoutParams);
    }

    public void addView(View view)
    {
        innerLayout.addView(view);
    }

    public void addView(View view, ViewGroup.LayoutParams layoutparams)
    {
        innerLayout.addView(view, layoutparams);
    }

    public void removeAllViews()
    {
        // Only the inner column's children are cleared, so the inner layout stays attached and
        // later adds still reach it.
        innerLayout.removeAllViews();
    }

    protected BaseActivity activity;
    VerticalLayout innerLayout;
}
