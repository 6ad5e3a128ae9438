/*
 * Records one visited screen and view as a cacheable, serializable entry holding the launching
 * intent (wrapped in PyxIntent), titles and last-access time. Its id, which is also the cache key,
 * joins the activity tag with the resolved screen and view IDs. Those IDs come from DBConfig by
 * name when a name is set, otherwise from the intent's ScreenID/ViewID string extras, and default
 * to -1. The Time field is transient, so the custom readObject/writeObject pair stores it as
 * milliseconds after the default fields.
 */
package com.torbera.NY511.localobjects;

import android.content.Intent;
import android.text.format.Time;

import com.torbera.NY511.cache.Cacheable;
import com.torbera.NY511.common.PyxIntent;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.util.mpTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RecentItem implements Cacheable, Serializable {
	
	private static final long serialVersionUID = -330255063178742039L;
	
	/**
	 * Extra key set to "true" on every stored intent, so a screen relaunched from this list can
	 * tell where it came from.
	 */
	public static final String recentItemKey = RecentItem.class.getPackage().getName() + ".fromRecentActivity";

	private String activityTag;
	private PyxIntent activityIntent;
	private String screenName;
	private String viewName;
	private String title;
	private transient Time lastAccessedTime;
	private String id;
	
	public RecentItem( String screenName, String viewName, Intent activityIntent, Time lastAccessedTime, String title, String activityTag )
	{
		this.activityTag = activityTag;
		this.lastAccessedTime = lastAccessedTime;
		// The extra is put on the caller's intent object itself before it is wrapped, so the
		// caller sees it too.
		activityIntent.putExtra(recentItemKey, "true");
		this.activityIntent = new PyxIntent( activityIntent );
		this.title = title;
		this.screenName = screenName;
		this.viewName = viewName;
		// Computed once, after activityIntent is assigned, because getScreenID/getViewID may read
		// its extras; for example tag "Map", screen 3 and view 7 give "Map-3-7".
		this.id = String.format("%s-%d-%d", activityTag, getScreenID(), getViewID());
	}
	
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Must read in the same order writeObject wrote: default fields first, then the
        // millisecond long.
        long lastAccessedMillis = ois.readLong();
        lastAccessedTime = new Time();
        lastAccessedTime.set(lastAccessedMillis);
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.defaultWriteObject();
        // Time is transient and not written by defaultWriteObject, so its milliseconds follow the
        // default fields.
        oos.writeLong(lastAccessedTime.toMillis(false));
    }

	public String getActivityTag() {
		return this.activityTag;
	}
	
	public String getSubTitle()
	{
		// Resolves the subtitle from the current configuration on each call, using the IDs
		// recomputed from name or extras.
		Screen screen = DBConfig.getInstance().getScreenConfig(this.getScreenID());
		ViewConfig view = screen.getView(this.getViewID());
		return view.getDisplayName();
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getIcon()
	{
		return this.activityIntent.getStringExtra("com.torbera.NY511.extra.MenuIcon");
	}
	
	public String getLastAccessedTimeString()
	{
		// Milliseconds are converted to GMT ticks and returned as a decimal string, which the
		// controller uses as a sortable access-date value.
		return Long.toString(mpTime.convertMillisecondsToTicksGMT(this.lastAccessedTime.toMillis(false)));
	}
	
	public Time getLastAccessedTime()
	{
		return this.lastAccessedTime;
	}
	
	public void setLastAccessedTime( Time lastAccessedTime )
	{
		this.lastAccessedTime = lastAccessedTime;
	}
	
	/**
	 * If the IDs resolved now differ from the ScreenID/ViewID extras, the wrapped intent is
	 * updated before the Android intent is returned, so relaunching targets the current
	 * configuration.
	 */
	public Intent getActivityIntent()
	{	if (!String.valueOf(getViewID()).equals(activityIntent.getStringExtra("ViewID")) ||
				!String.valueOf(getScreenID()).equals(activityIntent.getStringExtra("ScreenID")))
		{
			activityIntent.updateScreenAndViewID(getScreenID(), getViewID());
		}
		return this.activityIntent.getAndroidIntent();
	}
	
	public ScreenAndView getScreenAndView()
	{
		return new ScreenAndView( this.getScreenID(), this.getViewID());
	}
	
	public int getViewID()
	{
		// Stays -1 when there is neither a view name nor a non-empty ViewID extra.
		int viewID = -1;
		
		// A non-empty name takes priority over the intent extra and is looked up in the
		// configuration each time.
		if (this.viewName != null && this.viewName.length() > 0 )
		{
			viewID = DBConfig.getInstance().getViewIDByName( this.viewName );	
		}
		else
		{
			String viewIDStr = this.activityIntent.getStringExtra("ViewID");
			if (viewIDStr != null && viewIDStr.length() > 0)
			{
				// A non-numeric extra makes parseInt throw NumberFormatException.
				viewID = Integer.parseInt(viewIDStr);
			}
		}
			
		return viewID;
	}
	
	public int getScreenID()
	{
		int screenID = -1;
		if (this.screenName != null && this.screenName.length() > 0 )
		{
			screenID = DBConfig.getInstance().getScreenIDByName( this.screenName );	
		}
		else
		{
			String screenIDStr = this.activityIntent.getStringExtra("ScreenID");
			if ( screenIDStr != null && screenIDStr.length() > 0 )
			{
				screenID = Integer.parseInt(screenIDStr);
			}
		}

		return screenID;
	}
	
	@Override
	public String getCacheKey() {
		return this.id;
	}
	
	public String getID(){
		return id;
	}
	
}
