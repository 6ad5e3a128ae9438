package com.torbera.NY511.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.GPS.PollingGPSListener;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.DataGuardCommunicable;
import com.torbera.NY511.communications.LogoutCommunicable;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.BadConfigException;
import com.torbera.NY511.configobjects.GNBConfig;
import com.torbera.NY511.configobjects.MenuConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.controller.ScreenBackstack;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.datatable.ContextValues;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.activity.AboutActivity;
import com.torbera.NY511.ui.activity.AssociationListActivity;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.CrashActivity;
import com.torbera.NY511.ui.activity.DashboardActivity;
import com.torbera.NY511.ui.activity.FindActivity;
import com.torbera.NY511.ui.activity.FormActivity;
import com.torbera.NY511.ui.activity.GNBActivity;
import com.torbera.NY511.ui.activity.GlobalSearchActivity;
import com.torbera.NY511.ui.activity.ListActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.LookupSearchActivity;
import com.torbera.NY511.ui.activity.OptionsActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.activity.SelectableListActivity;
import com.torbera.NY511.ui.activity.SplashActivity;
import com.torbera.NY511.ui.activity.UploadStatusActivity;
import com.torbera.NY511.ui.activity.VideoActivity;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.IContentView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * This class is responsible for keeping track of app navigation and screen flow.
 * It knows the current running activity and the back stack of app navigation and handles setting up
 * and destroying of activities in order to navigate
 * 
 */
public class ScreenFlowManager {
    
    /**
     * This is in milliseconds: a paused app waits 15 seconds before PauseRunningServices stops
     * background services.
     */
    private final static long PAUSE_DELAY = 15000;
    /**
     * The instance is created lazily by getInstance and reset to null by exitApplication, so the
     * next getInstance after an exit builds a fresh manager with a new back stack.
     */
    private static ScreenFlowManager screenFlowManager = null;
    private BaseActivity currentActivity;
    /**
     * This field is static so Find and SelectableList activities can reach the activity they were
     * opened from.
     */
    private static BaseActivity sCallingActivity = null;
    private static IDataTableRow[] sCallingViewsData = null;
    private GNBActivity gnbActivity;
    /**
     * This is the initial back stack capacity; Init replaces it with the configured size when that
     * size is positive.
     */
    private static final int BACKSTACK_MAX_SIZE = 6;
    /**
     * This lock guards quickLogin where it is read and changed across several steps, so two
     * unauthorized responses cannot both start a login.
     */
    private static final Object quickLoginLock = new Object();
    private ScreenAndView authRequestScreen;
    private int currentAuthScreen;
    private boolean quickLogin = false;
    private Intent quickLoginIntent = null;
    private boolean handlingUnAuthorizedResponse;
    private boolean refreshForGNBRoot;
    private boolean runRefreshAfterSave;      // Set to true if we need to refresh view after a save (used for onResume flow)
    private boolean refreshNextScreen = false;  // Turn this on after a quick login / deauth 
    /**
     * -1 means no timed-out content auth screen is pending. handleContentAuthTimeout prunes that
     * screen's protected entries and resets the field to -1.
     */
    private int contentAuthTimeoutProtectingScreen = -1; // Used when a content auth has timeout
    /**
     * It is written under the manager lock but read without it through getLastStartTicks, hence
     * volatile.
     */
    private volatile long lastResumeTicker;
    private Timer myTimer;
    private ScheduledFuture<?> dataGuardFuture;
    private boolean timerRunning = false;
    private boolean isNavigatingFromFind;

    public int navigateAfterScreenID = 0;
    public int navigateAfterViewID = 0;
    /**
     * navigateAfter reads these fields only while shouldNavigateAfter is true.
     * navigateAfterParameters must then be non-null, because its keys are iterated.
     */
    public boolean shouldNavigateAfter = false;
    public HashMap<String, String> navigateAfterParameters = null;

    /**
     * Runnables are keyed by tag, and a second runnable with the same tag replaces the first. The
     * map is emptied and set to null after they run once.
     */
    private HashMap<String, Runnable> runAfterNewIntent = null;
    
    // helps prevent go back calls with no screen traversal
    public boolean backPressed = false;
 
    // Our list of screens that the current activity came from
    private ScreenBackstack backStack;

    /**
     * Used to detect when a config download is already in progress (so we don't start a new one)
     */
    private static boolean configDownloadInProgress;
    
    private static boolean startupLoadInProgress;
    
    /**
     * When true, logUserOutAndShowLogin starts a login even if the last back stack entry is the
     * current activity, and then resets this flag to false.
     */
    private static boolean dataSyncAttemptInProgress = false;

    /**
     * Private constructor for singleton
     */
    private ScreenFlowManager() {
        backStack = new ScreenBackstack(BACKSTACK_MAX_SIZE);
    }
    
    public static final ScreenFlowManager getInstance() {
        if (screenFlowManager == null) {
            screenFlowManager = new ScreenFlowManager();
        }
        return screenFlowManager;
    }
    
    public synchronized BaseActivity getCurrentActivity() {
        return currentActivity;
    }
    
