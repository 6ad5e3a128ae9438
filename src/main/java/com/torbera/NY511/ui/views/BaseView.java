package com.torbera.NY511.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.GPS.InstantGPSListener;
import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.constant.Enums.EBackGroundImageMode;
import com.torbera.NY511.constant.Enums.ECachePolicy;
import com.torbera.NY511.constant.Enums.ECacheType;
import com.torbera.NY511.constant.Enums.EDataBehavior;
import com.torbera.NY511.constant.Enums.EGlobalSearchAppMode;
import com.torbera.NY511.constant.Enums.EShowLabelMode;
import com.torbera.NY511.constant.Enums.EViewSelectionMode;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataResponse;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerRequest;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.IDataSyncCommunicable;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.localobjects.RecentItemController;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.ImageResource;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.FindActivity;
import com.torbera.NY511.ui.activity.IMenuDonor;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.ListBuilderControl;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.controls.ScreenHostControl;
import com.torbera.NY511.ui.controls.StyledTextView;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class BaseView.<br/>
 * 
 * BaseView is the root class for all Pyxis Views. You may embed multiple views
 * inside of a base view <b>ONLY</b> by providing an IContentView Wrapper.<br/>
 * <br/>
 * 
 * 
 * <h3>Implementation and Workflow:</h3>
 * BaseView is the root node for all Pyxis views that are added to an Activity
 * and displayed to the user. In this manner, a view may contain other views if
 * the inner views are wrapped by an IContentView description. This description
 * provides enough abstraction to BaseView to properly layout the inner Pyxis
 * View.<br/>
 * <br/>
 * 
 * 
 * <h3>Basic Lifecycle</h3>
 * <em>Note: If at any time the view or associated class becomes disposed, a re-request, display, or redraw should not occur.</em><br/><br/>
 * 
 * The lifecycle for BaseView begins with constructor invocation, followed by prepare().
 */
