/*
 * Builds a DynamicTabHost that shows one content view for each ViewConfig of the owning BaseView,
 * takes its tab indicators from subclasses, and reports tab changes back to the BaseView. The
 * constructor runs addTabHost before addTabs, because addTabHost creates the host, the widget, the
 * subclass selector area and the content frame. addTabs then adds a hidden placeholder tab at
 * index 0 and one tab per view config, so tab index i maps to view config i - 1. Every switch goes
 * through DynamicTabHost.setCurrentTab, which can divert to authentication or let the BaseView
 * veto the switch before content is loaded. Indicator backgrounds and text colors come from
 * DBConfig app properties, and dispose drops the shared references.
 */
package com.torbera.NY511.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Manages the creation and user interaction with the tabs of a layout. Also
 * handles content loading.
 */
public abstract class SelectorView implements ISelectorView
{
	protected FrameLayout frameLayout;
	protected BaseView baseView;
	protected ListHeaderViewCollection headerView;
	/**
	 * Gates the tab-change listener: while false, the next onTabChanged call is swallowed and the
	 * listener sets the flag back to true.
	 */
	protected boolean notifyTabChanged = false;
	protected DynamicTabHost tabHost;
	protected ViewGroup selectorView;
	protected ViewGroup scrollView;
	/**
	 * Tag of the most recently reported tab, parsed to an int by the listener; for real tabs this
	 * is the view config ID.
	 */
	protected int currentViewID;
	protected TabWidget tabWidget;
	/**
	 * Set by dispose and checked in onMeasure, which must stop once frameLayout has been nulled.
	 */
	protected boolean isDisposed = false;
	protected BaseActivity activity;
	/**
	 * Recomputed on every measure pass as the frame's measured height minus the selector height.
	 */
	public int maximumHeight;

	// ----------------------------------------------------------------------------------
	@SuppressWarnings(
	{ "hiding" })
	public SelectorView(BaseActivity activity, BaseView baseView, ListHeaderViewCollection headerView)
	{
		// Notifications stay off while the tabs are built and are enabled only after every tab
		// exists.
		this.activity = activity;
		this.baseView = baseView;
		this.headerView = headerView;
		addTabHost();
		addTabs();
		notifyTabChanged = true;
	}

	// ----------------------------------------------------------------------------------
	public synchronized void dispose()
	{
		// Measure passes can still arrive after disposal, so the flag is set before the references
		// they would read are cleared.
		isDisposed = true;
		activity = null;
		baseView = null;

		if (tabHost != null)
		{
			// Clearing the backgrounds releases the drawables set by the style calls, along with
			// the references they hold.
			tabHost.setBackgroundDrawable(null);
		}

		tabHost = null;
		tabWidget = null;
		frameLayout = null;

		if (selectorView != null)
		{
			selectorView.setBackgroundDrawable(null);
		}

		selectorView = null;
	}

	// ----------------------------------------------------------------------------------
	public synchronized boolean isDisposed()
	{
		return isDisposed;
	}