    public synchronized void setCurrentActivity(BaseActivity currentActivity) {
        // Null is rejected so the tracking below always has an activity to compare and call into.
        if (currentActivity == null) {
            throw new NullPointerException("Current activity must NEVER be null.");
        }

        // Setting the same activity again does nothing, so the caller, refresh and quick login
        // handling run only on a real change.
        if (this.currentActivity != currentActivity) {
            
            // Remember the calling activity when a Find or SelectableList (Association, Lookup, GAS) activity opens
            if (currentActivity instanceof FindActivity || currentActivity instanceof SelectableListActivity) {
                // The outgoing activity becomes the caller of a Find or SelectableList screen. Any
                // other change clears the caller, so a stale one is never returned.
                setCallingActivity(this.currentActivity);
            } else {
                setCallingActivity(null);
            }
            
            this.currentActivity = currentActivity;
            
            // In case user logs in again and preference matches - so we get a new intent and launch - so we should request data for the root view.
            if (refreshNextScreen) {
                // refreshNextScreen is one-shot. It is set by handleQuickLogin when an existing
                // GNB handles the return, and the first new activity consumes it by requesting
                // fresh root data.
                refreshNextScreen = false;
                BaseView baseView = currentActivity.getRootBaseView();
                if (baseView != null) {
                    baseView.requestData(true);
                }
            }
            
            synchronized (quickLoginLock) {
                
                // While in quick login mode, only Login and Splash activities keep the flag.
                // Reaching any other activity ends quick login.
                if (quickLogin) {
                    if (currentActivity instanceof LoginActivity) {
                        
                        // don't display this message if we start up as a quicklogin!
                        boolean isAutoLogin = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.AUTO_LOGIN);
                        // The reminder toast is skipped when property 124 is true.
                        if (isAutoLogin == false) {
                            currentActivity.showToast(AppController.getString(R.string.log_in_again));
                        }
                    } else if (currentActivity instanceof SplashActivity) {
                        // ignore
                    } else {
                        quickLogin = false;
                    }
                }
            }
        }
    }
    
    /**
     * Sets up the back stack size from the configuration, optionally clearing the back stack.
     * 
     * @param clearBackstack clear the backstack on init
     */
    public void Init(boolean clearBackstack) {

        // A rebuild request applies only to a packaged config. Dropping the stored config and
        // cache makes later loads read the assets config. Clearing the flag keeps this from
        // repeating on every Init.
        if (BaseConfig.shouldRebuildPackageConfig() && DBConfig.packagedConfig) {
            // reset this so we use the config in assets from now on. 
            DBConfig.getInstance().removeConfigAndClearCache();
            BaseConfig.setShouldRebuildPackageConfig(false);
        }
        
        // Setup the backstack size - the app property value is capped by its default
        int backQueueSize = DBConfig.getInstance().getAppPropertyInt(AppProperty.BACKSTACK_SIZE);
        // The configured size is capped by the property's default. For example, a configured 12
        // with a default of "8" gives 8. A missing default leaves the configured value uncapped.
        String backstackDefault = AppProperty.defaults.get(AppProperty.BACKSTACK_SIZE);
        if (backstackDefault != null) {
            // Integer.valueOf throws NumberFormatException if the default is not a whole number.
            int maxBackstackSize = Integer.valueOf(backstackDefault);
            if (backQueueSize > maxBackstackSize) {
                backQueueSize = maxBackstackSize;
            }
        }
        
        // A zero or negative size leaves the current capacity unchanged.
        if (backQueueSize > 0) {
            if (backStack != null) {
                backStack.setMaxSize(backQueueSize);
            } else {
                backStack = new ScreenBackstack(backQueueSize);
            }
        }
        
        // Clearing also leaves quick login mode, so a login started earlier does not redirect
        // after the reset.
        if (clearBackstack) {
            quickLogin = false;
            resetBackStack();
        }
    }
    
    /**
     * Tells us which was the last activity viewed
     * 
     * @return
     */
    public BaseActivity getLastActivity() {
        // Callers treat null as having no previous activity.
        return backStack.peek();
    }
    
    /**
     * Checks to see if the user is currently on a FormView with a dirty save button.
     * Since most views will probably not be of the FormView type, we return false by default.
     * 
     * @return boolean. True if the user is on a dirty FormView, false otherwise.
     */
    public boolean isLeavingDirtySaveScreen() {
        boolean isLeavingDirty = false;
        
        // Only a FormActivity can report unsaved data; every other activity gives false.
        if (currentActivity instanceof FormActivity) {
            FormActivity formActivity = (FormActivity) currentActivity;
            isLeavingDirty = formActivity.shouldPromptToSave();
          }
        
        return isLeavingDirty;
    }
    
    /**
     * Attempts to navigate to the specified screen or view ID
     * 
     * @param screenID
     * @param viewID
     * @param contextValues
     * @param dropMarkFlag
     * @param findParams
     */
    public void navigateToNextScreen(int screenID, int viewID, Hashtable<String,String> extras, ContextValues contextValues, boolean dropMarkFlag, HashMap<String,String> findParams) {    
        
        // This records that navigation started from a Find screen. The flag is not cleared here.
        if (currentActivity instanceof FindActivity) {
            setNavigatingFromFind(true);
        }
        
        ScreenAndView target = new ScreenAndView(screenID, viewID);
        Screen nextScreen;
        Enums.EEditMode editMode = null;
        
        // Association and lookup navigation skips the unsaved-changes prompt below. createIntent
        // later removes these keys from extras.
        boolean hasAssociation = (null == extras) ? false : extras.containsKey("association") ? true  : false;
        boolean hasLookup = (null == extras)      ? false : extras.containsKey("lookup") ? true  : false;

        // Need to hide any "new snapshot" view if a user elects to navigate
        dismissSoftKeyboardSafely(currentActivity);
        if (currentActivity != null) {
            BaseView currentView = currentActivity.getRootBaseView();
            if (currentView != null) {
                currentView.hideSnapshotNotification();
            }
        }


        nextScreen = target.getScreen();
        
        // Navigation aborts when the screen or view has no config. currentActivity shows the
        // error, so it must be set.
        if (nextScreen == null) {
            currentActivity.showErrorDialog(
                    "Configuration Error",
                    String.format("Navigation aborted.  No configuration for screen:%d", screenID));
            return;
        } else if (target.getView() == null) {
            currentActivity.showErrorDialog(
                    "Configuration Error",
                    String.format("Navigation aborted.  No configuration for view:%d", viewID));
            return;
        }
        // On a dirty form, the navigation is stored on the form and the dialog lets the user
        // decide. Nothing is pushed or started here.
        if (isLeavingDirtySaveScreen() && !hasAssociation && !hasLookup) {
            // The user is moving off a dirty save button form.
            // Notify, get input, and save if necessary.
            final FormActivity form = (FormActivity) currentActivity;
            
            // Handling the case where you are on a FormView with dirty data, and you press a Home toolbar item or quick action.
            form.setNextNavigation(screenID, viewID, extras,
                    contextValues, false, true);
            ScreenFlowManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // unsaved changes dialog
                    form.showDialog(PyxDialog.SAVE_DIALOG);
                }               
            });
            
        } else {
            
            // if the screen is an ACTION_ONLY, we always execute each execution wil call the web service
            if (nextScreen != null)
                editMode = nextScreen.getEditMode();
            
            // getDetours and createIntent need a non-null table to read and add to.
            if (extras == null) {
                extras = new Hashtable<String, String>();
            }
            
            // getDetours returns null when the content auth path has already sent the user to
            // login, and then no screen is started.
            target = getDetours(target, extras);
            
            if (target != null) {
                moveToNextScreen(target, extras, editMode, contextValues, dropMarkFlag, findParams);
            }
            
            // This runs even when the detour returned null, so the protected screens of a
            // timed-out auth are pruned after the navigation decision.
            handleContentAuthTimeout();
        }
    }
    
    /**
     * Checks if we need to detour to take a path that the application may need to take. An example would be to check 
     * to see if a screen requires a content auth screen and branches the navigation to go to that screen first. 
     * 
     * @param target 
     * @param extras 
     * @return
     */
    public ScreenAndView getDetours(ScreenAndView target, Hashtable<String, String> extras) {
        
        // Content auth is the only detour checked.
        return getContentAuthDetour(target, extras);
    }

    /**
     * Used to see if the target screen is protected by a content auth and handles the detour to that protecting screen. 
     * 
     * @param target
     * @param extras
     * @return
     */
    public ScreenAndView getContentAuthDetour(ScreenAndView target, Hashtable<String, String> extras) {     
        // See if we need to interrupt and go through an interstitial screen    
        int protectingScreen = target.getScreen().getAuthenticationScreenID();
        
        // Screen IDs below 10 are not treated as protecting screens. A protecting screen already
        // in the auth cache skips the detour.
        if (protectingScreen >= 10) {
            if (!DSResponseCacheManager.Instance().containsAuthScreen(protectingScreen)) {
                
                // Check to see if we have a timed out auth screen that should no longer be in the cache
                boolean timedOut = DSResponseCacheManager.Instance().containsAuthScreenWithOutUpdate(protectingScreen);
                // An entry that containsAuthScreenWithOutUpdate still finds, while
                // containsAuthScreen did not, is taken as expired. The screen is remembered so
                // handleContentAuthTimeout can prune its protected entries.
                if (timedOut) {
                    contentAuthTimeoutProtectingScreen = protectingScreen;
                    boolean showLoginScreen = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.SHOW_LOGIN_ON_CONTENT_AUTH_TIMEOUT);
                    // With property 265 set, an expired auth logs the user out to the login screen
                    // instead of the auth screen. Returning null stops the navigation.
                    if (showLoginScreen) {
                        getInstance().removeProtectedScreens(protectingScreen);
                        DSResponseCacheManager.Instance().removeAuthScreen(protectingScreen);
                        logUserOutAndShowLogin(false, "", false);
                        return null;
                    }
                }
                
                // The original target is saved so finishContentAuthSuccess can resume it. View 0
                // means createIntent adds no ViewID extra for the auth screen.
                prepareForContentAuthNavigation(target);
                target = new ScreenAndView(protectingScreen, 0);
                PyxisLog.d("Pyxis", "Detouring for Content Auth to " + target.getScreen());
            }
        }
        
        return target;
    }

    /**
     * Removes the protected screens of a timed out content auth and resets the tracking variable
     */
    protected void handleContentAuthTimeout() {
        // -1 means nothing is pending.
        if (contentAuthTimeoutProtectingScreen > -1) {
            getInstance().removeProtectedScreens(contentAuthTimeoutProtectingScreen);
            contentAuthTimeoutProtectingScreen = -1;
        }
    }

    public void prepareForContentAuthNavigation(ScreenAndView target) {
        authRequestScreen = target;
    }

    /**
     * The passed screen is recorded as authenticated. Then either a pending quick login is
     * finished or the target saved by prepareForContentAuthNavigation is resumed.
     * authRequestScreen must already be set.
     */
    public void finishContentAuthSuccess(int fromScreenID) {
        
        setCurrentAuthScreen(-1);
        
        DSResponseCacheManager.Instance().addAuthScreen(fromScreenID);
        
        if (!handleQuickLogin()) {
            navigateToNextScreen(authRequestScreen.getScreen().getID(), authRequestScreen.getView().getID(), null, currentActivity.getParentContextValues(), false, null);
        }
    }

    public void moveToNextScreen(ScreenAndView target, Hashtable<String,String> extras, Enums.EEditMode editMode, ContextValues contextValues, boolean dropMarkFlag, HashMap<String,String> findParams) {
        int rowId = 0;
        Intent intent = null;
        String activityTag = null;
        
        boolean hasAssociation = (null == extras) ? false : extras.containsKey("association") ? true  : false;
        boolean hasLookup = (null == extras)      ? false : extras.containsKey("lookup") ? true  : false;

        // The row id separates instances of the same screen and view inside the activity tag.
        // Startup screens reached without find parameters share id 0, so they map to one tag.
        // Association and lookup use the fixed ids 100 and 200.
        if (target.getScreen().isStartupScreen() && findParams == null) {
            rowId = 0;
        } else if (hasAssociation) {
            rowId = 100;
        } else if (hasLookup) {
            rowId = 200;
        } else if (findParams != null && contextValues != null) {
            // Both hashes are combined with the usual multiply-by-31 pattern. For example, a
            // context hash of 7 and a find hash of 5 give 7*31+5 = 222. Overflow wraps silently
            // and only changes the id.
            rowId = contextValues.hashCode() * 31 + findParams.hashCode();
        } else if (findParams != null) {
            rowId = findParams.hashCode();
        } else if (contextValues != null) {
            rowId = contextValues.hashCode();
        }           
        
        // ACTION_ONLY screens start no activity; their form is saved off screen instead.
        if (editMode == Enums.EEditMode.ACTION_ONLY) {
            performActionMenuItem(target.getView().getID(), target.getScreen(), contextValues);
        } else {       
            intent = createIntent(target.getScreen().getID(), target.getView().getID(), extras, findParams, contextValues);
            activityTag = BaseActivity.createActivityTag(target.getScreen(), target.getView(), rowId);
            
            if (intent != null) {
                startActivity(intent, rowId, dropMarkFlag, activityTag);
            }
        }
    }
    
    
    
    /**
     * Saves the form data of an action only screen through an off-screen FormView
     * 
     */
    private void performActionMenuItem(int nViewId, Screen screenConfig, ContextValues contextValues) {
        // A view id of 0 means the screen's default view.
        if (nViewId == 0)
           nViewId = DBConfig.getInstance().getScreenDefaultViewID(screenConfig.getID());
        
        // The view is built with the current activity as context but never attached, so the save
        // runs without showing the form.
        FormView myView = new FormView(currentActivity, screenConfig, nViewId, null);    // create an empty view that is not on the UI
        myView.setVisibility(View.GONE);
        IContentView content = myView.createContentView(myView.getViewConfig(nViewId));
        ((RelativeDataView)content).updateData(contextValues);
        
        // And now we have to figure out the next screen navigation for the POST
        int saveTargetScreen = 0;
        int saveTargetView = 0;
        boolean markMeForDeath = false;
        boolean navigateBack = false;
        
        // The first save or save-and-dial menu sets where to go after the POST. A save-and-dial
        // menu also tells the view to dial.
        for (MenuConfig c : screenConfig.getMenus()) {
            if (c != null && c.getCommandID() == Enums.EMenuCommand.COMMAND_SAVE)
            {
                saveTargetScreen = c.getTargetScreenID();
                saveTargetView = c.getTargetViewID();
                break;
            }
            else if (c != null && c.getCommandID() == Enums.EMenuCommand.COMMAND_SAVE_AND_DIAL) 
            {
                saveTargetScreen = c.getTargetScreenID();
                saveTargetView = c.getTargetViewID();
                myView.setShouldDial(true);
                break;
            }
        }

        // With no save target, the navigation goes back. If the current activity is marked for
        // death or not kept on the back stack, and is not the startup screen, it returns to the
        // previous activity. Otherwise it reloads the current screen with its parent context
        // values. An empty back stack leaves the target at 0.
        if (saveTargetScreen == 0) { 
            navigateBack = true;
            if ((currentActivity.isMarkedForDeath() || !currentActivity.getScreenConfig().isAddToBackStack()) && !currentActivity.isStartupScreen()) {
                BaseActivity lastActivity = getLastActivity();
                if (lastActivity != null) {
                    saveTargetScreen = lastActivity.getScreenConfig().getID();
                    saveTargetView = lastActivity.getCurrentViewConfig().getID();
                }
            } else {
                saveTargetScreen = currentActivity.getScreenConfig().getID();
                saveTargetView = currentActivity.getCurrentViewConfig().getID();
                contextValues = currentActivity.getParentContextValues();
            } 
        } 
        myView.setNextNavigation(saveTargetScreen, saveTargetView, null, contextValues, markMeForDeath, true, navigateBack);
        myView.saveFormData();
        
    }
    
    /**
     * This only sets the flag. onActivityResume schedules the refresh on the next resumed screen
     * whose data is not local.
     */
    public void afterSaveCallback(){
        // You need to wait until now to do this - or else the toast appears before the save toast. 
        int refreshTime = DBConfig.getInstance().getAppPropertyInt(AppProperty.REFRESH_TIME_AFTER_EDIT_OR_ADD);
        if (refreshTime > 0) {
            runRefreshAfterSave = true;
        }
    }
    
    /**
     * Creates the intent to start the Dashboard activity
     * 
     * @return intent to create dashboard activity
     */
    public Intent createDashboardIntent() {
        return new Intent(currentActivity, DashboardActivity.class);
    }
    
    /**
     * Creates the intent to start an activity appropriate for the screen ID.
     * Adds the contextValues to the intent.
     * 
     * @param nScreenID id of the screen to navigate to
     * @param nViewID the id of the view to display for this screen
     * @param contextValue context values to launch with the activity
     * @param findParams
     * @return intent to start new activity
     */
    public Intent createIntent(int nScreenID, int nViewID, Hashtable<String,String> extras, HashMap<String,String> findParams, ContextValues contextValue) 
    {
        // The screen config is used at once. A null screen type is reported as BadConfigException.
        Screen screenConfig = DBConfig.getInstance().getScreenConfig(nScreenID);
        Intent i = null;
        Enums.EScreenType type = screenConfig.getScreenType();
        
        // check for a null config
        if (type == null) {
            String msg = "Cannot create intent: Invalid config for screen #" + nScreenID;
            PyxisLog.e("Pyxis", msg);
            throw new BadConfigException(msg);
        }
        // check for a null currentActivity
        if (currentActivity == null) {
            String msg = "Cannot create intent: Bad State";
            PyxisLog.e("Pyxis", msg);
            throw new BadConfigException(msg);
        }
        

        Enums.EListActivityType listActivityType = Enums.EListActivityType.LIST; // default value LIST

        // The association and lookup keys force a LIST type and are removed from the caller's
        // table, so they are not copied into the intent below.
        if (extras != null) {
            if (extras.containsKey("association")) {
                
                listActivityType = Enums.EListActivityType.ASSOCIATION;
                                
                // Change the screen type since it's the same list activity
                type = Enums.EScreenType.LIST;
                
                extras.remove("association");
            } else if (extras.containsKey("lookup")) {
                listActivityType = Enums.EListActivityType.LOOKUP;
                
                // Change the screen type since it will launch a lookup activity instead of list activity
                type = Enums.EScreenType.LIST;
                
                extras.remove("lookup");
            }
        }
        
        // Each supported type maps to one activity class. isSupportedScreenType lists the same
        // types and must stay in step with this switch.
        switch (type) 
        {
            case LIST:
            case REPORT:
                if (listActivityType == Enums.EListActivityType.ASSOCIATION) {
                    i = new Intent(currentActivity, AssociationListActivity.class);
                } else if (listActivityType == Enums.EListActivityType.LOOKUP) {
                    i = new Intent(currentActivity, LookupSearchActivity.class);
                } else {
                    i = new Intent(currentActivity, ListActivity.class);                    
                }
                break;
            case FORM:
                // Form views flagged as video open VideoActivity. The VIDEO extra keeps
                // startActivity from routing them through the GNB.
                ViewConfig viewConfig = screenConfig.getViewOrDefault(nViewID);
                if (viewConfig != null && viewConfig.isVideoView())  {
                    i = new Intent(currentActivity, VideoActivity.class);
                    i.putExtra("VIDEO", true);
                } else {
                    i = new Intent(currentActivity, FormActivity.class);            
                }
                break;
            case ADD:
                i = new Intent(currentActivity, FormActivity.class);
                break;
            case FIND:
                i = new Intent(currentActivity, FindActivity.class);
                break;
            case GLOBAL_SEARCH_RESULT:
                i = new Intent(currentActivity, GlobalSearchActivity.class);
                break;
            case UPLOAD_STATUS:
                i = new Intent(currentActivity, UploadStatusActivity.class);
                break;
            default:
                break;
        }

        // Any type not handled above ends in BadConfigException.
        if (i == null) {
            String msg = "Cannot create intent: Unsupported screen type (" + type + ") for screen #" + nScreenID;
            PyxisLog.e("Pyxis", msg);
            throw new BadConfigException(msg);
        }
        i.putExtra("ScreenID", nScreenID);
        // Zero or negative view ids are left out, so no ViewID extra is sent.
        if (nViewID > 0) {
            i.putExtra("ViewID", nViewID);
        }

        // add all the extras to the intent
        if (extras != null) {
            for (Map.Entry<String, String> value : extras.entrySet()) {
               i.putExtra(value.getKey(), value.getValue()); 
            }
        }
        
        if (findParams != null) {
            i.putExtra(FindActivity.findParamsKey, findParams); 
        }
        
        if (contextValue != null) {
            // The cast fails at runtime if the ContextValues does not implement Parcelable.
            i.putExtra("com.torbera.NY511.contextValues", (Parcelable) contextValue);
        }

        return i;
    }
    
    public void startActivity(Intent intent, int rowId, boolean dropMarkFlag) {
        startActivity(intent, rowId, false, false, dropMarkFlag, null);
    }
    
    public void startActivity(Intent intent, int rowId, boolean dropMarkFlag, String activityTag) {
        startActivity(intent, rowId, false, false, dropMarkFlag, activityTag);
    }

    private void startActivity(Intent intent, int rowId, boolean isStaticScreen, boolean isFromBackStack, boolean dropMarkFlag) {
        startActivity(intent, rowId, isStaticScreen, isFromBackStack, dropMarkFlag, null);
    }
    
    /**
     * Allows launching of the intent into a Static screen
     * 
     * @param intent
     * @param isStaticScreen
     */
    private void startActivity(final Intent intent, final int rowId, boolean isStaticScreen, final boolean isFromBackStack, final boolean dropMarkFlag, final String activityTag) {
        // The current activity is pushed unless quick login is active or the call returns from the
        // back stack, so going back does not add entries again. With a GNB, non-static screens
        // that are not video are handed to the GNB on the UI thread. Otherwise any earlier copy of
        // the same tag is pruned and the activity is started directly.
        Bundle bundle = intent.getExtras();
        if (!isQuickLogin() && !isFromBackStack) {
            backStack.push(currentActivity);
        }
        
        if (isGNBEnabled() && !isStaticScreen && bundle != null && !bundle.getBoolean("VIDEO")) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    gnbActivity.setSelected(intent, rowId, isFromBackStack,dropMarkFlag, activityTag);
                }
            });     
        } else {
            
            if (!isGNBEnabled()) {
                // Without a GNB, an existing entry with the same tag is pruned, so the stack does
                // not hold the same screen twice. A result of -1 means the tag is absent.
                if (backStack.contains(activityTag) != -1) {
                    pruneBackStackFromScreen(activityTag, true);
                } 
            }
                 
            currentActivity.startActivity(intent);
        }
    }
    
    public void runRunnableAfterNewIntent() {
        Activity activity = getCurrentActivity();
        
        // The runnables wait until an authenticated screen other than splash, login or options is
        // current.
        if (activity != null && !(activity instanceof SplashActivity) &&
            !(activity instanceof LoginActivity) &&
            !(activity instanceof OptionsActivity) &&
            User.Current().isAuthenticated() &&
            runAfterNewIntent != null) {
            
            for (Map.Entry<String, Runnable> entry : runAfterNewIntent.entrySet()) {
                entry.getValue().run();
            }
            
            runAfterNewIntent.clear();  
            runAfterNewIntent = null;          
        }
    }

    public void setRunnableAfterNewIntent(String tag, Runnable runnable) {
        if (runnable != null) {
            if (runAfterNewIntent == null) {
                runAfterNewIntent = new HashMap<String, Runnable>();
            }
                
            runAfterNewIntent.put(tag, runnable);
        }
    }
    
    /**
     * Opens the activity before the current activity (one level back). 
     */
    public void startLastActivity(BaseActivity startedFrom, boolean suppressRefresh) {
        
        // The requesting activity MUST be the current activity, or we do nothing.
        if (currentActivity == startedFrom) {

            // An empty stack or a Login activity means there is nothing to go back to; only the
            // GNB, if any, is finished.
            BaseActivity lastActivity = backStack.peek();
            if (lastActivity == null || lastActivity instanceof LoginActivity) {
                if (gnbActivity != null) {
                    gnbActivity.finish();
                    gnbActivity = null;
                }
            } else {
                lastActivity.checkConfigurationChanged();
                int rowId = lastActivity.getDataRowID();
                String activityTag = lastActivity.getActivityTag();
                
                // The earlier activity's own intent is reused, so its extras are kept.
                // isFromBackStack true keeps it from being pushed again.
                Intent intent = lastActivity.getIntent();
                // so we don't recreate as we go backwards
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                
                if (suppressRefresh) {
                    intent.putExtra("PYXIS_SUPPRESS_REFRESH", true);
                }               
                startActivity(intent, rowId, false, true, false, activityTag);
            }
        }
        
    }
    
    /**
     * Launches the about activity
     */
    public void showAbout() {
        // Static screens bypass the GNB but are still pushed on the back stack.
        Intent i = new Intent(currentActivity, AboutActivity.class);
        startActivity(i, 0, true,  false, false);
    }
    
    /**
     * Displays the options (settings) screen
     */
    public void showOptions() {
        Intent i = new Intent(currentActivity, OptionsActivity.class);
        startActivity(i, 0, true,  false, false);
    }
    
    public void showSplashScreen(boolean shouldDetectConfig) {
        Intent i = new Intent(currentActivity, SplashActivity.class);
        i.putExtra("com.torbera.NY511.extra.NeedsConfig", shouldDetectConfig);
        startActivity(i, 0, true, false, false);
    }
    
    /**
     * When we launch the dashboard from the splash screen, we need to decide if we are going to 
     * GNB activity or to a single screen, and then launch it and kill the splash screen. 
     */
    public void showDashboard() {
 
        initializeDataGuard();
        
        // Loading and GPS start only when a config is present.
        if (DBConfig.configExists()) {
            startupLoad();
            // Start getting GPS points
            PollingGPSListener.getInstance().start(true);
        }
        
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                DBConfig dbConfig = DBConfig.getInstance();
                Integer screenId = dbConfig.getStartupScreenID();
                Integer viewId = dbConfig.getStartupViewID();
                
                // The checks run in order: version, startup ids, then screen type. Any failure
                // shows an error that exits the app when dismissed.
                if (dbConfig.isVersionMismatched()) {
                    exitOnDashboardError(R.string.invalid_config, R.string.incompatible_version);
                } else if (screenId == null || viewId == null) {
                    exitOnDashboardError(R.string.invalid_config, R.string.missing_startup_screen);
                } else if (!isSupportedScreenType(screenId)) {
                    exitOnDashboardError(R.string.invalid_config, R.string.invalid_startup_screen);
                } else {
                    
                    // cleanup any existing GNB
                    if (gnbActivity != null) {
                        gnbActivity.finish();
                        gnbActivity = null;
                    }
                    
                    // Reset the backStack
                    resetBackStack();
                    
                    Intent i;
                    // With a GNB, the startup ids travel as extras to GNBActivity. Otherwise the
                    // startup screen's own activity is created.
                    if (shouldShowGNB()) {
                        i = new Intent(currentActivity, GNBActivity.class);
                        i.putExtra("ScreenID", screenId);
                        i.putExtra("ViewID", viewId);
                        
                    } else if (screenId != null && viewId != null) {
                        i = createIntent(screenId, viewId, null, null, null);
                    } else {
                        i = createDashboardIntent();
                    }

                    // The splash is finished before the launch. CLEAR_TOP removes the activities
                    // above an existing instance of the target.
                    if (currentActivity instanceof SplashActivity) {
                        currentActivity.finish();
                    }

                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Launch the new intent here - watch the order calling this where you're calling from Splash activity
                        startActivity(i, 0, false);                                     // We add it to the stack here.
                    }
                    
                    // Global scripts run after the startup launch is requested.
                    LuaScriptEngine.getInstance().executeScriptsInCollection(DBConfig.getInstance().getGlobalScripts());
                }
            }
        });
    }

    private void initializeDataGuard() {
        // Data guard is enabled only when property 94 is at least 5 and property 143 is positive.
        AppController.getInstance().setDataGuardEnabled((DBConfig.getInstance().getAppPropertyInt(AppProperty.DATAGUARD_TIMEOUT) >= Constants.DATAGUARD_MIN_INTERVAL_MINUTES &&
                DBConfig.getInstance().getAppPropertyInt(AppProperty.DATAGUARD_SECURITY_LEVEL) > 0));
        if (AppController.getInstance().isDataGuardEnabled()) {
            
            AppController.getInstance().setDataguardTickCount(0);

            // Right now we're running this task at 1 minute intervals
            Runnable callback = new Runnable() {
                public void run() {
                    if (AppController.getInstance().isDataGuardEnabled()) {
                        
                        if (AppController.getInstance().getDataguardTickCount() >= DBConfig.getInstance().getAppPropertyInt(AppProperty.DATAGUARD_TIMEOUT)) {
                            DataGuardCommunicable dataGuard = new DataGuardCommunicable();
                            if (Device.getInstance().isCommAvailable()) {
                                DataServer.Instance().logToServer("Android DataGuard server ping.", dataGuard);
                            } else {
                                dataGuard.onDataResponseError(null);        // If there is no comm then we need to trigger the comm check failure if it's time.
                            }
                        } else {
                            AppController.getInstance().iterateDataguardTickCount();
                        }
                    }
                }
            };
            // The task runs at once and then every 60 seconds. Each run raises the count by one
            // until it reaches property 94. For example, with 94 set to 5, the runs at 0, 60, 120,
            // 180 and 240 s raise it to 5. The run at 300 s then pings the server, or reports a
            // comm failure when no comm is available. Each call to this method replaces the task
            // scheduled by the previous call.
            if (dataGuardFuture != null) {
                dataGuardFuture.cancel(false);
            }
            dataGuardFuture = AppController.getPublicScheduledExecutor().scheduleAtFixedRate(callback, 0L, Constants.DATAGUARD_FREQUENCY_SECONDS, TimeUnit.SECONDS);   
        }
        
    }
    
    /**
     * Dashboard launch code calls this to extract data from the configs and local database
     * and launch data tables in memory.
     */
    public void startupLoad() {

        // The lock is the class object, the same one the static synchronized accessors use, so
        // flag changes here cannot interleave with them.
        synchronized (getClass()) {
            if (!isStartupLoadInProgress()) {
                setStartupLoadInProgress(true);
            }
            
            // With no local data, a startup snapshot runs and the flag is left set. Otherwise the
            // flag is cleared at once.
            if (!DataServer.localDataExists()) {
                DataServer.Instance().snapshot(Enums.ESnapshotActionType.STARTUP); 
            } else {
                setStartupLoadInProgress(false);
            }
            
            // trigger auto snapshot here after start the dashboard screen.
            DataServer.Instance().scheduleSnapshot(Enums.ESnapshotScheduleType.RESTORE_STATE);
        }

    }

    public final static synchronized boolean isConfigDownloadInProgress() {
        return configDownloadInProgress;
    }
    
    public final static synchronized void setConfigDownloadInProgress(boolean inProgress) {
        configDownloadInProgress = inProgress;
    }


    public final static synchronized boolean isStartupLoadInProgress() {
        return startupLoadInProgress;
    }
    
    public final static synchronized void setStartupLoadInProgress(boolean inProgress) {
        startupLoadInProgress = inProgress;
    }

    /**
     * After login or sync, if we have one of the navigation flags to keep track of a desired navigation
     * then launch it and reset the screen flow variables that track it after sync/login.
     */
    public void navigateAfter() {
        // Deferred navigation waits until the user is past login and splash.
        if (shouldNavigateAfter 
                && !(currentActivity instanceof LoginActivity)
                && !(currentActivity instanceof SplashActivity)) {
            try { 
                // grab all params now - (so we dont res paramaters somewhere else)
                ContextValues contextValues = getNavigationAfterContextValues();
                // The flag is cleared after the parameters are read and before navigating, so the
                // pending navigation runs at most once.
                shouldNavigateAfter = false;

                navigateToNextScreen(navigateAfterScreenID, navigateAfterViewID, 
                                     null, contextValues, false, null);


            } catch (BadConfigException e) {
                // A bad target config drops the pending navigation and falls back to the startup
                // flow.
                shouldNavigateAfter = false;
                navigateAfterScreenID = 0;
                navigateAfterViewID = 0;
                showDashboard();
            }      
        }
    }

    private ContextValues getNavigationAfterContextValues() {
        // This builds a one-row table with one String column per parameter, named by its key. For
        // example, {"id":"42"} gives column id with value "42". The target screen's config then
        // turns it into context values.
        DataTable dt = new DataTable();
        DataTableRow row = dt.newRow();
                  
        Screen screenConfig = DBConfig.getInstance().getScreenConfig(navigateAfterScreenID);
        
        // One string column and cell per navigate-after parameter
        Set<String> keySet = navigateAfterParameters.keySet();
        String currentKey;
        Iterator<String> itr = keySet.iterator();
        DataTableColumn column;
        
        while(itr.hasNext()){
            currentKey = itr.next();
            column = dt.newColumn();
            column.setName(currentKey);
            column.setDataType("String");
            row.newCell(currentKey).setValue(navigateAfterParameters.get(currentKey));
        
        }           
        
        return Utilities.buildContextForScreen(dt, screenConfig);                
    }
    
    /**
     * Figures out if we should be showing the global nav bar as we navigate between screens.
     * @return true if the GNB display app property is not off and there is at least one GNB config
     */
    
    public boolean shouldShowGNB() {
        
        // A value of zero turns the GNB off even when GNB configs exist.
        int displayGNB = DBConfig.getInstance().getAppPropertyInt(AppProperty.GRAPHICAL_NAV_BAR_DISPLAY_MODE);
 
        ArrayConfigCollection<GNBConfig> allGNBConfig = DBConfig.getInstance().getGNBConfig();
        
        return ((displayGNB != 0 &&
                 allGNBConfig != null && allGNBConfig.size() > 0));            
    }
    
    private void exitOnDashboardError( int titleResId, int messageResId) {
        
        PyxDialog.ResultListener listener = new PyxDialog.ResultListener() { 
            public void onResult(DialogInterface dialog, int which) {
                getInstance().exitApplication();
            } 
        };

        if (currentActivity != null) {
            currentActivity.showErrorDialog(currentActivity.getString(titleResId),
                    currentActivity.getString( messageResId), 
                    listener);
        }    
    }

    private boolean isSupportedScreenType(Integer screenId) {
        boolean retVal = false;
        // Any failure loading the config, including an unknown id, counts as unsupported.
        try {
            Screen config = DBConfig.getInstance().getScreenConfig(screenId);
            Enums.EScreenType type = config.getScreenType();
            
            // @formatter:off
            if (type ==  Enums.EScreenType.LIST || 
                type ==  Enums.EScreenType.REPORT || 
                type ==  Enums.EScreenType.FORM || 
                type ==  Enums.EScreenType.ADD || 
                type ==  Enums.EScreenType.FIND || 
                type ==  Enums.EScreenType.GLOBAL_SEARCH_RESULT || 
                type ==  Enums.EScreenType.UPLOAD_STATUS) {
                // @formatter:on
                retVal = true;
            }
       
            
        } catch (Exception e) {
            retVal = false;
        }
        
        return retVal;
    }
    
    /**
     * Launches a web browser at the given URI
     * 
     * @param URI
     */
    public void showBrowser(String URI) {
        // Null or empty URIs are ignored.
        if (URI != null && URI.length() > 0) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI));
            currentActivity.startActivity(browseIntent);        
        }
    }
    
    
    /**
     * Method for handling error dialogs without coupling the caller to the current activity
     * 
     * @param title
     * @param message
     * @param positiveListener
     */
    public void showErrorDialog(String title, String message,  PyxDialog.ResultListener positiveListener) {
        currentActivity.showErrorDialog(title, message, positiveListener);
    }
    
    public void showErrorDialog(String title, String message) {
        currentActivity.showErrorDialog(title, message);
    }
    
    public void showErrorDialog(ErrorMessage error) {
        currentActivity.showErrorDialog(error);
    }
    
    public void dismissErrorDialog() {
        currentActivity.dismissProgressDialog();
    }
    
    public void showProgressDialog(String message) {
        currentActivity.showProgressDialog(message);
    }
    
    public void dismissProgressDialog() {
        currentActivity.dismissProgressDialog();
    }

    public void showToast(String message) {
        currentActivity.showToast(message);
    }
    
    /***
     * Logout the user and exit the app
     */
    public void logoutAndExit() {
        // Server logout is requested before the local user is logged out and the app is torn down.
        DataServer.Instance().logoutUser(new LogoutCommunicable());
        User.Current().logout();
        exitApplication();
    }
    
    /**
     * Terminates the application and resets the control to initial state.
     */
    public void exitApplication() {   
        // Stop background services 
        AppController.getInstance().stopServices();

        // Don't need to do this if we don't have content authentication enabled.
        if (DBConfig.getInstance().getAppPropertyBoolean(221) == true) {
        
            // clear authentication on the cached auth screens after a user closes the application (to avoid caching on the back end)
            // before the authentication times out.
            DSResponseCacheManager.Instance().clearContentAuthScreens();
            
            // This is to hit a quirk. We actually call "exit" from the about activity, hence currentActivity is an about activity so we are going to the dashboard.
            // then when we return here, we clear the content auth viewdata. So when the user hits back, they land on the dashboard, but also is on the state
            // where the auth screen they were last on is cleared out. So when we go back into it, we see a blankish screen, and can only recover by re-entering
            // If we go to clear UI data here - we'll at least make sure we pick up this view properly when we pop back on to it later. 
            if (currentActivity.getScreenConfig() != null) {
                // Only protecting screen ids of 10 or more count, matching getContentAuthDetour.
                if (currentActivity.getScreenConfig().getAuthenticationScreenID() >= 10) {
                    getInstance().removeProtectedScreens(currentActivity.getScreenConfig().getAuthenticationScreenID());
                    
                    // If we hit back on the device from the dashboard screen, we should clear all the data on resume.
                    currentActivity.getIntent().putExtra("CLEAR_UI_DATA_ON_RESUME", true);
                }
            }
            
            if (getInstance() != null) {
                // Clear out all the protected data in all the roots if we close the app. 
                // We do this because each root can have it's own protected roots. 
                // If the backstack is clean, the roots remain protected. This could use refactoring to be smarter about which screens are protected when it occurs.
                if (getInstance().getGNBActivity() != null) {
                    getInstance().getGNBActivity().setClearUIExtraOnAllProtectedRoots();
                }
                
            }
            
        }
 
        LoginActivity.setCrashed(false);
        
        // With a GNB only the GNB is finished; otherwise the current activity is finished.
        if (gnbActivity != null) {
            gnbActivity.finish();
            gnbActivity = null;
        } else {
            currentActivity.finish();
        }
        
        currentActivity = null;
        
        backStack.clearAndFinish();
        // The next getInstance creates a new manager, so this instance must not be used again.
        screenFlowManager = null;
        User.Current().setAuthenticated(false);
        AppController.disposeThreadPoolExecutor(); // kill thread pool executor
    }

    public void fatalError(Throwable throwable) {
        Context ctxt = AppController.getAppContext();
        PyxisLog.e("Pyxis", "Executing fatalError method");
        Intent intent = new Intent(ctxt, CrashActivity.class);
        
        // NEW_TASK is needed because the crash screen starts from the application context, not an
        // activity.
        intent.putExtra("com.torbera.NY511.extra.Error", throwable);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctxt.startActivity(intent);
    }

    public void handleUnauthorizedResponse(boolean isForce, boolean isConfigDownload) {
        handleUnauthorizedResponse(isForce, isConfigDownload, null);
    }
    
    /**
     * @param isForce If true, we navigate to the login screen, otherwise we send it down a protected screen goto
     * @param errorString If a non empty string is passed to us, we will put it in the extras for our new activity
     */
    public void handleUnauthorizedResponse(boolean isForce, boolean isConfigDownload, String errorString) {
                
        // TODO: handle the isDownload case as well here. 
        int authScreenID = 0;
        // currentActivity or its screen config may be null. In that case authScreenID stays 0 and
        // the login path is taken.
        if (currentActivity != null) {
            Screen scr = currentActivity.getScreenConfig();
            if(scr != null) {
                authScreenID = scr.getAuthenticationScreenID();
            }
        }
        
        // Remove the current authScreen if the currentActivity is auth screen
        if (authScreenID > 0) {
            // The cached auth for the current screen's protecting screen is dropped, so it must be
            // entered again.
            DSResponseCacheManager.Instance().removeAuthScreen(authScreenID);
        }
        
        boolean showLoginScreen = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.SHOW_LOGIN_ON_CONTENT_AUTH_TIMEOUT);
        
        // Property 265 always goes to login without keeping a return target. Forced calls, and
        // screens with no protecting screen, go to login and keep the current screen for quick
        // login. Otherwise the current screen is requested again, and the content auth detour
        // sends it to its auth screen because the cached auth was just removed.
        if (showLoginScreen) {
            logUserOutAndShowLogin(isForce, errorString, false);
        } else if (isForce || authScreenID <= 0) {
            logUserOutAndShowLogin(isForce, errorString, true);
        } else {
            int currentScreenID = currentActivity.getScreenConfig().getID();
            int currentViewID = currentActivity.getCurrentViewID();
                       
            // The current activity is marked for death before the same screen is requested again.
            currentActivity.markForDeath(true);
           
            Hashtable<String, String> extras = new Hashtable<String, String>(1);
           
            if (errorString != null && errorString.length() > 0) {
                extras.put("com.torbera.NY511.extra.Error", errorString);
            }
            
       
            // Send the user to the content auth screen with the preserved goto-target saved correctly
            navigateToNextScreen(currentScreenID, currentViewID, extras, currentActivity.getParentContextValues(), false, null);
        }
    }

    public void logUserOutAndShowLogin(boolean isForce, String errorString, boolean storeQuickLoginExtras) {
        
        // This is to prevent going back into quickLogin mode if the user happens to log out through this 
        // method while something else is already kicking off the quick login process.
        synchronized (quickLoginLock) {
            
            // Nothing happens while quick login is already running or when the back stack is
            // empty.
            if (!quickLogin) {
                if (getInstance().getLastActivity() != null) {
                    // RefreshTask sometimes returns a perpetual spinning screen that has user become unauthed, but is receiving the callback.
                    //dataSyncAttemptInProgress is to track the unauthoricicated error while sync
                    //otherwise check the current activity 
                    if (dataSyncAttemptInProgress || !getInstance().getLastActivity().equals(currentActivity)) {
                        dataSyncAttemptInProgress = false;
                        // While quickLogin is set, later unauthorized responses skip this block.
                        // It is cleared by handleQuickLogin or by moving to a screen other than
                        // Login or Splash.
                        quickLogin = true;
                        handlingUnAuthorizedResponse = true;
                        User.Current().logout();
                        DSResponseCacheManager.Instance().clearLocalAuthCache();
                        Intent intent = new Intent(currentActivity, LoginActivity.class);
                        
                        // With extras, the current intent is kept so handleQuickLogin can return
                        // to that screen after login, and forced calls also reset the back stack.
                        // Without extras, the current activity and any GNB are finished and the
                        // back stack is reset.
                        if (storeQuickLoginExtras) {
                            quickLoginIntent = currentActivity.getIntent();
                            if (isForce) {
                                getInstance().resetBackStack();  
                            } 
                            
                            addQuickLoginExtras(intent);
                        } else {
                            currentActivity.finishFromBackstack();
                            if (gnbActivity != null ) {
                                gnbActivity.finish();
                            }
                            quickLoginIntent = null;
                            getInstance().resetBackStack();  
                        }
     
                        if (errorString != null && errorString.length() > 0) {
                            intent.putExtra("com.torbera.NY511.extra.Error", errorString);
                        } 
                        
                        currentActivity.startActivity(intent);
                    }
                }    
            }   
        }

    }

    private void addQuickLoginExtras(Intent intent) {

        // quickLoginIntent must be set before this call. Its extras are copied after these ids, so
        // its own ScreenID and ViewID replace the ones put here.
        intent.putExtra("ScreenID", currentActivity.getScreenConfig().getID());
        intent.putExtra("ViewID", currentActivity.getCurrentViewID());
        intent.putExtra("NavigateAfterLogin", true);
        intent.putExtras(quickLoginIntent.getExtras());
        
        ContextValues contextValues = currentActivity.getParentContextValues();
        if (contextValues != null) {
            // Each context column becomes one extra named by the prefix plus the column name. For
            // example, column "id" becomes extra "NextToNavigationQueryStringPrefix_id".
            String[] columnNames = contextValues.getAllColumnNames();
            for (String columnName : columnNames) {
                intent.putExtra("NextToNavigationQueryStringPrefix_" + columnName, contextValues.getValue(columnName));
            }
        }
        
        
    }
    
    public boolean handleQuickLogin() {
        boolean retValue = false;
        boolean wasQuickLogin = false;
        
        // The flag is read and cleared under the lock, and the rest runs outside it. A splash
        // screen leaves the flag set.
        synchronized (quickLoginLock) {
            if (quickLogin && !(currentActivity instanceof SplashActivity)) {
                quickLogin = false;
                wasQuickLogin = true;
            }
        }
        
        // A true result tells finishContentAuthSuccess that the quick login took over, so it does
        // not navigate itself.
        if (wasQuickLogin) {
            dismissProgressDialog();
            User.Current().setAuthenticated(true);
            // Returning to the saved screen requires LoginActivity to be current and an intent to
            // have been kept. Otherwise the startup flow runs.
            if (currentActivity instanceof LoginActivity && quickLoginIntent != null) {
                currentActivity.finish();
                int screenID = quickLoginIntent.getIntExtra("ScreenID", -1);
                int viewID = quickLoginIntent.getIntExtra("ViewID", -1);
                
                try {
                    // An exception from the config lookup sends the user to the startup flow
                    // instead of the saved screen.
                    Assert.assertNotNull(DBConfig.getInstance().getScreenConfig(screenID));
                } catch (Exception e) {
                    showDashboard();
                    return true;
                }
                                
                Intent i;
                
                // A GNB is launched only when none exists. With an existing GNB, the next activity
                // change requests fresh root data through refreshNextScreen.
                if (shouldShowGNB() && gnbActivity == null) {
                    i = new Intent(currentActivity, GNBActivity.class);
                    i.putExtra("ScreenID", screenID);
                    i.putExtra("ViewID", viewID);
                    
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                     
                        startActivity(i, 0, true);
                    }
                } else {
                    refreshNextScreen = true;
                }
            } else {
                showDashboard();
            }
            
            retValue = true;
        } 
        
        return retValue;
    }
    
    public synchronized boolean isQuickLogin() {
        return quickLogin;
    }
    
    public synchronized void setQuickLogin(boolean bQuickLogin) {
        quickLogin = bQuickLogin;
    }
    
    public static void setDataSyncAttemptInProgress(boolean bSyncAttempt) {
        dataSyncAttemptInProgress = bSyncAttempt;
    }

    public synchronized boolean isHandlingUnAuthResponse() {
        return handlingUnAuthorizedResponse;
    }

    public synchronized void setHandlingAuthResponse(boolean handleQuickLoginFlag) {
        handlingUnAuthorizedResponse = handleQuickLoginFlag;
    }

    /**
     * The resume time is stamped, services are restarted if needed and a pending pause timer is
     * cancelled. A resume within PAUSE_DELAY therefore keeps services running.
     */
    public void onActivityResume(BaseActivity resumingActivity) {
        synchronized (this) {
            synchronized (this) {
                // Memorize the start ticks (on resume only)
                lastResumeTicker = SystemClock.elapsedRealtime();
                
                // Can't post a runnable, since the servicesRunning is set on a non-UI thread, or 
                // we may be executing on a worker thread when this is set. 
                    
                if (!AppController.getInstance().areServicesRunning()) {
                    AppController.getInstance().startServices();
                }
                
                if (myTimer != null) {
                    timerRunning = false;
                    myTimer.cancel();
                }
                
                // A refresh flagged by afterSaveCallback is consumed only by a screen whose data
                // is not local. On a local screen the flag stays for a later resume. The GNB root
                // refresh is passed on only when no save refresh is pending.
                if (runRefreshAfterSave) {
                    Screen currentScreen = resumingActivity.getScreenConfig();
                    
                    if (currentScreen != null && 
                        currentScreen.getDataBehavior() != Enums.EDataBehavior.LOCAL &&
                        currentScreen.getDataBehavior() != Enums.EDataBehavior.PREFILL_AND_LOCAL) {
                        
                        int refreshTime = DBConfig.getInstance().getAppPropertyInt(AppProperty.REFRESH_TIME_AFTER_EDIT_OR_ADD);
                        resumingActivity.addRefreshTask(refreshTime, true);
                        runRefreshAfterSave = false;
                    }
                    
                } else if (refreshForGNBRoot) {          
                    resumingActivity.setRefreshForGNBRoot(true);
                    refreshForGNBRoot = false;
                }
            }
        }
    }
   
    /**
     * The user has paused for a long time - kick off the timer to turn off the currently running services
     * 
     * @param baseActivity Instance of current activity, used to derive ID for NonCacheActivities
     */
    public synchronized void onActivityPause(BaseActivity baseActivity) {
        dismissSoftKeyboardSafely(baseActivity);

        // Activities finished from the back stack start no timer. Any earlier timer is cancelled
        // first, so at most one is pending.
        if ((baseActivity != null) && !baseActivity.isFinishedFromBackstack()) {
            if (AppController.getInstance().areServicesRunning()) {
              
                if (timerRunning) {
                    if (myTimer != null) {
                        cleanupTimer();
                    }
                }
                
                timerRunning = true;
                // The non-daemon timer fires once, PAUSE_DELAY after the pause.
                myTimer = new Timer("PauseWatchTimer", false /* non-daemon */);
                myTimer.schedule(new PauseRunningServices(), PAUSE_DELAY);
            }
        }
    }
    
    /**
     * Cancels and purges the timer in a safe manner
     */
    private void cleanupTimer() {
        // The field is read once, so a reassignment during this call does not change which timer
        // is cancelled.
        Timer t = myTimer;
        if (t != null) {
            t.cancel();
            t.purge();
        }
    }
    
    /**
     * The activity shook, so refresh config
     */
    public void onShake() {
        if (currentActivity != null && !(currentActivity instanceof LoginActivity)) {
            currentActivity.refreshConfig();
        }
    }
    
    
    public long getLastStartTicks() {
        return lastResumeTicker;
    }
    
    /**
     * Used by GNBActivity
     */
    public void setGNBActivity(GNBActivity activity) {
        gnbActivity = activity;
    }
    
    /**
     * Used by GNBActivity and child Activities
     */
    public void setGNBVisbility(int val) {
        if (gnbActivity != null) {
            gnbActivity.setTabVisibility(val);
        }
    }
    
    public int getGNBVisibility() {
        return gnbActivity != null ? gnbActivity.getTabVisibility() : View.GONE;
    }
    
    /**
     * Used by GNBActivity and child Activities
     */
    public GNBActivity getGNBActivity() {
        return gnbActivity;
    }
    
    /**
     * Returns true if this app is using the GNB system
     */
    public boolean isGNBEnabled() {
        return gnbActivity != null;
    }
    
    public void addToBackStack(BaseActivity baseActivity){
        backStack.push(baseActivity);
    }
    
    public void pruneBackStackFromScreen(String activityTag, boolean deepScrub) {
        // GNB root screens are never pruned
        if (gnbActivity == null || gnbActivity.getGNBRoots() == null
                || !gnbActivity.getGNBRoots().contains(activityTag)) {
            backStack.pruneFromScreenTag(activityTag, deepScrub);
        }
    }
    
    public void removeFromBackstack(BaseActivity baseActivity){
        backStack.remove(baseActivity);
    }
    
    public void resetBackStack() {
        backStack.resetBackstackToLoginScreen();
    }
    
    public void removeProtectedScreens(int scrID) {
        backStack.pruneProtectedScreens(scrID);
    }

    public final static void dismissSoftKeyboardSafely(final Activity activity) {
        
        // This is posted to the UI thread because views are added and removed. The activity is
        // dereferenced, so it must not be null.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                
                if (imm != null && activity.getWindow() != null) {
                    View decorView = activity.getWindow().peekDecorView();

                    if (decorView != null) {
                        if (decorView instanceof ViewGroup) {
                            // need to insert an editText here cause we need an input method view and we dont have one in static screens
                            ViewGroup vg = (ViewGroup) decorView;
                            EditText myText = new EditText(activity);
                            vg.addView(myText);
                            myText.requestFocus();
                            imm.hideSoftInputFromWindow(myText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            vg.removeView(myText);         
                        }
                    }
                }
            }               
        });
    }
        
    /**
     * This is used by the Find and SelectableList activities so that they can find the correct caller
     * @return
     */
    public static BaseActivity getCallingActivity() {
        return sCallingActivity;
    }

    public static void setCallingActivity(BaseActivity callingActivity) {
        ScreenFlowManager.sCallingActivity = callingActivity;
    }

    public static IDataTableRow[] getCallingViewsData() {
        return sCallingViewsData;
    }
    
    public static void setCallingViewsData(IDataTableRow[] data) {
        sCallingViewsData = data;
    }

    public int getBackstackCount() {
        return backStack.getSize();
    }
    
    public Enums.EScreenType getPreviousBackStackType(BaseActivity baseActivity){
        
        // The result is dereferenced, so the activity must have a predecessor on the stack.
        BaseActivity previousActivity = backStack.getActivityBefore(baseActivity);
        Screen screen = previousActivity.getScreenConfig();
        
        return (screen != null) ? screen.getScreenType() : Enums.EScreenType.NONE;
    }
    
    public static void removeCachedLoginIfNecessary() {
        Enums.ELocalAuthMode localAuthMode = Enums.ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));
        
        // Only OFF clears the cached local login.
        if ((localAuthMode == Enums.ELocalAuthMode.OFF)) {
            User.userIsCachedForLocalAuth(false);
        }
    }

    /**
     * These are the same steps as the timeout branch in getContentAuthDetour.
     */
    public static void contentAuthTimeoutShowLogin(int protectingScreen) {
        getInstance().removeProtectedScreens(protectingScreen);
        DSResponseCacheManager.Instance().removeAuthScreen(protectingScreen);
        getInstance().logUserOutAndShowLogin(false, "", false);
    }

    public void setCurrentAuthScreen(int screenID) {
        currentAuthScreen = screenID;
    }
    
    public int getCurrentAuthScreen() {
        return currentAuthScreen;
    }

    public void setRefreshForGNBRoot(boolean b) {
        refreshForGNBRoot = b;
    }

    public boolean isNavigatingFromFind() {
        return isNavigatingFromFind;
    }


    public void setNavigatingFromFind(boolean isNavigatingFromFind) {
        this.isNavigatingFromFind = isNavigatingFromFind;
    }

    public void handleContentAuthNavigation(final BaseView currentView, final int currentViewID, final int authScreenID) {

        // We need to check the cache before doing anything in here. If we don't have the authscreen in the cache, rather than shooting into auth screen
        // we may want to goto login.
        boolean showLogin = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.SHOW_LOGIN_ON_CONTENT_AUTH_TIMEOUT);
        // With property 265 set and an expired cache entry, login replaces the auth screen.
        if (showLogin && DSResponseCacheManager.Instance().containsAuthScreenWithOutUpdate(authScreenID)) {
            contentAuthTimeoutShowLogin(authScreenID);
        } else {
            // The current screen becomes the resume target. The current activity is finished from
            // the back stack, and the auth screen starts with the drop flag and no context.
            getInstance().prepareForContentAuthNavigation(new ScreenAndView(currentView.getScreenConfig().getID(), currentViewID));
         
            // for content auth we don't care about data that we had in the display - goto the auth screen and back again.
            ScreenAndView target = new ScreenAndView(authScreenID, 0);
            PyxisLog.d("Pyxis", "Detouring for Content Auth to " + target.getScreen());
            currentView.getActivity().finishFromBackstack();
            
            Hashtable<String, String> extras = null;
            Enums.EEditMode editMode = null;
            ContextValues contextValues = null;
            boolean forceDropFlag = true;
            HashMap<String, String> findParams = null;
            getInstance().moveToNextScreen(target, extras, editMode, contextValues, forceDropFlag, findParams);          
        }
    }
    
    private class PauseRunningServices extends TimerTask {
        @Override
        public void run() {
            // Holding the manager lock keeps this from interleaving with onActivityResume
            // cancelling the timer or onActivityPause creating one.
            synchronized (ScreenFlowManager.this) {
                if (AppController.getInstance().areServicesRunning()) {
                    AppController.getInstance().stopServices();
                } else {
                    PyxisLog.e("Pyxis", "This shouldn't happen: timer executed but services were already stopped");
                }
                
                timerRunning = false;
                // Timer.cancel called from inside a task lets this run finish and then stops the
                // timer thread.
                cleanupTimer(); 
            }
        }
    }

}