public abstract class BaseView extends RelativeLayout implements 
												IDataSyncCommunicable,
												IMenuDonor,
												IFindResultsView {
	
	public static final int BANNER_ID = 1;
	public static final int GLOBAL_SEARCH_ID = 2;
	public static final int WORDMARK_ID = 3;
	public static final int CONTENT_ID = 4;
	public static final int ABOUT_ID = 5;
	public static final int PINNED_ID = 6;
	public static final int STATUS_ID = 7;
	public static final int VIEW_BELOW_ABOUT_ID = 8;
	public static final int ADVERTISEMENT_ID = 9;
	public static final int SNAPSHOT_NOTIFICATION_ID = 10;
		
	// Style Items in UI
	protected BaseViewChildImageView bannerImageView;
	protected RelativeLayout titleLabel;
	protected ISelectorView selectorView;
	protected ImageView titleBannerImageView;
	public DummyRelativeLayout dummyTitleView;
	public boolean doNotCreateTitle;
	protected ListView autoSuggestList;
	
	/** The base title text. This is the text as the screen was generated. */
	protected String baseTitleText;

	/** The title text. Wrapped as it may need to be animated. */
	protected StyledTextView titleText;

	/** The status text. Wrapped as it may need to be animated. */
	protected StyledTextView statusText;

	protected ProgressBar progressBar;	
	
	/** The view container for the status view so it may be animated. */
	protected BaseViewChildRelativeLayout statusView;
	
	/** The image view for the 'About' area. */
	protected BaseViewChildImageView  aboutImageView;
	
	/** The image view for the word mark. */
	protected BaseViewChildImageView  wmImageView;
	
	/** The view that is sized below the about screen */
	protected View viewBelowAboutImage;
	
	/** The view that is pinned to the bottom of the screen. */
	protected View pinnedBottomView;
	
	protected BaseViewChildLinearLayout advertisementView;
	
	protected SearchBarView globalSearchBar;
	
	protected GlobalSearchParent globalSearchParent;
	
	protected BaseViewChildRelativeLayout titleView;
	
	protected ArrayAdapter<NameValuePair> globalSearchAdapter;
	
	/** The view container for the snapshot notification view so it may be animated. */
	protected BaseViewChildRelativeLayout snapshotNotificationView;
	
	protected ImageButton snapshotNotificationRefreshButton;
	
	protected ImageButton snapshotNotificationCancelButton;
	
	/** The snapshot notification text. Wrapped as it may need to be animated. */
	protected StyledTextView snapshotNotificationText;
	
	// ID Generation Numbers
	protected int headerViewID = -1;
	protected int titleViewID  = -1;
	protected int dummyTitleViewID = -1;
	protected int titleLabelID = -1;
	protected int titleButtonID = -1;
	protected int titleImgID   = -1;
	protected int titleTextID  = -1;
	
	/** Holds previous default values for performance */
	protected final HashMap<String, String> mDefaultValues = new HashMap<String, String>();

	protected int mLastDefaultValuesViewID = 0;
	
	// Configuration Items
	// This area is temp.. storage area for 
	// configuration.
	/** The bass BaseActivity that this is associated with. */
	protected final BaseActivity activity;
	
	/** The screen config for this given view. */
	protected final Screen screenConfig;
	
	/** The host that this baseview is being hosted in */
	protected final ScreenHostControl host;
	
	/** The header view collection. */
	protected ListHeaderViewCollection headerView;

	/** The views to be displayed */
	protected final ViewConfig views[];
	
	/** The Wrapper configs for the content views */
	protected final IContentView contentViews[];
	
	/** These are tables that have been parsed during run-time, but are not being
	 *   utilized currently.  This structure was setup to tmp store these tables during
	 *   rotation. */
	protected final DataTable[] restoredTables;
	
	/** Stores the response view IDs.  This together with the list of restoredTables can get you the 
	 * associated view to the data */
	protected final int[] responseViewIds;

	/** The current view that the raw data is being displayed for */
	protected int currentViewID;
	
	/** This array keeps a running flag for every view that needs its data updated in the UI. 
	 *   Because they rotations recreate the screens, this flag allows us to know if we need to
	 *   repopulate data into the controls */
	protected boolean[] contentViewNeedsUIUpdated;
	
	
	// Miscellaneous
	protected StyleConfig screenStyle;
	protected StyleConfig titleStyle;
	protected StyleConfig statusStyle;
	protected StyleConfig snapshotNotificationStyle;
	
	protected Enums.EPane paneType = Enums.EPane.FORM;
	
	private boolean hideQuickFindFromGlobalSearch = false;

	/** Stores one transparent style to prevent multiple creation for the default style */
	private static StyleConfig transparentSingletonstyle;
	
	protected boolean performFilterQuickFindAfterDataRequest;
	
	protected String quickFindQuery;
	
	protected SearchBarView searchBar;
	
	protected boolean[] findPerformed;
	
	protected boolean isRequestPending = false;

	protected int progressShowers = 0;

	protected Profiler myProfiler;

    protected boolean measureComplete;
	
	protected DeltaLocation location;

	protected boolean displayChanged;
	
	public enum GPSState {NO_LOCATION, MAKE_REQUEST_AFTER_RECV_LOCATION, LOCATION_REQUEST_FAILED, LOCATION_RECEIVED};
	protected final GPSState viewGpsState[];
	
	protected RequestParameters requestParamValues;
	
	/** The stored find params to use for requests (may not be the same) */
	protected HashMap<String, String> findParams;
	
	protected int searchResultViewID;
	
	/**
	 * Construct the view with the given Activity as the context.
	 *
	 * @param activity the base BaseActivity that this is associated with
	 */
	public BaseView(final BaseActivity activity) {
		super(activity);
		
		RelativeLayout.LayoutParams generatedLayoutParams = 
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(generatedLayoutParams);
		
		this.activity = activity;
		this.screenConfig = null;
		this.host = null;
		
		this.views = new ViewConfig[0];
		this.contentViews = new IContentView[0];
		this.restoredTables = new DataTable[0];
		this.responseViewIds = new int[0];
		
		baseTitleText = "";
		myProfiler = new Profiler();
		measureComplete = false;

		this.viewGpsState = new GPSState[0];
	}
		
	/**
	 * Construct the view with the given Activity as the context.
	 *
	 * @param activity the base BaseActivity that this is associated with
	 * @param screenConfig the screen config for this given view
	 */
	public BaseView(final BaseActivity activity, final Screen screenConfig, final int viewID, final ScreenHostControl host) {
		super(activity);
		
		RelativeLayout.LayoutParams generatedLayoutParams = 
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(generatedLayoutParams);
		
		this.activity = activity;
		this.screenConfig = screenConfig;
		this.currentViewID = viewID;
		this.host = host;
		
		myProfiler = new Profiler();
		
		if (this.screenConfig != null) {
			ArrayConfigCollection<ViewConfig> screenConfigViews = 
				screenConfig.getViews();
			int viewCount = screenConfigViews.size();
			this.views = new ViewConfig[viewCount];
			this.contentViews = new IContentView[viewCount];
			this.contentViewNeedsUIUpdated = new boolean[viewCount];
			this.restoredTables = new DataTable[viewCount];
			this.responseViewIds = new int[viewCount];
			this.viewGpsState = new GPSState[viewCount];
			// All per-view arrays share the index of screenConfig.getViews(), so index i means the
			// same view in every one of them.
			for (int ii = 0; ii < viewCount; ii++) {
				views[ii] = screenConfigViews.getItemAt(ii);
				viewGpsState[ii] = GPSState.NO_LOCATION;
			}
			
			// Generate the IDs Required for the Various Fields
			this.generateIds(screenConfig);
			
			baseTitleText = this.screenConfig.getMenuAlias();
			
			// For example, alias "Incidents" becomes " Incidents", while a null alias ends up as
			// "".
			if (baseTitleText != null) {
				// Prefix the title with a space.
				baseTitleText = " " + baseTitleText;
			}
			
			// Style IDs of 10 or below are not looked up and leave the style null. A null screen
			// style falls back to getDefaultStyle below.
			if (this.screenConfig.getScreenStyleID() > 10) {
				this.screenStyle = DBConfig.getInstance().getStyleConfig(this.screenConfig.getScreenStyleID());
			}
			
			if (this.screenConfig.getTitleStyleID() > 10) {
				this.titleStyle = DBConfig.getInstance().getStyleConfig(this.screenConfig.getTitleStyleID());
			}
			
			if (this.screenConfig.getStatusStyleID() > 10) {
				this.statusStyle = DBConfig.getInstance().getStyleConfig(this.screenConfig.getStatusStyleID());
			}
					
			if (this.screenConfig.getStatusStyleID() > 10) {
				this.statusStyle = DBConfig.getInstance().getStyleConfig(this.screenConfig.getStatusStyleID());
			}
			
			// The snapshot notification style ID is read from app property 261 and uses the same
			// threshold.
			int snapshotNotificationStyleID = DBConfig.getInstance().getAppPropertyInt(AppProperty.SNAPSHOT_NOTIFICATION_STYLE);
			if (snapshotNotificationStyleID > 10) {
				this.snapshotNotificationStyle = DBConfig.getInstance().getStyleConfig(snapshotNotificationStyleID);
			}
			
		} else {		
			this.views = new ViewConfig[0];
			this.contentViews = new IContentView[0];
			this.restoredTables = new DataTable[0];
			this.responseViewIds = new int[0];
			this.viewGpsState = new GPSState[0];
			// Hosted screens without a screen config use the special-field style.
			if (host != null) {
				screenStyle = DBConfig.getInstance().getSpecialFieldStyleConfig();
			}
		}
		
		if (baseTitleText == null) {
			baseTitleText = "";
		}
		
		measureComplete = false;
		location = null;
		requestParamValues = null;
		
		if (screenStyle == null) {
			screenStyle = getDefaultStyle();
		}
		
		// save the search results view id (if any)
		searchResultViewID = screenConfig != null ? screenConfig.getSearchResultViewID() : 0;

	}
	
	/**
	 * Performs the pleasant task of cleaning up no longer referenced objects in
	 * the baseview to free up more ram.  This does not prevent users from re-using
	 * a view, as resources will be re-loaded automatically as needed.
	 */
	public synchronized void dispose() {
		// isDisposed is set first, under the same lock the isDisposed() getter uses. Children stay
		// attached; only references are dropped. Clearing the ordered array and its flag makes
		// later visibility callbacks return early in resetUpLayout.
		isDisposed = true;
		
		int ii;
		for (ii = 0; ii < views.length; ii++) {
			views[ii] = null;
		}
		
		for (ii = 0; ii < contentViews.length; ii++) {
			if (contentViews[ii] != null) {
				contentViews[ii].dispose();
			}
			contentViews[ii] = null;
		}
		
		for (ii = 0; ii < restoredTables.length; ii++) {
			restoredTables[ii] = null;
		}
		
		mDefaultValues.clear();
		
		if (selectorView != null) {
			selectorView.dispose();
		}
		selectorView = null;
		
		if (globalSearchBar != null) {
			globalSearchBar.setAutoSuggestAdapter((ArrayAdapter<NameValuePair>) null);
			globalSearchBar.dispose();
		}
		globalSearchBar = null;
		
		if (titleView != null) {
			titleView.setBackgroundDrawable(null);
		}
		titleView = null;
		
		dummyTitleView = null;
		
		if (titleBannerImageView != null) {
			titleBannerImageView.setImageDrawable(null);
		}
		titleBannerImageView = null;
		
		titleLabel = null;
		titleText = null;
		baseTitleText = null;
		statusView = null;
		statusText = null;
		progressBar = null;
		snapshotNotificationView = null;
		snapshotNotificationText = null;
		snapshotNotificationRefreshButton = null;
		snapshotNotificationCancelButton = null;
		if (bannerImageView != null) {
			bannerImageView.setImageDrawable(null);
		}
		bannerImageView = null;
		
		if (aboutImageView != null) {
			aboutImageView.setImageDrawable(null);
		}
		aboutImageView = null;
		wmImageView = null;
		pinnedBottomView = null;
		viewBelowAboutImage = null;
		
		for (ii = 0; ii < orderedViewArray.length; ii++) {
			orderedViewArray[ii] = null;
		}
		isOrderedViewArrayBuilt = false;
		
		this.setBackgroundDrawable(null);
	}
	
	/**
	 * Go through all of the images in all of the content views to drop references to the bitmap and attempt to GC faster
	 * This method will perform work on the UI thread.
	 */
	public synchronized void resetAllAsyncImageControls() {
		// The work is posted to the UI thread; this method returns before it runs.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int size = contentViews.length;
				for (int ii = 0; ii < size; ii++) {
					if (contentViews[ii] != null) {
						contentViews[ii].resetAllAsyncImageControls();
					}
				}
			}
		});
	}

	protected boolean isDisposed = false;
	public synchronized boolean isDisposed() {
		return isDisposed;
	}
	
	/**
	 * Generate ids.
	 */
	public void generateIds(Screen screenConfig) {
		// Title, label, button, image, text and dummy IDs are the screen ID plus 0, 2^25, 2^26,
		// 2^27, 2^28 and 2^29, and the header ID counts down from Integer.MAX_VALUE. For screen ID
		// 42 this gives title 42, label 33554474, button 67108906, image 134217770, text
		// 268435498, dummy 536870954 and header 2147483605. They stay apart from one another and
		// from the fixed IDs 1 to 10 only while the screen ID is above 10 and below 2^25.
		int baseID = screenConfig.getID();
		
		titleViewID = baseID;
		headerViewID = Integer.MAX_VALUE - baseID;
		titleLabelID = (1 << 25) + baseID;
		titleButtonID = (1 << 26) + baseID;
		titleImgID   = (1 << 27) + baseID;
		titleTextID  = (1 << 28) + baseID;
		dummyTitleViewID = (1 << 29) + baseID;
	}
	
	/**
	 * Gets the base BaseActivity that this is associated with.
	 *
	 * @return the base BaseActivity that this is associated with
	 */
	public BaseActivity getActivity() {
		return activity;
	}

	/**
	 * Gets the screen config for this given view.
	 *
	 * @return the screen config for this given view
	 */
	public Screen getScreenConfig() {
		return screenConfig;
	}
	
	/**
	 * Gets the banner view (which is actually an ImageView.
	 *
	 * @return the banner view
	 */
	public ImageView getBannerView() {
		return bannerImageView;
	}	
	
	/**
	 * Gets the title view (which is actually a ViewGroup.
	 *
	 * @return the title view
	 */
	public RelativeLayout getTitleView() {
		return titleView;
	}
	
	/**
	 * Gets the selector view (which may be a Horz, Tabs, etc..).
	 *
	 * @return the selector view
	 */
	public ISelectorView getSelectorView() {
		return selectorView;
	}
	
	/**
	 * Gets the header view collection.
	 * 
	 * @return the header view
	 */
	public ListHeaderViewCollection getHeaderView() {
		return headerView;
	}
	
	/**
	 * Returns the menu alias of the screen, or the class name when there is
	 * no screen configuration.
	 */
	public String getScreenName() {
		return screenConfig == null ? getClass().getSimpleName() : screenConfig.getMenuAlias();
	}
	
	/**
	 * Returns the current content view.
	 * 
	 * @return the current content view, or null
	 */
	public synchronized IContentView getCurrentContentView() {
		int index = this.indexOfViewConfig(currentViewID);
		return index > -1 ? this.contentViews[index] : null;
	}
	
	/**
	 * Get the content view for a view configuration
	 * 
	 * @param configID view config id to get content view for
	 * @return the content view for the config
	 */
	public IContentView getContentViewForConfig(int configID) {
		int index = this.indexOfViewConfig(configID);
		return index > -1 ? this.contentViews[index] : null;
	}
	
	/**
	 * Return the index of the content view specified
	 *
	 * @param contentView the content view to look for
	 * @return the index of the content view
	 */
	public int indexOfContentView(IContentView contentView) {
		int toRet = -1;
		for (int ii = 0; ii < this.contentViews.length; ii++) {
			if (this.contentViews[ii] == contentView) {
				toRet = ii;
				break;
			}
		}
		return toRet; 
	}
	
	/**
	 * Get the content view at index
	 * 
	 * @param index index to get content view for
	 * @return the content view at index
	 */
	public IContentView getContentViewAt(int index) {
		return index < this.contentViews.length ? this.contentViews[index] : null;
	}

	/**
	 * Return the id associated with the content view that is provided.
	 * 
	 * @param contentView
	 * @return id associated with view or 0 if there is no id
	 */
	public int getIdForContentView(IContentView contentView) {
		int value = 0;
		for (int ii = 0; ii < this.contentViews.length; ii++) {
			if (this.contentViews[ii] == contentView) {
				value = this.views[ii].getID();
				break;
			}
		}
		return value;
	}
	
	/**
	 * Returns all of the content views for this given base view.
	 *
	 * @return all of the content views for this given base view
	 */
	public IContentView[] getContentViews() {
		return contentViews;
	}
	
	/**
	 * Returns the id of the current view.
	 *
	 * @return the id
	 */
	public synchronized int getCurrentViewID() {
		return currentViewID;
	}
	
	/**
	 * Returns the index of the current view.
	 *
	 * @return the index
	 */
	public synchronized int indexOfCurrentView() {
		return indexOfViewConfig(currentViewID);
	}
	
	/*
	 * Returns a view configuration
	 */
	public synchronized ViewConfig getCurrentViewConfig() {
		return this.getViewConfig(this.currentViewID);
	}
	
	/**
	 * 
	 * Return a view configuration based on the viewID
	 * @param viewID
	 * @return view config found
	 */
	public ViewConfig getViewConfig(int viewID) {
		ViewConfig toRet = null;
		for (int ii = 0; ii < this.views.length; ii++) {
			ViewConfig currentConfig = this.views[ii];
			if (currentConfig != null && currentConfig.getID() == viewID) {
				toRet = currentConfig;
				break;
			}
		}
		return toRet;
	}
	
	/**
	 * Gets the index of the view config specified by viewID
	 * 
	 * @param viewID view id to find
	 * @return the index
	 */
	public int indexOfViewConfig(int viewID) {
		int toRet = -1; 
		for (int ii = 0; ii < this.views.length; ii++) {
			if (views[ii] != null && views[ii].getID() == viewID) {
				toRet = ii;
				break;
			}
		}
		return toRet;
	}
	
	/**
	 * Get the view configuration at index
	 * 
	 * @param index index to get view configuration for
	 * @return the view config at index
	 */
	public ViewConfig getViewConfigAt(int index) {
		return this.views[index];
	}
	
	/**
	 * Returns all of the view configs.  Length of this should equal the
	 *  length of the content views structure.
	 *
	 * @return all of the view configs
	 */
	public ViewConfig[] getViewConfigs() {
		return views;
	}
	
	/** 
	 * Gets all the tables instantiated in the content views or
	 *  backed up tables during rotation.
	 * 
	 * @return all of the tables
	 */
	public DataTable[] getAllTables() {
		int size = this.contentViews.length;
		DataTable[] toRet = new DataTable[size];
		
		// A live content view's table wins over the restored copy for the same index.
		for (int ii = 0; ii < size; ii++) {
			IContentView cv = this.contentViews[ii];
			if (cv != null) {
				toRet[ii] = cv.getTable();
			} else {
				toRet[ii] = this.restoredTables[ii];
			}
		}
		return toRet;
	}
	
	/**
	 * Retrieves the restored table associated with a particular view.
	 * 
	 * @param viewID
	 * @return the restored table for view
	 */
	public DataTable getRestoredTableForView(int viewID) {
		int index = this.indexOfViewConfig(viewID);
		return index > -1 ? this.restoredTables[index] : null;
	}
	
	/**
	 * Sets the restored tables structure with the given
	 *   list of tables.  This is a shallow copy, so these are the same
	 *   reference as the ones stored before a rotation occurred.
	 *   
	 * @param restoredTables
	 */
	public void setRestoredTables(DataTable[] restoredTables) {
		// The incoming array must be no longer than the view count.
		for (int ii = 0; ii < restoredTables.length; ii++) {
			this.restoredTables[ii] = restoredTables[ii];
		}
	}
	
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus() {
		return null;
	}
	
	
	/**
	 * Order matters here. Status, advertisement and snapshot views must exist before setUpLayout
	 * records them, and addContentView must already have given some child CONTENT_ID. Styling runs
	 * after the content exists so setBackgroundAndStyle can find it. The search view is added last
	 * and is not part of the ordered layout. Banner, advertisement and search are root-screen
	 * only.
	 */
	public void prepare() {
		if (host == null) addBannerView();
		addTitleView();
		addStatusView();
				
		// Create an initial Content View, as setUpLayout 
		// requires one.	
		addContentView();
		if (host == null) addAdvertisementView();
		addRefreshAfterSnapshotView();
		setUpLayout();
		
		// Set a background and some style based on
		// Configuration.		
		setBackgroundAndStyle();
		
		onPrepareFinish();
		
		if (host == null) addSearchView();
	}
	
	protected void addBannerView() {
		// Banner goes on this view.
		bannerImageView = new BaseViewChildImageView(activity);
		bannerImageView.setId(BANNER_ID);
		bannerImageView.setAdjustViewBounds(true);
		bannerImageView.setScaleType(ImageView.ScaleType.CENTER);
		addView(bannerImageView);
		
		Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig("BannerConfig",
				getResources().getConfiguration().orientation);
				
		// Attempt to draw the banner image.
		// This gives us a nice little banner for each 
		// screen.
		if (bannerImageView != null) {			
			if (bitmap != null) {
				bannerImageView.setImageBitmap(bitmap);
			} else if (BaseConfig.shouldDisplayBanner()){
				// Attempt to use the default placeholder image.
				bannerImageView.setImageResource(R.drawable.banner);
			}
		}		
	}
	
	protected void addTitleView() {
		if (doNotCreateTitle) {
			return;
		}
		
		Intent i = activity.getIntent();
		// A "hideQuickFind" extra equal to "true", in any case, hides quick find before
		// displayQuickFind is evaluated below.
		if (i.hasExtra("hideQuickFind")) {
			String str = i.getStringExtra("hideQuickFind");
			if (str.equalsIgnoreCase("true")) {
				hideQuickFind();
			}
		}
		
		// Display the title if global search is enabled and set for the top
		// Or if the screen specifies its visibility
		Enums.EGlobalSearchAppMode searchMode = getSearchDisplayMode();	
		// A title is built when the screen shows its title bar or quick find, when global search
		// sits at the top, or when the host shows its label. Otherwise titleView stays null and
		// every title method skips it.
		if (!((screenConfig != null) && 
				(!screenConfig.isHideTitlebar() || displayQuickFind())) &&
			(searchMode != Enums.EGlobalSearchAppMode.TOP) &&
			!(host != null && host.getControlConfig().getShowLabel() != EShowLabelMode.HIDE)) {
			return;
		}

		title:
		{
			titleView = new BaseViewChildRelativeLayout(activity);
			titleView.setId(titleViewID);
			
			boolean sticky = false;
			if (host != null && host.getControlConfig() != null) {
				// check to see if the header is supposed to be sticky
				sticky = host.getControlConfig().isStickyHeader();
			}
			
			// Create a pseudo control to really add to the base view
			// and allow for sticky headers in the relative dataview
			if (host != null) {
				// Hosted screens add a DummyRelativeLayout wrapping titleView instead of titleView
				// itself, which is why setUpLayout uses dummyTitleViewID for this slot when a host
				// exists.
				dummyTitleView = new DummyRelativeLayout(activity, titleView, this, sticky, true);
				dummyTitleView.setId(dummyTitleViewID);
			}

			titleBannerImageView = new ImageView(activity);
			titleBannerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams tbivParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);    	
			titleBannerImageView.setLayoutParams(tbivParams);
			titleView.addView(titleBannerImageView);
			
			Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig("TitleBackgroundImageConfig",
					getResources().getConfiguration().orientation);

			if (bitmap != null) {
				titleBannerImageView.setImageBitmap(bitmap);
			}	else {
				titleBannerImageView.setImageResource(R.drawable.title_background);	
			}	
			
			// Do not recreate titleLabel if screens are suppose to be hidden
			if (screenConfig.isHideTitlebar() && (host == null || host.getControlConfig().getShowLabel() == EShowLabelMode.HIDE)) {
				break title;
			}			

			// Create the Base Title Label
			titleLabel = new RelativeLayout(activity);
			titleLabel.setId(titleLabelID);
			titleLabel.setPadding(Utilities.getScaledPixels(3), 0, 0, 0);
			// The background image stretches to the label's bottom. In TOP mode, addSearchView
			// re-points this rule to the search bar so the background covers it too.
			tbivParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabelID);

			/////////////////////////////////////////////////////////////////
			/// Begin branch on entity image or app title icon
			/////////////////////////////////////////////////////////////////
			
			if (screenConfig != null && screenConfig.isShowEntityIcon()) {
				Bitmap entityIcon = screenConfig.getEntity().getClientImageBitmap();
				if (entityIcon != null) {
					ImageView titleImg = new ImageView(activity);
					titleImg.setId(titleImgID);
					titleImg.setImageBitmap(entityIcon);
					LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					
					titleLabel.addView(titleImg, layoutParams);
					titleImg.setPadding(1, 1, 1, 1);
				}
			}
			else {
				bitmap = DBConfig.getInstance().getConvertedImageConfig("TitleIconConfig",
						getResources().getConfiguration().orientation);
				if (bitmap != null) {
					ImageView titleImg = new ImageView(activity);
					titleImg.setId(titleImgID);
					titleImg.setImageBitmap(bitmap);
					LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					
					titleLabel.addView(titleImg, layoutParams);
					titleImg.setPadding(1, 1, 1, 1);
				}
			}

			/////////////////////////////////////////////////////////////////
			/// End branch on entity image
			/////////////////////////////////////////////////////////////////
			
			// Create the Title Text
			titleText = new StyledTextView(activity);
			titleText.setId(titleTextID);
			LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// With no icon added, RIGHT_OF names a missing sibling, which RelativeLayout ignores,
			// so the text starts at the left.
			layoutParams.addRule(RelativeLayout.RIGHT_OF, titleImgID);
			titleLabel.addView(titleText, layoutParams);
			
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleLabel.setLayoutParams(layoutParams);
			titleView.addView(titleLabel);
		}
		// end title

		if (host != null) {
			addView(dummyTitleView);
		} else {
			addView(titleView);
		}
		
		// rebuildTitle also hides titleView when the text ends up empty.
		rebuildTitle();
		applyTitleStyle();
}
	
	protected void applyTitleStyle() {
		if (titleStyle != null) {
			if (titleText != null) {					
				FormFactory.setTextStyle(titleText, titleStyle, null);
			}
			FormFactory.setBackgroundStyle(titleView,titleStyle, null, null, null, false);				
		}
	}
	
	/**
	 * Rebuild the title using the screen alias.  If the screen is a child screen,
	 * use the name field of the entity as a suffix, if applicable.
	 */
	protected void rebuildTitle() {
		// Child screens append the parent's name value. For example, " Incidents" with separator
		// value sep and name "Main St" gives " Incidents sep Main St". An empty base title yields
		// an empty, hidden title.
		if (baseTitleText != null && baseTitleText.length() != 0) {
			StringBuilder sb = new StringBuilder(baseTitleText);
			
			if (screenConfig != null && screenConfig.isChildScreen()) {
				String nameColumn;
				if (screenConfig.getScreenType() == Enums.EScreenType.FORM) {
					// the name column is always from the form's entity
					nameColumn = screenConfig.getEntity().getNameColumn();
				} else {
					// for non-forms, use the parent field name column
					nameColumn = screenConfig.getParentEntity().getNameColumn();
				}
				
				if (nameColumn != null) {
					String name = activity.getValueFromParent(nameColumn);
					if (name != null && name.length() > 0) {
						appendScreenTitleSeparator(sb);
						sb.append(name);
					}
				}
			}
			
			setTitleText(sb.toString());
		} else {
			setTitleText("");
		}	
	}
	
	public static final void appendScreenTitleSeparator(StringBuilder sb) {
		// The separator comes from app property 127 and is padded with one space on each side.
		String sep = DBConfig.getInstance().getAppPropertyString(AppProperty.SCREEN_TITLE_SEPARATOR);
		sb.append(" ").append(sep).append(" ");
	}
	
	protected void addSearchView() {
		Enums.EGlobalSearchAppMode searchMode = getSearchDisplayMode();	
		if (searchMode != Enums.EGlobalSearchAppMode.OFF) {
			createSearchView();
			LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// In TOP mode the search bar lives inside titleView, below the label or below the
			// quick-find button when that shows, and is skipped when there is no titleView. In
			// other modes it is added to this view after every other child, so it is drawn over
			// them.
			if (searchMode == Enums.EGlobalSearchAppMode.TOP) {
				RelativeLayout.LayoutParams tbivParams = null;
				if (titleBannerImageView != null) {
					tbivParams = (RelativeLayout.LayoutParams)titleBannerImageView.getLayoutParams();
				}
				
				if (tbivParams != null) {
					tbivParams.addRule(RelativeLayout.ALIGN_BOTTOM, GLOBAL_SEARCH_ID);
				}
				
				layoutParams.addRule(RelativeLayout.BELOW,titleLabelID);
				if (titleButtonID != -1 && displayQuickFind()) {
					layoutParams.addRule(RelativeLayout.BELOW,titleButtonID);
				}
				if (titleView != null){
					titleView.addView(globalSearchBar);
				}
			} 
			else if (searchMode == Enums.EGlobalSearchAppMode.POPUP) {
				globalSearchBar.setPopup(true);
				layoutParams.addRule(ALIGN_PARENT_TOP);
			}
			
			globalSearchBar.setLayoutParams(layoutParams);
			// Only add to the regular view if necessary 
			if (searchMode != Enums.EGlobalSearchAppMode.TOP) {
				addView(globalSearchBar);
			}
		}
	}
	
	protected void createSearchView() {
		globalSearchAdapter = new ArrayAdapter<NameValuePair>(
				activity, 
				R.layout.auto_suggest_item);
		globalSearchParent = new GlobalSearchParent(activity, this, globalSearchAdapter);
		globalSearchBar = new SearchBarView(activity, globalSearchParent, GLOBAL_SEARCH_ID, true);
		globalSearchParent.setChild(globalSearchBar);
		globalSearchBar.setAllowsEmptySearch(true);
		globalSearchBar.setAutoSuggestAdapter(globalSearchAdapter);
	}
	
	/**
	 * In NONE mode, or when the activity shows global search results, a single content view gets
	 * CONTENT_ID. Otherwise the selector's tab control takes CONTENT_ID. PAGE and BUBBLE both use
	 * BubbleView.
	 */
	protected synchronized void addContentView() {	
		// Without a view selection mode (or on global search results) the
		// single content view is added directly.
		if (screenConfig == null || 
			screenConfig.getViewDropDownMode() == EViewSelectionMode.NONE ||
			activity.getScreenConfig().getScreenType() == Enums.EScreenType.GLOBAL_SEARCH_RESULT) {
			
			ViewConfig currentConfig = getViewConfig(this.currentViewID);
			IContentView cv = createContentView(currentConfig);
			// store the content view
			int ii = indexOfViewConfig(this.currentViewID);
			if (ii >= 0){
				this.contentViews[ii] = cv;
			}
			View currentContentView = cv.getContentView();			
			currentContentView.setId(CONTENT_ID);
			addView(currentContentView);
		}		
		else {
			int index = currentViewID; 
			switch (screenConfig.getViewDropDownMode()) {
				case DROPDOWN: selectorView = new DropDownView(activity,this, this.headerView); break;
				case TABS: selectorView = new TabView(activity,this, this.headerView); break;
				case HORIZONTAL: selectorView = new HorizontalView(activity,this, this.headerView); break;
				case PAGE: selectorView = new BubbleView(activity,this, this.headerView); break;
				case BUBBLE: selectorView = new BubbleView(activity,this, this.headerView); break;
			}
			selectorView.getTabControl().setId(CONTENT_ID);
			addView(selectorView.getTabControl());
			selectorView.setSelection(index, false);
		}
		
	}

	/**
	 * Pinned, about and below-about views are added only if set before this runs; setUpLayout
	 * places them later.
	 */
	protected void addStatusView() {
		// Bring above Content View, if there
		// is a pinnedBottomView.
		if (pinnedBottomView != null) {
			addView(pinnedBottomView);
		}
		
		// Push Above Pinned View
		if (aboutImageView != null) {
			addView(aboutImageView);
		}
		
		// Push Above About Image.
		if (viewBelowAboutImage != null) {
			addView(viewBelowAboutImage);
		}

		// Add the Status View
		statusView = new BaseViewChildRelativeLayout(activity);
		statusView.setId(STATUS_ID);
		statusText = new StyledTextView(activity);
		statusView.addView(statusText);


		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressBar.setLayoutParams(lp);

		statusView.addView(progressBar);

		// The status bar starts GONE; statusChanged shows it once text or progress appears.
		statusView.setVisibility(View.GONE);
		addView(statusView);
		
		applyStatusStyle();
	}
	
	protected void applyStatusStyle() {
		if (statusStyle != null) {
			FormFactory.setTextStyle(statusText, statusStyle, null);
			FormFactory.setStyle(statusView, statusStyle, null, null, null, false);
			progressBar.getIndeterminateDrawable().setColorFilter(statusStyle.getFontColor(), PorterDuff.Mode.MULTIPLY);
		}
	}
	/**********************************************************
	 * Add Various Views and Images
	 * 
	 *********************************************************/	
	protected void addAboutImage() {
		// Set the About Image
		Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig("AboutImageConfig",
				getResources().getConfiguration().orientation);
		
		// The about view is created once and reused; addStatusView is what adds it to the layout.
		if (aboutImageView == null) {
			aboutImageView = new BaseViewChildImageView(activity);
			aboutImageView.setId(ABOUT_ID);
		}

		if (bitmap != null) {			
			aboutImageView.setImageBitmap(bitmap);
		} else {			
			aboutImageView.setImageResource(R.drawable.about_image);
		}		
	}
	
	protected void addWordMarkImage() {
		// Set the Word Mark Image
		Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig("WordmarkConfig",
				getResources().getConfiguration().orientation);
		
		if (bitmap != null) {
			wmImageView = new BaseViewChildImageView(activity);
			wmImageView.setId(WORDMARK_ID);
			wmImageView.setImageBitmap(bitmap);
			addView(wmImageView);
		} 		
	}
	
	protected void addPinnedBottomView(View v) {
		pinnedBottomView = v;
		pinnedBottomView.setId(PINNED_ID);
	}
	
	protected void addViewBelowAboutImage(View v) {
		viewBelowAboutImage = v;
		viewBelowAboutImage.setId(VIEW_BELOW_ABOUT_ID);
	}
	
	/**
	 * Only when app property 108 is non-empty. Like the BaseViewChild classes, the text relayouts
	 * on its own visibility change, and it takes the below-about slot.
	 */
	protected void addCopyrightView(int padding) {
		String copyrightStr = DBConfig.getInstance().getAppPropertyString(AppProperty.COPYRIGHT_TEXT);
	  if (copyrightStr != null && !copyrightStr.equals("") ) {
	  	StyledTextView text = new StyledTextView(activity) {
	  		@Override
	  		protected void onVisibilityChanged(View changedView, int visibility) {
	  			super.onVisibilityChanged(changedView, visibility);
	  			
	  			if (changedView == this) {
	  				resetUpLayout();
	  			}
	  		}
	  	};
	  	text.setId(VIEW_BELOW_ABOUT_ID);
	  	text.setText(copyrightStr);
	  	text.setStyle(false);
	  	text.setPadding(padding, padding, padding, 0);
	  	int fontColor = DBConfig.getInstance().getAppPropertyInt(AppProperty.LOGIN_SCREEN_TEXT_COLOR);
	  	StyleFactory.setFontColor(text, fontColor, fontColor);
	  	this.addViewBelowAboutImage(text);
	  }
	}
	
	protected void addAdvertisementView() {
		// Don't allow an advertisement view on the section screens
		if (screenConfig != null) {
			Enums.EAdMode adMode = Enums.EAdMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.AD_MODE));
			if (adMode != Enums.EAdMode.DISABLED) {
				BaseViewChildLinearLayout advViewLayout = new BaseViewChildLinearLayout(activity);
				advViewLayout.setId(ADVERTISEMENT_ID);
				advViewLayout.setGravity(android.view.Gravity.CENTER);
				advViewLayout.setBackgroundColor(Color.DKGRAY);
				advViewLayout.setPadding(0, 7, 0, 4);
				
				AdView advView = new AdView(activity);
				int adChangeInterval = DBConfig.getInstance().getAppPropertyInt(AppProperty.AD_FREQUENCY);
				advView.setRequestInterval(adChangeInterval);
				
				// Both settings are static calls on AdManager and nothing here resets them.
				if (adMode == Enums.EAdMode.ENABLED_TEST_MODE || adMode == Enums.EAdMode.LOCATION_ENABLED_TEST_MODE) {
					AdManager.setTestDevices( new String[] {"emulator"} ); 
				}
				if (adMode == Enums.EAdMode.LOCATION_ENABLED || adMode == Enums.EAdMode.LOCATION_ENABLED_TEST_MODE) {
					AdManager.setAllowUseOfLocation(true);
				}
				
				advViewLayout.addView(advView);
				advertisementView = advViewLayout;
				addView(advertisementView);
			}
		}
	}
	
	/**********************************************************
	 * Basic Layout
	 * 
	 *********************************************************/	
	protected final ViewOrderItem[] orderedViewArray = new ViewOrderItem[11];
	protected boolean isOrderedViewArrayBuilt = false;
	
	/**
	 * Setup the layout for the baseview. This is done by
	 * re-applying this section for every piece of the layout.
	 * This allows the views to dynamically be shown/hidden.
	 */
	protected void setUpLayout() {
		// Slot order is the on-screen vertical order. Index 5 must stay the content slot, because
		// generateLayoutParamsForChildView tests index 5 directly to place the content under the
		// header. Null views keep their slot and are skipped when rules are built.
		orderedViewArray[0] = new ViewOrderItem(advertisementView, ADVERTISEMENT_ID);
		orderedViewArray[1] = new ViewOrderItem(bannerImageView, BANNER_ID);
		if (host == null) {
			orderedViewArray[2] = new ViewOrderItem(titleView, titleViewID);
		} else {
			orderedViewArray[2] = new ViewOrderItem(dummyTitleView, dummyTitleViewID);
		}
		orderedViewArray[3] = new ViewOrderItem(headerView, headerViewID);
		orderedViewArray[4] = new ViewOrderItem(wmImageView, WORDMARK_ID);
		// The content is looked up by ID because addContentView gives CONTENT_ID either to the
		// single content view or to the selector's tab control.
		orderedViewArray[5] = new ViewOrderItem(findViewById(CONTENT_ID), CONTENT_ID);
		orderedViewArray[6] = new ViewOrderItem(pinnedBottomView, PINNED_ID);
		orderedViewArray[7] = new ViewOrderItem(aboutImageView, ABOUT_ID);
		orderedViewArray[8] = new ViewOrderItem(viewBelowAboutImage, VIEW_BELOW_ABOUT_ID);
		orderedViewArray[9] = new ViewOrderItem(snapshotNotificationView, SNAPSHOT_NOTIFICATION_ID); 
		orderedViewArray[10] = new ViewOrderItem(statusView, STATUS_ID);
		isOrderedViewArrayBuilt = true;
		
		resetUpLayout();
	}
	
	/**
	 * Re-derives the RelativeLayout rules for every slot of orderedViewArray, top to bottom, so
	 * showing or hiding one slot re-chains its neighbours. Slots before the content are placed
	 * BELOW the last visible slot. Slots after it are placed ABOVE the next visible slot, and the
	 * last one is aligned to the parent bottom. Example with banner, title, content, pinned and
	 * status visible and the rest null or GONE: banner gets ALIGN_PARENT_TOP, title gets BELOW
	 * BANNER_ID, content gets BELOW the title and ABOVE PINNED_ID, pinned gets ABOVE STATUS_ID,
	 * and status gets ALIGN_PARENT_BOTTOM.
	 */
	protected void resetUpLayout() {
		// Visibility callbacks from the BaseViewChild classes can arrive before setUpLayout fills
		// the array (statusView is set GONE during prepare) and after dispose empties it. Both
		// cases return here.
		if (!isOrderedViewArrayBuilt) {
			return;
		}
		int currentlyBottomMostViewID = -1;
		int lastRuleViewID = -1;
		// Starting past the end means every slot counts as above the content until the content
		// slot itself is reached.
		int indexOfContentView = orderedViewArray.length;
		int contentHeight = -1;

		for (int ii = 0; ii < orderedViewArray.length; ii++) {
			ViewOrderItem currentViewItem = orderedViewArray[ii];
			LayoutParamResults paramResults = generateLayoutParamsForChildView(currentViewItem, currentlyBottomMostViewID, lastRuleViewID,
					ii, indexOfContentView, contentHeight);
			
			if (paramResults == null) {
				continue;
			}
			
			// When a selector view exists it positions the header itself, so the header slot keeps
			// the params the selector gave it.
			if (currentViewItem.getOrderedView() == headerView && selectorView != null) {
				// the selector view lays out the header itself
			}
			else if ((currentViewItem.getOrderedView() != null) && (paramResults.getParams() != null)) {
					// Add the resulting layout parameters to the view 
					currentViewItem.getOrderedView().setLayoutParams(paramResults.getParams());
			}
				
			currentlyBottomMostViewID = paramResults.getTopViewID();
			lastRuleViewID = paramResults.getBelowViewID();
			indexOfContentView = paramResults.getContentViewIndex();
			contentHeight = paramResults.getContentHeight();
		}
	}
	
	/**
	 * Generate the layout params for a given child view in the context of the layout 
	 * 
	 * @param currentViewItem the view to generate the layout params for
	 * @return the layout parameter results
	 */
	protected LayoutParamResults generateLayoutParamsForChildView(ViewOrderItem currentViewItem, 
																int currentlyBottomMostViewID, 
																int lastRuleViewID,
																int currentViewIndex,
																int indexOfContentView,
																int contentHeight) {
		// This will get the ID of the content view that is expected to be bottommost
		if (currentViewItem.getOrderedViewID() == CONTENT_ID) {
			indexOfContentView = currentViewIndex;
		}		
		
		RelativeLayout.LayoutParams rlpResults = null;
		if (currentViewItem.getOrderedView() != null) {
			int width_value = RelativeLayout.LayoutParams.FILL_PARENT;
			int height_value = RelativeLayout.LayoutParams.WRAP_CONTENT;
			
			if (currentViewItem.getOrderedViewID() == CONTENT_ID) {
				// The content view fills the remaining height, unless its screen host
				// wraps its content.
				height_value = RelativeLayout.LayoutParams.FILL_PARENT;
				if (host != null){
					ViewGroup.LayoutParams params = host.createLayoutParams();
					width_value = params.width;
					if (params.height == LayoutParams.WRAP_CONTENT) {
						height_value = LayoutParams.WRAP_CONTENT;
					}
					else {
						height_value = LayoutParams.FILL_PARENT;
					}
					
				}
				
				// store it for latter use
				contentHeight = height_value;
								
			}
			
			// Generate the initial Params
			rlpResults = new RelativeLayout.LayoutParams(width_value, height_value);
			
			// The first present view is aligned to the parent top.
			if (currentlyBottomMostViewID == -1) {
				rlpResults.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				currentlyBottomMostViewID = currentViewItem.getOrderedViewID();
				lastRuleViewID = currentlyBottomMostViewID;
			} else {	
				// The Second case is more interesting. (Are we above the content view or below?)
				if (currentViewIndex <= indexOfContentView || contentHeight == LayoutParams.WRAP_CONTENT) {
					// We are above the contentview, so we are glued to the current bottom most view.
					if (lastRuleViewID != -1) {
						// For the content slot under a header, when there is no selector view, the
						// content takes the same BELOW anchor as the header rather than the header
						// itself.
						if (currentViewIndex == 5 && selectorView == null && headerView != null) {
							RelativeLayout.LayoutParams headerLayout = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
							rlpResults.addRule(RelativeLayout.BELOW, headerLayout.getRules()[RelativeLayout.BELOW]);
						} else {
							rlpResults.addRule(RelativeLayout.BELOW,lastRuleViewID);
						}
					}
					
					// And we should set the lastRuleViewID. (only if we are visible)
					if (currentViewItem.getOrderedView().getVisibility() != View.GONE
							&& !(currentViewItem.getOrderedView() == headerView && selectorView != null)) {
						// and now set the lastRuleViewID to this view
						lastRuleViewID = currentViewItem.getOrderedViewID();
					}
				}
			}
			
			// The content slot meets both conditions. It is BELOW the upper chain and ABOVE the
			// lower chain, which makes it fill the space between them.
			if (currentViewIndex >= indexOfContentView && contentHeight != LayoutParams.WRAP_CONTENT) {
				// We are below the content view, so we are glued to the current above most view.
				int currentlyAboveMostViewID = -1;
				// The search starts after the current slot and skips null and GONE views. If none
				// is found, this slot is pinned to the parent bottom.
				for (int ii = currentViewIndex + 1; ii < orderedViewArray.length; ii++) {
					ViewOrderItem orderedItem = orderedViewArray[ii]; 
					if (orderedItem.getOrderedView() != null &&
						orderedItem.getOrderedView().getVisibility() != View.GONE) {
						
						currentlyAboveMostViewID = orderedItem.getOrderedViewID();						
						break;
					}
				}
				
				if (currentlyAboveMostViewID != -1) {					
					rlpResults.addRule(RelativeLayout.ABOVE,currentlyAboveMostViewID);
				} else {
					rlpResults.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				
			}
		}
		
		return new LayoutParamResults(rlpResults, currentlyBottomMostViewID, lastRuleViewID, indexOfContentView, contentHeight);
	}
	
	private class ViewOrderItem {
		private final View orderedView;
		private final int orderedViewID;
		public ViewOrderItem(View orderedView, int orderedViewID) {
			this.orderedView = orderedView;
			this.orderedViewID = orderedViewID;
		}
		
		public View getOrderedView() { return orderedView; }
		public int getOrderedViewID() { return orderedViewID; }
	}
	
	private class LayoutParamResults {
		private final RelativeLayout.LayoutParams params;  
		private final int topViewID; // top most view in the relative layout
		private final int belowViewID; // the bottom most sibling when top half 
		private final int contentViewIndex; // the index of the content view
		private final int contentHeight; // the content height

		public LayoutParamResults(RelativeLayout.LayoutParams params, int topViewID, int belowViewID, int contentViewIndex, int contentHeight) {
			this.params = params;
			this.topViewID = topViewID;
			this.belowViewID = belowViewID;
			this.contentViewIndex = contentViewIndex;
			this.contentHeight = contentHeight;
		}
		
		public RelativeLayout.LayoutParams getParams() { return params; }
		public int getTopViewID() { return topViewID; }
		public int getBelowViewID() { return belowViewID; }
		public int getContentViewIndex() { return contentViewIndex; }
		public int getContentHeight() { return contentHeight; }
	}
	
	/**
	 * Replays the same pass as resetUpLayout but stops at the requested ID and returns its params
	 * without applying them. Returns null when the array is not built or no slot has that ID.
	 */
	protected RelativeLayout.LayoutParams generateLayoutParamsForOneChildView(int viewID) {
		if (!isOrderedViewArrayBuilt) {
			return null;
		}
		
		int currentlyBottomMostViewID = -1;
		int lastRuleViewID = -1;
		int indexOfContentView = orderedViewArray.length;
		int contentHeight = -1;

		for (int ii = 0; ii < orderedViewArray.length; ii++) {
			ViewOrderItem currentViewItem = orderedViewArray[ii];
			LayoutParamResults paramResults = generateLayoutParamsForChildView(currentViewItem, currentlyBottomMostViewID, lastRuleViewID,
					ii, indexOfContentView, contentHeight);
			
			if (currentViewItem.getOrderedViewID() == viewID) {
				return paramResults.getParams();
			}
			currentlyBottomMostViewID = paramResults.getTopViewID();
			lastRuleViewID = paramResults.getBelowViewID();
			indexOfContentView = paramResults.getContentViewIndex();
			contentHeight = paramResults.getContentHeight();
		}
		
		return null;
	}
	
	protected RelativeLayout.LayoutParams generateContentParams() {
		return generateLayoutParamsForOneChildView(CONTENT_ID);
	}
	
	/**
	 * This method is called when a prepare has completed. It registers the
	 * title overlays, starts auto polling if configured and applies any find
	 * parameters passed in the intent.
	 */
	protected void onPrepareFinish() {
		RelativeDataView currentDataView = null;
		
		if (this instanceof FormView) {
			currentDataView = ((FormView) this).getCurrentDataView();
		}
		else if (host != null && host.getParentDataView() != null) {
			currentDataView = host.getParentDataView();
		}
		
		// The dummy title is registered as an overlay of the data view only once, guarded by the
		// contains check.
		if ((currentDataView != null) && !screenConfig.isHideTitlebar()) {
			ArrayList<DummyRelativeLayout> overlays = currentDataView.getTitleOverlays();
			if (overlays != null && !overlays.contains(dummyTitleView) && dummyTitleView != null) {
				dummyTitleView.setImmediateDataView(currentDataView);
				overlays.add(dummyTitleView);
			}
		}
		
		if (this instanceof FormView && host != null) {
			((FormView) this).getCurrentDataView().addTitleOverlays();
		}
		
		setupTitleOverlayRelations();
		
		ViewConfig currentViewConfig = getCurrentViewConfig();
		if (currentViewConfig != null) {
			if (currentViewConfig.getCacheType() == ECacheType.AUTO_POLL) {
				activity.addRefreshTask(this, currentViewConfig.getPollingInterval(), true);
			}				
		}		
		
		// Intent find params apply only when navigating from find or when this is a FindView. The
		// flag is cleared at the end, so only the first view prepared after a find picks them up.
		Intent i = activity.getIntent();
		if (i.hasExtra(FindActivity.findParamsKey) && (
				(ScreenFlowManager.getInstance().isNavigatingFromFind()) || 
				(this instanceof FindView))) {
			Serializable ser = i.getExtras().getSerializable(FindActivity.findParamsKey);
			if (ser instanceof HashMap<?,?>) {
				PyxisLog.d("Pyxis", "Setting Find Parameters For List Screen");
				@SuppressWarnings("unchecked")
				HashMap<String, String> findParams = (HashMap<String, String>)ser;
				setFindParams(findParams, false);
				
			}
		}
		
		// UseStickyFinds set to false ties finds to the current view through mViewIDToUseFind.
		if (i.hasExtra("UseStickyFinds") && Boolean.parseBoolean(i.getStringExtra("UseStickyFinds")) == false) {
			this.viewIDToUseFind(this.currentViewID);
		}
		ScreenFlowManager.getInstance().setNavigatingFromFind(false);
	}
	
	/**
	 * The title overlays of the data view that onPrepareFinish registers the title with, or null
	 * when there is none.
	 */
	public ArrayList<DummyRelativeLayout> getTitleOverlays() {
		RelativeDataView currentDataView = null;
		
		if (this instanceof FormView) {
			currentDataView = ((FormView) this).getCurrentDataView();
		}
		else if (host != null) {
			currentDataView = host.getParentDataView();
		}
		return (currentDataView != null) ? currentDataView.getTitleOverlays() : null;
	}
	
	protected int mViewIDToUseFind = 0;
	public void viewIDToUseFind(int viewID) {
		mViewIDToUseFind = viewID;
	}
	
	public void onSizeChanged(int w, int h) {
		if (host == null) {
			PyxisLog.d("Pyxis", getScreenName()+" (root screen) onSizeChanged");
		} else {
			PyxisLog.d("Pyxis", getScreenName()+" (screen host) onSizeChanged");
		}
		measureComplete = false;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forwards only once after each onDisplayChanged. measureComplete is cleared, so view
		// height and width fall back to the device screen size.
		if (!isDisposed && displayChanged) {
			displayChanged = false;
			onSizeChanged(w, h);
		}
	}

	public void onDisplayChanged() {
		if (host == null) {
			PyxisLog.d("Pyxis", getScreenName()+" (root screen) onDisplayChanged");
		} else {
			PyxisLog.d("Pyxis", getScreenName()+" (screen host) onDisplayChanged");
		}
		displayChanged = true;
		reloadResources();
		if (contentViews != null) {
			int size = contentViews.length;
			for (int ii = 0 ; ii < size; ii++) {
				IContentView contentView = contentViews[ii];
				if (contentView != null) {
					contentView.onDisplayChanged();
				}
			}
		}
	}
	
	/**
	 * Called immediately after a BaseView is created.  The 
	 * BaseView may choose to do any necessary final actions
	 * to help ensure the screen will be prepared properly.
	 */
	public void onPostCreate() {
	
	}
	
	/**
	 * Called immediately before a view looses focus. The
	 * BaseView may choose to do any necessary actions
	 * that it wishes to occur when the view looses focus.
	 */
	public void onPause() {

	}
	
	/**
	 * Called immediately after a view receives focus. Refreshes the
	 * data if required and clears the UI data when the intent asks for it.
	 */
	public void onResume() {
		// The first resume never re-requests; only later resumes may.
		if (!activity.isFirstResume()) {
			if (shouldRefreshOnResume()) {
				requestData(true);
			}
		}
		
		Intent i = activity.getIntent();
		if (i != null) {
			if (i.hasExtra("CLEAR_UI_DATA_ON_RESUME") && 
				i.getBooleanExtra("CLEAR_UI_DATA_ON_RESUME", false)) {
				clearUIData(true);
			}
		}
		// Root views reset CLEAR_UI_DATA_ON_RESUME after using it, so the clear happens on one
		// resume only.
		if (i != null && host == null) {
			if (i.getBooleanExtra("CLEAR_UI_DATA_ON_RESUME", false)) {
				//do this for all root views so that the child views know to clear their ui data
				activity.markForDeath(false);
			}
			i.putExtra("CLEAR_UI_DATA_ON_RESUME", false);
		}
	}
	
	
	protected void setContentViewUIDataFlags() {
		for (int ii = 0; ii < contentViewNeedsUIUpdated.length; ii++) {
			contentViewNeedsUIUpdated[ii] = true;
		}
	}
	
	/**
	 * Clears data that has been displayed on the UI layer and rebuilds the title.
	 */
	public void clearUIData(boolean setInitialContentFlags) {
		if (setInitialContentFlags) {
			setContentViewUIDataFlags();
		}
		
		rebuildTitle();
	}
	
	
	/**
	 * This method should be overwritten by classes that extend baseview if there is a
	 *   reason the view should not refresh when it comes back into the focus of the user.
	 */
	public boolean shouldRefreshOnResume() {
		boolean shouldRefresh = false;
		
		ViewConfig viewConfig = getCurrentViewConfig();
		if (viewConfig != null) {
			Screen screenConfig = getScreenConfig();
			// Add screens, and screens hosted by a list builder on an add screen, never refresh on
			// resume.
			if (screenConfig != null && screenConfig.getScreenType() == Enums.EScreenType.ADD) {
				return false;
			}
			
			// see if the embedded parent was an add screen
			if (host != null && (host instanceof ListBuilderControl) && 
					host.getParentDataView() != null &&
					host.getParentDataView().getScreenConfig() != null &&
					host.getParentDataView().getScreenConfig().getScreenType() == Enums.EScreenType.ADD) {
				return false;
			}
			
			Enums.EDataBehavior behavior = screenConfig.getDataBehavior();
			
			// Local data refreshes when some entity changed at or after the last render and its
			// name appears in double quotes in the view's client-side SQL. Example: with last
			// render at 900 ms, entity Incident updated at 1000 ms, and SQL containing "Incident"
			// in quotes, the view refreshes.
			if (behavior == EDataBehavior.LOCAL || behavior == EDataBehavior.PREFILL_AND_LOCAL) {
				String sql = getCurrentViewConfig().getClientSideSQL();
				long lastScreenRenderTime = getLastRenderTime();
				
				Enumeration<String> keys = DataServer.updatedEntityTimes.keys();
				long entTime = -1;
				String entity = "";
				while (keys.hasMoreElements()) {
					entity = keys.nextElement();
					entTime = -1;
					Date tmpTime = DataServer.updatedEntityTimes.get(entity);
					if (tmpTime != null) {
						entTime = tmpTime.getTime();
						
					}
					if (entTime > -1 && entTime >= lastScreenRenderTime) {
						if (sql.indexOf("\"" + entity + "\"") > -1) {
							shouldRefresh = true;
							break;
						}
					}
				}
				
			} else if (behavior == EDataBehavior.SERVER || behavior == EDataBehavior.PREFILL_AND_REFRESH) {
				// Server data: auto-poll views always refresh, manual-refresh views never do, and
				// views of an activity with refresh tasks leave it to those tasks. Any other view
				// refreshes unless the screen was reached with back.
				ECacheType cacheType = viewConfig.getCacheType();
				if (cacheType == ECacheType.AUTO_POLL) {
					shouldRefresh = true;
				} else if (cacheType == ECacheType.MANUAL_REFRESH) {
					shouldRefresh = false;
				} else if (activity.hasRefreshTasks()) {
					shouldRefresh = false;
				} else {
					boolean gotBack = ScreenFlowManager.getInstance().backPressed;
					if (gotBack) {
						shouldRefresh = false;
					} else {
						// refresh unless we came back to this screen
						shouldRefresh = !ScreenFlowManager.getInstance().backPressed;
					}
				}
			}
		}
		return shouldRefresh;
	}
	private long getLastRenderTime() {
		return lastRenderTime;
	}
	
	/**
	 * Called when the view is restarted.
	 */
	public void onRestart() {

	}
	
	/**
	 * Returns false when the press stopped a non-top search or when a hosted screen returned
	 * false.
	 */
	public boolean onBackPressed() {
		boolean toReturn = false;
		
		if (globalSearchBar != null && globalSearchBar.isSearching() && getSearchDisplayMode() != Enums.EGlobalSearchAppMode.TOP) {
			globalSearchBar.stopSearch();
		}
		else {
			toReturn = true;
			if (this instanceof FormView) {
				RelativeDataView dataView = ((FormView)this).getCurrentDataView();
				ArrayList<ScreenHostControl> hosts =  dataView.getHosts();
				for (ScreenHostControl screeHost : hosts) {
					if (screeHost.getBaseView() != null) {
						if (!screeHost.getBaseView().onBackPressed()) {
							toReturn = false;
							break;
						}
					}
				}
			}
		}
		
		return toReturn;
	}
	
	public boolean onSearchRequested() {
		boolean toReturn = false;
		// Toggles the search bar; TOP mode is not handled here.
		if (globalSearchBar != null && getSearchDisplayMode() != Enums.EGlobalSearchAppMode.TOP) {
			if (globalSearchBar.isSearching()) {
				globalSearchBar.stopSearch();
			}
			else {
				globalSearchBar.startSearch();
			}
			toReturn = true;
		}
		
		return toReturn;
	}
	
	/**
	 * Called when the screen should reload its resources (backgrounds, banners, etc.)
	 */
	public void reloadResources() {
		// setImageResource(0) comes first because ImageView ignores a setImageResource call with
		// the resource it already shows, so the reset forces a reload for the new orientation.
		if (bannerImageView != null) {
			ImageResource imgResource = getBannerImage();
			if (imgResource.getBitmap() != null) {	
				Bitmap bitmap = imgResource.getBitmap();
				bannerImageView.setImageBitmap(bitmap);				
			}	else if (BaseConfig.shouldDisplayBanner()) {
				bannerImageView.setImageResource(0);
				bannerImageView.setImageResource(imgResource.getResId());				
			}				
		}
		
		if (titleBannerImageView != null) {
			ImageResource imgResource = getTitleImage();
			if (imgResource.getBitmap() != null) {	
				Bitmap bitmap = imgResource.getBitmap();
				titleBannerImageView.setImageBitmap(bitmap);				
			}	else {
				titleBannerImageView.setImageResource(0);
				titleBannerImageView.setImageResource(imgResource.getResId());				
			}				
		}	
		
		if (aboutImageView != null) {
			ImageResource imgResource = getAboutImage();
			if (imgResource.getBitmap() != null) {	
				Bitmap bitmap = imgResource.getBitmap();
				aboutImageView.setImageBitmap(bitmap);				
			}	else {
				aboutImageView.setImageResource(0);
				aboutImageView.setImageResource(imgResource.getResId());				
			}				
		}
		setBackgroundAndStyle();
	}
	
	protected ImageResource getBannerImage() {
		Bitmap bmp = DBConfig.getInstance().getConvertedImageConfig("BannerConfig",
				activity.getOrientation());
		
		return new ImageResource(bmp, R.drawable.banner);
	}
	
	protected ImageResource getTitleImage() {
		Bitmap bmp = DBConfig.getInstance().getConvertedImageConfig("TitleBackgroundImageConfig",
				activity.getOrientation());
		
		return new ImageResource(bmp, R.drawable.title_background);
	}	
	
	protected ImageResource getAboutImage() {
		Bitmap bmp = DBConfig.getInstance().getConvertedImageConfig("AboutImageConfig",
				activity.getOrientation());
		
		return new ImageResource(bmp, R.drawable.about_image);
	}	
	
	/**
	 * Returns the current style for this screen.
	 *
	 * @return the screen style
	 */
	public StyleConfig getScreenStyle() {
		return screenStyle;
	}
	
	/**
	 * Sets the screen style.  If this is set to null, 
	 * the default style will be used to clear out the style
	 *
	 * @param the new screen style
	 */
	public void setScreenStyle(StyleConfig style) {
		this.screenStyle = style;
		if (screenStyle == null) {
			screenStyle = getDefaultStyle();
		}
		
		setBackgroundAndStyle();
	}
	
	/**
	 * Returns the style for the status bar at the bottom of the screen
	 *
	 * @return the status style
	 */
	public StyleConfig getStatusStyle() {
		return statusStyle;
	}
	
	/**
	 * Sets the style for the status bar at the bottom of the screen
	 *
	 * @param the new status style
	 */
	public void setStatusStyle(StyleConfig style) {
		this.statusStyle = style;
		applyStatusStyle();
	}
	
	/**
	 * Returns the style for the title bar at the top of teh screen
	 *
	 * @return the title style
	 */
	public StyleConfig getTitleStyle() {
		return titleStyle;
	}
	
	/**
	 * Sets the style for the title bar at the top of the screen
	 *
	 * @param the new title style
	 */
	public void setTitleStyle(StyleConfig style) {
		this.titleStyle = style;
		applyTitleStyle();
	}
	
	/**
	 * Sets the text on the StyledTextView in the title view
	 */
	public void setTitleText(String text) {
		// View may not exist if the user decides to hide the title for the screen
		if (titleView != null && titleText != null) { 
			titleText.setText(text);
			if (titleText.getText().length() > 0) {
				// Toggling titleView visibility triggers resetUpLayout through
				// BaseViewChildRelativeLayout.
				titleView.setVisibility(VISIBLE);
			} else {
				titleView.setVisibility(GONE);
			}		
		}
	}
	
	public String getTitleText() {
		if (titleText != null && titleText.getText() != null) {
			return titleText.getText().toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Sets the text on the StyledTextView in the status view
	 */
	public void setStatusText(String text) {
		if (statusView != null) {
			String result = text;
			if (result != null) {
				// Local macros are replaced; null passes through unchanged.
				result = FormFactory.replaceLocalMacros(result, false);
			}
			statusText.setText(result);
			statusChanged();
		}
	}
	
	public String getStatusText() {
		return statusText.getText().toString();
	}
	
	/**
	 * This method can be called multiple times in a row. A value of null will display the
	 * waiting text of the current view (or "Refreshing Data..." by default).
	 * Screens hosted below another root view show the progress on the root view.
	 */
	public void showProgressMessage(String progressMessage) {
		if (progressMessage == null) {
			progressMessage = getWaitingText();
		}
		
		// Hosted screens show progress on the root view and keep their own counter at zero and bar
		// hidden. hideProgressMessage likewise forwards to the root.
		BaseView rootView = activity.getRootBaseView();
		if (rootView != this && rootView != null) {
			rootView.showProgressMessage(progressMessage);
			progressShowers = 0;
			progressBar.setVisibility(View.INVISIBLE);
			setStatusText("");				
		} else if (statusView != null && (getCurrentViewConfig() == null || 
				!getCurrentViewConfig().getCacheType().equals(ECacheType.INTEL_REFRESH_NO_UI))) {
			// Each show adds one and views with INTEL_REFRESH_NO_UI show nothing. With two
			// overlapping requests the count is 2 after both shows, the bar stays up after the
			// first hide, and it goes after the second.
			progressShowers++;
			progressBar.setVisibility(View.VISIBLE);
			setStatusText(progressMessage);
		}
	}
	
	public void hideProgressMessage() {
		if (host != null && activity != null && activity.getRootBaseView() != null) {
			activity.getRootBaseView().hideProgressMessage();
		} else {
			if (statusView == null) {
				return;
			}
			
			// Extra hides are clamped at zero, so the next show counts from one again.
			progressShowers--;
			if (progressShowers <= 0) {
				progressShowers = 0;
				progressBar.setVisibility(View.INVISIBLE);
				setStatusText("");
			}
		}		
	}
	
	public boolean isShowingProgress() {
		if (progressBar != null) {
			return progressBar.getVisibility() == View.VISIBLE; 
		}
		return false;
	}
	
	protected void statusChanged() {
		if (statusView != null) {
			if (statusText.getText().length() > 0 || progressBar.getVisibility() == View.VISIBLE) {
				statusView.setVisibility(VISIBLE);
			} else {
				statusView.setVisibility(GONE);
			}		
		}
	}
	
	protected synchronized View newContentView(ViewConfig currentConfig) {
		View toRet = null;
		IContentView cv = createContentView(currentConfig);
		//don't forget to also update the structure itself.  Need
		//  it for updating purposes later.
		int index = this.indexOfViewConfig(currentConfig.getID());
		if (index >= 0){
			this.contentViews[index] = cv;
		}
		
		toRet = cv.getContentView();
		return toRet;
	}
	
	/**
	 * The new view goes in at the old view's child index so sibling order stays the same;
	 * newContentView has already replaced the contentViews slot.
	 */
	public void recreateContentView(int viewIndex) {
		ViewConfig v = getViewConfigAt(viewIndex);
		IContentView iView = getContentViewAt(viewIndex);
		View newView = newContentView(v);
		
		if (iView != null) {
			View contentView = iView.getContentView();	
			ViewGroup contentGroup = (ViewGroup)contentView.getParent();
			if (contentGroup != null) {
				int index = contentGroup.indexOfChild(contentView);
				if (index >= 0) {
					contentGroup.removeViewAt(index);
					contentGroup.addView(newView, index, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				}
			}
		}
		
		if (selectorView != null){
			selectorView.swapContent(v.getID(), this.contentViews[viewIndex]);
		}
	}	
	
	// Call this to select a different view.
	public void switchView(int viewID) {
		selectorView.setSelection(viewID, true);	
	}
	
	public synchronized void onViewSelectionChanged(final int viewConfigID) {
		if (globalSearchBar != null && globalSearchBar.isSearching()) {
			globalSearchBar.stopSearch();
		}
		
		int protectingScreen = activity.getScreenConfig().getAuthenticationScreenID();
		//stop the waiting icon from spinning if it is currently spinning
		if (isRequestPending()) {
			hideProgressMessage();
		}
		currentViewID = viewConfigID;
		
		// skip one request after preventInitialRequest()
		if (preventRequest) {
			preventRequest = false;
		} else {
			//check to see if the authenticating screen is currently valid
			if (protectingScreen >= 10) {
				//if protectingScreen < 10 then there is no protecting screen, so don't worry about it
				boolean goodInCache = DSResponseCacheManager.Instance().containsAuthScreen(protectingScreen);
				// When containsAuthScreen fails but containsAuthScreenWithOutUpdate finds the
				// screen, navigation passes to the auth flow. The timers and header rebuild below
				// are then skipped.
				if (!goodInCache && 
						DSResponseCacheManager.Instance().containsAuthScreenWithOutUpdate(protectingScreen)) {
					//take some action to handle the fact that there is not the proper authentication for the screen
					ScreenFlowManager.getInstance().handleContentAuthNavigation(this, viewConfigID, protectingScreen);
					return;
				}		
			}
			requestData(false);
		}	
		ScreenFlowManager.dismissSoftKeyboardSafely(activity);
		
		// cancel all refresh data timers, to avoid data to load into the screen
		// that is no longer in view as request for data may take time to return
		activity.cancelRefreshDataTimer();
		
		// start new refresh data timers for current screen/Form/View
		activity.startRefreshDataTimers();
		
		// Each view config can carry different header controls, so the header is rebuilt on every
		// switch.
		removeHeaderView();
		addHeaderView();
	}
	
	public void setFindPerformed(int viewID, boolean performed) {
		int ii = indexOfViewConfig(viewID);
		if (findPerformed == null) {
			int viewCount = views.length;
			findPerformed = new boolean[viewCount];
			for (int jj = 0; jj < viewCount; jj++) {
				findPerformed[jj] = false;
			}
		}
		if (ii != -1) {
			findPerformed[ii] = performed;
		}		
	}
	
	@Override
	public boolean wasFindPerformed(int viewID) {
		int ii = indexOfViewConfig(viewID);
		return findPerformed != null ? findPerformed[ii] : false;
	}
	
	@Override
	public void setFindParams(HashMap<String, String> params, boolean ignoreSHConfig) {
		// Hosted screens accept params only when the host control is a find-results screen host,
		// unless ignoreSHConfig is set. A refused call keeps the previous params but may still
		// switch the selection below.
		if (host == null || ignoreSHConfig) {
			this.findParams = params;
		}
		else {
			Control config = host.getControlConfig();
			if (config.isFindResultsScreenHost()) {
				this.findParams = params;
			}
		}
		
		// Non-empty params together with a chosen find view of 10 or more select that view without
		// requesting.
		if ((this.findParams != null) && (this.findParams.size() > 0) && (mViewIDToUseFind >= 10)) {
			if (getSelectorView() != null) {
				ISelectorView selectorView = getSelectorView();
				selectorView.setSelection(mViewIDToUseFind, false);
			}
		}
	}

	@Override
	public HashMap<String, String> getFindParams() {
		
		// check and see if we need to return the search param values
		if (searchResultViewID >= 10) {
			if (mViewIDToUseFind > 10) {
				if (currentViewID != mViewIDToUseFind) {
					return null;
				}
			}
			else if (mViewIDToUseFind == 0) {
				if (currentViewID != searchResultViewID) {
					return null;
				}
			}
		}
		
		return this.findParams;
	}
	
	@Override
	public void performFind(boolean forceRefresh) {
		int viewID = getCurrentViewID();
		PyxisLog.d("Pyxis", "Performing find on "+screenConfig+", View #"+viewID);
		
		// See if we should switch to the search results view
		int searchResultViewID = screenConfig.getSearchResultViewID();
		// A find on another view marks the search-results view as found and switches to it;
		// requestData is not called here in that case.
		if (searchResultViewID > 0 && searchResultViewID != viewID) {
			PyxisLog.d("Pyxis", "Switching to search results view.");
			setFindPerformed(searchResultViewID, true);
			switchView(searchResultViewID);
		} else {
			requestData(forceRefresh);
		}
	}
	
	@Override
	public void performQuickFind(String query, boolean forceRefresh) {
		// The flag is only ever set here, never cleared, so a later non-forced quick find keeps an
		// earlier request for filtering.
		if (forceRefresh) {
			performFilterQuickFindAfterDataRequest = true;
		}
		
		quickFindQuery = query;
		
		if (searchBar != null) {
			this.searchBar.setSearchText(query);
		}
		if (globalSearchBar != null){
			this.globalSearchBar.setSearchText(query);
		}
		
		ViewConfig findView = screenConfig.getFindView();
		Control findField = screenConfig.getFindField();
		
		if (findView != null && findField != null) {
			// Example for find view 120, field 305 and query "I-90": {FindView=120, 305=I-90},
			// plus AddTerrFilter=true when the user's finds cross territories, plus whatever
			// addUploadDefaultsForFind adds.
			findParams = new HashMap<String, String>(3);
			findParams.put("FindView", String.valueOf(findView.getID()));
			// add the territory filter when finds cross territories
			if (User.Current().isFindsCrossTerritory()){
				findParams.put("AddTerrFilter", String.valueOf(true));
			}
			findParams.put(String.valueOf(findField.getID()), query);
			findView.addUploadDefaultsForFind(findField, findParams);
			performFind(forceRefresh);
		} else {
			if (findView != null) {
				PyxisLog.e("Pyxis", "Could not locate any find view for "+this);
			} else {
				PyxisLog.e("Pyxis", "Could not locate any find fields for "+this);
			}
		}
	}
	
	/**
	 * Sets the background and style on the child views
	 */
	protected void setBackgroundAndStyle() {
		BitmapDrawable screenBackgroundImage = null;
		EBackGroundImageMode imageMode = screenConfig.getBackgroundImageMode();
		// With no screen image, the app background is used when allowed. The style goes on the
		// selector control or the current content view.
		if (imageMode != EBackGroundImageMode.NONE) {
			Bitmap screenBackground = screenConfig.getBackgroundImage(getResources().getConfiguration().orientation);
			if (screenBackground != null) {
				screenBackgroundImage = new BitmapDrawable(AppController.getAppContext().getResources(), screenBackground);
			}
			// Attempt to use defaut app background image
			else if (BaseConfig.shouldDisplayScreenBackground()) { 
				screenBackgroundImage = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.app_background);
			}
		}
		
		if (screenBackgroundImage != null) {
			applyBackgroundStyleToImage(screenBackgroundImage, screenBackgroundImage.getIntrinsicWidth(), screenBackgroundImage.getIntrinsicHeight());
		}

		View contentView = null;
		if (selectorView != null) {
			contentView = selectorView.getTabControl();
		} else {
			IContentView iContentView = this.getCurrentContentView();
			if (iContentView != null) {
				contentView = iContentView.getContentView();
			}
		}

		if (contentView != null) {
			FormFactory.setBackgroundStyle(contentView, screenStyle, null, screenBackgroundImage, null, false);			
		} 
	}
	
	public void applyBackgroundStyleToImage(BitmapDrawable screenBackgroundImage, int width, int height) {
		if (screenBackgroundImage != null)
		{
			// Bounds follow the given size. FIT_IMAGE_TO_CONTROL fills, TOP_LEFT and
			// FIT_CONTROL_TO_IMAGE pin top left, TILE repeats from top left, and anything else
			// centres.
			screenBackgroundImage.setBounds(0, 0, width, height);
			switch(screenConfig.getBackgroundImageMode())
			{
			case FIT_IMAGE_TO_CONTROL:
				screenBackgroundImage.setGravity(Gravity.FILL);
				break;
			case TOP_LEFT:
			case FIT_CONTROL_TO_IMAGE:
				screenBackgroundImage.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
			case TILE:
				screenBackgroundImage.setGravity(Gravity.TOP | Gravity.LEFT);
				screenBackgroundImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			default:
				screenBackgroundImage.setGravity(Gravity.CENTER);
			}
		}
	}

	/**********************************************************
	 * Data Request Section
	 * 
	 *********************************************************/
	
	public void showProgress(final String status) {
		activity.runOnUiThread(new Runnable() {
			public void run() { 
				showProgressMessage(status);
			}
		});
	}
	
	public void hideProgress() {
		activity.runOnUiThread(new Runnable() {
			public void run() { 			
				hideProgressMessage();
			}
		});
	}
	
	public void setStatus(final String status) {
		activity.runOnUiThread(new Runnable() {
			public void run() { 
				setStatusText(status);
			}
		});
	}
	
	public void clearStatus() {
		activity.runOnUiThread(new Runnable() {
			public void run() { 
				setStatusText("");
			}
		});
	}
	
	public void setStatusWithError(ErrorMessage errorMessage) {
		setStatus(errorMessage.toString());
	}
	
	public void preventInitialRequest() {
		preventRequest = true;
	}
	
	public boolean getPreventRefreshRequest() {
		return preventAutoPollRequests;
	}
	
	public class RequestParameters {    
	    boolean forceRefresh;
		HashMap<String, String> extras;
		boolean isImage;
		
		public RequestParameters(boolean forceRefresh, HashMap<String, String> extras, boolean isImage) {
			this.forceRefresh = forceRefresh;
			this.extras = extras;
			this.isImage = isImage;
		}
	}
	
	/**
	 * Builds the request parameters from the parent context values (and an override key
	 * passed in the intent) for the given screen.
	 * 
	 * @param screenConfig
	 * @return the request parameters
	 */
	public HashMap<String, String> getRequestParams(Screen screenConfig) throws Exception{
		HashMap<String, String> requestParams = new HashMap<String, String>(3);
		IContextValues parentContextValues = null;
		// place holder for inner screens
		if (host != null){
			parentContextValues = host.getRequestContextValues();
		}	

		String recentKey = null;
		// make sure we are not an inner screen
		if (parentContextValues == null){
			// obtain the recent key from the global area for recents
			recentKey = activity.getIntent().getExtras().getString("PYXIS_OVERRIDE_KEY");
			// get the parent context values
			parentContextValues = activity.getParentContextValues();
		}
		
		// add params
		if (screenConfig != null && parentContextValues != null) {
			// The recent key replaces only the first value looked up. For example, recent key "77"
			// with primary column IncidentID gives {IncidentID=77}, and the extra columns are then
			// read from context.
			Entity entity = getNavigationEntity(screenConfig);
			String key = entity.getPrimaryColumn();
			String value = null;
			if (key != null && key.length() > 0) {
				// use the recent item first
				if (recentKey != null && recentKey.length() > 0){
					value = recentKey;
					recentKey = null; // only send the recent key for the first matching field
				}
				else 
				{
					value = parentContextValues.getValue(key);
				}
				
				if (value != null && value.length() > 0) {
					requestParams.put(key, value);
				}
			}
			
			// get list of additional required columns
			String[] requiredColumns = screenConfig.getAdditionalColumnID();
			String column;
			if (requiredColumns != null && requiredColumns.length > 0) {
				for (int ii = 0; ii < requiredColumns.length; ii++){
					column = requiredColumns[ii];
					// only use recent item for the first field found
					if (recentKey != null && recentKey.length() > 0) {
						value = recentKey;
						recentKey = null;
					}
					else 
					{
						value = parentContextValues.getValue(column);
					}
					
					if (value != null && value.length() > 0) {
						requestParams.put(column, value);
					}
				}
			}
			
		}
		
		if (host != null && screenConfig != null && screenConfig.getScreenType() == Enums.EScreenType.FORM) {
			ArrayList<String> requiredFields = screenConfig.getRequiredFields();
			int size = requiredFields.size();
			if (size > 0) {
				String requiredField;
				for (int ii = 0; ii < size; ii++){
					requiredField = requiredFields.get(ii);
					if (parentContextValues == null || parentContextValues.getValue(requiredField) == null){
						Exception ex = new Exception("Required Field Missing: " + requiredField);
						throw ex;
					}
				}
			}
		}
		
		return requestParams;
	}
		
	/**
	 * Get the entity used for passing parameters on a BackStack call.
	 */
	protected Entity getNavigationEntity(Screen screen) {
		Entity entity = null;
		// Non-form screens use the parent entity when there is one, otherwise the screen's own
		// entity.
		if (!screen.isFormScreen()) {
			entity = screen.getParentEntity();			
		} 
		
		if (entity == null) {
			entity = screen.getEntity();
		}
		
		return entity;
	}
	
	public void requestDataWithLocationReset(boolean forceRefresh) {
		locationRefreshRequested = false;
		requestData(forceRefresh);
	}
	
	public void requestData(boolean forceRefresh) {
		hideRefreshAfterSnapshot();
		//reset this after each requestData
		preventAutoPollRequests = true;
		requestData(forceRefresh, null, false);
	}
	
	protected boolean locationRefreshRequested = false;
	
	public void requestData(boolean forceRefresh, HashMap<String, String> extras, boolean isImage) {
		hideRefreshAfterSnapshot();
		if (screenConfig.getDataBehavior() == Enums.EDataBehavior.NO_DATA){
			// no reason to perform a request - no data available for this screen
			return;
		}
		
		ViewConfig currentViewConfig = getCurrentViewConfig();
		
		if (currentViewConfig == null){
			PyxisLog.e("Pyxis", "Null view config trying to request data");
		}
		
		// See if we need to run a deferred GPS request on our provided view for data
		// If we have no GPS data to start, we need to request location before sending the request
		ViewConfig gpsView = getGPSViewConfig();
		// GPS-enabled views follow a per-view state machine. While a location lookup is pending,
		// further requests are dropped. A request is deferred when there is no location yet, or on
		// the first forced refresh. Deferring parks the arguments in requestParamValues, sets
		// MAKE_REQUEST_AFTER_RECV_LOCATION and starts a lookup, and the location callback
		// re-issues the request.
		if (gpsView != null && gpsView.isGPSEnabled()) {
			GPSState currGPSState = getViewGPSState(currentViewConfig.getID());
			if (currGPSState == GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION) {
				PyxisLog.d("PyxisGPS", "Request data called while waiting for location. Ignoring...");
				
				//shows that this request is already pending.. nothing to do here
				return;
			}
			else if (currGPSState == GPSState.NO_LOCATION || (forceRefresh && !locationRefreshRequested)) {
				PyxisLog.d("PyxisGPS", "GPS required but no location available. Requesting location...");
				setViewGPSState(currentViewConfig.getID(), GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION);
				requestParamValues = new RequestParameters(forceRefresh, extras, isImage);
				if (showUIOnRequest) {
					showProgress(gpsView.getGpsWaitingMessage());
				}
				// This flag stops the re-issued forced request from asking for a location again.
				// The callback calls back in with forceRefresh true, the flag makes the condition
				// above false so the request goes out, and the flag is cleared further down.
				if (forceRefresh) {
					locationRefreshRequested = true;
				}				
				getCurrentLocation(gpsView, currentViewConfig.getID(), true, true);
				return;
			}
		}
		requestParamValues = null;
		
		if (forceRefresh) {
			locationRefreshRequested = false;
		}
		
		HashMap<String, String> requestParams = null;
		
		// A hosted form with a missing required field throws here. The request is then dropped
		// with only a warning logged.
		try {
			requestParams = getRequestParams(screenConfig);
		}
		catch(Exception e){
			PyxisLog.w("Pyxis", e.getMessage());
			return;
		}
		
		if ((requestParams != null) && (extras != null)) {
			requestParams.putAll(extras);
		}
		// add the parameters
		ViewConfig view = getCurrentViewConfig();
		HashMap<String, String> findParams = null;
		// Same rule as getFindParams. When a search-results view is configured, find params go out
		// only from the view chosen to use finds, or, when none is chosen (0), only from the
		// search-results view.
		if (screenConfig.getSearchResultViewID() >= 10
				&& ((mViewIDToUseFind > 10 && currentViewID != mViewIDToUseFind)
						|| (mViewIDToUseFind == 0 && currentViewID != screenConfig.getSearchResultViewID()))) {
			findParams = null;
		}
		else {
			findParams = getFindParams();
		}
		
		// For a GPS-enabled view, progress is shown here only while no location has been received
		// and an error message is configured.
		if (showUIOnRequest) {
			if (!currentViewConfig.isGPSEnabled()) {
				showProgress(null);
			} else {
				GPSState currGPSState = getViewGPSState(currentViewConfig.getID());
				if (currGPSState != GPSState.LOCATION_RECEIVED 
						&& gpsView.getGpsErrorMessage() != null && gpsView.getGpsErrorMessage().length() > 0 ) {
					showProgress(null);
				}
			}
		}
		
		setRequestPending(true);
		requestData(
				activity, 
				screenConfig, 
				view, 
				requestParams, 
				findParams,
				forceRefresh,
				isImage,
				getCurrentViewHeight(),
				getCurrentViewWidth(),
				location,
				this);
	}
	
	public static final void requestData(BaseActivity activity,
			Screen screenConfig, ViewConfig view, HashMap<String, String> requestParams, HashMap<String, String> findParams, boolean forceRefresh, boolean isImage,
			int lastViewHeight, int lastViewWidth, DeltaLocation location, IDataSyncCommunicable toReturnTo) {
		// add the parameters
		if (screenConfig.getDataBehavior() != Enums.EDataBehavior.NO_DATA){
			
			boolean includeViewId = true;
			// A find on a screen with several views omits the view ID unless one of the screen's
			// views is a search-results view.
			if (findParams != null && findParams.containsKey("FindView") && screenConfig.getViews().size() > 1){
				// if this is a Find request and there are more than one view to the screen we should
				// NOT send the current view label, unless the screen has a search results view
				
				includeViewId = false;
				
				ArrayConfigCollection<ViewConfig> screenViews = screenConfig.getViews();
				for (int ii = 0; ii < screenViews.size(); ii++) {
					ViewConfig screenViewConfig = screenViews.getItemAt(ii);
					if (screenViewConfig.isSearchResult()) {
						includeViewId = true;
						break;
					}
				}
			}
			
			boolean shareViewIfPossible = (screenConfig.getDataBehavior() == Enums.EDataBehavior.SHARE_VIEW_DATA);
			// collect the activity's screen ID as the screen-host ID
			int screenHostID = activity.getScreenConfig().getID();
			DataServer.Instance().requestData(screenHostID, screenConfig, view,
					view.getCacheType(), 
				forceRefresh, requestParams, findParams, includeViewId, shareViewIfPossible, isImage, lastViewHeight, lastViewWidth, location, toReturnTo);
		}
	}
	
	public boolean onPreNavigate(int viewID, View clip) {
		// Empty
		return false;
	}

	
	public String getWaitingText() {
		String waitingText = null;
		ViewConfig currentViewConfig = getCurrentViewConfig();
		if (currentViewConfig != null) {
			waitingText = currentViewConfig.getWaitingText();
		}
		
		if (waitingText == null || waitingText.length() == 0) {
			waitingText = AppController.getString(R.string.refreshing_data);
		}
		
		return waitingText;
	}
	
	protected void setRequestPending(boolean pending) {
		this.isRequestPending = pending;
	}
	
	protected boolean isRequestPending() {
		return isRequestPending;
	}
	
	private boolean suppressErrors = false;
	protected boolean preventRequest = false;
	/**
	 * Set while a data request is outstanding; reported by getPreventRefreshRequest().
	 */
	protected boolean preventAutoPollRequests = false;
	protected PyxDialog.ResultListener errorListener;
	private long lastRenderTime;
	
	private boolean firstDataResponseReceived = false;
	
	public boolean stopUpdateAdapter = false;
	
	public boolean showUIOnRequest = true;
	
	@Override
	public void onDataResponseSuccess(final MessageEnvelope envelope) {
		//reset this after each request is returned
		preventAutoPollRequests = false;

		final DataServerResponse response = envelope.getDataServerResponse();
		final DataServerRequest request = envelope.getDataServerRequest();
		if (response.getError() != null) {
			PyxisLog.w("Pyxis", "Success was called with an error response!");
			// A success carrying error code -7 is routed to the error handler; any other error on
			// this path is only logged.
			if ( response.getError().getErrorCode() == -7 ) {
				onDataResponseError(envelope);
			}
		} else {
			synchronized(request){
				// Under INTEL_REFRESH a cached response can arrive before or after the live one. A
				// cached response that arrives after the live one already succeeded is dropped so
				// it cannot overwrite newer data. One that arrives earlier keeps the request
				// pending until the live response comes.
				if ((request.getCachePolicy()==Enums.ECachePolicy.INTEL_REFRESH) && (envelope.isResponseFromCache())){
					if (request.isLiveRequestCompletedSuccessfully()){
						setRequestPending(false);
						return;
					} else {
						setRequestPending(true);
					}
				} else {
					setRequestPending(false);
				}
				// mark if the request was cached or not
				if (envelope.isResponseFromCache()) {
					request.setCachedRequestCompletedSuccessfully(true);
				} else {
					request.setLiveRequestCompletedSuccessfully(true);
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Don't do anything if the view was switched... 
						ViewConfig currView = getCurrentViewConfig();
						int view = Utilities.IntValue(request.getViewId());
						int screen = Utilities.IntValue(request.getScreenID());
						
						// Responses for a view that is no longer current are dropped. Switching
						// views does not cancel outstanding requests, so this check is what keeps
						// old data out.
						if (currView == null || view != currView.getID()) {
							return;
						}
						
						ECachePolicy cachePolicy = envelope.getDataServerRequest().getCachePolicy();
						ECacheType cacheType = currView.getCacheType();
						boolean wantedCachedData = (cachePolicy == ECachePolicy.CACHE);
						
						if (cachePolicy == ECachePolicy.INTEL_REFRESH) {
							if (cacheType != ECacheType.INTEL_REFRESH_NO_UI) {
								synchronized(request){
									// If cached data is shown before the live response, the
									// "refreshing" toast starts. Otherwise the live data is in, so
									// progress is hidden and the same toast is reused for the
									// success message.
									if ((!request.isLiveRequestReturned())&&(envelope.isResponseFromCache())){
										startIntelligentRefreshWarning(envelope);
									}else {
										if (showUIOnRequest) {
											hideProgress();	
										}
										stopIntelligentRefreshWarning(envelope,R.string.display_success_intel_refresh_succeeded);
									}
								}
							} else {
								if (showUIOnRequest) {
									hideProgress();	
								}
							}
						} else {
							if (showUIOnRequest) {
								hideProgress();	
							}
						}
						
						// Status is cleared only when no progress or request is still outstanding,
						// and only for live data, a cache-first policy, or a view that shows no
						// refresh UI.
						if ((!envelope.isResponseFromCache() || wantedCachedData || cacheType == ECacheType.INTEL_REFRESH_NO_UI ) && !isShowingProgress() && !isRequestPending()) {
							clearStatus();
						}
						
						int hostID = -1;
						if (host == null) {
							hostID = -1;
						} else {
							hostID = host.getID();
						}
						
						String myProfilerStr = Utilities.createLoggingInfoId("UpdateData", screen, view, hostID, request.getMessageDigest());
						myProfiler.start(myProfilerStr);
						DataTable currentTable = response.getParsedResponse();
						// Also alert the user when there are no records returned back from the find.
						if (currentTable != null && currentTable.getRowCount() <= 0 && isShouldNavigateBackToFindOnError()) {
							errorListener =  new PyxDialog.ResultListener() {
								
								public void onResult(DialogInterface dialog, int which) {
									activity.onBackPressed();
								}
							};
							ErrorMessage er = new ErrorMessage(-7, AppController.getString(R.string.empty_response));
							envelope.getDataServerResponse().setError(er);
							onDataResponseError(envelope);
						} else {
							updateData(response);
							
							myProfiler.stop(myProfilerStr);
							DataServer.Instance().stopProfilerFor(request.getMessageDigest());
							myProfiler.logAllStats();
							//reset to default value after every screen fill
							showUIOnRequest = true;
						}
					}
				});
				
				// shouldRefreshOnResume compares this time against entity update times. It is set
				// when the response is accepted, before the posted UI update has run.
				lastRenderTime = new Date().getTime();
				firstDataResponseReceived  = true;
			}
		}
	}

	@Override
	public void onDataResponseError(final MessageEnvelope envelope) {
		//reset this after each request is returned
		preventAutoPollRequests = false;
		DataServerResponse response = envelope.getDataServerResponse();
		
		final DataServerRequest request = envelope.getDataServerRequest();
		// A failed cached read under INTEL_REFRESH leaves the request pending because the live
		// request may still succeed.
		if ((request.getCachePolicy()==Enums.ECachePolicy.INTEL_REFRESH) && (envelope.isResponseFromCache())){
			setRequestPending(true);
		} else {
			setRequestPending(false);
		}
		
		final ErrorMessage error = response.getError();

		if (error == null) {
			PyxisLog.w("Pyxis", "Error called without an error response!");
			handleErrorNoCache(envelope);
		} else {
			int errorCode = error.getErrorCode();
			// Some codes are handled before the generic path. -5 only hides progress, and -4 is a
			// failed location lookup. 106 goes to the unauthorized handling only when the screen
			// has an authentication screen; otherwise it takes the generic path. 107 shows the
			// locked-datasource message. 111 clears the data cache and the local properties
			// database, then falls through to 110, which clears the local auth cache. 110, 111 and
			// 401 all end in the unauthorized handling.
			switch (errorCode) {
			case -5:
				hideProgress();
				return;
			case -4:
				// the request failed because no location could be obtained
				boolean toNavBack = isShouldNavigateBackToFindOnError();
				handleErrorNoLocation(envelope);
				if (toNavBack) {
					errorListener =  new PyxDialog.ResultListener() {
						
						public void onResult(DialogInterface dialog, int which) {
							activity.onBackPressed();
						}
					};
					
					ErrorMessage er = envelope.getDataServerResponse().getError();
					activity.showErrorDialog(er, errorListener);
				}
				return;
			case 106:
				if (screenConfig.getAuthenticationScreenID() > 0) {
					ScreenFlowManager.getInstance().handleUnauthorizedResponse(false, true, error.getErrorMessage());
					return;
				}
				break;
			case 107:
				handleErrorNoCache(envelope, R.string.auth_datasource_locked);
				return;		
			case 111:
				DataServer.Instance().clearDataCache();
				AppController.getInstance().deleteLocalPropetiesDb();
			case 110:
				DSResponseCacheManager.Instance().clearLocalAuthCache();
				ScreenFlowManager.getInstance().handleUnauthorizedResponse(true, true, error.getErrorMessage());
				return;
			case 401:
				ScreenFlowManager.getInstance().handleUnauthorizedResponse(false, true);
				return;
			}
			
			// we have an error response to the web server. try to load cached data to cover up the error
			if (!envelope.isResponseFromCache() && 
					shouldTryForCachedDataOnFailure(envelope)) {
				PyxisLog.v("Pyxis", "Attempting to retrieve cache data on error.");
			
				request.setForceCache(true);
				DataServer.Instance().getData(envelope);
			}
			
			synchronized(request){
				if (isShouldNavigateBackToFindOnError()) {
					errorListener =  new PyxDialog.ResultListener() {						
						public void onResult(DialogInterface dialog, int which) {
							activity.onBackPressed();
						}
					};
				}
				
				//only prevent the display of a non-cached error if it is a background refresh of autopollmode was guaranteed
				//if the currentView is null, or not an autpoll mode, we will display the error
				if (getCurrentViewConfig() != null && getCurrentViewConfig().getCacheType() == ECacheType.AUTO_POLL && firstDataResponseReceived) {
					suppressErrors = true;
					setStatus(AppController.getString(R.string.displaying_cached_data));
				} else {				
					//clear the status text
					clearStatus();
				}
				
				// The handler chosen depends on whether a cached response for this same request
				// already succeeded.
				if (request.isCachedRequestCompletedSuccessfully()) {
					handleErrorWithCache(envelope);
				} else if (!request.isCachedRequestCompletedSuccessfully()) {
					handleErrorNoCache(envelope);
				}
				//reset to default value after every screen fill
				showUIOnRequest = true;
				firstDataResponseReceived  = true;
			}
		}
	}
	
	@Override
	public void onDataSyncBegin() {
		PyxisLog.d("Pyxis", String.format("Show Local Data Sync Status. %s, %s.", String.valueOf(currentViewID), String.valueOf(isShowingProgress())));
		String message = DBConfig.getInstance().getAppPropertyString(AppProperty.SNAPSHOT_STATUS_TEXT);
		if (message == null || message.trim().length() < 1) {
			message = AppController.getString(R.string.snapshot_in_progress_status);
		}
	
		showProgress(message);
	}
	
	@Override
	public void onDataSyncEnded() {
		PyxisLog.d("Pyxis", String.format("Hide Local Data Sync Status. %s, %s.", String.valueOf(currentViewID), String.valueOf(isShowingProgress())));

		hideProgress();
	}
	
	/**
	 * Going back to find on error needs non-empty find params, no screen hosts on the current data
	 * view, and a find screen as the previous back-stack entry.
	 */
	private boolean isShouldNavigateBackToFindOnError() {
		// Navigate back only for finds that came from a find screen and have no screen hosts
		RelativeDataView dataView = null;
		if (this instanceof FormView) {
			dataView = ((FormView)this).getCurrentDataView();
		}
		
		return (findParams != null) && (findParams.size() > 0) && 
				(dataView == null || dataView.getHosts() == null || dataView.getHosts().size() <= 0) &&
				(ScreenFlowManager.getInstance().getPreviousBackStackType(activity) == Enums.EScreenType.FIND);
	}
	
	private void handleError(MessageEnvelope envelope) {

		PyxisLog.v("Pyxis", "Handling Error.");
		if (showUIOnRequest) {
			hideProgress();
		}
		DataServer.Instance().stopProfilerFor(envelope.getCacheKey());
		stopIntelligentRefreshWarning(envelope,R.string.display_error_intel_refresh_failed);
	}
	
	private void handleErrorNoCache(MessageEnvelope envelope, int messageId){
		PyxisLog.v("Pyxis", "Handling Error No Cache.");
		handleError(envelope);
		ErrorMessage er = envelope.getDataServerResponse().getError();
		if (showUIOnRequest) { 
			hideProgress();
		}
		if (er != null && !suppressErrors) {
			activity.showErrorDialog(er, errorListener);
		}
		if (!suppressErrors) {
			setStatus(AppController.getString(messageId));
		}
	}
	
	private void handleErrorNoCache(MessageEnvelope envelope){
		PyxisLog.v("Pyxis", "Handling Error No Cache, hardcoded display message.");
		handleErrorNoCache(envelope, R.string.display_error_nocache);
		
	}
	
	private void handleErrorWithCache(MessageEnvelope envelope){
		PyxisLog.v("Pyxis", "Handling Error With Cache.");
		handleError(envelope);
	
		ErrorMessage er = envelope.getDataServerResponse().getError();
		// error code 1 is not shown as a dialog
		if (er != null && er.getErrorCode() != 1 && !suppressErrors) {
			activity.showErrorDialog(er);
		}
		if (showUIOnRequest) {
			hideProgress();
		}
		if (!suppressErrors) {
			setStatus(AppController.getString(R.string.displaying_cached_data));
		}
	}
	/**
	 * Handle an error that occurrs due to a location lookup timeout or error.
	 * @param envelope the error response envelope
	 */
	private void handleErrorNoLocation(MessageEnvelope envelope) {
		PyxisLog.v("Pyxis", "Handling Error Due To Location.");
		handleError(envelope);
		
		if (!suppressErrors) {
			ErrorMessage er = envelope.getDataServerResponse().getError();
			setStatus(er.getErrorMessage());
		}
	}
	
	private void stopIntelligentRefreshWarning(MessageEnvelope envelope, final int msgId){
		// Reuses the toast made by startIntelligentRefreshWarning, and only while that screen and
		// view are still current.
		Toast toasty = envelope.getDataServerRequest().getToast();
		final int requestScreenId = Utilities.IntValue(envelope.getDataServerRequest().getScreenID());
		final int requestViewId = Utilities.IntValue(envelope.getDataServerRequest().getViewId());
		ViewConfig viewConfig = this.getViewConfig(requestViewId);
		if (this.activity != null && toasty != null && viewConfig.getCacheType() != ECacheType.INTEL_REFRESH_NO_UI){
			final Toast toast = toasty;
			this.activity.runOnUiThread(new Runnable(){
				public void run(){		
					if (activity.isCurrentScreen(requestScreenId, requestViewId)){
						String toDisplay = AppController.getString(msgId);
						toast.setText(toDisplay);	
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});		
		}
	}
	
	private void startIntelligentRefreshWarning(MessageEnvelope envelope){
		final DataServerRequest request = envelope.getDataServerRequest();
		final int requestScreenId = Utilities.IntValue(envelope.getDataServerRequest().getScreenID());
		final int requestViewId = Utilities.IntValue(envelope.getDataServerRequest().getViewId());
		ViewConfig viewConfig = this.getViewConfig(requestViewId);
		if (this.activity != null && viewConfig.getCacheType() != ECacheType.INTEL_REFRESH_NO_UI){
			this.activity.runOnUiThread(new Runnable(){
				public void run(){
					// The request's lock keeps the live-returned check consistent with the success
					// path, so no warning appears after live data is in.
					synchronized(request){
						if (activity.isCurrentScreen(requestScreenId, requestViewId)) {
							if (!request.isLiveRequestReturned()){
								String toDisplay = AppController.getString(R.string.display_warning_intel_refreshing);
								Toast toast = Toast.makeText(activity, toDisplay, Toast.LENGTH_LONG);
								request.setToast(toast);
								toast.show();
							}
						}
					}
				}
			});		
		}
	}
	

	
	/**
	 * Determines if the envelope request is eligible to attempt to retrieve
	 *  cached data on an error of the primary request.
	 * @param envelope the response envelope
	 * @return true if can look for cached data, otherwise false
	 */
	protected boolean shouldTryForCachedDataOnFailure(MessageEnvelope envelope) {
		// Cache fallback is allowed for every policy except INTEL_REFRESH and NO_CACHE, and always
		// for a forced refresh. For example, a forced refresh under NO_CACHE still qualifies.
		DataServerRequest request = envelope.getDataServerRequest();
		return ((request.getCachePolicy() != Enums.ECachePolicy.INTEL_REFRESH) && 
				(request.getCachePolicy() != Enums.ECachePolicy.NO_CACHE)) || 
				   request.isForceRefresh();		
	}
	
	public void updateData(DataServerResponse response) {
		
		// A view that changes its own visibility while hosted makes the parent data view lay out
		// again.
		int visBefore = getVisibility();
		
		// remember which view the response belongs to
		int ii = indexOfViewConfig(currentViewID);
		int responseViewID = Utilities.IntValue(response.getResponseViewID());
		if (responseViewID != this.responseViewIds[ii]) {
			// Records which view the server answered for, at the index of the current view.
			this.responseViewIds[ii] = responseViewID;
		}
		
		ScreenAndView currentScrView = new ScreenAndView(screenConfig.getID(), currentViewID);
		
		DataTable currentTable = response.getParsedResponse();
		if (screenConfig != null && screenConfig.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_REFRESH) {
			ContextValues values = activity.getParentContextValues();
			// The merge works on the copy returned by deepCopy rather than on the response's own
			// table.
			currentTable = currentTable != null ? currentTable.deepCopy() : null;
			if (values != null && currentTable != null) {
				Utilities.mergeContextsIntoDataTable(currentTable, values);
			}
		}
		updateData(currentTable);
		
		if (shouldAddToRecentItems(currentScrView)) {
			addToRecent();
		}		
		int visAfter = getVisibility();
		
		// if the visibilty of this view changed 
		if ((visBefore != visAfter) && (host != null)) {
			// re-layout the parent data view
			host.getParentDataView().relayout();
		}
	}
	
	
	public abstract void updateData(DataTable dataTable);
	
	
	public void removeTitleView() {
		removeView(titleView);
		titleView = null;
		resetUpLayout();
	}
	
	public void removeHeaderView() {
		if (selectorView == null) {
			removeView(headerView);
		}
		else {
			selectorView.removeHeaderView();
		}		
		resetUpLayout();
	}
	
	public void addHeaderView() {
		// if the view it different then try and refresh the header controls
		if (getCurrentViewConfig().controlsContainHeader())  {
			if (selectorView == null) {
				headerView.setViewConfig(getCurrentViewConfig());
				headerView.prepare();
				// if selector view is null, just add to the baseview
				addView(headerView);
			}
			else {
				// need to add the header above the main control area
				selectorView.addHeaderView(getCurrentViewConfig());
			}
			resetUpLayout();
		}
		else if (headerView != null) {
			headerView.setViewConfig(getCurrentViewConfig());
		}
	}
	
	public abstract View getFocusChild();

	protected boolean isTitleOverridden = false;
	
	/**
	 * Overrides the title text once, if the given view is the current view.
	 * @param data
	 * @param currentViewID
	 */
	public void overrideTitleText(String data, int currentViewID) {
		//Only override if you are in this screen that was set up
		if (!isTitleOverridden && this.getCurrentViewID() == currentViewID) {
			// baseTitleText is replaced too, so rebuildTitle keeps the override. It happens once
			// until setTitleOverriden(false) is called.
			baseTitleText = data;
			setTitleText(data);
			isTitleOverridden = true;
		}
	}
	
	/**
	 * Sets whether the title has already been overridden
	 * 
	 * @param bool
	 */
	public void setTitleOverriden(boolean bool) {
		isTitleOverridden = bool;
	}
	
	/**
	 * Returns whether or not a screen should allow the Quick Find tab
	 * 
	 * @return
	 */
	public boolean displayQuickFind() {
		return (screenConfig != null && 
				screenConfig.isQuickFind() && 
				screenConfig.isDisplayQuickFind() && 
				!isHideQuickFindFromGlobalSearch());
	}
	
	/**
	 * Returns whether or not a screen should allow the Global Search. 
	 * Global Search will be disabled when a screen is a sub screen, or when the screen has explicitly
	 * turned it off
	 * 
	 * @return
	 */
	public Enums.EGlobalSearchAppMode getSearchDisplayMode() {
		// Hosted screens never show global search.
		return (screenConfig != null && host == null) ? screenConfig.getSearchDisplayMode() : EGlobalSearchAppMode.OFF;
	}
	
	public boolean hasDynamicMaps() {
		return false;
	}	

	public HashMap<String, String> getDefaultValues() {
		// The same map instance is returned every time; its contents are replaced when the current
		// view differs from mLastDefaultValuesViewID.
		if (mLastDefaultValuesViewID != currentViewID) {
			mDefaultValues.clear();
			ViewConfig curViewConfig = this.getCurrentViewConfig();
			if (curViewConfig != null) {
				mDefaultValues.putAll(curViewConfig.getDefaultValues());
			}
		}
		
		return mDefaultValues;
	}
	
	public int getCurrentViewHeight() {
		IContentView wrapper = getCurrentContentView();
		View contentView = null;
		if (wrapper != null) {
			contentView = wrapper.getContentView();
		}
		int currentheight;
		if (measureComplete && contentView != null) {
			// For example, a measured height of 800 with padding 10 and 6 gives 784. Before
			// measuring completes, the device screen height is used.
			currentheight = contentView.getMeasuredHeight() - contentView.getPaddingTop() - contentView.getPaddingBottom();
		} else {
			currentheight = Device.getInstance().getScreenHeight();
		}
		return currentheight;
	}
	
	public int getCurrentViewWidth() {
		IContentView wrapper = getCurrentContentView();
		View contentView = null;
		if (wrapper != null) {
			contentView = wrapper.getContentView();
		}
		int currentWidth;
		if (measureComplete && contentView != null) {
			currentWidth = contentView.getMeasuredWidth() - contentView.getPaddingRight() - contentView.getPaddingLeft();
		} else {
			currentWidth = Device.getInstance().getScreenWidth();
		}
		return currentWidth;
	}
	
	public static StyleConfig getDefaultStyle() {
		// One shared instance serves every view using the default, so changing it changes all of
		// them.
		if (transparentSingletonstyle == null) {
			transparentSingletonstyle = new StyleConfig();
			transparentSingletonstyle.setBackgroundColor(Color.TRANSPARENT);
			transparentSingletonstyle.setBackgroundColor2(Color.TRANSPARENT);
			transparentSingletonstyle.setBorderColor(Color.TRANSPARENT);
			transparentSingletonstyle.setFontColor(Color.BLACK);
			transparentSingletonstyle.setFontBold(false);
			transparentSingletonstyle.setFontItalic(false);
			transparentSingletonstyle.setFontUnderline(false);
			transparentSingletonstyle.setBorderStyle(0);
			transparentSingletonstyle.setPadding(null);
		}
		
		return transparentSingletonstyle;
	}
	
	/**
	 * Retrieve the entityID value associated with the current view in the base view.
	 *  If no value can be found, a null will be returned.
	 * 
	 * @return
	 */
	public String getCurrentViewEntityPrimaryKeyValue() {
		//The base view does not provide a value; subclasses may override this.
		return null;
	}
	
	protected String getRecentItemTitleText() {
		String toRet;
		Intent recentItem = activity.getIntent();
		
		// Priority is the intent's find-results title, then the shown title, then baseTitleText.
		if (recentItem.hasExtra("FindResultsRecentItemTitle")) {
			toRet = recentItem.getStringExtra("FindResultsRecentItemTitle");
		} else {
			toRet = getTitleText();
			if (toRet == null || toRet.length() <= 0) {
				toRet = baseTitleText;
			}
		}	
		return toRet;
	}
	
	protected boolean shouldAddToRecentItems(ScreenAndView screenView) {
		return screenView.getScreen().shouldAddToRecentStack();
	}
	
	/**
	 * Requests the current location for the given GPS view config. Once a location
	 * is received (or the lookup fails) the deferred data request is resumed or failed.
	 */
	protected void getCurrentLocation(final ViewConfig gpsViewConfig, final int viewID, final boolean restoreProgress,
			final boolean requestData) {
		boolean isGpsRequired = gpsViewConfig.isGPSEnabled();
		if (isGpsRequired) {
			InstantGPSListener.LocationResult locationResult = new InstantGPSListener.LocationResult() {
				@Override
				public synchronized void gotLocation(DeltaLocation location) {
					BaseView.this.location = location;
					// Only acts while the view is still waiting. A late or repeated callback after
					// the state has moved on only stores the location.
					if (BaseView.this.getViewGPSState(viewID) == GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION) {
						String gpsErrorMessage = gpsViewConfig.getGpsErrorMessage();
						boolean hasErrorMessage = gpsErrorMessage != null && gpsErrorMessage.length() > 0;
						
						// A missing location fails the pending request only when the view has a
						// GPS error message. A -4 error is then built locally and passed through
						// onDataResponseError, so it is reported like a server error.
						if (location == null && hasErrorMessage) {
							BaseView.this.setViewGPSState(viewID, GPSState.NO_LOCATION);
							if (requestData) {
								PyxisLog.d("PyxisGPS", "Did not get a GPS location. Failing request.");
								// fail the pending request with a location error
								DataServerRequest req = new DataServerRequest("mdmController.aspx",
										Enums.ERequestType.MDM, Enums.EDataDirection.DOWN, Enums.EMessagePriority.USER,
										Enums.ECachePolicy.NO_CACHE, false, false, false, BaseView.this);
								ErrorMessage error = new ErrorMessage(-4, gpsErrorMessage);
								DataResponse resp = new DataResponse();
								resp.setError(error);
								MessageEnvelope env = new MessageEnvelope(req, resp);
								BaseView.this.onDataResponseError(env);
							} else {
								PyxisLog.d("PyxisGPS", "Did not get a location.");
							}
						} else {
							// With an error message configured, a location marks the view
							// LOCATION_RECEIVED. Without one, the view is marked
							// LOCATION_REQUEST_FAILED and the deferred request still runs with
							// whatever location is stored.
							if (hasErrorMessage) {
								Calendar locationTime = Calendar.getInstance();
								locationTime.setTimeInMillis(location.getTime());
								SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
								String fixTimeString = formatter.format(locationTime.getTime());
								String msg = "Got a new location: Now at [" + location.getLatitude() + "] by ["
										+ location.getLongitude() + "] at " + fixTimeString;
								PyxisLog.d("PyxisGPS", msg);
								BaseView.this.setViewGPSState(viewID, GPSState.LOCATION_RECEIVED);
							} else {
								BaseView.this.setViewGPSState(viewID, GPSState.LOCATION_REQUEST_FAILED);
							}
							
							// Swaps the GPS waiting message for the normal progress message before
							// the parked request is re-issued.
							if (requestData) {
								BaseView.this.hideProgress();
								if (restoreProgress) {
									BaseView.this.showProgress(null);
								}
							}
							
							if (requestData && BaseView.this.requestParamValues != null) {
								PyxisLog.d("PyxisGPS", "Requesting data with GPS location.");
								BaseView.this.requestData(BaseView.this.requestParamValues.forceRefresh,
										BaseView.this.requestParamValues.extras,
										BaseView.this.requestParamValues.isImage);
							}
						}
					}
				}
			};
			
			String gpsErrorMessage = gpsViewConfig.getGpsErrorMessage();
			boolean hasErrorMessage = gpsErrorMessage != null && gpsErrorMessage.length() > 0;
			boolean isProviderEnabled = Device.getInstance().getLocation(locationResult, gpsViewConfig.getGpsAccuracy(),
					gpsViewConfig.getGpsWaitTime(), gpsViewConfig.getGpsStaleTime(), hasErrorMessage);
			// With no provider available, the callback runs synchronously with null, so the
			// deferred request fails or resumes at once.
			if (!isProviderEnabled) {
				// no provider available, report a missing location right away
				locationResult.gotLocation(null);
			}
		}
	}
	
	protected GPSState getViewGPSState(int viewID) {
		int index = indexOfViewConfig(viewID);
		return index > -1 ? viewGpsState[index] : GPSState.NO_LOCATION;
	}
	
	protected synchronized void setViewGPSState(int viewID, GPSState gpsState) {
		int index = indexOfViewConfig(viewID);
		if (index > -1) {
			viewGpsState[index] = gpsState;
		}
	}
	
	public int getHeightOfPositionsAboveContent() {
		// add titley stuff
		int result = 0;
		// The dummy title is counted instead of titleView when both exist.
		if (dummyTitleView != null) {
			result += Utilities.getRelativeLayoutHeight(dummyTitleView);
		} else if (titleView != null) {
			result += Utilities.getRelativeLayoutHeight(titleView);
		}
		
		if (selectorView != null) {
			result += selectorView.getTabHeight();
		}
		
		// add the height of bannerImage
		if (bannerImageView != null) {
			if (bannerImageView != null) {
				result += Utilities.getRelativeLayoutHeight(bannerImageView);
			}
		}
		
		return result;
	}
	
	public int getTitleID() {
		return (host == null) ? titleViewID : dummyTitleViewID;
	}
	
	/* Setup the relationship between parents and children so all titles stack and overlay appropriately */
	private void setupTitleOverlayRelations() {
		// The root view's dummyTitleView is null, so a screen hosted directly in a root gets a
		// null dummy parent.
		if ((host != null) && (host.getParentDataView() != null) && (host.getParentDataView().getBaseView() != null) && 
			(dummyTitleView != null)) {
			BaseView parentView = host.getParentDataView().getBaseView();
			dummyTitleView.setDummyParent(parentView.dummyTitleView);
		}
	}
	
	/**
	 * A static nested class holding explicit references. It receives the autosuggest responses
	 * through its own IDataSyncCommunicable, separately from the base view.
	 */
	private static class GlobalSearchParent implements ISearchBarParent, IDataSyncCommunicable {
		private final BaseActivity activity;
		private final BaseView baseView;
		private SearchBarView child;
		private final ArrayAdapter<NameValuePair> globalSearchAdapter;
		
		public GlobalSearchParent(BaseActivity activity, BaseView baseView, ArrayAdapter<NameValuePair> globalSearchAdapter) {
			this.activity = activity;
			this.baseView = baseView;
			this.globalSearchAdapter = globalSearchAdapter;
		}
		
		public void setChild(SearchBarView child) {
			this.child = child;			
		}
		
		public boolean isDisposed() {
			return activity.isDisposed();
		}
		
	    public void onTextChanged(String text) {
			// While the text box is completing a chosen suggestion no new request goes out; empty
			// text clears the suggestions.
			if (!child.mText.isPerformingCompletion() && text != null && text.length() > 0) {
				requestAutoSuggest(text);
			} else {
				globalSearchAdapter.clear();
			}
		}
	
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			child.onSearchExecuted();
		}
		
		public void performQuickFind(String query, boolean forceRefresh) {
			if (baseView instanceof IFindResultsView) {
				IFindResultsView baseViewIF = (IFindResultsView)baseView;
				baseViewIF.performQuickFind(query, forceRefresh);
			}		
		}
		
		public void requestAutoSuggest(String query) {
			HashMap<String, String> mFindParams = new HashMap<String, String>(3);

			SearchBarView.GlobalSearchAction action = child.getSelectedAction();
			Screen targetScreen = action.getTargetScreen();
			Control findField = targetScreen.getGlobalSearchField();
			if (findField != null) {
				// Suggestions exist only for lookup-control global search fields. The request goes
				// to the lookup screen's find view, with view size 0 and no location.
				if (LookupControl.isLookupControl(findField)) {
					Screen lookupScreen;
					
					try {
						lookupScreen = DBConfig.getInstance().getScreenConfig(findField.getLaunchScreenID());
					} catch (BadConfigException e) {
						PyxisLog.e("Pyxis", "The lookup control " + findField + " has a bad launch screen config.");
						return;
					}
					
					ViewConfig lookupView = lookupScreen.getView(findField.getLaunchViewID());
					ViewConfig lookupFindView = lookupScreen.getFindView();
					Control lookupFindField = lookupScreen.getFindField();
					if (lookupFindView != null && lookupFindField != null) {
						mFindParams.put("FindView", String.valueOf(lookupFindView.getID()));
						// add the territory filter when finds cross territories
						if (User.Current().isFindsCrossTerritory()){
							mFindParams.put("AddTerrFilter", String.valueOf(true));
						}
						mFindParams.put(String.valueOf(lookupFindField.getID()), query);

						BaseView.requestData(
								activity, 
								lookupScreen, 
								lookupView, 
								null, 
								mFindParams,
								false,
								false,
								0,
								0,
								null, 
								this);
					} else {
						if (lookupFindView != null) {
							PyxisLog.e("Pyxis", "Could not locate any find view for lookup="+findField.getControlName()+", screen="+lookupScreen);
						} else {
							PyxisLog.e("Pyxis", "Could not locate any find fields for lookup="+findField.getControlName()+", screen="+lookupScreen);
						}
					}				
				}
			} else {
				PyxisLog.e("Pyxis", "Could not locate any global search fields for "+targetScreen);
			}
		}
		
		@Override
		public void onDataResponseError(MessageEnvelope envelope) {
		}
		
		@Override
		public void onDataResponseSuccess(MessageEnvelope envelope) {
			final DataServerResponse response = envelope.getDataServerResponse();
			
			if (response.getError() != null) {
				PyxisLog.w("Pyxis", "Success was called with an error response!");
			} else {	
				// The query is read back from the request's own parameters, keyed by the lookup
				// find field ID, so the suggestions match the text that was sent.
				Map<String, String> mFindParams = envelope.getDataServerRequest().getUnfilteredParameters();
				SearchBarView.GlobalSearchAction action = child.getSelectedAction();
				Screen targetScreen = action.getTargetScreen();
				Control findField = targetScreen.getGlobalSearchField();
				String query = null;
				if (findField != null) {
					if (LookupControl.isLookupControl(findField)) {
						Screen lookupScreen;
						
						try {
							lookupScreen = DBConfig.getInstance().getScreenConfig(findField.getLaunchScreenID());
						} catch (BadConfigException e) {
							PyxisLog.e("Pyxis", "The lookup control " + findField + " has a bad launch screen config.");
							return;
						}
						
						Control lookupFindField = lookupScreen.getFindField();
						if (lookupFindField != null) {
							query = mFindParams.get(String.valueOf(lookupFindField.getID()));
						} else {
							PyxisLog.e("Pyxis", "Could not locate any find fields for lookup="+findField.getControlName()+", screen="+lookupScreen);
						}
						
						final String s = query;
						activity.runOnUiThread(new Runnable() { public void run() { updateAutoSuggest(s, response); } });
					}
				} else {
					PyxisLog.e("Pyxis", "Could not locate any global search fields for "+targetScreen);
				}
			}
		}
		
		@Override
		public void onDataSyncBegin() {
		}
		
		@Override
		public void onDataSyncEnded() {
		}
		
		private void updateAutoSuggest(final String query, DataServerResponse response) {
			// Change notifications are off while filling, then sent once. Column 0 is the value
			// and column 1 the name. The trailing "search on" entry is added only when rows exist,
			// so 2 rows give 3 entries.
			globalSearchAdapter.setNotifyOnChange(false);
			globalSearchAdapter.clear();
			DataTable table = response.getParsedResponse();
			if (table != null) {
				int rowCount = table.getRowCount();
				if (rowCount > 0) {
					Screen screen = DBConfig.getInstance().getScreenConfig(Utilities.IntValue(response.getResponseScreenID()));
					String[] columnNames = screen.determineEntityColumnNames(table);
					String valueColumnName = columnNames[0];
					String nameColumnName = columnNames[1];
					for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
						String itemValue = table.getColumnValue(valueColumnName, rowIndex);
						String itemName = table.getColumnValue(nameColumnName, rowIndex);
						NameValuePair pair = new NameValuePair(itemName, itemValue);
						globalSearchAdapter.add(pair);
					}
					
					// Add the current query as a 'term not found'
					String name = String.format(activity.getString(R.string.search_on), query);
					NameValuePair pair = new NameValuePair(name, query);
					globalSearchAdapter.add(pair);
				}
			}
			globalSearchAdapter.notifyDataSetChanged();
			child.mText.performFiltering(null, 0);
		}
		
	}

	public boolean isHideQuickFindFromGlobalSearch() {
		return hideQuickFindFromGlobalSearch;
	}
	
	public void hideQuickFind() {
		// Quick find is hidden recursively in every screen hosted by the current data view.
		RelativeDataView currentDataView = null;
		// Add the current data view as the most important thing.
		if(this instanceof FormView) {
			FormView view = (FormView)this;
			currentDataView = view.getCurrentDataView();
		}
		
		if (currentDataView != null) {
		  ArrayList<ScreenHostControl> hosts = currentDataView.getHosts();
		  for (ScreenHostControl sh : hosts) {
			  sh.getBaseView().hideQuickFind();
		  }
		}
		
		hideQuickFindFromGlobalSearch = true;
	}
	
	protected ViewConfig getGPSViewConfig() {
		ViewConfig gpsConfig = getCurrentViewConfig();
		// a find view with GPS enabled takes precedence over the current view
		if (findParams != null && findParams.containsKey("FindView")) {
			String findViewID = findParams.get("FindView");
			if (findViewID != null) {
				int id = Utilities.IntValue(findViewID);
				ViewConfig temp = DBConfig.getInstance().getViewConfig(id);
				if (temp != null && temp.isGPSEnabled()) {
					gpsConfig = temp;
				}
			}
		}
		return gpsConfig;
	}
	
	public ScreenHostControl getParentScreenHost(){
		return this.host;
	}
	
	public RelativeLayout getGlobalSearchHeight(){
		if (globalSearchBar != null && 
				globalSearchBar instanceof RelativeLayout){
			return globalSearchBar;
		} else {
			return null;
		}
	}
	
	public Control getFindField() {
		return screenConfig != null ? screenConfig.getFindField() : null;
	}
	
	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		if (this instanceof ListBuilderView) {
			((ListBuilderView)this).addDeleteMenu(menu);
		}
		
		super.onCreateContextMenu(menu);
	}
	
	public Enums.EScreenType getScreenType() {
		return screenConfig != null ? screenConfig.getScreenType() : Enums.EScreenType.NONE;
	}
	
	protected abstract IContentView createContentView(ViewConfig v);
	
	/**********************************************************
	 * Refresh After Snapshot View Implementation
	 * 
	 *********************************************************/
	protected void addRefreshAfterSnapshotView() {
		snapshotNotificationView = new BaseViewChildRelativeLayout(activity);
		snapshotNotificationView.setId(SNAPSHOT_NOTIFICATION_ID);					
		
		snapshotNotificationText = new StyledTextView(activity);
		// Child IDs 1 to 3 only need to differ among these siblings, since the rules inside
		// resolve against siblings. Text sits left of refresh, refresh left of cancel, and cancel
		// at the right edge.
		snapshotNotificationText.setId(1);			
		
	  snapshotNotificationRefreshButton = new ImageButton(activity);
	  snapshotNotificationRefreshButton.setId(2);
	  snapshotNotificationRefreshButton.setBackgroundDrawable(null);
	  snapshotNotificationRefreshButton.setImageResource(R.drawable.btn_reload);
	  snapshotNotificationRefreshButton.setPadding(0, 0, 0, 0);
	  snapshotNotificationRefreshButton.setVisibility(View.INVISIBLE);
	  snapshotNotificationRefreshButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick (View v) {
				reloadAfterSnapshot();
			}
		});
	  
	  snapshotNotificationCancelButton = new ImageButton(activity);
	  snapshotNotificationCancelButton.setId(3);
	  snapshotNotificationCancelButton.setBackgroundDrawable(null);
	  snapshotNotificationCancelButton.setImageResource(R.drawable.btn_cancel);
	  snapshotNotificationCancelButton.setPadding(0, 0, 0, 0);
	  snapshotNotificationCancelButton.setVisibility(View.INVISIBLE);
	  snapshotNotificationCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick (View v) {
				hideRefreshAfterSnapshot();
			}
		});
		
		RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textLayout.addRule(RelativeLayout.LEFT_OF, snapshotNotificationRefreshButton.getId());
		snapshotNotificationText.setLayoutParams(textLayout);
		
		RelativeLayout.LayoutParams reloadLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		reloadLayout.addRule(RelativeLayout.LEFT_OF, snapshotNotificationCancelButton.getId());
		snapshotNotificationRefreshButton.setLayoutParams(reloadLayout);	

		RelativeLayout.LayoutParams cancelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		snapshotNotificationCancelButton.setLayoutParams(cancelLayout);
		
		snapshotNotificationView.addView(snapshotNotificationCancelButton);
		snapshotNotificationView.addView(snapshotNotificationRefreshButton);
		snapshotNotificationView.addView(snapshotNotificationText);

		
		snapshotNotificationView.setVisibility(GONE);
		addView(snapshotNotificationView);
		
		applyRefreshAfterSnapshotStyle();
	}
	
	protected void reloadAfterSnapshot() {
		this.requestData(true);
	}
	
	protected void applyRefreshAfterSnapshotStyle() {
		if (snapshotNotificationStyle != null) {
			FormFactory.setTextStyle(snapshotNotificationText, snapshotNotificationStyle, null);
			FormFactory.setStyle(snapshotNotificationView, snapshotNotificationStyle, null, null, null, false);			
		}
	}
	
	public void showSnapshotNotification() {						
		activity.runOnUiThread(new Runnable() {
			public void run() { 
				showRefreshAfterSnapshot();
			}
		});
	}

	protected void showRefreshAfterSnapshot() {
		if (snapshotNotificationView != null) {
			String message = DBConfig.getInstance().getAppPropertyString(AppProperty.SNAPSHOT_NOTIFICATION_TEXT);
			if (message == null || message.trim().length() < 1) {
				message = AppController.getString(R.string.snapshot_update_notification);
			}	
			
			snapshotNotificationRefreshButton.setVisibility(View.VISIBLE);
			snapshotNotificationCancelButton.setVisibility(View.VISIBLE);
			setRefreshAfterSnapshotText(message);
		}
	}
	
	protected void setRefreshAfterSnapshotText(String text) {
		if (snapshotNotificationView != null) {
			snapshotNotificationText.setText(text);
			refreshAfterSnapshotChanged();
		}
	}

	public void hideSnapshotNotification() {
		activity.runOnUiThread(new Runnable() {
			public void run() { 			
				hideRefreshAfterSnapshot();
			}
		});
	}
	
	protected void hideRefreshAfterSnapshot() {
		// Runs only while a button shows, since every requestData call ends up here.
		if (snapshotNotificationView != null && this.isShowingRefreshAfterSnapshot()) {	
			snapshotNotificationRefreshButton.setVisibility(View.INVISIBLE);
			snapshotNotificationCancelButton.setVisibility(View.INVISIBLE);
			setRefreshAfterSnapshotText("");	
		}
	}
	
	protected boolean isShowingRefreshAfterSnapshot() {
		return (snapshotNotificationRefreshButton != null && snapshotNotificationRefreshButton.getVisibility() == View.VISIBLE)
				|| (snapshotNotificationCancelButton != null && snapshotNotificationCancelButton.getVisibility() == View.VISIBLE);
	}
	
	protected void refreshAfterSnapshotChanged() {
		if (snapshotNotificationView != null) {
			if (snapshotNotificationText.getText().length() > 0 || isShowingRefreshAfterSnapshot()) {
				snapshotNotificationView.setVisibility(VISIBLE);
			} else {
				snapshotNotificationView.setVisibility(GONE);
			}		
		}
	}
	
	/*********************************************************************************************************************
	 * Adds the current screen, view, and query hash map to the recent items
	 *********************************************************************************************************************/
	public void addToRecent() {
		if (host == null){
			if (activity.getIntent() != null) {
			// The icon is encoded only when the intent lacks it. For PNG the quality argument of
			// compress is ignored.
			if (activity.getIntent().getStringExtra("com.torbera.NY511.extra.MenuIcon") == null) {
				// get the icon
				Bitmap recentItemIcon = screenConfig.getScreenIconBitmap();
				if (recentItemIcon == null && BaseConfig.shouldDisplayDefaultMenuItem()) {
					// Fall back to the default menu icon.
					Resources appResources = AppController.getAppContext().getResources();
					recentItemIcon = BitmapFactory.decodeResource(appResources, R.drawable.menu_icon);
				}
				
				if (recentItemIcon != null) {
					// compress bitmap to save space
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					recentItemIcon.compress(Bitmap.CompressFormat.PNG, 100, bos);
					
					String base64MenuImage = Utilities.toBase64String(bos.toByteArray());
					
					// insert the image into the intent
					activity.getIntent().putExtra("com.torbera.NY511.extra.MenuIcon", base64MenuImage);
				}
			}
		}
		
		RecentItemController ric = RecentItemController.getInstance();
		String viewName = getCurrentViewConfig().getViewName();
		String screenName = screenConfig.getScreenName();
		
		ric.addOrUpdate(screenName, viewName, activity.getIntent(), getRecentItemTitleText(), getActivity().getActivityTag());
		}
	}
    
    /**********************************************************
	 * 
	 * Custom View Classes
	 * 
	 *********************************************************/
    protected class BaseViewChildLinearLayout extends LinearLayout {
    	/**
    	 * A visibility change on any of these direct children triggers resetUpLayout, so the
    	 * chains skip GONE views.
    	 */
    	public BaseViewChildLinearLayout(Context context) {
			super(context);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			
			if (changedView == this) {
				resetUpLayout();
			}
		}
    }
    
    protected class BaseViewChildRelativeLayout extends RelativeLayout {
    	public BaseViewChildRelativeLayout(Context context) {
			super(context);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			
			if (changedView == this) {
				resetUpLayout();
			}
		}
    }
    
    protected class BaseViewChildImageView extends ImageView {
    	public BaseViewChildImageView(Context context) {
			super(context);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			
			if (changedView == this) {
				resetUpLayout();
			}
		}
    }
 
}
