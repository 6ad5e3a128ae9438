package com.torbera.NY511.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.communications.ConfigCommunicable;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.controller.MenuController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.localobjects.RecentItem;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.controls.IDataControl;
import com.torbera.NY511.ui.menus.BaseMenuItem;
import com.torbera.NY511.ui.menus.BrowseMenuItem;
import com.torbera.NY511.ui.menus.SystemMenuItem;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FindView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.IContentView;
import com.torbera.NY511.ui.views.IFindResultsView;
import com.torbera.NY511.util.ParcelableMap;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The common parent of all screens in the app. Provides Screen lifecycle behavior
 * such as configuration changes, common capabilities such as logging and showing 
 * error/info messages, and implements common menu items.
 */
public abstract class BaseActivity extends Activity 
{
	private boolean finishing;
	private boolean finshedFromBackstack;
	private boolean invokedFromRecentItem;
	public static final String contextValuesKey = "com.torbera.NY511.contextValues";
	private static final String statesKey = "com.torbera.NY511.states";
	public static final String findParamsKey = BaseActivity.class.getPackage().getName() + ".findParams";
	private static final String progMsgKey = "progressMessage";
	private static final String screenIdKey = "screenID";
	private static final String viewIdKey = "viewID";
	private static final String errorTitleKey = "errorTitle";
	private static final String errorMsgKey = "errorMessage";
	private static final String infoTitleKey = "infoTitle";
	private static final String infoMsgKey = "infoMessage";
	private static final String confirmMsgKey = "confirmMessage";

	protected LocalActivityManager activityManager;
	protected DBConfig configManager;
	protected BaseView baseView;
	protected FindView findView;
	protected IFindResultsView mCallingView;
	protected int orientation = Configuration.ORIENTATION_UNDEFINED;
	protected int screenLayout = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	protected int screenID = -1;
	protected Screen screenConfig;
	protected ContextValues mParentContextValues;
	private final HashMap<Integer, ActivityCallback> activityCallbacks = new HashMap<Integer, ActivityCallback>();
	/** The current callback counter */
	private int callbackCounter = 1001; // must be > 1000
	private boolean containsWebView	= false;
	protected boolean firstResume = true;
	protected boolean isDisposed = false;
	private boolean markedForDeath = false;
	public  boolean updateOptionsMenu = false;
	/** Menu Controller for this activity */
	public MenuController menuController;
	/** A view/control that will consume all touch events on an activity until released */
	private View routedTouchHandlerView=null; 
	/** Queued touch event. */
	private MotionEvent queuedOnTouchEvent;
	/** The unique tag associated with this activity instance */
	private String activityTag;
	/** Targeted search screen for the CameraControl QRCode scan. */
	private int targetScanScreenID;
	/** Targeted search view for the CameraControl QRCode scan. */
	private int targetScanViewID;
	
	// Errors to show once the activity is created
	private HashMap<String, String> errorToShowAfterCreate = new HashMap<String, String>();

	private ArrayList<RefreshTask> activeTasks; 
	private ArrayList<ScheduledFuture<?>> scheduledTasks; 
	
	/**
	 * Stays null until something is queued, and is set back to null once the queue has run.
	 */
	private HashMap<String, Runnable> runAfterCreate = null;
	
	/** Track input state changes */
	protected String lastOptionsMenuState;
	private boolean refreshForGNBRoot;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Configuration config = getResources().getConfiguration();
		orientation = config.orientation;
		screenLayout = config.screenLayout;
		
		// Ensure the app controller was initialized.

		ScreenFlowManager manager = ScreenFlowManager.getInstance();
		BaseActivity currActivity = manager.getCurrentActivity();
		// No current activity means this is the first screen created in this process, so the app
		// controller must be initialized before anything else uses it.
		if (currActivity == null)
		{
			AppController controller = AppController.getInstance();
			controller.init(getApplicationContext());
		}
		manager.setCurrentActivity(this);

		// A saved state with no current activity means the process was restarted by the OS. Every
		// screen other than login hands off to LoginActivity and returns before any view is
		// created. The later lifecycle methods therefore guard against a null baseView and
		// activityManager.
		if (savedInstanceState != null && currActivity==null)
		{
			// Activity was terminated by the OS, see about restoring.
			PyxisLog.i("Pyxis", "Process restarted!");
			// Restore the crash flag.
			AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");
			// The crash flag is read once and removed, so it only affects the first login after a
			// restart.
			String crashedStr = prefStore.getPreference("AppCrashed", String.valueOf(false));
			prefStore.removePreference("AppCrashed");
			boolean crashed = Utilities.BooleanValue(crashedStr);
			LoginActivity.setCrashed(crashed);
			
			if (this.getClass() != LoginActivity.class)
			{
				PyxisLog.i("Pyxis", "Switching to Login Activity...");
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				// Prevent other screens from being start.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return;
			}
		}
		
		// Handle redirection created by another activity.

		Intent intent = getIntent();
		// Redirect screens return here with no activityManager, baseView or delegators, so the
		// dialog helpers and lifecycle methods must tolerate those being null.
		boolean redirect = intent.getBooleanExtra("com.torbera.NY511.extra.Redirect", false);
		if (redirect)
			return;
		
		if (intent.hasExtra(RecentItem.recentItemKey))
		{
			invokedFromRecentItem = true;
		}
		else
		{
			invokedFromRecentItem = false;
		}
		
		// Initialize.

		activityManager = new LocalActivityManager(this, true);
		Bundle states = savedInstanceState != null ? savedInstanceState.getBundle(statesKey) : null;
		activityManager.dispatchCreate(states);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		configManager = DBConfig.getInstance();
		int initialViewID = 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			screenID = extras.getInt("ScreenID");
			initialViewID = extras.getInt("ViewID");
			// RVI check
			int rvi_selectedView = extras.getInt("RVI_SELECTED_VIEW", -1);
			// A selected view passed as RVI_SELECTED_VIEW overrides ViewID. The default of -1
			// means the override is absent.
			if (rvi_selectedView!=-1) {
				initialViewID = rvi_selectedView;
				extras.remove("RVI_SELECTED_VIEW");
			}
			// End RVI check
			if (screenID > 10)
			{
				screenConfig = configManager.getScreenConfig(screenID);
				
				// The returned view's ID replaces the requested one, so an ID the screen does not
				// define falls back to the screen's default view.
				ViewConfig viewConfig = screenConfig.getViewOrDefault(initialViewID);
				if (viewConfig != null)
					initialViewID = viewConfig.getID();
			    }
			