	// ----------------------------------------------------------------------------------
	public void addTabHost()
	{
		// TabHost.setup() looks up its children by the android.R.id.tabhost, tabs and tabcontent
		// ids, so each view gets its id before setup() runs at the end of this method.
		final ViewGroup.LayoutParams paramsFill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		tabHost = new DynamicTabHost(activity);
		tabHost.setId(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// The tab tag is the view config ID, so parsing it gives the ID the BaseView
				// expects.
				currentViewID = Utilities.IntValue(tabId);

				if (notifyTabChanged)
				{
					// Async image controls are reset before the BaseView hears of the new
					// selection.
					baseView.resetAllAsyncImageControls();
					baseView.onViewSelectionChanged(currentViewID);
					System.gc();
				}
				else
				{
					// Consumes a one-shot suppression requested through setSelection(viewID,
					// false).
					notifyTabChanged = true;
				}
			}
		});

		if (baseView.host != null)
		{
			tabHost.setFocusable(false);
		}

		// If the host does not yet supply a widget, a new one is created so the tabs id can still
		// be assigned.
		tabWidget = tabHost.getTabWidget();

		if (tabWidget == null)
		{
			tabWidget = new TabWidget(activity);
		}

		tabWidget.setId(android.R.id.tabs);
		// The subclass builds selectorView here, and the style step that follows must run after it
		// because it styles that view.
		addSelectorView();
		addSelectorViewStyle();
		frameLayout = tabHost.getTabContentView();

		if (frameLayout == null)
		{
			frameLayout = new FrameLayout(activity);
		}

		frameLayout.setId(android.R.id.tabcontent);

		// With a header present, the selector is removed and re-added after the frame so that it
		// comes later in the host's child order, with a wrap-content height instead of filling the
		// host.
		if (headerView != null)
		{
			tabHost.removeView(selectorView);
			tabHost.addView(frameLayout, paramsFill);
			final ViewGroup.LayoutParams selectorParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tabHost.addView(selectorView, selectorParams);
		}
		else
		{
			tabHost.addView(frameLayout, paramsFill);
		}

		tabHost.setup();
		StyleFactory.setBackgroundStyle(tabHost, 0, 0, 0, true);
	}

	/**
	 * Sets the style of the scrollable tab area, if a style was specified in the
	 * DB.
	 */
	private void addSelectorViewStyle()
	{
		DBConfig dbConfig = DBConfig.getInstance();
		// A style ID of 0 means no selector style is configured, and the selector keeps its
		// default background.
		int viewSelectorStyleID = baseView.getScreenConfig().getViewSelectorStyleID();

		if (viewSelectorStyleID != 0)
		{
			StyleConfig styleConfig = dbConfig.getStyleConfig(viewSelectorStyleID);
			StyleFactory.setBackgroundStyle(selectorView, styleConfig.getBackgroundColor(), styleConfig.getBackgroundColor2(), 0, false);
		}
	}

	// ----------------------------------------------------------------------------------
	public void addTabs()
	{
		// Placeholder tab at index 0, which has a null Intent and a GONE indicator.
		// DynamicTabHost.setCurrentTab ignores index 0, so this tab is never shown, and every real
		// tab sits one index past its view config.
		TabHost.TabSpec spec = tabHost.newTabSpec("0,0,0");
		Intent intent = null;
		spec.setContent(intent);
		View tabView = new View(selectorView.getContext());
		tabView.setVisibility(View.GONE);
		spec.setIndicator(tabView);
		tabHost.addTab(spec);

		// Real tabs are added in getViewConfigs order, which is what keeps index - 1 lookups in
		// setCurrentTab pointing at the right config.
		for (ViewConfig viewConfig : baseView.getViewConfigs())
		{
			addTab(viewConfig);
		}
	}

	// ----------------------------------------------------------------------------------
	public void addTab(ViewConfig viewConfig)
	{
		// The tag is the view config ID as a string, and the listener, swapContent and
		// setSelection all rely on that format.
		TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(viewConfig.getID()));
		spec.setContent(new TabHost.TabContentFactory()
		{
			public View createTabContent(String tag)
			{
				// Content is created lazily when TabHost first needs it, by parsing the tag back
				// into a config ID.
				ViewConfig viewConfig = baseView.getViewConfig(Utilities.IntValue(tag));
				View dataView = baseView.newContentView(viewConfig);
				return dataView;
			}
		});

		// This local shadows the selectorView field and holds only this tab's indicator.
		View selectorView = createSelectorView(viewConfig);
		spec.setIndicator(selectorView);
		tabHost.addTab(spec);
	}

	// ----------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torbera.NY511.ui.views.ISelectorView#swapContent(int,
	 * com.torbera.NY511.ui.views.IContentView)
	 */
	@Override
	public void swapContent(int viewID, IContentView newContent)
	{
		if (newContent == null)
		{
			PyxisLog.e("Pyxis", "Unable to swap private content view reference; new content was null.");
			return;
		}

		// An unknown viewID makes indexOfTab return -1, for which getTabSpecAt returns null, so
		// the method logs and returns below.
		int index = tabHost.indexOfTab(String.valueOf(viewID));
		TabHost.TabSpec spec = tabHost.getTabSpecAt(index);

		if (spec == null)
		{
			PyxisLog.e("Pyxis", "Unable to swap private content view reference; could not find tab spec.");
			return;
		}

		try
		{
			View newView = newContent.getContentView();

			// The TabSpec instance internally holds an object that handles the "content"
			// of the tab. Change the
			// instance that this field points to.
			Field mContentStrategy = TabHost.TabSpec.class.getDeclaredField("mContentStrategy");
			mContentStrategy.setAccessible(true);
			Object strategy = mContentStrategy.get(spec);

			// The ContentStrategy holds the TabContent instance we are going to replace
			// with our view
			Field mTabContent = strategy.getClass().getDeclaredField("mTabContent");
			mTabContent.setAccessible(true);
			mTabContent.set(strategy, newView);

			// TabHost keeps its own reference to the displayed view, so for the visible tab that
			// reference is replaced too; otherwise the host would go on holding the old view.
			if (tabHost.getCurrentTab() == index)
			{
				// If the current tab is the same tab as this, change the tab host's reference
				// to the view.
				Field mCurrentView = TabHost.class.getDeclaredField("mCurrentView");
				mCurrentView.setAccessible(true);
				mCurrentView.set(tabHost, newView);
			}
		}
		catch (Exception e)
		{
			// Any reflection failure, such as a missing private field, is logged and the old
			// content stays in place.
			PyxisLog.e("Pyxis", "Unable to swap private content view reference", e);
		}
	}

	// ----------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torbera.NY511.ui.views.ISelectorView#setSelection(int, boolean)
	 */
	@Override
	public void setSelection(int viewID, boolean notifyTabChanged)
	{
		String tag = String.valueOf(viewID);

		// Re-selecting the current tab fires no change callback, so the flag is forced to true;
		// otherwise a false here would swallow a later, unrelated change.
		if (tag.equals(tabHost.getCurrentTabTag()))
		{
			this.notifyTabChanged = true;
		}
		else
		{
			// The caller's flag takes effect for the change callback that setCurrentTabByTag is
			// expected to trigger.
			this.notifyTabChanged = notifyTabChanged;
			tabHost.setCurrentTabByTag(tag);
		}
	}

	// ----------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbera.NY511.ui.views.ISelectorView#getTabControl()
	 */
	@Override
	public View getTabControl()
	{
		return tabHost;
	}

	// ----------------------------------------------------------------------------------
	/**
	 * This method associate a drawable to each possible state of a View.
	 * 
	 * @param stateDrawable
	 * @param selectedShape
	 * @param hoveredShape
	 * @param unselectedShape
	 */
	public void addDrawableStates(StateListDrawable stateDrawable, Drawable selectedShape, Drawable hoveredShape, Drawable unselectedShape)
	{
		// StateListDrawable uses the first entry whose state set matches, so the order of these
		// addState calls decides which drawable wins; a negative attribute means that state must
		// be absent.
		final int stateFocused = android.R.attr.state_focused;
		final int stateSelected = android.R.attr.state_selected;
		final int statePressed = android.R.attr.state_pressed;
		// single state rules
		stateDrawable.addState(new int[]
		{ stateSelected, -statePressed, -stateFocused }, selectedShape);
		stateDrawable.addState(new int[]
		{ stateSelected, statePressed, stateFocused }, hoveredShape);
		// combo rules
		stateDrawable.addState(new int[]
		{ stateSelected, -statePressed, -stateFocused }, hoveredShape);
		stateDrawable.addState(new int[]
		{ stateSelected, statePressed, -stateFocused }, hoveredShape);
		stateDrawable.addState(new int[]
		{ stateSelected, -statePressed, stateFocused }, hoveredShape);
		stateDrawable.addState(new int[]
		{ -stateSelected, statePressed, -stateFocused }, hoveredShape);
		stateDrawable.addState(new int[]
		{ -stateSelected, statePressed, stateFocused }, hoveredShape);
		stateDrawable.addState(new int[]
		{ -stateSelected, -statePressed, stateFocused }, hoveredShape);
		// default rules
		stateDrawable.addState(new int[]
		{ -stateSelected, -statePressed, -stateFocused }, unselectedShape);
	}

	// ----------------------------------------------------------------------------------
	/**
	 * This method associate a color to each possible state of the textView's text.
	 * 
	 * @param textView
	 */
	public void addTextStates(TextView textView)
	{
		// Same nine state sets and order as addDrawableStates, so the text colors follow the
		// indicator backgrounds; ColorStateList also picks the first matching row.
		final int stateFocused = android.R.attr.state_focused;
		final int stateSelected = android.R.attr.state_selected;
		final int statePressed = android.R.attr.state_pressed;
		DBConfig dbConfig = DBConfig.getInstance();
		int selectedColor = dbConfig.getAppPropertyInt(AppProperty.TAB_SELECTED_TEXT_COLOR);
		int hoverColor = dbConfig.getAppPropertyInt(AppProperty.TAB_HIGHLIGHTED_TEXT_COLOR);
		int unselectedColor = dbConfig.getAppPropertyInt(AppProperty.TAB_TEXT_COLOR);

		// The nine colors line up with the nine state rows: the first row gives selectedColor,
		// rows two to eight give hoverColor, and the last row gives unselectedColor.
		textView.setTextColor(new ColorStateList(new int[][]
		{
				{ stateSelected, -statePressed, -stateFocused },
				{ stateSelected, statePressed, stateFocused },
				{ stateSelected, -statePressed, -stateFocused },
				{ stateSelected, statePressed, -stateFocused },
				{ stateSelected, -statePressed, stateFocused },
				{ -stateSelected, statePressed, -stateFocused },
				{ -stateSelected, statePressed, stateFocused },
				{ -stateSelected, -statePressed, stateFocused },
				{ -stateSelected, -statePressed, -stateFocused } }, new int[]
		{ selectedColor, hoverColor, hoverColor, hoverColor, hoverColor, hoverColor, hoverColor, hoverColor, unselectedColor }));
	}

	// ----------------------------------------------------------------------------------
	/**
	 * This method will add a color to each state.
	 * 
	 * @return
	 */
	public StateListDrawable createStateDrawable()
	{
		StateListDrawable stateDrawable = new StateListDrawable();
		DBConfig dbConfig = DBConfig.getInstance();

		// Each property is a comma-separated color list, and createDrawable uses the fallback
		// color passed here when the list has fewer than two entries.
		String[] unselectedArray = dbConfig.getAppPropertyString(AppProperty.TAB_BACKGROUND_COLORS).split(",");
		Drawable unselectedShape = createDrawable(unselectedArray, Color.DKGRAY);

		String[] selectedArray = dbConfig.getAppPropertyString(AppProperty.TAB_SELECTED_BACKGROUND_COLORS).split(",");
		Drawable selectedShape = createDrawable(selectedArray, Color.LTGRAY);

		String[] hoverArray = dbConfig.getAppPropertyString(AppProperty.TAB_HIGHLIGHTED_BACKGROUND_COLORS).split(",");
		Drawable hoveredShape = createDrawable(hoverArray, Color.parseColor("#ff8100"));

		addDrawableStates(stateDrawable, selectedShape, hoveredShape, unselectedShape);
		return stateDrawable;
	}

	// ----------------------------------------------------------------------------------
	/**
	 * Creates a drawable with color. If array of String is greater than 1 then the
	 * drawable will either be a GradientDrawable or ShapeDrawable depending on the
	 * second color. Else it will defer to the defaultColor.
	 * 
	 * @param arrayOfStringColors
	 * @param defaultColor
	 * @return
	 */
	public Drawable createDrawable(String[] arrayOfStringColors, int defaultColor)
	{
		Drawable drawable = null;

		// Two or more entries are needed to use the configured colors. For example, a property "X"
		// with no comma splits to one element and gets the default color, while "X,Y" gives two.
		if (arrayOfStringColors.length > 1)
		{
			int[] intArrayColors =
			{ Utilities.IntValue(arrayOfStringColors[0]), Utilities.IntValue(arrayOfStringColors[1]) };

			// A second color of 0 gives a flat shape in the first color; any other value gives a
			// top-to-bottom gradient with the subclass's corner radii.
			if (intArrayColors[1] != 0)
			{
				drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayColors);
				((GradientDrawable) drawable).setCornerRadii(getShapeRadii());
			}
			else
			{
				drawable = new ShapeDrawable(getViewShape());
				Paint drawablePaint = ((ShapeDrawable) drawable).getPaint();
				drawablePaint.setColor(intArrayColors[0]);
			}
		}
		else
		{
			drawable = new ShapeDrawable(getViewShape());
			Paint drawablePaint = ((ShapeDrawable) drawable).getPaint();
			drawablePaint.setColor(defaultColor);
		}

		return drawable;
	}

	// ----------------------------------------------------------------------------------
	abstract void addSelectorView();

	// ----------------------------------------------------------------------------------
	public abstract View createSelectorView(ViewConfig viewConfig);

	// ----------------------------------------------------------------------------------
	abstract float[] getShapeRadii();

	// ----------------------------------------------------------------------------------
	abstract Shape getViewShape();

	// ----------------------------------------------------------------------------------
	/**
	 * TabHost that tracks its tab specs and loads the content view of the
	 * selected tab itself.
	 */
	public class DynamicTabHost extends TabHost
	{
		// Unfortunately there are some TabHost methods we can't intercept that
		// are package private.
		// So, better to internally track all the tab specs we've been given
		// rather than rely on
		// the tab widgets themselves.

		/**
		 * Constructor
		 * 
		 * @param context
		 */
		public DynamicTabHost(Context context)
		{
			super(context);
		}

		/**
		 * Kept in the same order as the tabs were added, so an index here matches TabHost's tab
		 * index; the overrides below keep it in step with the host.
		 */
		private ArrayList<TabSpec> mTabSpecs = new ArrayList<TabSpec>();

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
		}

		public TabSpec getTabSpecByTag(String tag)
		{
			for (int i = 0; i < mTabSpecs.size(); i++)
			{
				TabSpec spec = mTabSpecs.get(i);

				// Returns the first spec with a matching tag, or null when no spec has that tag.
				if (spec.getTag().equals(tag))
				{
					return spec;
				}
			}

			return null;
		}

		public TabSpec getTabSpecAt(int i)
		{
			if ((i >= mTabSpecs.size()) || (i < 0))
			{
				return null;
			}

			return mTabSpecs.get(i);
		}

		public int indexOfTab(String tag)
		{
			for (int i = 0; i < mTabSpecs.size(); i++)
			{
				if (mTabSpecs.get(i).getTag().equals(tag))
				{
					return i;
				}
			}

			return -1;
		}

		public String tagOfTabIndex(int i)
		{
			// Unlike getTabSpecAt, this has no range check.
			return mTabSpecs.get(i).getTag();
		}

		@Override
		public void setCurrentTab(int index)
		{
			// Notify the controlling view that we are about to navigate.
			if (index == 0)
			{
				return;
			}

			if (index == getCurrentTab())
			{
				return;
			}

			// Pre-authentication interception.
			int authScreenID = activity.getScreenConfig().getAuthenticationScreenID();

			// When the screen has an authentication screen ID of at least 10 and no cached
			// response for that screen, navigation is handed to ScreenFlowManager with the
			// target's view config ID, and the tab does not change.
			if (authScreenID >= 10)
			{

				if (!DSResponseCacheManager.Instance().containsAuthScreen(authScreenID))
				{
					// index - 1 turns the host index into a view config index because of the
					// placeholder at index 0; for example, tab 1 maps to view config 0.
					ScreenFlowManager.getInstance().handleContentAuthNavigation(baseView, baseView.getViewConfigAt(index - 1).getID(), authScreenID);
					return;
				}

			}

			// The BaseView can cancel the switch by returning true, which leaves the current tab
			// and frame as they were.
			if (baseView.onPreNavigate(index, this))
			{
				return;
			}

			// Overridden to handle the loading of content view.
			frameLayout.removeAllViews();
			super.setCurrentTab(index);

			boolean hasChildren = false;

			if (frameLayout.getChildCount() > 0)
			{
				for (int ii = 0; ii < frameLayout.getChildCount(); ii++)
				{
					View currentChild = frameLayout.getChildAt(ii);

					if (currentChild != null)
					{
						hasChildren = true;
					}
				}
			}

			// If the base switch put no view into the frame, the cached content view's parent,
			// from the same index - 1 mapping, is attached instead.
			if (!hasChildren)
			{
				IContentView viewWrapper = baseView.getContentViewAt(index - 1);
				View dataView = null;

				if ((viewWrapper != null) && (viewWrapper.getContentView() != null))
				{
					dataView = (View) viewWrapper.getContentView().getParent();
				}

				if (dataView != null)
				{
					frameLayout.addView(dataView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				}
			}

			// The header is first detached from wherever it sits, because a view can have only one
			// parent, and is then added only to tabs whose config reports that its controls
			// contain the header.
			if (headerView != null)
			{
				if ((headerView.getParent() != null) && (headerView.getParent() instanceof ViewGroup))
				{
					((ViewGroup) headerView.getParent()).removeView(headerView);
				}

				ViewConfig viewConfig = baseView.getViewConfig(Utilities.IntValue(this.tagOfTabIndex(index)));

				if (viewConfig.controlsContainHeader())
				{
					frameLayout.addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				}
			}
		}

		@Override
		public void onTouchModeChanged(boolean isInTouchMode)
		{
			// Replaces the base behavior: on leaving touch mode while the host has focus, focus
			// moves to the current tab's indicator.
			if (!isInTouchMode && hasFocus())
			{
				View v = getCurrentTabView();

				if (v != null)
				{
					v.requestFocus();
				}
			}
		}

		@Override
		public void clearChildFocus(View child)
		{
			// Focus always falls back to the content frame rather than following the base TabHost
			// behavior.
			frameLayout.requestFocus();
		}

		/**
		 * Selects the specified tab using the base TabHost behaviour.
		 * 
		 * @param index
		 *          The index of the tab to be selected
		 */
		public void setSuperCurrentTab(int index)
		{
			// Bypasses every check in setCurrentTab, including the index-0 guard, the
			// authentication redirect, the BaseView veto and the content loading.
			super.setCurrentTab(index);
		}

		private boolean isLoaded = false;

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// After dispose, frameLayout is null, so the method stops after the base measure.
			if (isDisposed)
			{
				return;
			}

			// On the first pass only, the frame is padded at the top by the selector height so its
			// content starts below the selector.
			if (!isLoaded)
			{
				frameLayout.setPadding(0, getTabHeight(), 0, 0);
				isLoaded = true;
			}

			// Assumes each indicator is a LinearLayout whose first child must refresh to show its
			// state-dependent drawable.
			LinearLayout view = (LinearLayout) tabHost.getCurrentTabView();

			if (view != null)
			{
				View textView = view.getChildAt(0);
				textView.refreshDrawableState();
			}

			// For example, a frame measured at 800 px with a 100 px selector gives a maximumHeight
			// of 700.
			maximumHeight = frameLayout.getMeasuredHeight() - getTabHeight();
		}
	}

	// ----------------------------------------------------------------------------------
	public int getTabHeight()
	{
		return Utilities.getRelativeLayoutHeight(selectorView);
	}

	// ----------------------------------------------------------------------------------
	public int getMaximumFrameHeight()
	{
		return maximumHeight;
	}

	// ----------------------------------------------------------------------------------
	@Override
	public void removeHeaderView()
	{
		// Removes the header from the selector area; setCurrentTab instead places the header in
		// the content frame.
		selectorView.removeView(headerView);
	}

	// ----------------------------------------------------------------------------------
	@Override
	public void addHeaderView(ViewConfig changedView)
	{
		if (headerView != null)
		{
			// The header is rebuilt for the new view config, and it scrolls to its visible view
			// only when prepare produced form controls.
			headerView.setViewConfig(changedView);
			headerView.prepare();

			if ((headerView.getAllFormControls() != null) && (headerView.getAllFormControls().size() > 0))
			{
				headerView.scrollToVisibleView();
			}
		}
	}

}
