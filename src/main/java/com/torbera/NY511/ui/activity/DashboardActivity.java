/*
 * A list screen whose root view is a DashboardView built from the inherited screen config, with no
 * context menu entries.
 */
package com.torbera.NY511.ui.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import com.torbera.NY511.ui.views.DashboardView;

public class DashboardActivity extends ListActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public DashboardView create(int initialViewID)
    {
        // screenConfig is inherited from ListActivity, and the initial view ID is handed to the
        // view unchanged.
        return new DashboardView(this, screenConfig, initialViewID);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// the dashboard has no context menu
    }
}
