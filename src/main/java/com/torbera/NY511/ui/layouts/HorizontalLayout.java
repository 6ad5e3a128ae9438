/*
 * A LinearLayout that lays its children out in a row; a view added without parameters is sized to
 * its content both ways.
 */
package com.torbera.NY511.ui.layouts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class HorizontalLayout extends LinearLayout
{

    public HorizontalLayout(Context activity)
    {
        super(activity);
        setOrientation(0);
    }

    public void addView(View view)
    {
        addView(view, new LinearLayout.LayoutParams(-2, -2));
    }
}