			mParentContextValues = extras.getParcelable(contextValuesKey);
		}
		
		// this nested block will restore any lookup input data entered by a user prior to activity being killed and restarted.
		if (savedInstanceState != null) {
			ParcelableMap pmap = savedInstanceState.getParcelable(findParamsKey);
			if (pmap != null) {
				// If the saved map is not a String-to-String map, the error is logged and
				// findParams stays null.
				try {
					findParams = (HashMap<String, String>)pmap.getMap();
				} catch (ClassCastException cce) {
					PyxisLog.e("Pyxis", "Class cast exception restoring data from previous instance.");
				}
			}
		}
		
		// Restore state.

		@SuppressWarnings("deprecation")
		BaseActivity restored = (BaseActivity)getLastNonConfigurationInstance();
		// Saved-state values take priority over the intent extras read above, including the screen
		// and view IDs.
		if (savedInstanceState != null)
		{
			progressMessage = savedInstanceState.getString(progMsgKey);
			errorTitle = savedInstanceState.getString(errorTitleKey);
			errorMessage = savedInstanceState.getString(errorMsgKey);
			infoMessage = savedInstanceState.getString(infoMsgKey);
			infoTitle = savedInstanceState.getString(infoTitleKey);
			confirmMessage = savedInstanceState.getString(confirmMsgKey);
			initialViewID = savedInstanceState.getInt(viewIdKey);
			screenID = savedInstanceState.getInt(screenIdKey);
			mParentContextValues = savedInstanceState.getParcelable(contextValuesKey);
			
			if (screenID > 10)
			{
				screenConfig = configManager.getScreenConfig(screenID);
			}
			
			// Recreate the Device.
			Device.getInstance().initializeDisplayMetrics(getApplicationContext());
			PyxisLog.d("PyxisScreens", "*** Rebuilding " + getScreenName() + " screen from a saved instance. ***");
		}
		
		// Put the screen in the desired orientation.

		setPyxisOrientation();
		
		// Setup a unique activity string
		if (activityTag == null)
			setActivityTag(createActivityTag(screenID, initialViewID));
		
		// User message.

		PyxisLog.d("PyxisScreens", "*** Creating " + getScreenName() + " screen. ***");

		// Auto populate the data controls, if we came from another activity.

		loadDataFromPreviousActivity();
		
		// Setup the menu items.

		menuController = new MenuController(this);
		
		// Create the layout.

		baseView = create(initialViewID);
		
		// Restore the data tables from the previous instance.

		if (restored != null && restored.getRootBaseView() != null)
		{
			baseView.preventInitialRequest();
			baseView.setRestoredTables(restored.getRootBaseView().getAllTables());
	    }
		baseView.prepare();
		setContentView(baseView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    
		// Setup the error delegator.
		
		errorDelegator = new PyxDialog.ResultListener() 
		{
			@Override
			public void onResult(DialogInterface dialog, int result) 
			{
				if (errorListener != null)
				{
					errorListener.onResult(dialog, result);
				}
			}
	    };
	    
	    // Setup the confirm delegator.
		
	    confirmDelegator = new PyxDialog.ResultListener() 
	    {
	    	@Override
	    	public void onResult(DialogInterface dialog, int result) 
	    	{
	    		if (result == DialogInterface.BUTTON_POSITIVE)
	    		{
	    			onConfirmCallback();
	    		}
	    		else if (result == DialogInterface.BUTTON_NEGATIVE)
	    		{
	    			onCancelCallback();
	    		}
	    	}
	    };
	    
	    // Setup the info delegator.
		
	    infoDelegator = new PyxDialog.ResultListener() 
	    {
	    	@Override
	    	public void onResult(DialogInterface dialog, int result) 
	    	{
	    		if (infoListener != null)
	    		{
	    			infoListener.onResult(dialog, result);
	    		}
	    	}
	    };
	    
		// Propagate the newly found screen size.
		Device.getInstance().setupScreenSize(this);

		// See if we need to show any errors/dialogs once the activity is finished initializing.
		showErrorsAfterCreate();
		runRunnableAfterCreate();
	}

	/** Shows any errors that were queued to be shown after the screen is created. */
	public void showErrorsAfterCreate()
	{
		for (Map.Entry<String, String> entry : errorToShowAfterCreate.entrySet())
		{
			showErrorDialog(entry.getKey(), entry.getValue());
		}
		
		errorToShowAfterCreate.clear();
	}
	
	public void runRunnableAfterCreate()
	{
		// Each queued runnable is posted with runOnUiThread. Called from onCreate, which runs on
		// the UI thread, so they run immediately in map order, which is not insertion order.
		if (runAfterCreate != null)
		{
			for (Map.Entry<String, Runnable> entry : runAfterCreate.entrySet())
			{
				this.runOnUiThread(entry.getValue());
			}
			
			runAfterCreate.clear();
			runAfterCreate = null;
		}
	}
	
	public void setRunnableAfterCreate(String string, Runnable r)
	{
		if (r != null)
		{
			if (runAfterCreate == null) 
			{
				runAfterCreate = new HashMap<String,Runnable>();
			}
			
			runAfterCreate.put(string, r);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		
	   	if (baseView != null)
	   		baseView.onPostCreate();
	
	}
	 
	@Override
	protected void onRestart() 
	{
		super.onRestart();

		// Put the screen in the desired orientation.
		setPyxisOrientation();
		
		PyxisLog.d("PyxisScreens", "*** Restarting " + getScreenName() + " screen. ***");
		
		if(baseView != null)
		{
			baseView.onRestart();
		}
	}
	
	/** Called when the activity is becoming visible to the user. */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		PyxisLog.d("PyxisScreens", "*** Starting " + getScreenName() + " screen. ***");
	}

	/** Called when the activity will start interacting with the user. */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		PyxisLog.d("PyxisScreens", "*** Resuming " + getScreenName() + " screen. ***");

		// Set again on resume so the current activity is correct after returning from another
		// screen.
		ScreenFlowManager.getInstance().setCurrentActivity(this);
		ScreenFlowManager.getInstance().onActivityResume(this);
		
		if (activityManager != null)
			activityManager.dispatchResume();
		
		// The pending refresh runs before baseView.onResume, and the flag is cleared so it runs
		// only once.
		if (refreshForGNBRoot)
		{
			refreshScreen();
			refreshForGNBRoot = false;
		}
		
		// Notify the base view.
		
		if (baseView != null)
			baseView.onResume();

		setPyxisOrientation();
		
		// Timers are rebuilt from activeTasks on every resume, so each interval starts counting
		// again from zero.
		startRefreshDataTimers();
		
		// Execute the navigateAfter runnable if it exists
		ScreenFlowManager.getInstance().runRunnableAfterNewIntent();
		ScreenFlowManager.getInstance().navigateAfter();
		
		// Cleared after the first full resume, so isFirstResume is true only during the first pass
		// through onResume.
		firstResume = false;
		// Cookie syncing starts on resume and is flushed on pause, but only for screens that
		// declared a web view.
		if(isContainsWebView())
		{
			CookieSyncManager.getInstance().startSync();
		}
		
		ScreenFlowManager.getInstance().backPressed = false;
	}

	/** Called when the system is about to start resuming another activity. */
	@Override
	protected void onPause() 
	{
		super.onPause();

		if(isContainsWebView())
		{
			CookieSyncManager.getInstance().sync();
		}		

		PyxisLog.d("PyxisScreens", "*** Pausing " + getScreenName() + " screen. ***");

		ScreenFlowManager.getInstance().onActivityPause(this);
		
		// The embedded local activities are destroyed on each pause.
		if (activityManager != null)
		{
			activityManager.dispatchDestroy(true);
		}

		// Notify the base view.
		
		if (baseView != null)
		{
			baseView.onPause();
		}
		// Scheduled futures are cancelled on pause, but activeTasks is kept so
		// startRefreshDataTimers can schedule them again on resume.
		cancelRefreshDataTimer();
	}
	
	/** Called when the activity is no longer visible to the user. */
	@Override
	protected void onStop() 
	{
		// Clean up the page render cache.		
		DSResponseCacheManager.Instance().deregisterCache(Integer.toString(screenID));
		
		super.onStop();
		
		PyxisLog.d("PyxisScreens", "*** Stopping " + getScreenName() + " screen. ***");
	}
	
	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() 
	{
		PyxisLog.d("PyxisScreens", "*** Destroying " + getScreenName() + " screen. ***");
		
		// onDestroy is called on the UI thread, and Activity.runOnUiThread runs the task at once
		// when already on that thread. So dispose() completes before super.onDestroy().
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				dispose();
			}
		});
		
		super.onDestroy();
		
		System.gc();
	}
	
	/** Removes the activity record from the back stack. */
	@Override
	public void finish()
	{
		finishing = true;
		// Leaves the screen flow back stack before the platform finishes the activity.
		// finishFromBackstack calls super.finish() directly so this removal does not happen twice.
		ScreenFlowManager.getInstance().removeFromBackstack(this);
		super.finish();
	}
	
	/** Clean up references to help the garbage collector. */
	public synchronized void dispose()
	{
		isDisposed = true;
		
		configManager = null;
		activityManager = null;
		screenConfig = null;
		mParentContextValues = null;
		menuController = null;
		
		if (baseView != null)
			baseView.dispose();
		
		baseView = null;
		
		if (activityCallbacks != null)
			activityCallbacks.clear();
		
		progressMessage = null;
		errorTitle = null;
		errorMessage = null;
		errorDelegator = null;
		errorListener = null;
		infoTitle = null;
		infoMessage = null;
		infoDelegator = null;
		infoListener = null;
		confirmTitle = null;
		confirmMessage = null;
		confirmDelegator = null;
		confirmCallback = null;
		
		PyxisLog.d("Pyxis", String.format("TEST: Activity Destroyed, Tag = %s.", activityTag));
	}
	
	/** Identifies whether or not the current activity has been disposed */
	public synchronized boolean isDisposed() 
	{
		return isDisposed;
	}
	
	public boolean isFirstResume() {
		return firstResume;
	}
	
	public synchronized void resetAllAsyncImageControls()
	{
		if (baseView != null)
		{
			baseView.resetAllAsyncImageControls();
			System.gc();
		}		
	}
	
	/** Called when the system detects that memory is low. */
	@Override
    public void onLowMemory() 
	{
    }

	/** Called by a view or control to find out if it wants to consume touch events routed to an activity. */
	public View getRoutedTouchHandlerView() {
		return routedTouchHandlerView;
	}
	/** Called by a view or control to indicate to the activity that it should consume all touch events. */
	public void setRoutedTouchHandlerView(View viewToUse) {
		routedTouchHandlerView = viewToUse;
	}

	/** Queue a touch event to the activity. */
	public void setOnTouchEvent(MotionEvent event) {
		queuedOnTouchEvent = event;
    }

	/** Return the queued touch event to the caller. */
	public MotionEvent getOnTouchEvent() {
		return queuedOnTouchEvent;
	}
	
	/** Called to save the current state of the activity. */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
    	PyxisLog.d("PyxisScreens", "*** Saving an instance of " + getScreenName() + " screen. ***");
    	
    	// The local activity manager.
    	// Restore the current view id, if the screen was configured with multiple views.
    	// The parent activity data.
    	// Progress dialog details.
    	// Error dialog details.
    	// Confirm dialog details.
    	// Let the child activities save instance state.
    	
    	if (baseView != null)
    		outState.putInt(viewIdKey, baseView.getCurrentViewID());
    	
    	outState.putInt(screenIdKey, screenID);
    	outState.putString(progMsgKey, progressMessage);
    	outState.putString(errorTitleKey, errorTitle);
    	outState.putString(errorMsgKey, errorMessage);
    	outState.putString(infoMsgKey, infoMessage);
    	outState.putString(infoTitleKey, infoTitle);
    	outState.putString(confirmMsgKey, confirmMessage);
    	outState.putParcelable(contextValuesKey, mParentContextValues);

    	if (activityManager != null)
    	{
    		Bundle state = activityManager.saveInstanceState();
    		if (state != null)
    			outState.putBundle(statesKey, state);
    	}
    	// the bit below will save any data that a user entered in a Lookup input field. If not captured, no restore.
    	if (findView != null) {
    		findParams = findView.currentDataView().getFindParams();
    		outState.putParcelable(findParamsKey, new ParcelableMap(findParams));
    	}
    }
    
    @Override
    public void onBackPressed() 
    {
        synchronized (this) 
        {
            if (isDisposed) 
            {
                return;
            }
        }
        
        // The flag is set before the view sees the event and is cleared again in onResume.
        ScreenFlowManager.getInstance().backPressed = true;

        // The view returns true when the default back behaviour should continue. It returns false
        // when it handled back itself.
        if (baseView.onBackPressed()) 
        {
          //Some views handle the back button within themselves (such as profile)
          //so we must override the base and not continue on
          super.onBackPressed();  
        }        
    }
    
    @Override
    public boolean onSearchRequested() 
    {
    	return baseView.onSearchRequested();
    }

	/** Return this instance so its data can be restored after re-creation. */
    @Override
	public Object onRetainNonConfigurationInstance() 
	{
		// The whole previous instance is retained across a configuration change until the new
		// instance reads it in onCreate.
		return this;
	}

	/** Check for new device configuration. */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		Device device = Device.getInstance();
		// Display metrics are refreshed before the relayout check so views lay out against the new
		// size.
		device.initializeDisplayMetrics(getApplicationContext());
		checkConfigurationChanged();
	}
	
	/** Loads the desired orientation from the screen's configuration, if available, else uses what is specified in the application configuration. */
	public void setPyxisOrientation()
	{
		int newOrientation;
		
		// An orientation preference of 3, a missing screen config, or the login screen all fall
		// back to the app-wide setting. Values other than 0, 1 and 2 leave the requested
		// orientation unchanged.
		if (this instanceof LoginActivity || screenConfig == null || screenConfig.getOrientationPreference() == 3)
		{
			// Use the app default.
			newOrientation = DBConfig.getInstance().getAppPropertyInt(AppProperty.DEFAULT_ROTATION_LOCK);
		}
		else
		{
			// Use the preference value.
			newOrientation = screenConfig.getOrientationPreference();
		}
		
		switch (newOrientation)
		{
			case Constants.ORIENTATION_OFF: 
				// Follow the sensor.
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case Constants.ORIENTATION_LANDSCAPE: 
				// Landscape only.
				super.setRequestedOrientation(Build.VERSION.SDK_INT <= 8 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case Constants.ORIENTATION_PORTRAIT: 
				// Portrait only.
				super.setRequestedOrientation(Build.VERSION.SDK_INT <= 8 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
		}
	}
	
	/** 
	 * Checks to see if any orientation or size changes have occurred since last the last change.
	 * Adjust the layout, if needed.
	 */
	public void checkConfigurationChanged()
	{
		// The stored orientation and screen layout are updated here, so each change triggers at
		// most one relayout.
		boolean relayout = false;
		Configuration newConfig = getResources().getConfiguration();
		
		// Check if the orientation changed.
		
		if (orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
			relayout = true;
		}
		
		// Check if the screen size changed.
		
		if (screenLayout != newConfig.screenLayout)
		{
			screenLayout = newConfig.screenLayout;
			relayout = true;
		}

		// Holding the lock keeps dispose() from clearing baseView while the relayout runs.
		synchronized(this)
		{
			// Let the view adjust the layout.
			
			if (relayout && !isDisposed)
			{
				onDisplayChanged();
			}
		}
	}

	/** 
	 * Notifies the visible views about the new display metrics.
	 */
	public void onDisplayChanged()
	{
		if (baseView != null)
		{
			baseView.onDisplayChanged();
			baseView.requestLayout();
			baseView.invalidate();
		}
	}
	
	/**
	 * Start (and execute) a activity within the current activity.
	 * @param String id - a string value to uniquely identify the callee of the local activity
	 * @param Intent intent
	 */
	public Window startLocalActivity(String id, Intent intent) throws ActivityNotFoundException
	{
		return activityManager.startActivity(id, intent);
	}
	
	/**
	 * Get the local activity for the id specified.
	 * @param String id - a string value to uniquely identify the callee of the local activity
	 */
	public Activity getLocalActivity(String id)
	{

		return activityManager.getActivity(id);

	}
	
	// ***************** Added to support immediate return of getLocalActivity calls that occur before the activity is actually created by handler
	public <T extends Activity> T getOrCreateLocalActivity(String id, java.lang.Class<T> cls) {
		// If the activity is not created yet, create it now.
		
		T activity = null;
		
		Intent intent = new Intent(getApplicationContext(), cls);
		// SINGLE_TOP reuses an embedded activity that already exists under this id. The result is
		// null when the activity was not created synchronously.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		activityManager.startActivity(id, intent);

		// Try to return the activity if it was immediately created.
		
		@SuppressWarnings("unchecked")
		T lActivity = (T)activityManager.getActivity(id);
		activity = lActivity;
		
		return activity;
	}
	// **************** End immediate return update
	
	/** Gets the screen configuration. */
	public Screen getScreenConfig()
	{
		return screenConfig;
	}
	
	/** Gets the entity on the screen. */
	public Entity getEntity()
	{
		return (screenConfig != null) ? screenConfig.getEntity() : null;
	}
	
	/** Gets the parent entity of our child entity, if configured. */
	public Entity getParentEntity()
	{
		return (screenConfig != null) ? screenConfig.getParentEntity() : null;
	}
	
	/** Gets the primary key from the entity, if configured. */
	public String getEntityPrimaryKey()
	{
		String result = null;
		Entity entity = getEntity();

		if (entity != null)
			result = entity.getPrimaryColumn();
		
		return result;
	}
	
	public String getCurrentViewEntityPrimaryKeyValue()
	{
		String result = null;

		// Check the primary key.
		// First, check within the current view.
		// Second, check the parent context value.
		
		String primaryKey = getEntityPrimaryKey();
		
		if (primaryKey != null)
		{
			BaseView baseView = getRootBaseView();
			if (baseView != null)
				result = baseView.getCurrentViewEntityPrimaryKeyValue();
		}
		
		// Falls back to the parent context value under the same primary key when the current view
		// has none.
		if (result == null && mParentContextValues != null)
		{
			result = mParentContextValues.getValue(getEntityPrimaryKey());
		}
		
		return result;
	}
	
	/** Gets the name of this screen for logging and error messages. */
	public String getScreenName()
	{
		StringBuilder name;
		
		if (screenConfig == null)
		{
			name = new StringBuilder(getClass().getSimpleName());
		}
		else
		{
			name = new StringBuilder(screenConfig.getMenuAlias());
		}
		
		// The identity hash in hex tells apart two instances of the same screen in the logs, for
		// example "Traffic (1a2b3c)".
		return name.append(" (").append(Integer.toHexString(System.identityHashCode(this))).append(")").toString();
	}
	
	public Screen getFindScreen()
	{
		return (screenConfig != null) ? screenConfig.getFindScreen() : null;
	}
	
	public ViewConfig getFindView()
	{
		return (screenConfig != null) ? screenConfig.getFindView() : null;
	}
	
	public ScreenAndView getFindScreenAndView()
	{
		return (screenConfig != null) ? screenConfig.getFindScreenAndView() : null;
	}

	public Enums.EGlobalSearchAppMode getSearchDisplayMode()
	{
		return (screenConfig != null) ? screenConfig.getSearchDisplayMode() : Enums.EGlobalSearchAppMode.OFF;
	}
	
	/** Get the ID of the current view. */
	public int getCurrentViewID()
	{
		return (baseView == null) ? 0 : baseView.getCurrentViewID();
	}
	
	/** Get the current view config */
	public ViewConfig getCurrentViewConfig()
	{
		return baseView.getCurrentViewConfig();
	}
	
	/** Get the root base view instance. */
	public BaseView getRootBaseView()
	{
		return baseView;
	}

	/** Context values passed into this activity from another activity. */
	public ContextValues getParentContextValues()
	{
		return mParentContextValues;
	}
	
	public String getValueFromParent(String columnName)
	{
		String result = null;

		if (mParentContextValues != null)
			result = mParentContextValues.getValue(columnName);
		
		return result;
	}
	
	/** Allow sub-classes to load data from a previous activity if needed. */
	protected void loadDataFromPreviousActivity()
	{
		ScreenFlowManager.setCallingActivity(null);
		ScreenFlowManager.setCallingViewsData(null);
	}
	
	/** Gets the descriptor. */
	public String getMyActivityDescriptor() 
	{
		int id = -1;
		if (baseView != null)
			id = baseView.getCurrentViewID();
		
		return CreateActivityDiscriptor(screenID, id);
	}
	
	/** Gets the descriptor. */
	public static String CreateActivityDiscriptor(int screenID, int viewID)
	{		
		return "(S=" + screenID + ":" + viewID;
	}
	
	@Override
    public String toString() 
	{
        StringBuilder sb = new StringBuilder("(S=");
        
        if (screenConfig != null) {
            sb.append(screenConfig.getMenuAlias());
        } else {
            sb.append(screenID);
        }
        
        if (baseView != null)
        {
	        ViewConfig currView = baseView.getCurrentViewConfig();
	        
	        if (currView != null)
	        {
	            sb.append(",V=").append(currView.getDisplayName());
	        }
        }
        
        sb.append(")");
        
        return sb.toString();
    }
    
	/**
	 * If the onBackPressed method is overridden (as in the map screen), then this method will reverse out of this and onto the previous screen properly. 
	 */
	public final void noCheckBackPress()
	{
		// Goes straight to Activity.onBackPressed, skipping this class's override, subclass
		// overrides and the view's veto.
		super.onBackPressed();
	}	

	/** Check if the screen and view is the current screen and view. */
	public boolean isCurrentScreen(int screenID, int viewID)
	{
		return this.screenID == screenID && baseView != null && baseView.getCurrentViewID() == viewID;
	}
	
	/** Creates the root view, starting with the given view. */
    abstract protected BaseView create(int viewID);

	// ***** Dialogs *****
	/** Creates the managed dialogs. */
	@Override
	protected Dialog onCreateDialog(int id)
	{
        Dialog dialog = null;
        
        // Managed dialogs are created once per ID and then reused. All text is applied in
        // onPrepareDialog, so nothing text-related belongs here.
        switch (id) 
        {
        	case ProgressDialogId:
        		dialog = new ProgressDialog(this);
            	dialog.setCancelable(false);
            	break;
        	case ErrorDialogId:
    			dialog = PyxDialog.create(this, PyxDialog.MESSAGE_ERROR, PyxDialog.DIALOG_OK, errorDelegator);
    			dialog.setCancelable(true);
    			break;
        	case ConfirmDialogId:
        		dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_OK_CANCEL, confirmDelegator);
        		dialog.setCancelable(true);
        		break;
        	case InfoDialogId:
        		dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_OK, infoDelegator);
        		dialog.setCancelable(true);
        		break;
        	case yesNoDialogId:
        		// Yes/no and yes/no/cancel dialogs share the info title, message and delegator, so
        		// only one of the three can be pending at a time.
        		dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_YES_NO, infoDelegator);
        		break;
        	case yesNoCancelDialogId:
        		dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_YES_NO_CANCEL, infoDelegator);
        		break;
        }
        
	    return dialog;
	}

	/**
	 * Prepare to use the dialog.
	 * NOTE: Every time an Alert is shown, the original dialog will be reused. The same Alert may be shown multiple
	 *       times, so we have to set values each time the Dialog is shown.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		switch (id)
		{
			// The message is read from progressMessage, which showProgressDialog assigns before
			// posting the show.
			case ProgressDialogId:
				((ProgressDialog)dialog).setMessage(progressMessage);
				if (isProgressDialogCancelable)
				{
					dialog.setCancelable(true);
				}
				break;
				
			case ErrorDialogId:
				dialog.setTitle(errorTitle);
				((AlertDialog)dialog).setMessage(errorMessage);
				break;
				
			case ConfirmDialogId:
				dialog.setTitle(confirmTitle);
				((AlertDialog)dialog).setMessage(confirmMessage);
				if (confirmPositiveButtonText != null)
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(confirmPositiveButtonText); 
				if (confirmNegativeButtonText != null)
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(confirmNegativeButtonText);
				break;
				
			case InfoDialogId:
			case yesNoDialogId:
			case yesNoCancelDialogId:
				dialog.setTitle(infoTitle);
				((AlertDialog)dialog).setMessage(infoMessage);
				break;
		}
	}
	// ***** End - Dialogs *****
	
	
	// ***** Confirm Dialog *****
	private static final int ConfirmDialogId = 5;
	private static final int InfoDialogId = 3;
	private static final int ErrorDialogId = 0;
	private static final int ProgressDialogId = 1;
	private static final int yesNoDialogId = 9;
	private static final int yesNoCancelDialogId = 10;
	
	private String confirmPositiveButtonText;
	private String confirmNegativeButtonText;
	private String confirmTitle;
	private String confirmMessage;
	private Thread confirmCallback;
	private Runnable confirmRunnable;
	private Runnable cancelRunnable;
	private PyxDialog.ResultListener confirmDelegator;
	
	public void showConfirmDialog(String title, String message, Runnable confirmRunnable, Runnable cancelRunnable)
	{
		// set up the runnables to hold the confirm/cancel actions
		this.cancelRunnable = cancelRunnable;

		showConfirmDialog(title,message,null,confirmRunnable,null,null);
	}
	
	public void showConfirmDialog(String title, String message, Thread newThreadCallback)
	{
		showConfirmDialog(title, message, newThreadCallback, null, null, null);
	}
	
	public void showConfirmDialog(String title, String message, Thread newThreadCallback, final Runnable confirmRunnable, String confirmPositiveButtonText, String confirmNegativeButtonText)
	{
		// The finishing flag suppresses every dialog and toast once finish() or
		// finishFromBackstack() has been called.
		if(!finishing)
        {
        	// Assign the text to use when the user clicks "Ok" and "Cancel".
			this.confirmPositiveButtonText = confirmPositiveButtonText;
			this.confirmNegativeButtonText = confirmNegativeButtonText;
			// Assign the title and message to show in the Dialog.
			confirmTitle = title;
			confirmMessage = message;
			// Set up the confirm thread.
			confirmCallback = newThreadCallback;
			
			// add the runnable if one was passed in.
			this.confirmRunnable = confirmRunnable;
			
			// Show the dialog.
			runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					showDialog(ConfirmDialogId);
				}
			});		
        }
	}

	/** Handle user confirmation. */
	protected void onConfirmCallback() 
	{	
		if(confirmRunnable!=null) {
			runOnUiThread(confirmRunnable);
		} else {
			PyxisLog.w("Pyxis", "Nothing to run before the new thread but after the confirm dialog");
		}
		if (confirmCallback != null) {
			confirmCallback.start();
		} else {
			PyxisLog.w("Pyxis", "Nothing to run after confirm dialog");
		}
	}
	
	/** Handle user cancellation. */
	protected void onCancelCallback()
	{
		if(cancelRunnable !=null) {
			runOnUiThread(cancelRunnable);
		}
	}
	// ***** End Confirm Dialog *****
	
	
	// ***** Info/Error Dialog *****
	private String errorTitle;
	private String errorMessage;
	private PyxDialog.ResultListener errorDelegator;
	private PyxDialog.ResultListener errorListener;
	private String infoTitle;
	private String infoMessage;
	private PyxDialog.ResultListener infoDelegator;
	private PyxDialog.ResultListener infoListener;
	
	/** Shows a info message to the screen. */
	public void showInfoDialog(String title, String message)
	{
		showInfoDialog(title, message, null);
	}
	
	public void showInfoDialog(String title, String message, PyxDialog.ResultListener listener)
    {
        // Show the alert dialog if this screen is still displayed.
        
        if(!finishing)
        {
        	// Assign the title and message to show in the Dialog.
        	if (title != null)
        		infoTitle = title;
        	else
        		infoTitle = AppController.getString(R.string.info);
        	infoMessage = message;
        	infoListener = listener;
        	
        	Runnable dialogRunnable = new Runnable(){
				@Override
				public void run()
				{
					showDialog(InfoDialogId);
				}
			};
			
        	// Show the dialog.
			if (infoDelegator != null)
			{
				// Show the dialog now.
				runOnUiThread(dialogRunnable);
			}
			else
			{
				// Show the dialog after the screen is created.
				setRunnableAfterCreate("showInfoDialog", dialogRunnable);
			}
        }
    }
	
	public void showYesNoDialog(String title, String message, PyxDialog.ResultListener listener)
    {
        // Show the alert dialog if this screen is still displayed.
        
        if(!finishing)
        {
        	// Assign the title and message to show in the Dialog.
        	if (title != null)
        		infoTitle = title;
        	else
        		infoTitle = AppController.getString(R.string.info);
        	infoMessage = message;
        	infoListener = listener;
        	
        	Runnable dialogRunnable = new Runnable(){
				@Override
				public void run()
				{
					showDialog(yesNoDialogId);
				}
			};
			
        	// Show the dialog.
			if (infoDelegator != null)
			{
				// Show the dialog now.
				runOnUiThread(dialogRunnable);
			}
			else
			{
				// Show the dialog after the screen is created.
				setRunnableAfterCreate("showYesNoDialog", dialogRunnable);
			}
        }
    }	
	
	public void showYesNoCancelDialog(String title, String message, PyxDialog.ResultListener listener)
    {
        // Show the alert dialog if this screen is still displayed.
        
        if(!finishing)
        {
        	// Assign the title and message to show in the Dialog.
        	if (title != null)
        		infoTitle = title;
        	else
        		infoTitle = AppController.getString(R.string.info);
        	infoMessage = message;
        	infoListener = listener;
        	
        	Runnable dialogRunnable = new Runnable(){
				@Override
				public void run()
				{
					showDialog(yesNoCancelDialogId);
				}
			};
			
        	// Show the dialog.
			if (infoDelegator != null)
			{
				// Show the dialog now.
				runOnUiThread(dialogRunnable);
			}
			else
			{
				// Show the dialog after the screen is created.
				setRunnableAfterCreate("showYesNoCancelDialog", dialogRunnable);
			}
        }
    }	
	
	/** Shows the error. */
	public void showErrorDialog(ErrorMessage error)
	{
		showErrorDialog(error, null);
	}

	public void showErrorDialog(ErrorMessage error, PyxDialog.ResultListener listener)
    {
        // Validate arguments.
        
        if(error == null)
        {
            // A null error is rejected outright rather than shown as an empty dialog.
            throw new NullPointerException();
        }
        
        // Handle each type of error separately.
        
        switch(error.getErrorCode())
        {
            case -3:
            {	
            	// Communication errors are not shown.
            	break;
            }
            default:
            {
            	PyxisLog.w("Pyxis", "Error: " + error.toString());
                showErrorDialog(null, error.getErrorMessage(), listener);
            }
        }
    }
    
    /** Show a dialog with specific text. */
    public void showErrorDialog(String title, String message)
    {
    	showErrorDialog(title, message, null);
    }
    
    public void showErrorDialog(String title, String message, PyxDialog.ResultListener listener)
    {
        // Show the alert dialog if this screen is still displayed.
        
        if(!finishing)
        {
        	// Assign the title and message to show in the Dialog.
        	errorTitle = title;
        	errorMessage = message;
        	errorListener = listener;
        	
        	// Show the dialog.
        	runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					showDialog(ErrorDialogId);
				}
			});        	
        }        
    }
    
    /** Show a dialog with specific text after the screen is created. */
    public void showErrorDialogAfterCreate(String title, String message)
    {
    	// Entries are keyed by title, so a later message with the same title overwrites the
    	// earlier one. Exact title and message pairs that are already queued are not added again.
    	if (!errorToShowAfterCreate.containsValue(message) || !errorToShowAfterCreate.containsKey(title))
    	{
    		errorToShowAfterCreate.put(title, message);
    	}
    }
    
    /** Dismisses the error dialog, if it is showing. */
    public void dismissErrorDialog()
    {
    	if (!finishing)
    	{
    		runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					// dismissDialog throws IllegalArgumentException when this dialog was never
					// shown, so that case is ignored.
					try 
			    	{
				    	dismissDialog(ErrorDialogId);
			    	} 
			    	catch (IllegalArgumentException iae)
			    	{
			    		// Dismissed but was not showing...
			    	}
				}});      	
    	}
    } 
    // ***** End Info/Error Dialog *****
    
    // ***** Wait Dialog *****
    private String progressMessage;
    private boolean isProgressDialogCancelable;

    /** Show a wait screen. */
    public void showProgressDialog(String message)
    {
    	showProgressDialog(message, false);
    }
    
	/** Show a wait screen. */
    public void showProgressDialog(String message, boolean cancelable)
    {
        // Show the progress dialog if this screen is still displayed.
        
        if(!finishing)
        {
        	isProgressDialogCancelable = cancelable;
        	progressMessage = message;
        	
        	// Show the dialog.
        	runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					showDialog(ProgressDialogId);
				}
			});        	
        }
    }

	
	/** Hide a wait screen. */
    public void dismissProgressDialog()
    {
    	if (!finishing)
    	{
    		runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					// Same as the error dialog: dismissing a progress dialog that was never shown
					// is ignored.
					try 
			    	{
						dismissDialog(ProgressDialogId);
			    	} 
			    	catch (IllegalArgumentException iae)
			    	{
			    		// Dismissed but was not showing...
			    	}
				}});
    	}
    }
    // ***** End Wait Dialog *****
    
    // ***** Toast Messages *****
    /** Show a toast message. */
    public void showToast(String message)
	{
	    showToast(message, Toast.LENGTH_SHORT);
	}
	    
    /** Show a toast message. */
    public void showToast(final String message, final int toastDuration)
	{
        if(!finishing)
		{
        	runOnUiThread(new Runnable(){
				@Override
				public void run() 
				{
					// The application context is used so the toast can outlive this activity.
					Toast.makeText(getApplication(), message, toastDuration).show();	
				}});
		}
	}
    // ***** End Toast Messages *****
    
    // ***** Menu Item Processing *****
    
    protected String createCurrentStateString() 
    {
    	// Builds a "screen:view:tableHash" string, with -3 for any missing part. For example,
    	// screen 12 with view 3 and no table gives "12:3:-3". The menu is rebuilt whenever this
    	// string changes.
    	StringBuilder sb = new StringBuilder();
		int screenValue = (screenConfig == null) ? -3 : screenConfig.getID();
		ViewConfig viewConfig = baseView.getCurrentViewConfig();
		int viewId = (viewConfig != null) ? viewConfig.getID() : -3;
		
		int dataTableCode = -3;
		IContentView contentView = baseView.getCurrentContentView();
		DataTable dt = null;
		
		if (contentView != null) 
		{
			dt = contentView.getTable();
		}
		
		if (dt != null) 
		{
			dataTableCode = dt.hashCode();
		}
		
		sb.append(screenValue);
		sb.append(":");
		sb.append(viewId);
		sb.append(":");
		sb.append(dataTableCode);
		
		return sb.toString();
    }
    /**
     * Create the options menu.
	 * @returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	//NOTE: if you return false this menu will not be displayed.

       synchronized (this) 
       {
           // After dispose() menuController is null, so every menu callback checks isDisposed
           // under the same lock first.
           if (isDisposed) 
           {
               return false;
           }
       }
       
       super.onCreateOptionsMenu(menu);
	   // lastOptionsMenuState is still null after creation, so the first onPrepareOptionsMenu
	   // always builds the menu.
	   updateOptionsMenu=false;
   
       return true;
    }
    
    /**
     * Initializes the menu contents and adds it to the menu.
     */
    protected void initOptionsMenu(Menu menu) 
    {
    	// Give the controller a pointer to our menu.
    	menuController.setOptionsMenu(menu);
    	
        // Clear the menu..
        menuController.clearMenu(menu);
        
        // Add the menu back.
        menuController.populateMenuForScreen(screenID, menu, baseView.getCurrentViewConfig());
        
        lastOptionsMenuState = createCurrentStateString(); 
    }

	/**
	 * Show the current menu items.
	 * @returns true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		synchronized (this) 
		{
            if (isDisposed) 
            {
                return false;
            }
        }
		
    	// We need revalidate when the state changes, even if the activity stays the same
    	String currentState = createCurrentStateString();
    	
    	// The menu is rebuilt when the screen, the view or the bound table instance changes, or
    	// when a caller sets updateOptionsMenu to force it.
    	if(!currentState.equals(lastOptionsMenuState) || updateOptionsMenu)
    	{
    		lastOptionsMenuState = currentState;
    		initOptionsMenu(menu);
    		updateOptionsMenu = false;
    	}
	    
	    super.onPrepareOptionsMenu(menu);
		return true;
	}
	
    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        synchronized (this) 
        {
            if (isDisposed) 
            {
                return false;
            }
        }
        
        if(menuController.runOptionItem(item))
        	return true;
        
        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Handles context menu selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        synchronized (this) 
        {
            if (isDisposed) 
            {
                return false;
            }
        }
        if(menuController.runContextItem(item))
        	return true;
        
        return super.onContextItemSelected(item);
    }
    
    /** 
     * Handles the menu close callback.  It will clear the menu called from to
     * resolve the issue of pop-up menus not dismissing at the same time.
     */
    @Override
    public void onContextMenuClosed(Menu menu) 
    {
        synchronized (this) 
        {
            if (isDisposed) 
            {
                return;
            }
        }
        
        menuController.clearMenu(menu);
    }
    // ***** End Menu Item Processing *****

    // ***** Orientation helpers *****
    /**
     * Gets the screen height.
     */
    public int getHeight()
    {
    	return Device.getInstance().getScreenHeight();
    }
    
    /**
     * Gets the screen width.
     */
    public int getWidth()
    {
    	return Device.getInstance().getScreenWidth();
    }
    
    /**
     * Gets the absolute (technical) Height based upon orientation.
     */
    public int getAbsoluteHeight()
    {
    	// Returns the dimension that is the height in portrait, swapping the device's width and
    	// height whenever the orientation is not portrait.
    	return orientation == Configuration.ORIENTATION_PORTRAIT ? Device.getInstance().getScreenHeight() : Device.getInstance().getScreenWidth(); 
    }
    
    /**
     * Gets the absolute (technical) Width based upon orientation.
     */
    public int getAbsoluteWidth()
    {
    	return orientation == Configuration.ORIENTATION_PORTRAIT ? Device.getInstance().getScreenWidth() : Device.getInstance().getScreenHeight();
    }
    
    /**
     * Returns the current device orientation mode.
     * @return
     */
    public int getOrientation()
    {
    	return orientation;
    }
    
    /**
     * Calculates the scaled pixels of the specified size.
     */
    public int getScaledPixels(int pixels)
    {
    	return Utilities.getScaledPixels(pixels);
    }
    
	/**
	 * Makes a 'safe' decode byte array to bitmap method.
	 * @param bytes - the byte array to decode.
	 * @return - Bitmap.
	 */
    public Bitmap decodeImage(byte[] bytes)
    {
    	return Utilities.decodeImage(bytes);
    }
    
    /**
	 * Launch an activity for which you would like a result when it finished. When this activity exits, your onActivityResult() method
	 * will be called with the given requestCode. Using a negative requestCode is the same as calling startActivity(Intent)
	 * (the activity is started as a sub-activity of the caller).
	 * @param Intent intent
	 * @param ActivityCallback callback - the callback for the ActivityResult
	 * @exception ActivityNotFoundException
     */
    public void startActivityForResult(Intent intent, ActivityCallback callback) throws ActivityNotFoundException
    {
    	if (intent != null && callback != null)
    	{	
    		try 
    		{
    			activityCallbacks.put(callbackCounter, callback);
    			startActivityForResult(intent, callbackCounter);
    		} 
    		finally
    		{
    			// Increment the counter.
    			callbackCounter++;
    			// Rollover the counter
    			if(callbackCounter == 0)
    			{
    				callbackCounter = 1001;
    			}
    		}
    	}
    	else
    	{
    		throw new IllegalArgumentException("Intent and callback must not be null.");
    	}
    }

	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it returned,
	 * and any additional data from it. The resultCode will be RESULT_CANCELED if the activity explicitly returned that, didn't return any result,
	 * or crashed during its operation.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {	
    	// Valid request codes need to be < 0 or > 1000
    	if(requestCode<0 || requestCode > 1000)
    	{
    		ActivityCallback callback = activityCallbacks.get(requestCode);
    	
	    	if(callback!=null)
	    	{
	    		callback.onActivityResult(this, resultCode, data);
	        }
    	}
    	
    	// This runs for every result, not just the ones handled above. IntentIntegrator returns
    	// null when the request code is not its own scan request, so other results fall through
    	// untouched.
    	IntentResult scanResult =	IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    	if (scanResult != null)
    	{		
    		if (Utilities.isURL(scanResult.getContents()))  
    		{
    			BrowseMenuItem browseMenuItem = new BrowseMenuItem(null, this, null, 0, 
    					scanResult.getContents());
    			browseMenuItem.run();
    		}
    		else
    		{
    			DataTable parsedScanResult = Utilities.parseQRScanResults(scanResult.getContents());

    			// When a scan target screen is set, the scan navigates to that screen with context
    			// built from the scanned columns. Otherwise the scanned table is pushed into the
    			// current view. Empty contents do nothing in the navigation branch.
    			if (targetScanScreenID >= 10)
    			{
    				Screen targetScreenConfig = DBConfig.getInstance().getScreenConfig(targetScanScreenID);
    				ContextValues contextValues = Utilities.buildContextForScreen(parsedScanResult, targetScreenConfig);
    				if (scanResult.getContents() != null && scanResult.getContents().length() > 0)
    				{
    					if (contextValues == null || contextValues.getAllColumnNames() == null || contextValues.getAllColumnNames().length <= 0)
    					{
    						showInfoDialog("", getString(R.string.qrcode_incorrect_format));
    					}
    					else
    					ScreenFlowManager.getInstance().navigateToNextScreen(targetScanScreenID, targetScanViewID, null, contextValues, false,null);
    				}
    			}
    			else if (baseView != null)
    			{
    				baseView.updateData(parsedScanResult);
    			}
    		}
    		
    	}    			    	
    }
    
    public ConfigCollection<MenuConfig> filterConfiguredMenus(ConfigCollection<MenuConfig> menus)
    {
    	return menus;
    }
    // ***** End Menu Class Handlers *****
    
    // ***** Menu Items *****
    public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems()
    {
    	EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(Enums.EMenuCommand.class);
    	menuitems.put(exit.getCommand(), exit);
    	menuitems.put(refreshScreen.getCommand(), refreshScreen);
    	menuitems.put(about.getCommand(), about);
    	
    	return menuitems;
    }
      
    /** The refresh screen menu item. */
    protected final SystemMenuItem refreshScreen = new SystemMenuItem(Enums.EMenuCommand.COMMAND_REFRESH_SCREEN, 's', "", this)
    {
    	@Override
    	public void run() 
    	{        		
    		// A form with pending changes and a configured save prompt shows dialog 11 instead of
    		// refreshing directly.
    		if (BaseActivity.this.baseView != null && BaseActivity.this.baseView instanceof FormView)
    		{
    			FormView formView = (FormView)BaseActivity.this.baseView;
    			if(formView.shouldPromptToSave() && formView.getCurrentViewConfig().getSavePromptText() != null && formView.getCurrentViewConfig().getSavePromptText().length() > 0) 
    			{
    					BaseActivity.this.showDialog(PyxDialog.SAVE_ON_REFRESH_DIALOG);
    			}
    			else
    			{
    				BaseActivity.this.refreshScreen();
    			}
    		}
    		else
    		{
    			BaseActivity.this.refreshScreen();
    		}
    	}
    };
    
    public void refreshScreen()
    {
		if (BaseActivity.this.baseView != null)
		{
			BaseActivity.this.baseView.requestDataWithLocationReset(true);
		}
    }

    /** The refresh configuration menu item. */
    protected final SystemMenuItem refreshConfig = new SystemMenuItem(Enums.EMenuCommand.COMMAND_REFRESH_CONFIG, 'c', "", this)
    {
    	@Override
    	public void run() 
    	{
    		// Only one configuration download may run at a time. The flag is set before the
    		// request starts, so a second tap only shows a toast.
    		if (ScreenFlowManager.isConfigDownloadInProgress())
    		{
    			BaseActivity.this.showToast(mActivity.getString(R.string.config_in_progress));
    		}
    		else
    		{
				// Show progress message.
	    		if (BaseActivity.this.baseView != null)
	    			BaseActivity.this.baseView.showProgress(BaseActivity.this.getString(R.string.updating_config));
	    		
	    		ScreenFlowManager.setConfigDownloadInProgress(true);
	    		
	    		DataServer.Instance().getConfiguration(false, new ConfigCommunicable(BaseActivity.this));
    		}
    	}
    };
    
    /** The about menu item. */
    protected final SystemMenuItem about = new SystemMenuItem(Enums.EMenuCommand.COMMAND_ABOUT, "")
    {
    	@Override
    	public void run() 
    	{
    		// About and exit are ignored while a configuration download is in progress.
    		if (!ScreenFlowManager.isConfigDownloadInProgress()) 
    		{
    			ScreenFlowManager.getInstance().showAbout();
    		}
    	}
    };
    
    /** The exit menu item. */
    protected final SystemMenuItem exit = new SystemMenuItem(Enums.EMenuCommand.COMMAND_EXIT, "")
    {
    	@Override
    	public void run() 
    	{
    		if(!ScreenFlowManager.isConfigDownloadInProgress()) 
    		{
    			ScreenFlowManager.getInstance().logoutAndExit();
    		}
    	}
    };
	
    /** Gets any valid system menus. */
    public ArrayList<BaseMenuItem> getSystemMenuItems()
    {
    	ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();
    	
   		// Refresh-config and exit are offered only on the startup screen. The exit alias is set up
   		// just before the item is added.
   		if(screenConfig.isStartupScreen())
   		{
   			systemMenus.add(refreshConfig);
   			exit.setupAlias();
   			systemMenus.add(exit);
   		}
   		
   		return systemMenus;
    }
    // ***** End Menu Items *****
    
    /** Marks the current activity for death... */
    public void markForDeath(boolean shouldDie)
    {
    	markedForDeath = shouldDie;
    }
    
    public void refreshConfig() 
    {
    	refreshConfig.run();
    }
    
    /** Gets the marked for death status */
    public boolean isMarkedForDeath()
    {
    	return markedForDeath;
    }
    
    /** The activity tag, unique across instances of the same view/screen combination */
    public String getActivityTag()
    {
    	return (activityTag == null) ? "" : activityTag;
    }
    
    /** Allows an outside class to set the activity tag */
    public void setActivityTag(String tag)
    {
    	this.activityTag = tag;
    }
    
    /** Gets an identifier that distinguishes activities based on parent data */
    public int getDataRowID()
    {
    	// The result is 0 for startup screens or when there are no parent values. Otherwise it is
    	// the parent values' hash. Find parameters are then mixed in as result * 31 + paramsHash.
    	// For example, a parent hash of 7 and a params hash of 100 give 317.
    	int result;
    	
    	if (mParentContextValues != null && !screenConfig.isStartupScreen())
    	{
        	result = mParentContextValues.hashCode();
    	}
    	else
    	{
    		result = 0;
    	}
    	
    	if (getIntent().hasExtra(FindActivity.findParamsKey))
        {
        	Serializable serializedParams = getIntent().getExtras().getSerializable(FindActivity.findParamsKey);
        	if (serializedParams instanceof HashMap)
        	{
        		@SuppressWarnings("unchecked")
        		HashMap<String, String> findParams = (HashMap<String, String>)serializedParams;
        		if (findParams != null)
        		{
        			result = result * 31 + findParams.hashCode();
        		}
        	}
        }
    	
    	return result;
    }
    
    /** Creates an activity tag based on the supplied screen, view, and data row
     */
    protected String createActivityTag(int myScreenID, int myViewID)
    {
    	return createActivityTag(myScreenID, myViewID, getDataRowID());
    }
    
	/**
	 * Produces "screen,view,dataRow", for example "12,3,0". When both names are set, the IDs are
	 * looked up by name; otherwise the configured IDs are used. A missing config gives
	 * "-1,-1,row".
	 */
	public static String createActivityTag(Screen myScreenConfig, ViewConfig myViewConfig, int myDataRowID) {
		if (myScreenConfig == null || myViewConfig == null)
			return -1 + "," + -1 + "," + myDataRowID; 
		else
		{
			// Try to use the name first.
			// If it is not set, then use the ID instead.
			String s;
			String screenName = myScreenConfig.getScreenName();
			String viewName = myViewConfig.getViewName();
			if (screenName == null || screenName.length() <= 0 || viewName == null || viewName.length() <= 0)
			{
				int screenID = myScreenConfig.getID();
				int viewID = myViewConfig.getID(); 
				s = screenID + "," + viewID + "," + myDataRowID;
			}
			else
			{
				s = DBConfig.getInstance().getScreenIDByName(screenName) + "," + DBConfig.getInstance().getViewIDByName(viewName) + "," + myDataRowID;
			}
			return s;
		}
	}
    
    public static String createActivityTag(int myScreenID, int myViewID, int myDataRowID)
    {
    	return myScreenID + "," + myViewID + "," + myDataRowID;
    }
    
    @Override
    public boolean equals(Object o)
    {
    	boolean result = false;
    	
    	if (o instanceof BaseActivity)
    	{
    		BaseActivity other = (BaseActivity)o;
    		
    		// Two instances are equal when their tags match, so a second activity for the same
    		// screen, view and data row equals the first. Untagged activities all share the tag ""
    		// and so all compare equal.
    		result = this.getActivityTag().equals(other.getActivityTag());
    	}
    	
    	return result;
    }
    
    @Override
    public int hashCode()
    {
    	return this.getActivityTag().hashCode();
    }
    
    /**
     * Returns a displayable string that contains debugging info about this activity that is aimed towards ensuring the state
     * of views currently in the backstack.
     * @return
     */
    public String getBackstackDisplayInfo()
    {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append(activityTag).append(":")
    		.append("die=").append(markedForDeath);
    	
    	if (screenConfig != null)
    		sb.append(":add=").append(this.screenConfig.isAddToBackStack());
    	
    	return sb.toString();
    }

	public boolean isPyxisFinishing() {
		return finishing;
	}

	public void setPyxisFinishing(boolean finishing) {
		this.finishing = finishing;
	}
	
	public boolean isFinishedFromBackstack() {
		return finshedFromBackstack;
	}

	public void setFinishedFromBackstack(boolean finish) {
		this.finshedFromBackstack = finish;
	}	

	public boolean isInvokedFromRecentItem()
	{
		return invokedFromRecentItem;
	}
	
	/**
	 * Used when the back stack itself is finishing this activity, so removeFromBackstack is not
	 * called from here.
	 */
	public void finishFromBackstack(){
		finshedFromBackstack = true;
		finishing = true;
		super.finish();
	}
	
	public boolean isStartupScreen() {
		return (screenConfig != null) ? screenConfig.isStartupScreen() : false;
	}
	
	public boolean isStaticScreen()
	{
		return (screenConfig == null && this.getClass() != LoginActivity.class);
	}
	
	/** Sets up a refresh task to be run on a given interval, for this activity and current view */
	public void addRefreshTask(int interval)
	{
		addRefreshTask(interval, false);
	}
	
	/** Sets up a refresh task to be run on a given interval, for this activity and current view */
	public void addRefreshTask(int interval, boolean forceRefresh)
	{
		// This overload always schedules a one-time task on the root view.
		addRefreshTask(getRootBaseView(), interval, false, forceRefresh);
	}
	
	/** Sets up a refresh task to be run on a given interval, optionally recurring, for this activity and the given view */
	public void addRefreshTask(BaseView viewToAdd, int interval, boolean recurring)
	{
		addRefreshTask(viewToAdd, interval, recurring, false);
	}
	
	/** Sets up a refresh task to be run on a given interval, optionally recurring, for this activity and the given view */
	public void addRefreshTask(BaseView viewToAdd, int interval, boolean recurring, boolean forceRefresh)
	{
		RefreshTask taskToAdd = new RefreshTask();
		taskToAdd.viewToRunOn = viewToAdd;
		taskToAdd.viewID = viewToAdd.getCurrentViewID();
		taskToAdd.interval = interval;
		taskToAdd.recurring = recurring;
		taskToAdd.forceRefresh = forceRefresh;
		
		if (activeTasks == null)
		{
			activeTasks = new ArrayList<RefreshTask>();
		}
		
		// Only one refresh task is kept per view ID. A second request for the same view is ignored
		// even if its interval, recurrence or force flag differ.
		boolean addTask = true;
		for ( int ii=0; ii<activeTasks.size(); ii++)
		{
			if ( activeTasks.get(ii).viewID == taskToAdd.viewID )
			{
				addTask = false;
				break;
			}
		}
		
		// Only add the refresh task to the list if the same view is not currently running a refresh task.
		if (addTask) 
		{
			activeTasks.add(taskToAdd);			
		}		
	}
	
	/** Starts all outstanding timers */
	public void startRefreshDataTimers()
	{
		if (activeTasks != null)
		{
			for ( int ii=0; ii<activeTasks.size(); ii++ )
			{
				RefreshTask task = activeTasks.get(ii);
				ScheduledFuture<?> scheduledRunnable;
				PyxisLog.v("Pyxis", String.format("Timer: Scheduling RefreshTask for ViewID %d ", task.viewID));
				if (task.recurring)
				{
					// Intervals are in seconds. A recurring task first fires after one interval
					// and then once every interval.
					scheduledRunnable = AppController.getPublicScheduledExecutor().scheduleAtFixedRate(task.getRunnable(), task.interval, task.interval, TimeUnit.SECONDS);
				}
				else
				{
					scheduledRunnable = AppController.getPublicScheduledExecutor().schedule(task.getRunnable(), task.interval, TimeUnit.SECONDS);
				}

				if (scheduledTasks == null)
				{
					scheduledTasks = new ArrayList<ScheduledFuture<?>>();
				}
				scheduledTasks.add(scheduledRunnable);
			}
		}
	}
	
	/** Cancels all outstanding timer */
	public void cancelRefreshDataTimer()
	{
		if (scheduledTasks != null)
		{
			for ( int ii=0; ii<scheduledTasks.size(); ii++ )
			{
				PyxisLog.v("Pyxis", String.format("Timer: Disabling a timer task for the activity %s", activityTag));
				// cancel(false) does not interrupt a run already in progress. A run that has
				// started may still post to the UI thread, where the disposed checks below apply.
				scheduledTasks.get(ii).cancel(false);
				
			}
			scheduledTasks.clear();
		}
	}
	
	/**
	 * A refresh scheduled for one view. It runs off the UI thread and posts the actual request
	 * back to the UI thread.
	 */
	public class RefreshTask 
	{
		public BaseView viewToRunOn;
		public int interval = 0;
		public boolean recurring = false;
		public int viewID = 0;
		private Runnable runnable = null;
		private boolean forceRefresh = false;
		
		public RefreshTask()
		{
			createRunnable();
		}
		
		public RefreshTask(RefreshTask taskToClone)
		{
			viewToRunOn = taskToClone.viewToRunOn;
			interval = taskToClone.interval;
			recurring = taskToClone.recurring;
			viewID = taskToClone.viewID; 
			createRunnable();
		}
		
		private void createRunnable()
		{
			runnable = new Runnable(){

				@Override
				public void run() 
				{
					try
					{
						// Always run our refresh events on the UI Thread
						BaseActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								PyxisLog.v("Pyxis", String.format("Timer: Running RefreshTask with ViewID = %d", viewID));
								
								// let's verify if we have comms and if we're not on an add screen.
								if (isDisposed || viewToRunOn == null || viewToRunOn.isDisposed() || Device.getInstance().isCommAvailable() == false ||  getScreenConfig().getScreenType() == Enums.EScreenType.ADD)
								{
									return;
								}
								
								if (viewToRunOn != null &&  !viewToRunOn.isDisposed() &&  !viewToRunOn.getPreventRefreshRequest()) 
								{										
									// Refresh without showing the progress UI.
									viewToRunOn.showUIOnRequest = false;										
									viewToRunOn.requestData(forceRefresh);									
								}
								
								// Remove one-time refresh tasks from the active list after running.
								
								int itemToRemove = -1;
								// After a run, the first one-time task for this view is removed so
								// it does not reschedule on the next resume. Recurring tasks stay
								// in the list.
								for ( int ii=0; ii<activeTasks.size(); ii++ )
								{
									if ( activeTasks.get(ii).viewToRunOn == viewToRunOn && !activeTasks.get(ii).recurring )
									{
										itemToRemove = ii;
										break;										
									}
								}
								
								if (itemToRemove != -1)
								{
									activeTasks.remove(itemToRemove);
								}
							}
						});
					}
					catch(Exception e)
					{
						PyxisLog.e("Pyxis", "Request Data after Save Failed.", e);
					}
				}
			};
		}
		
		public Runnable getRunnable()
		{
			return runnable;
		}
	}
	
	/** The lookup data collection to maintain instance state */
	protected HashMap<String, String> findParams;
	
	public HashMap<String, String> getFindParams()
	{
		return findParams;
	}

	public boolean isUploadStatusActivity() 
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			
			if (extras != null)
			{
				return extras.containsKey("UPLD_STAT_EXTRA_INTENT");
			}
		}
		
		return false;
	}
	
	public String getUploadStatusCacheKey()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			
			if (extras != null && extras.containsKey("UPLD_STAT_EXTRA_INTENT"))
			{
				return extras.getString("UPLD_STAT_EXTRA_INTENT");
			}
		}
		
		return null;
	}
	
	public void notifyUploadFailed(int failedUploadCount, String errorMessage)
	{
		// Find the upload status screen.
		Screen uploadStatusScreenConfig = DBConfig.getInstance().getUploadStatusScreen();
		
		// Setup the notification.
		if (uploadStatusScreenConfig != null)
		{
			ViewConfig uploadStatusFailedViewConfig = uploadStatusScreenConfig.getUploadFailedView();
			
			if (uploadStatusFailedViewConfig != null)
			{
		        // Setup the notification.
		        String service = NOTIFICATION_SERVICE;
		        NotificationManager myMgr = (NotificationManager) getSystemService(service);
		        
		        // The notification opens the login screen with NavigateAfterLogin, so the
		        // failed-upload view is reached only after login. FLAG_CANCEL_CURRENT replaces the
		        // extras of any earlier pending intent.
		        Intent intent = getNavigationIntent(uploadStatusScreenConfig.getID(), uploadStatusFailedViewConfig.getID());
		        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		        
		        // Add text.
		        String uploadFailedTitle = AppController.getString(R.string.app_name);
		        String uploadFailedScrollText = AppController.getString(R.string.upload_failed);
		        
		        if (errorMessage != null && errorMessage.length() > 0)
		        {
		        	uploadFailedScrollText = uploadFailedScrollText + ": " + errorMessage;
		        }
		        
		        String uploadFailedDescription = uploadFailedScrollText;
		        
		        // More than one failure switches to the summary text followed by the count, for
		        // example " (3)" for three failures.
		        if (failedUploadCount > 1)
		        {
		        	// Append the number of failures.
		        	uploadFailedDescription = AppController.getString(R.string.upload_failed_notification_description) + String.format(" (%d)", failedUploadCount);
		        }
		        
		        // Instantiate the Notification.
		        Notification notification = new Notification(R.drawable.notification_failed_upload_icon, uploadFailedScrollText, System.currentTimeMillis());
		        
		        // Set the Notification behavior.
		        notification.defaults |= Notification.DEFAULT_ALL;
		        
		        // Clear all when the user clicks.
		        notification.number = 0;
		        
		        // Set the Notification as the current display item.
		        notification.setLatestEventInfo(getBaseContext(), uploadFailedTitle, uploadFailedDescription, pendingIntent);
		        
		        // Send the notification.
		        myMgr.notify(Constants.NOTIFICATION_ID_UPLOAD_STATUS, notification);
		        
		        PyxisLog.d("Pyxis", String.format("Upload Status: Notify Failed Upload. ScreenID=%d, ViewID=%d, Error=%s", uploadStatusScreenConfig.getID(), uploadStatusFailedViewConfig.getID(), uploadFailedDescription));
			}
		}
	}
	
	// Returns the intent that defines the next screen we need to navigate to.
	private Intent getNavigationIntent(int screenID, int viewID)
	{
		// Create the intent that starts the screen.
		
		Intent result = new Intent(getApplicationContext(), LoginActivity.class);
		result.putExtra("ScreenID", screenID);
		result.putExtra("ViewID", viewID);
		result.putExtra("NavigateAfterLogin", true);
		
		return result;
	}
	
	private IDataControl lookupControl = null;
	
	public void setLookupControl(IDataControl lookupControl) {
		this.lookupControl = lookupControl;
	}
	
	public IDataControl getLookupControl() {
		return this.lookupControl;
	}
	
	/**
	 * Sets the Cointainer ScreenID that the screen needs to be pushed to when Scan occurs.
	 * @param targetScreenID
	 */
	public void setScanTargetScreen(int targetScreenID)
	{
		this.targetScanScreenID = targetScreenID;
	}
	
	/**
	 * Sets the ViewId that the CameraControl needs to target for Scan.
	 * @param targetViewID
	 */
	public void setScanTargetView(int targetViewID) {
		this.targetScanViewID = targetViewID;
	}
	
	public boolean wantsKeyboardDismissed = false;
	

	public void setContainsWebView(boolean containsWebView) {
		this.containsWebView = containsWebView;
	}

	public boolean isContainsWebView() {
		return containsWebView;
	}

	public void setRefreshForGNBRoot(boolean value)
	{
		this.refreshForGNBRoot = value;
	}
	
	public boolean hasRefreshTasks()
	{
		return (activeTasks != null && activeTasks.size() > 0);
	}
}
