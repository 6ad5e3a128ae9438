/*
 * Serves as a minimal BaseView for the splash screen. It leaves out the banner, the title and all
 * content views, and it shows a configuring progress message once preparation finishes. Its only
 * visual step is the splash background image, which goes on the parent view when this view is
 * attached and on the view itself otherwise. dispose clears the activity reference before the
 * BaseView teardown.
 */
package com.torbera.NY511.ui.views;

import android.view.View;
import android.view.ViewParent;

import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.ImageProperty;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.activity.SplashActivity;

/**
 * This BaseView is a simple view to override the normal views. It is simply the
 * base view and can be used from numerous activities but its for the splash
 * screen.
 */
public class SplashView extends BaseView
{
	// --------------------------------------------------------------------------------------------------------------------
	// CLASS MEMBERS
	// --------------------------------------------------------------------------------------------------------------------
	SplashActivity activity;

	// --------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	// --------------------------------------------------------------------------------------------------------------------
	public SplashView(SplashActivity activity)
	{
		super(activity);
		this.activity = activity;
	}

	public synchronized void dispose()
	{
		// The flag is set and the activity reference is dropped before the base class disposes.
		isDisposed = true;
		activity = null;
		super.dispose();
	}

	protected synchronized void addContentView()
	{}

	@Override
	protected IContentView createContentView(ViewConfig viewConfig)
	{
		// No content views exist on the splash screen, so every config yields null.
		return null;
	}

	@Override
	protected void addBannerView()
	{
		// No op
	}

	@Override
	protected void addTitleView()
	{
		// No op
	}

	@Override
	protected void setBackgroundAndStyle()
	{
		// The view's own background is cleared first, so that a parent-applied splash image is not
		// covered.
		setBackgroundResource(0);
		int splashBackgroundID = ImageProperty.getImageProperty(Enums.EImagePropertyType.SPLASH_BACKGROUND);

		// An image ID of 0 or less means that no splash background is configured, and the
		// backgrounds stay cleared.
		if (splashBackgroundID > 0)
		{
			ViewParent parentView = this.getParent();

			if (parentView != null)
			{
				((View) parentView).setBackgroundResource(splashBackgroundID);
			}
			else
			{
				this.setBackgroundResource(splashBackgroundID);
			}
		}
	}

	// --------------------------------------------------------------------------------------------------------------------
	// CREATE METHOD
	// --------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPrepareFinish()
	{
		// Uses the activity's configuring_app string as the progress text.
		showProgressMessage(activity.getString(R.string.configuring_app));
	}

	public void updateData(DataTable currentDataTable)
	{}

	public View getFocusChild()
	{
		return null;
	}
}
