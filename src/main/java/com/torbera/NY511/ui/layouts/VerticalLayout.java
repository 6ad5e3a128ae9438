/*
 * A LinearLayout that stacks its children in a column, giving them full parent width and content
 * height by default.
 */
package com.torbera.NY511.ui.layouts;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class VerticalLayout extends LinearLayout
{

    public VerticalLayout(Context activity)
    {
        super(activity);
        setOrientation(1);
    }

    protected LinearLayout.LayoutParams generateDefaultLayoutParams()
    {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    protected LinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutparams)
    {
        // A null argument gets the same match-width, wrap-height default as
        // generateDefaultLayoutParams instead of going to the superclass.
        if (layoutparams == null)
        {
            LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(-1, -2);
            return defaultParams;
        }
        else
        {
            return super.generateLayoutParams(layoutparams);
        }
    }
}
