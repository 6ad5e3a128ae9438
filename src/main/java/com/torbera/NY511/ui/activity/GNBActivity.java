package com.torbera.NY511.ui.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.GNBConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class GNBActivity extends ActivityGroup
{
	protected int orientation = Configuration.ORIENTATION_UNDEFINED;
	protected int screenLayout = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	

	/**************************************************************
	 * The tab host holding one tab for each configured GNB item,
	 * plus the dummy tab mentioned below.
	 **************************************************************/

	private DynamicTabHost tabHost;
	private TabWidget tabWidget;

	private HorizontalScrollView scrollView;
	private FrameLayout frameLayout;
	private Bitmap selectionBitmap;
	private BitmapDrawable selectionBackground;
	private int[] contentAuthScreens;

	/**************************************************************
	 * This is used to fine tune the tab widget.
	 **************************************************************/

	private boolean isWideEnough = false;
	private int remainingWidth = 0;
	private int visibleTabCount = 0;
	private int separatorSize = 1;
	private int buttonPadding = 0;
	private int minimumWidth = 0;

	/**************************************************************
	 * This list has one string for each tab that gets added
	 * (not including the dummy tab at index 0).
	 **************************************************************/

	private ArrayList<String> tabTags = new ArrayList<String>();

	/**************************************************************
	 * These are used to support the idea of root breadcrumbs,
	 * which is when one GNB tab is viewed, and then user switches
	 * to another GNB tab, we want to discard the child screens
	 * of the one being hidden, so that if we come back to it
	 * we will not see any of the child screens on which we were
	 * navigating before.
	 **************************************************************/

	private boolean loading;
	private BaseActivity lastShownActivity = null;
	private String lastViewedGNBTabTag;
	private Hashtable<String, Intent> gnbIntents = new Hashtable<String, Intent>();
	private Hashtable<String, GNBConfig> gnbConfigTable = new Hashtable<String, GNBConfig>();

	/**************************************************************
	 * This method is called when GNBActivity is created.
	 **************************************************************/
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		BaseActivity currActivity = ScreenFlowManager.getInstance().getCurrentActivity();	    
		
		//only calling init if there is no current activity yet
		if(currActivity == null) 
		{
			AppController controller = AppController.getInstance();
		    controller.init(this.getApplicationContext());
		}

		//the process was restarted, so go back to the login screen
		if (savedInstanceState != null && currActivity == null)
		{
			PyxisLog.i("Pyxis", "Process restarted!");
			boolean crashed = false;

			//look for a pref item to read if the app crashed or not
			AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");
			String crashedStr = prefStore.getPreference("AppCrashed", String.valueOf(false));
			// The crash flag is removed as soon as it is read, so it only affects the first login
			// after the restart.
			prefStore.removePreference("AppCrashed");

			crashed = Utilities.BooleanValue(crashedStr);
			LoginActivity.setCrashed(crashed);
			//in addition to restarting AppController, we need to transfer back to LoginActivity
			PyxisLog.i("Pyxis", "Switching to Login Activity...");
			Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
			 // clear the activity stack
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}

		
		ScreenFlowManager.getInstance().setGNBActivity(this);
		
		int minWidth = Utilities.getScaledPixels(DBConfig.getInstance().getAppPropertyInt(AppProperty.GRAPHICAL_NAV_BAR_MINIMUM_WIDTH));
		// Tabs are never narrower than 20 scaled pixels, whatever app property 33 says.
		minimumWidth = Math.max(minWidth, Utilities.getScaledPixels(20.0F));
		buttonPadding = Utilities.getScaledPixels(5.0F);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		createTabIntents();
		addTabHost();
		createSelectionImage();

		// The loading flag makes DynamicTabHost.setCurrentTab ignore the selections TabHost makes
		// while tabs are being added.
		loading = true;
		addTabs();
		loading = false;

		Bundle extras = getIntent().getExtras();

		int screenID = extras.getInt("ScreenID");
		int viewID = extras.getInt("ViewID");
		

		showStartupScreen(screenID, viewID);
		
		// Measure the tab host, but don't layout yet.
		scrollView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		//show or hide the tab host according to the setting of this screen
		setScreenTabHostVisibility(screenID);
	}

	@Override
	protected void onDestroy()
	{
		PyxisLog.d("PyxisScreens", "*** Destroying GNB Activity. ***");
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		PyxisLog.d("PyxisScreens", "*** Finishing GNB Activity. ***");
		super.finish();
	}
	
	private void createSelectionImage()
	{
		if (DBConfig.getInstance().getAppPropertyBoolean(AppProperty.GRAPHICAL_NAV_SHOW_SELECTION_BACKGROUND) == true)
		{
			selectionBitmap = DBConfig.getInstance().getConvertedImageConfig("GraphicalNavSelectionConfig", getResources().getConfiguration().orientation);
			
			// The selection image is only used when it is larger than 2 pixels in both directions.
			if (selectionBitmap != null && selectionBitmap.getWidth() > 2 && selectionBitmap.getHeight() > 2)
			{
				// Create the stretchable image that can be used for all of the buttons.
				selectionBackground = new BitmapDrawable(AppController.getAppContext().getResources(), selectionBitmap);
			}
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Device device = Device.getInstance();
		// Display metrics are refreshed first because ensureTabWidth reads the screen width from
		// Device.
		device.initializeDisplayMetrics(getApplicationContext());

		boolean relayout = false;
		
		// The fields start as UNDEFINED, so the first configuration change always lays the tabs
		// out again.
		if (orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
			relayout = true;
		}

		if (screenLayout != newConfig.screenLayout)
		{
			screenLayout = newConfig.screenLayout;
			relayout = true;
		}
			
		if(relayout)
		{
			PyxisLog.d("Pyxis", "Graphical Nav Bar onDisplayChanged");

			ensureTabWidth();
			growTabsToFit();

			// growTabsToFit only edits layout params, so a new layout pass has to be requested.
			tabWidget.requestLayout();
			tabWidget.invalidate();
		}
	}

	private void showStartupScreen(int screenID, int viewID)
	{
		//select the startup screen
		setSelected(null, screenID, viewID, 0, false, false, null);

		String screenTag = createGNBTag(screenID, viewID, 0);

		//add the ScreenIDs of this startup screen to the back stack.
		LocalActivityManager localActivityManager = getLocalActivityManager();
		BaseActivity startUpActivity = (BaseActivity)localActivityManager.getActivity(screenTag);
		
		ScreenFlowManager.getInstance().addToBackStack(startUpActivity);

		PyxisLog.d("PyxisBackstack", "Adding the start up screen to the back stack. ScreenID: " + 
			screenID + " ViewID: " + viewID);
	}
	
	public void addTabHost()
	{
		tabHost = new DynamicTabHost(this);
		// TabHost.setup() looks its children up by these framework ids, so the ids must be set
		// before setup is called.
		tabHost.setId(android.R.id.tabhost);
		tabHost.setMeasureAllChildren(true);
		tabHost.setOnTabChangedListener(
			new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					LocalActivityManager localActivityManager = getLocalActivityManager();
					BaseActivity baseActivity = (BaseActivity)localActivityManager.getActivity(tabId);

					ScreenFlowManager.dismissSoftKeyboardSafely(GNBActivity.this);

					if (gnbConfigTable.size() > 0 && gnbContainsTag(tabId) == true)
					{
						//navigating to a different root
						PyxisLog.i("Pyxis", "Navigating to a different GNB tab!");
						PyxisLog.i("Pyxis", "Pruning the backstack down to " + lastViewedGNBTabTag + " and then navigating to " + tabId);
	
						//when no root has been viewed yet, force the last shown activity onto the back stack
						if (lastViewedGNBTabTag == null)
							ScreenFlowManager.getInstance().addToBackStack(lastShownActivity);

						//prune the back stack to focus on the newly selected tab
						ScreenFlowManager.getInstance().pruneBackStackFromScreen(lastViewedGNBTabTag, false);

						//let the activity of the new tab react to a configuration change
						baseActivity.checkConfigurationChanged();
						
						//if over the new tab, we are on a screen that is not suppose to have a tab host on it we should hide it
						setScreenTabHostVisibility(baseActivity.getScreenConfig().getID());
						
						if(baseActivity != null)
						{
							if(baseActivity.isFinishedFromBackstack())
								PyxisLog.d("Pyxis", "Activity finished from back stack");

							lastViewedGNBTabTag = tabId;
						}
					}

					//update the activity tag to the tag of the selected tab
					baseActivity.setActivityTag(tabId);

					//if we arrived here, then we know this tab has been created and added to the GNB.
					if(lastViewedGNBTabTag == null)
						lastShownActivity = baseActivity;
				}

			});

		tabWidget = tabHost.getTabWidget();
		
		if (tabWidget == null)
			tabWidget = new TabWidget(this);

		tabWidget.setId(android.R.id.tabs);

		// The tab widget sits in a horizontal scroll view so tabs that together exceed the screen
		// width can be scrolled.
		scrollView = new HorizontalScrollView(this);
		scrollView.setScrollbarFadingEnabled(true);
		scrollView.addView(tabWidget, new FrameLayout.LayoutParams(
			 ViewGroup.LayoutParams.MATCH_PARENT,
			 ViewGroup.LayoutParams.WRAP_CONTENT));

		frameLayout = tabHost.getTabContentView();
		
		if(frameLayout == null) 
			frameLayout = new FrameLayout(this);

		frameLayout.setId(android.R.id.tabcontent);
		
		
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
			 ViewGroup.LayoutParams.MATCH_PARENT,
			 ViewGroup.LayoutParams.MATCH_PARENT);

		tabHost.addView(frameLayout, frameParams);

		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
			 ViewGroup.LayoutParams.MATCH_PARENT,
			 ViewGroup.LayoutParams.WRAP_CONTENT,
			 Gravity.BOTTOM);

		// The bar sits at the bottom of the same frame as the content. setTabVisibility gives the
		// content a bottom margin so the bar does not cover it.
		tabHost.addView(scrollView, scrollParams);
		// Passing the local activity manager lets tab specs use intents as their content.
		tabHost.setup(getLocalActivityManager());

		StyleFactory.setBackgroundStyle(tabHost, 0, 0, 0, true);

		setContentView(tabHost, new FrameLayout.LayoutParams(
			 ViewGroup.LayoutParams.MATCH_PARENT,
			 ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**************************************************************
	 * Measures the visible tabs and checks whether together they
	 * fill the screen width; if not, keeps the remaining width.
	 **************************************************************/

	protected void ensureTabWidth()
	{
		// This sums each visible tab's natural width plus a 1 px separator and stops once the
		// screen width is reached. Example: a 480 px screen with three 100 px tabs gives a total
		// of 303 and a remaining width of 177.
		isWideEnough = false;

		int totalWidth = 0;

		int screenWidth = getWidth();
		
		int size = tabWidget.getTabCount();

		for (int i = 0; i < size; ++i)
		{
			View v = tabWidget.getChildTabViewAt(i);

			if(!(v instanceof TextViewTab) || (v.getVisibility() == View.GONE))
				continue;

			TextViewTab tab = (TextViewTab)v;
			tab.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			
		
			int currentWidth = tab.getMeasuredWidth();

			totalWidth += currentWidth;

			// Add in a separator size.

			totalWidth += separatorSize;

			if (totalWidth >= screenWidth)
			{
				isWideEnough = true;
				break;
			}
		}

		if (isWideEnough == false)
			remainingWidth = screenWidth - totalWidth;
	}
	
	protected void growTabsToFit()
	{
		int width = 0;

		// The spare width is split evenly over the root tab count, and the remainder is dropped.
		// In the example above, 177 / 3 = 59, so each tab becomes 159 px wide.
		if (isWideEnough == false && visibleTabCount > 0)
			width = remainingWidth / visibleTabCount;

		int size = tabWidget.getTabCount();

		for (int i = 0; i < size; ++i)
		{
			View v = tabWidget.getChildTabViewAt(i);

			if(!(v instanceof TextViewTab) || (v.getVisibility() == View.GONE))
				continue;

			TextViewTab tab = (TextViewTab)v;
			ViewGroup.LayoutParams params = tab.getLayoutParams();

			if (isWideEnough == true)
			{
				// Once the tabs fill the screen, each tab simply takes MATCH_PARENT.
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			else
			{				
				params.width = tab.getMeasuredWidth() + width;
			}
		}
	}

	// This method creates the tab intents for each graphical nav item that is defined
	// in the database.
	private void createTabIntents()
	{
		ArrayConfigCollection<GNBConfig> allGNBConfig = DBConfig.getInstance().getGNBConfig();
		// The array holds one slot per configured item, but only accepted items take a slot.
		// Unused trailing slots stay 0.
		contentAuthScreens = new int[allGNBConfig.size()];

		int position = 0;
		Iterator<GNBConfig> gnbIter = allGNBConfig.iterator();
		
		while (gnbIter.hasNext())
		{
			GNBConfig gnbConfig = gnbIter.next();
			Intent i = null;
			ScreenAndView target;
			
			try
			{
				target = new ScreenAndView(gnbConfig.getScreenID(), gnbConfig.getViewID());
			}
			catch (InvalidParameterException e)
			{
				continue;
			}
			
			if(DBConfig.getInstance().isPackagedConfig() == true)
			{
				//If the user does not belong to a group or this screen does not belong to a group(for example the home screen) skip this screen
				if(User.Current().getUserGroupID() == null || target.getScreen().getUserGroupID() == null || User.Current().getUserGroupID().compareTo(target.getScreen().getUserGroupID()) != 0)
					continue;
			}
			
			//adding to recent menu stack if appropriate
			Hashtable<String, String> extras = new Hashtable<String, String>();
			if(target.getScreen().shouldAddToRecentStack())
			{
				// The recent menu icon is the unselected icon, falling back to the selected one,
				// sent base64 encoded.
				byte[] icon = gnbConfig.getUnselectedIcon();
				if(icon == null)
				{
					icon = gnbConfig.getSelectedIcon();
				}
				if(icon != null)
				{
					String base64GnbIcon = Utilities.toBase64String(icon);;
					extras.put("com.torbera.NY511.extra.MenuIcon", base64GnbIcon);
				}
			}

			if (target == null)
			{
				//a null screen config means create the intent for a dashboard screen.
				i = ScreenFlowManager.getInstance().createDashboardIntent();
			}
			else
			{
				//or, it can mean create the intent for an initial screen.
				try
				{
					i = ScreenFlowManager.getInstance().createIntent(target.getScreen().getID(), target.getView().getID(), extras, null, null);
				}
				catch (BadConfigException e)
				{
					PyxisLog.e("Pyxis", target.getScreen().toString() + " is not supported on Android; removing it from the GNB.");
					
				}
			}

			if (i != null)
			{
				//this means the intent is good to use.
				String tag = createGNBTag(target.getScreen().getID(), target.getView().getID(), 0);
				tabTags.add(tag);
				gnbIntents.put(tag, i);
				gnbConfigTable.put(tag,  gnbConfig);

				// Maintain the content authorization screen ID if one is defined.
				int authScreenID = target.getScreen().getAuthenticationScreenID();
				
				
				// An auth screen ID of 10 or more counts as defined. Lower values are stored as 0.
				if (authScreenID >= 10)
					contentAuthScreens[position] = authScreenID;
				else
					contentAuthScreens[position] = 0;

				// position only advances for accepted items, which keeps this array aligned with
				// tabTags.
				position++;
			}
		}

		visibleTabCount = gnbConfigTable.size();
	}
	public void addTabs()
	{
		//Always add a blank tab into slot 0.  Do not count this
		//dummy tab when computing the size of the tab!

		TabHost.TabSpec spec = tabHost.newTabSpec("0,0,0");
		Intent intent = null;
		spec.setContent(intent);

		View tabView = new View(this);
		tabView.setVisibility(View.GONE);
		spec.setIndicator(tabView);
		tabHost.addTab(spec);

		Iterator<String> tagIter = tabTags.iterator();
		while (tagIter.hasNext() == true)
		{
			String tag = tagIter.next();
			GNBConfig config = gnbConfigTable.get(tag);
			Intent i = gnbIntents.get(tag);
			addTab(i, config.getDisplayName(), config.getUnselectedIcon(), config.getSelectedIcon(), true, tag);
		}

		// Make sure we fit in the width of the screen with all of the tabs.

		ensureTabWidth();
		growTabsToFit();
	}

	public void addTab(Integer screenID,
                        Integer viewID,
                        int dataRowID,
                        String displayName,
                        byte[] unselectedIcon, byte[] selectedIcon,
                        boolean isVisible,
                        Hashtable<String, String> extras,
                        HashMap<String, String> findParameters,
                        ContextValues previousContextValues)
	{
		Intent i = null;

		if (screenID == null)
		{
			//a null screen config means create the intent for a dashboard screen.
			i = ScreenFlowManager.getInstance().createDashboardIntent();
		}
		else
		{
			//or, it can mean create the intent for an initial screen.
			i = ScreenFlowManager.getInstance().createIntent(screenID, viewID, extras, findParameters, previousContextValues);
		}

		String tag = createGNBTag(screenID, viewID, dataRowID);
		// Only visible tabs keep their intent in gnbIntents for later re-creation.
		if (isVisible == true)
			gnbIntents.put(tag, i);

		addTab(i, displayName, unselectedIcon, selectedIcon, isVisible, tag);
	}

	public void addTab(Intent intent,
                       String displayName,
                       byte[] unselectedIcon,
                       byte[] selectedIcon,
                       boolean isVisible,
                       String tagName)
	{
		// A null intent adds no tab at all.
		if (intent != null)
		{
			TabHost.TabSpec spec = tabHost.newTabSpec(tagName);
			spec.setContent(intent);
	
			if (isVisible == true)
			{
	            TextViewTab textView = null;
				textView = new TextViewTab(this);
				textView.setText(displayName);
				textView.setGravity(Gravity.CENTER);

				StateListDrawable stateDrawable = new StateListDrawable();

				int state_focused = android.R.attr.state_focused;
				int state_selected = android.R.attr.state_selected;
				int state_pressed = android.R.attr.state_pressed;
				
				//Create the different colored rectangles for the tabs
				ShapeDrawable unselectedShape = new ShapeDrawable(new RectShape());
				Paint unselectedPaint = unselectedShape.getPaint();
				unselectedPaint.setColor(Color.DKGRAY);

				ShapeDrawable selectedShape = new ShapeDrawable(new RectShape());
				Paint selectedPaint = selectedShape.getPaint();
				selectedPaint.setColor(Color.LTGRAY);
				
				ShapeDrawable hoveredShape = new ShapeDrawable(new RectShape());
				Paint hoveredPaint = hoveredShape.getPaint();
				hoveredPaint.setColor(Color.parseColor("#ff8100"));
				
				//Add states to the unselectedShape
				
				stateDrawable.addState(new int[] { state_selected, -state_pressed, -state_focused }, selectedShape);
				stateDrawable.addState(new int[] { state_selected, state_pressed, state_focused }, hoveredShape);
				stateDrawable.addState(new int[] { state_selected, -state_pressed, -state_focused }, hoveredShape);
				stateDrawable.addState(new int[] { state_selected, state_pressed, -state_focused }, hoveredShape);
				stateDrawable.addState(new int[] { state_selected, -state_pressed, state_focused }, hoveredShape);
				stateDrawable.addState(new int[] { -state_selected, state_pressed, -state_focused }, hoveredShape);
				stateDrawable.addState(new int[] { -state_selected, state_pressed, state_focused }, hoveredShape);
				stateDrawable.addState(new int[] { -state_selected, -state_pressed, state_focused }, hoveredShape);
				stateDrawable.addState(new int[] { -state_selected, -state_pressed, -state_focused }, unselectedShape);


				textView.setBackgroundDrawable(stateDrawable);
				
				StateListDrawable imgStateDrawable = new StateListDrawable();

				// May be null.
				Drawable unselectedDrawable = null;
				// May be null.
				Drawable selectedDrawable = null;
				
				int unselectedHeight = 0;
				int unselectedWidth = 0;
				int selectedHeight = 0;
				int selectedWidth = 0;
				
				Bitmap unselectedBitmap = null;
				Bitmap selectedBitmap = null;

				//Create the bitmap for the unselected Drawable
				if (unselectedIcon != null && unselectedIcon.length > 0)
				{
					unselectedBitmap = BitmapFactory.decodeByteArray(unselectedIcon, 0, unselectedIcon.length, null);
					unselectedHeight = unselectedBitmap.getHeight();
					unselectedWidth = unselectedBitmap.getWidth();
					unselectedDrawable = new BitmapDrawable(AppController.getAppContext().getResources(), unselectedBitmap);
				}
				else
				{
					unselectedDrawable = getResources().getDrawable(R.drawable.default_gnb_unselected_icon);
					unselectedHeight = unselectedDrawable.getMinimumHeight();
					unselectedWidth = unselectedDrawable.getMinimumWidth();
				}

				if (unselectedDrawable != null)
				{
					imgStateDrawable.addState(new int[] { -state_selected }, unselectedDrawable);
					textView.setUnselectedMeasurements(unselectedHeight, unselectedWidth);
				}

				//Create the bitmap for the seleced Drawable
				if (selectedIcon != null && selectedIcon.length > 0)
				{
					selectedBitmap = BitmapFactory.decodeByteArray(selectedIcon, 0, selectedIcon.length, null);
					selectedHeight = selectedBitmap.getHeight();
					selectedWidth = selectedBitmap.getWidth();
					selectedDrawable = new BitmapDrawable(selectedBitmap);
				}
				else
				{
					selectedDrawable = getResources().getDrawable(R.drawable.default_gnb_selected_icon);
					selectedHeight = selectedDrawable.getMinimumHeight();
					selectedWidth = selectedDrawable.getMinimumWidth();
				}

				if (selectedDrawable != null)
				{
					if (selectionBitmap != null && selectionBackground != null)
					{
						LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { selectionBackground, selectedDrawable });

						// With a selection background, the selected size grows to cover both the
						// background and the icon.
						selectedHeight = Math.max(selectionBitmap.getHeight(), selectedHeight);
						selectedWidth = Math.max(selectionBitmap.getWidth(), selectedWidth);

						layerDrawable.setBounds(0, 0, selectedWidth, selectedHeight);
						imgStateDrawable.addState(new int[] { state_selected }, layerDrawable);
					}
					else
						imgStateDrawable.addState(new int[] { state_selected }, selectedDrawable);

					textView.setSelectedMeasurements(selectedHeight, selectedWidth);
				}
				
				if (unselectedDrawable != null || selectedDrawable != null)
				{
					// The compound drawable is sized to the larger of the two icons in each
					// direction.
					int height = Math.max(unselectedHeight, selectedHeight);
					int width = Math.max(unselectedWidth, selectedWidth);
					imgStateDrawable.setBounds(0, 0, width, height);
					textView.setCompoundDrawables(null, imgStateDrawable, null, null);
					textView.setDrawable(imgStateDrawable);
				}

				int topBottomPadding = Utilities.getScaledPixels(3.0F);
				textView.setPadding(buttonPadding, topBottomPadding, buttonPadding, topBottomPadding);
				textView.setMinimumWidth(minimumWidth);

				LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
					 ViewGroup.LayoutParams.MATCH_PARENT,
					 ViewGroup.LayoutParams.MATCH_PARENT);

				tabParams.rightMargin = separatorSize;

				textView.setLayoutParams(tabParams);
				spec.setIndicator(textView);
			}
			else
			{
				View emptyView = new View(this);
				emptyView.setVisibility(View.GONE);

				spec.setIndicator(emptyView);
			}

			// Tags already known, such as the roots listed by createTabIntents, are not added
			// twice, which keeps the tag list matched to tab indexes.
			if (tabTags.contains(tagName) == false)
				tabTags.add(tagName);

			tabHost.addTab(spec);
		}
	}

	public void setSelected(Intent intent, int dataRowID, boolean fromBackStack, boolean forceActivityRecreate, String activityTag)
	{
		int screenID, viewID;

		Bundle extras = intent.getExtras();

		screenID = extras.getInt("ScreenID");
		viewID = extras.getInt("ViewID");

		setSelected(intent, screenID, viewID, dataRowID, fromBackStack, forceActivityRecreate, activityTag);
	}

	public void setSelected(Intent intent, int screenID, int viewID, int dataRowID, boolean fromBackStack, boolean forceActivityRecreate, String activityTag)
	{
		int rvi_SelectedView = -1;
		
		// A view ID of 0 means the first view of the screen.
		if (viewID == 0)
		{
			//default to the first view of the screen
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);
			viewID = ((ViewConfig)screenConfig.getViews().getItemAt(0)).getID();
		}
		
		//the intent may request a specific view to be selected
		if (intent != null)
		{
			rvi_SelectedView = intent.getIntExtra("RVI_SELECTED_VIEW", -1);
		}
		
		PyxisLog.d("Pyxis", "selecting tab, screenID: " + screenID + ", viewID: " + viewID + ", dataRowID: " + dataRowID);
		String tag;
		if (activityTag != null && activityTag.length() > 0)
			tag = activityTag;
		else
			tag = createGNBTag(screenID, viewID, dataRowID);

		LocalActivityManager localActivityManager = getLocalActivityManager();
		
		//If the current activity and the requested activity are the same and are selected
		if(tag.equals(tabHost.getCurrentTabTag()))
		{
			if (forceActivityRecreate == false)
			{
				return; //no need to re-navigate.
			}
			else
			{
				BaseActivity existingActivity = (BaseActivity)localActivityManager.getActivity(tag);
	            if (existingActivity != null && existingActivity.isDisposed == false)
                { 
	            	existingActivity.onResume();
                } else {
                	PyxisLog.w("Pyxis", "Null or disposed activity in GNB set selected");
                }
			}
		}

		boolean containsActivity = tabTags.contains(tag);

		if (containsActivity == true)
		{
			//Update the flags if the tags are already there.
			BaseActivity existingActivity = (BaseActivity)localActivityManager.getActivity(tag);
			
			// An existing activity, a back stack return or a root tab is reused as it is. Only
			// then is a requested view switched in place and the request removed from the intent.
			if (!forceActivityRecreate && (existingActivity != null || fromBackStack == true || gnbContainsTag(tag) == true))
			{
				if(existingActivity != null)
				{
					existingActivity.checkConfigurationChanged();
					
					if (rvi_SelectedView != -1 && 
						rvi_SelectedView != existingActivity.baseView.getCurrentViewID())
					{
						existingActivity.baseView.switchView(rvi_SelectedView);
						intent.removeExtra("RVI_SELECTED_VIEW");
					}
				}
			}
			else
			{
				//then this is a new intent, so update the flags
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			// A cleared tab gets its content back before it is selected, from the live activity's
			// intent or else the given one.
			if (tabHost.isTabCleared(tag))
			{
				Intent i;
				
				if (existingActivity != null)
				{
					i = existingActivity.getIntent();
				}
				else
				{
					i = intent;
				}
				
				if (i != null)
					reInitTabSpec(tag, i);
				else
					PyxisLog.e("Pyxis", String.format("We are navigating to an invisible GNB Tab with no content.  This will crash the application. Tag = %s", tag));
			}

			// The requested view is also stored on the root's saved intent, so a recreated root
			// opens on that view.
			if (rvi_SelectedView != -1 &&
				gnbIntents.containsKey(tag))
			{
				Intent intentToUpdate = gnbIntents.get(tag);
				intentToUpdate.putExtra("RVI_SELECTED_VIEW", rvi_SelectedView);
			}

			tabHost.setCurrentTabByTag(tag);
		}
		else
		{				
			if (intent == null)
			{
				addTab(screenID,
                       viewID,
                       dataRowID,
                       null,	//displayName
                       null,	//unselectedIcon
                       null,	//selectedIcon
                       false,	//visible
					   null,	//extras
                       null,	//findparameters
                       null);
			}
			else
			{
				// A screen not seen before first prunes the back stack down to the last root, then
				// gets an invisible tab of its own.
				ScreenFlowManager.getInstance().pruneBackStackFromScreen(lastViewedGNBTabTag, false);
				addTab(intent, null, null, null, false, tag);
			}

			tabHost.setCurrentTabByTag(tag);
		}
		
		// Want to hide the tab host depending on the setting for this screen
		setScreenTabHostVisibility(screenID);
	}

	private void reInitTabSpec(String tag, Intent i)
	{
		int flags = i.getFlags();
		flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Setting CLEAR_TOP without SINGLE_TOP makes the local activity manager start the tab's
		// activity afresh instead of handing the intent to an old instance.
		flags &= ~Intent.FLAG_ACTIVITY_SINGLE_TOP;
		
		i.setFlags(flags);
		tabHost.setTabSpecContent(tag, i);
	}

	private boolean gnbContainsTag(String tag)
	{
		return gnbConfigTable.containsKey(tag);
	}

	private boolean isGNBRoot(BaseActivity activity)
	{
		return gnbContainsTag(activity.getActivityTag());
	}

	private boolean isContentAuthTab(BaseActivity activity)
	{
		boolean found = false;

		String tag = activity.getActivityTag();
		String[] parts = tag.split(",");

		int screenID = -1;

		// An activity tag counts as a content auth tab only when it has three parts and its first
		// part equals one of the stored auth screen IDs.
		if (parts != null)
	    {
			if (parts.length == 3)
				screenID = Utilities.IntValue(parts[0]);
	    }

		for (int i = 0; i < contentAuthScreens.length; ++i)
		{
			if (contentAuthScreens[i] == screenID)
			{
				found = true;
				break;
			}
		}

		return found;
	}

	public void setScreenTabHostVisibility(int screenID)
	{
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);

		switch(screenConfig.getGraphicalNavBarMode())
		{
			case APPLICATION_SETTING:
			{
				setDefaultShowOrHide();
				break;
			}
			case ALWAYS_SHOW:
			{
				setTabVisibility(View.VISIBLE);
				break;
			}
			case NEVER_SHOW:
			{
				setTabVisibility(View.GONE);
				break;
			}
		}
	}
	
	public int getTabVisibility()
	{
		return scrollView.getVisibility();
	}
	
	public void setTabVisibility(int visibility)
	{
		//if the tab visibility is View.GONE there is no margin on the frame layout,
		//otherwise the margin is the height of the GNB
		((FrameLayout.LayoutParams)frameLayout.getLayoutParams()).bottomMargin =  (visibility == View.GONE)? 0 : scrollView.getMeasuredHeight();
		scrollView.setVisibility(visibility);
	}

	public void setDefaultShowOrHide()
	{
		// An app property 133 value of 0 hides the bar by default. Any other value shows it.
		int displayGNB = DBConfig.getInstance().getAppPropertyInt(AppProperty.GRAPHICAL_NAV_BAR_DISPLAY_MODE);
		if(displayGNB == 0)
			setTabVisibility(View.GONE);
		else
			setTabVisibility(View.VISIBLE);		
	}

	public int getWidth()
	{
		return Device.getInstance().getScreenWidth();
	}
	
	public ArrayList<String> getGNBRoots()
	{
		// This is the live list, not a copy, and it includes tags added for non-root screens.
		return tabTags;
	}
	
	public int getTabWidgetHeight()
	{
		return tabWidget == null ? 0 : Utilities.getRelativeLayoutHeight(tabWidget);
	}

	public boolean isGNBRotated()
	{		
		return (scrollView.getMeasuredWidth() == Device.getInstance().getScreenWidth());
	}

	public static String createGNBTag(int screenID, int viewID, int dataRowID)
	{
		return BaseActivity.createActivityTag(screenID, viewID, dataRowID);
	}

	@Override
	public void finishFromChild(Activity child)
	{
		BaseActivity baseActivity = (BaseActivity)child;
		String tag = baseActivity.getActivityTag();

		boolean isGNBTab = isGNBRoot(baseActivity);

		PyxisLog.d("PyxisBackstack", "FinishFromChild called for " + tag);

		boolean finishedFromBackstack = baseActivity.isFinishedFromBackstack();
		boolean isContentAuthTab = isContentAuthTab(baseActivity);

		// Root tabs, the startup screen and content auth tabs survive a normal finish and are only
		// destroyed when the back stack finished them. Every other tab is always destroyed.
		if (isGNBTab || baseActivity.isStartupScreen() ||
			isContentAuthTab)
		{
			if (baseActivity.isFinishedFromBackstack())
				destroyTab(baseActivity.getActivityTag());
			else
				ignoreFinish(baseActivity);
		}
		else
		{
			destroyTab(baseActivity.getActivityTag());
		}

		//If the BaseActivity was finished from back stack we do not want the GNB to finish
		//an activity because we did not finish that activity
		if(!finishedFromBackstack)
			ScreenFlowManager.getInstance().startLastActivity(baseActivity, true);
		else
			PyxisLog.d("PyxisBackstack", "GNB will not start the last activity b/c this activity was finished by the backstack: " + tag);
	}

	private void destroyTab(String tag)
	{
		PyxisLog.d("Pyxis", "Destroying tab: " + tag);
		// The spec content is cleared before the activity is destroyed. That marks the tag as
		// cleared, so a later selection calls reInitTabSpec instead of showing an empty tab.
		tabHost.clearTabSpec(tag);
		getLocalActivityManager().destroyActivity(tag, true);
	}

	private void ignoreFinish(BaseActivity baseActivity)
	{
		// Resetting both flags keeps the child usable, because its finish request was not
		// honoured.
		baseActivity.setPyxisFinishing(false);
		baseActivity.setFinishedFromBackstack(false);
	}

	private class TextViewTab extends StyledTextView
	{
		private StateListDrawable drawable;
		
		private int selectedHeight;
		private int selectedWidth;
		private int unselectedHeight;
		private int unselectedWidth;
		
		private int selectedTopOffset;
		private int selectedLeftOffset;
		private int unselectedTopOffset;
		private int unselectedLeftOffset;
		
		public TextViewTab(Context context)
		{
			super(context);
		}
		
		public void setUnselectedMeasurements(int height, int width)
		{
			unselectedHeight = height;
			unselectedWidth = width;
		}
		
		public void setSelectedMeasurements(int height, int width)
		{
			selectedHeight = height;
			selectedWidth = width;
		}
		
		public void setDrawable(StateListDrawable drawable)
		{
			this.drawable = drawable;
			
			// The smaller icon is centred inside the larger one, so only one offset per axis is
			// nonzero. Example: unselected 40 px tall and selected 30 px tall gives a
			// selectedTopOffset of 5. Both measurements must be set before this call.
			if(unselectedHeight == Math.max(unselectedHeight, selectedHeight))
				selectedTopOffset = (unselectedHeight - selectedHeight) / 2;
			else if (unselectedHeight != selectedHeight)
				unselectedTopOffset = (selectedHeight - unselectedHeight) / 2;
			
			if(unselectedWidth == Math.max(unselectedWidth, selectedWidth))
				selectedLeftOffset = (unselectedWidth - selectedWidth) / 2;
			else if (unselectedWidth != selectedWidth)
				unselectedLeftOffset = (selectedWidth - unselectedWidth) / 2;
			
			drawable.setBounds(unselectedLeftOffset, unselectedTopOffset, unselectedLeftOffset + unselectedWidth, unselectedTopOffset + unselectedHeight);
		}
		
		
		@Override
		public void drawableStateChanged()
		{			
			// Bounds are swapped before super so the redraw that follows uses the bounds for the
			// new state.
			if(drawable != null)
			{
				if(isSelected())
				{
					drawable.setBounds(selectedLeftOffset, selectedTopOffset, selectedLeftOffset + selectedWidth, selectedTopOffset + selectedHeight);
				}
				else
				{
					drawable.setBounds(unselectedLeftOffset, unselectedTopOffset, unselectedLeftOffset + unselectedWidth, unselectedTopOffset + unselectedHeight);
				}
			}
			
			super.drawableStateChanged();
		}
	
	}

	private class DynamicTabHost extends TabHost
	{
		/**
		 * Each tab spec is kept here in TabHost index order, dummy included, so specs can be found
		 * by tag or index.
		 */
		private ArrayList<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
		private ArrayList<String> mClearedTags = new ArrayList<String>();
		private boolean firstDraw = true;
		
		public DynamicTabHost(Context context)
		{
			super(context);
		}
		
		@Override
		public void setCurrentTab(int index)
		{
			// TabHost.addTab selects index 0 when the first tab is added. Ignoring index 0 and any
			// call made while addTabs runs keeps startup from opening a screen before
			// showStartupScreen picks one.
			if (index == 0 || loading == true)
				return;
			
			// Tab index 0 is the hidden dummy tab, so TabHost index n maps to tabTags entry n - 1.
			// Every tab added after the dummy also adds its tag to tabTags, which keeps the two in
			// step.
			String newTabId = tabTags.get(index - 1);
			
			LocalActivityManager localActivityManager = getLocalActivityManager();
			BaseActivity baseActivity = (BaseActivity)localActivityManager.getActivity(newTabId);

			TabSpec selectedTab = getTabSpecAt(index);
			if (selectedTab != null)
			{
				String tag = selectedTab.getTag();
				
				if (gnbContainsTag(tag) == true)
				{
					// contentAuthScreens and the first entries of tabTags are filled in the same
					// order by createTabIntents, so a root's position in tabTags is also its slot
					// here. Tags of other screens are only appended later, after the roots.
					int gnbPosition = tabTags.indexOf(tag);
					int authScreenID = contentAuthScreens[gnbPosition];

					// A protected root tab is not opened while its auth screen is missing from the
					// response cache. Either the login timeout is shown or the auth screen is
					// selected instead, and the requested index is dropped.
					if (authScreenID >= 10)
					{	
						if(DSResponseCacheManager.Instance().containsAuthScreen(authScreenID) == false)
						{						
							if (DBConfig.getInstance().getAppPropertyBoolean(AppProperty.SHOW_LOGIN_ON_CONTENT_AUTH_TIMEOUT) == true &&
								DSResponseCacheManager.Instance().containsAuthScreenWithOutUpdate(authScreenID) == true)
							{
								ScreenFlowManager.contentAuthTimeoutShowLogin(authScreenID);
								
								return;
							}
							else
							{
								if (DSResponseCacheManager.Instance().containsAuthScreen(authScreenID) == false)
									{
									PyxisLog.d("Pyxis", "resetting current tab at index: " + index);

									GNBConfig config = gnbConfigTable.get(tag);
									ScreenFlowManager.getInstance().prepareForContentAuthNavigation(new ScreenAndView(config.getScreenID(), config.getViewID()));

									Hashtable<String, String> extras = new Hashtable<String, String>();
									Intent i = ScreenFlowManager.getInstance().createIntent(authScreenID, 0, extras, null, null);
									
									//If we are supposed to clear the UI data on open then remove any protected screens from the back stack
									if(DBConfig.getInstance().getAppPropertyBoolean(AppProperty.CLEAR_CACHE_AUTH_LOGOUT) == true)
									{
										ScreenFlowManager.getInstance().removeProtectedScreens(authScreenID);
										i.putExtra("CLEAR_UI_DATA_ON_RESUME", true);
										// have any other existing content auth tabs clear their data
										if (ScreenFlowManager.getInstance() != null && ScreenFlowManager.getInstance().getGNBActivity() != null)
											ScreenFlowManager.getInstance().getGNBActivity().setClearUIExtraOnAllProtectedRoots();
									}
	
									// This selects the auth screen rather than the requested root,
									// so the early return below leaves the current tab unchanged.
									GNBActivity.this.setSelected(i, 0, false, false, null);
									
									return;
								}
							}
						}
					}
				}
			}
			
			PyxisLog.d("Pyxis", "Setting current tab at index: " + index);
			
			// Content views are removed before switching. The outgoing tab's async image controls
			// are reset, and the bounds check skips the dummy tab and indexes past tabTags.
			if (index != getCurrentTab()) {
				frameLayout.removeAllViews();
				int oldIndex = getCurrentTab();

				// Deactivate current tab.
				if (oldIndex > 0 && 
						oldIndex < (tabTags.size() + 1))
				{
					String oldTabId = tabTags.get(oldIndex - 1);
					BaseActivity oldActivity = (BaseActivity)localActivityManager.getActivity(oldTabId);
					
					if (oldActivity != null)
						oldActivity.resetAllAsyncImageControls();
				}
			}
			
			// If the activity is null and this is a GNB root then the activity is not visible
			//    and referenced in local activity manager.  This block of code make this 
			//    tab visible again if we navigate back to it
			if(baseActivity == null && gnbContainsTag(newTabId))
			{
				if (isTabCleared(newTabId) == true)
				{
					Intent gnbTabIntent = gnbIntents.get(newTabId);
								
					if (gnbTabIntent != null)
					{
						reInitTabSpec(newTabId, gnbTabIntent);
					}
				}
			}

			int oldIndex = getCurrentTab();
			super.setCurrentTab(index);

			int newIndex = getCurrentTab();

			if (oldIndex != newIndex &&
				baseActivity != null && 
				isGNBRoot(baseActivity) == true)
			{				
				// PYXIS_SUPPRESS_REFRESH is one-shot: it is read and then reset, so it suppresses
				// the root view refresh for a single tab switch only.
				boolean suppressRefresh = baseActivity.getIntent().getBooleanExtra("PYXIS_SUPPRESS_REFRESH", false);
				baseActivity.getIntent().putExtra("PYXIS_SUPPRESS_REFRESH", false);
			
				if (suppressRefresh == false)
				{
					// Pull the root view and call onViewSelectionChanged().
					BaseView baseView = baseActivity.getRootBaseView();

					if (baseView != null)
						baseView.onViewSelectionChanged(baseActivity.getCurrentViewID());
				}
			}
		}

		@Override
		public void  clearChildFocus(View child)
		{
			// Focus that leaves a child goes to the content frame.
			frameLayout.requestFocus();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			((FrameLayout.LayoutParams)frameLayout.getLayoutParams()).bottomMargin = (scrollView.getVisibility() == View.GONE)? 0: scrollView.getMeasuredHeight();
			
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			//Refresh the drawable state of the current tab on the first draw
			if(firstDraw)
			{
				// This runs once: the current tab's drawable state is refreshed so its selected
				// look shows on the first frame.
				firstDraw = false;
				View tabView = getCurrentTabView();
				if(tabView != null)
					tabView.refreshDrawableState();
			}			
			
			super.onDraw(canvas);
		}
		
		///TAB SPEC MANIPULATION CODE
		@Override
		public void addTab(TabSpec tabSpec)
		{
			super.addTab(tabSpec);
			mTabSpecs.add(tabSpec);
		}
		
		@Override
		public void clearAllTabs()
		{
			super.clearAllTabs();
			mTabSpecs.clear();
			mClearedTags.clear();
		}
		
		private TabSpec getTabSpecByTag(String tag)
		{
			TabSpec spec = null;
			
			for(int i = 0; i < mTabSpecs.size(); i++)
				if(mTabSpecs.get(i).getTag().equals(tag))
				{
					spec = mTabSpecs.get(i);
					break;
				}
			
			return spec;
		}
		
		public TabSpec getTabSpecAt(int index)
		{
			return (mTabSpecs.size() > index) ? mTabSpecs.get(index): null;
		}
		
		
		//Clears the content of a tab and remembers its tag as cleared
		public void clearTabSpec(String tag)
		{
			TabSpec spec = getTabSpecByTag(tag);
			
			if(spec != null)
			{
				Intent nullIntent = null;
				spec.setContent(nullIntent);
				// A cleared tag is recorded once. setTabSpecContent removes it again.
				if(!mClearedTags.contains(tag))
					mClearedTags.add(tag);
			}
			else
			{
				PyxisLog.e("Pyxis", String.format("Error: Unable to find tag %s.", tag));
			}	
		}
		
		public void setTabSpecContent(String tag, Intent intent)
		{
			TabSpec spec = getTabSpecByTag(tag);
			
			if(spec != null)
			{
				if(mClearedTags.contains(tag))
					mClearedTags.remove(tag);
				
				spec.setContent(intent);
			}
		}
		
		public boolean isTabCleared(String tag)
		{				
			return mClearedTags.contains(tag);
		}
	}
	
	public Hashtable<String, GNBConfig> getGNBConfigTable()
	{
		return gnbConfigTable;
	}
	
	public void setClearUIExtraOnAllProtectedRoots()
	{
		// This only marks the stored root intents, which are used when a cleared root tab is set
		// up again.
		Enumeration<String> e = gnbConfigTable.keys();
		// loop thru GNB config
		while (e.hasMoreElements())
		{
			
			String currentTag = e.nextElement();
			
			GNBConfig currentConfig = gnbConfigTable.get(currentTag);
			if (currentConfig != null)
			{
				Screen screenConfig = DBConfig.getInstance().getScreenConfig(currentConfig.getScreenID());
				if (screenConfig != null)
				{
					// if gnb config screen is protected
					if (screenConfig.getAuthenticationScreenID() >= 10)
					{
						// get the intent from gnbIntents hashtable
						Intent currentIntent = gnbIntents.get(currentTag);
						if (currentIntent != null)
							// add extra to it
							currentIntent.putExtra("CLEAR_UI_DATA_ON_RESUME", true);
						
					}
				}
			}
		}
	}
	
} // End of GNBActivity
