/*
 * Builds requests for the server endpoints (login, logout, configuration, data sync, uploads, user
 * preferences and log messages) and routes each one through getData. getData either answers from
 * the response cache, on the calling thread or a new thread, or hands the envelope to the
 * CommManager. Screens whose data behavior is LOCAL or PREFILL_AND_LOCAL instead read through
 * SelectTask and write through UpdateTask against the SQLite file PyxisData.db. Data sync state
 * lives in static fields guarded by the class lock: setSnapshotStarted and setSnapshotEnded
 * bracket a sync, and listeners registered in between run once when it ends. A successful sync
 * also persists its timestamp and re-arms the periodic schedule, and every local write stamps its
 * table in updatedEntityTimes.
 */
package com.torbera.NY511.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.torbera.NY511.cache.AppPreferences;
import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.CommManager;
import com.torbera.NY511.communications.DataSyncCommunicable;
import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.communications.ILocalDataCommunicable;
import com.torbera.NY511.communications.LogoutCommunicable;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Choice;
import com.torbera.NY511.configobjects.ChoiceList;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.constant.Enums.EAuthType;
import com.torbera.NY511.constant.Enums.ECachePolicy;
import com.torbera.NY511.constant.Enums.ECacheType;
import com.torbera.NY511.constant.Enums.EControlType;
import com.torbera.NY511.constant.Enums.EDataBehavior;
import com.torbera.NY511.constant.Enums.EDataDirection;
import com.torbera.NY511.constant.Enums.EListBuilderChangeType;
import com.torbera.NY511.constant.Enums.ELocalAuthMode;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.constant.Enums.EMessagePriority;
import com.torbera.NY511.constant.Enums.EPane;
import com.torbera.NY511.constant.Enums.ERequestType;
import com.torbera.NY511.constant.Enums.EScreenType;
import com.torbera.NY511.constant.Enums.ESnapshotActionType;
import com.torbera.NY511.constant.Enums.ESnapshotScheduleType;
import com.torbera.NY511.constant.Enums.EUploadMode;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.sqlite.QueryAndBinds;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.FindDataView;
import com.torbera.NY511.ui.views.LocalDataRequest;
import com.torbera.NY511.ui.views.LoginView;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;
import com.torbera.NY511.util.mpTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataServer {
    // CONSTANTS ////////////////////////////////////////////////////
    private static final String WHERE_TOKEN = "WHERE";
    /**
     * The word boundaries keep WHERE from matching inside a longer identifier, for example
     * "ELSEWHERE", while CASE_INSENSITIVE also accepts "where" written in lower case.
     */
    private static final Pattern WHERE_PATTERN = Pattern.compile("\\b" + WHERE_TOKEN + "\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The GROUP, ORDER and LIMIT patterns let getNonWhereIndex find where trailing clauses begin.
     * Each keyword is captured as group 1, so start(1) returns the keyword's own position.
     */
    private static final Pattern GROUP_PATTERN = Pattern.compile("\\b(GROUP)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ORDER_PATTERN = Pattern.compile("\\b(ORDER)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIMIT_PATTERN = Pattern.compile("\\b(LIMIT)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * getConfigSectionNames joins these names in this order for the "sec" parameter.
     * insertConfigTimestampString then sends one parameter per name, so adding a section here adds
     * it to both the section list and the timestamp parameters.
     */
    private static final String[] CONFIG_SECTION_NAMES = { "AppPropertyConfig", "ScreenConfig"
            , "ViewConfig", "EntityConfig", "MenuConfig", "ControlConfig", "ChoiceListConfig"
            , "BannerConfig", "AboutImageConfig", "TitleBackgroundImageConfig", "WordmarkConfig"
            , "StyleConfig", "TitleIconConfig", "GraphicalNavConfig", "BinaryResourceConfig"
            ,"GraphicalNavSelectionConfig","GlobalScriptConfig", "EventScriptConfig"
    };

    // SINGLETON ///////////////////////////////////////////////////
    private static DataServer currentServer;

    // MEMBERS //////////////////////////////////////////////////////
    private CommManager commMgr;
    /**
     * Set once in init from DSResponseCacheManager.Instance(). getData reads the cache through
     * Instance() directly rather than through this field.
     */
    private DSResponseCacheManager cacheMgr;
    /**
     * When true and the current user has accepted the EULA, getData adds EULAAccepted=1 to every
     * outgoing request until it is set back to false.
     */
    private static boolean sendEulaResponse = false;
    /**
     * Static flag for a running data sync. It is read and written only through the synchronized
     * static methods below, so all access shares the DataServer.class lock.
     */
    private static boolean snapshotInProgress = false;
    /**
     * Kind of the running sync (manual, startup, interval). It is recorded only when a sync starts
     * from the idle state.
     */
    private static ESnapshotActionType snapshotActionType;
    /**
     * Time of the last successful sync. It is null until setSnapshotEnded sets it or
     * scheduleSnapshot restores it from preferences, and clearSyncTimestamp resets it to null.
     */
    private static Calendar snapshotDateTime = null;
    /**
     * One-shot listeners waiting for the current sync to end. setSnapshotEnded empties the list
     * before calling them.
     */
    private static ArrayList<IDataSyncListener> snapshotListners;
    /**
     * Handle of the periodic sync task. scheduleSnapshot cancels it before creating a replacement,
     * so at most one task scheduled here is active.
     */
    private ScheduledFuture<?> snapshotScheduledRunnable = null;
    /**
     * Set by the timer task when a scheduled sync was skipped for lack of coverage.
     * notifyConnected consumes it to run a sync immediately.
     */
    private boolean snapshotIntervalAttemptedWhileOutOfCoverage = false;
    private static Profiler myProfiler;
    /**
     * Maps a table name to the time of its last local insert, update or delete, including
     * association and list-builder tables. Hashtable makes each individual put and get
     * synchronized.
     */
    public static Hashtable<String,Date> updatedEntityTimes = new Hashtable<String,Date>();
    private static boolean syncUploadInTransaction = false;
    /**
     * Private so Instance() is the only way to obtain the object, which also makes getClass() in
     * snapshot() equal to DataServer.class.
     */
    private DataServer() { }

    // this is for single threaded code only.
    public static DataServer Instance() {
        // The instance is created and initialised on first use. init fills the cache manager, comm
        // manager and profiler before the first caller gets the object back.
        if (currentServer == null) {
            currentServer = new DataServer();
            currentServer.init();
        }
        return currentServer;
    }

    private void init() {
        cacheMgr = DSResponseCacheManager.Instance();
        // getCommManager also starts the manager it creates, so the communication thread is
        // running as soon as the singleton exists.
        commMgr = getCommManager();
        myProfiler = new Profiler();
    }

    /**
     * Thin factory over the DataServerRequest constructor. The three booleans are positional
     * (forceRefresh, persistResponse, isImage), and swapping them changes how getData treats the
     * cache.
     */
    public DataServerRequest createRequest(String requestedService, ERequestType type, EDataDirection direction, EMessagePriority priority
    		, ECachePolicy cachePolicy, boolean forceRefresh, boolean persistResponse, boolean isImage, ICommunicable calledFrom) {
    	return new DataServerRequest(requestedService, type, direction, priority, cachePolicy, forceRefresh, persistResponse, isImage, calledFrom);
    }

    public void logoutUser(LogoutCommunicable calledFrom) {
        // The local auth mode string from configuration is converted to an enum. With ALWAYS, no
        // logoff request is sent at all.
        ELocalAuthMode localAuthMode = ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));

        // if local auth is always on, don't notify the Auth Server that we log off.

        if(localAuthMode != ELocalAuthMode.ALWAYS){
            // PROPRIETARY and INTEGRATED auth use the custom login endpoint, and any other auth
            // type uses the default one.
            String loginURL = "mp_login.aspx";
            if ((BaseConfig.getAuthType() == EAuthType.PROPRIETARY) || (BaseConfig.getAuthType() == EAuthType.INTEGRATED)) {
                loginURL = "mp_CustomLogin.aspx";
            }

            // NO_CACHE with forceRefresh true makes cachedDataPreferred return false, so getData
            // always submits the logoff live.
            DataServerRequest request = createRequest(loginURL, ERequestType.LOGIN, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, true, false, false, calledFrom);
            request.addRequestParam("AppID", BaseConfig.getAppID());
            request.addRequestParam("logoff", "true");
            request.addRequestParam("Version", BaseConfig.getClientVersion());

            // The second argument marks this LoginResponse as a logoff, while loginUser passes
            // false.
            DataServerResponse response = new LoginResponse(request, true);
            MessageEnvelope envelope = new MessageEnvelope(request, response);

            getData(envelope);
        }
    }


    public void loginUser(String userName, String password, LoginView calledFrom, boolean isGuestAccess) {
        // The user is reinitialised first so that getPassword and getEncryptedPassword below
        // reflect the credentials just typed.
        User user = User.Current();
        user.ReInitialize(userName, password);

        String loginURL = "mp_login.aspx";
        // Guest access under PROPRIETARY auth falls back to the default login endpoint. INTEGRATED
        // auth uses the custom endpoint even for guests.
        if (((BaseConfig.getAuthType() == EAuthType.PROPRIETARY) && !isGuestAccess)
                || (BaseConfig.getAuthType() == EAuthType.INTEGRATED)) {
            loginURL = "mp_CustomLogin.aspx";
        }

        // Created with NO_CACHE. UpdateRequestForLocalAuth then overwrites the cache policy,
        // forceCache and forceRefresh from the local auth mode, so it must run after createRequest
        // and before getData.
        DataServerRequest request = createRequest(loginURL, ERequestType.LOGIN, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, false, true, false, calledFrom);
    	UpdateRequestForLocalAuth(request);

        BaseActivity currentActivity = calledFrom.getActivity();

        // The password is sent only when it is non-empty and this is not a guest login. Guests and
        // blank passwords send no Password parameter.
        if ((user.getPassword() != null) && (user.getPassword().length() > 0) && !isGuestAccess) {
            request.addRequestParam("Password", user.getEncryptedPassword());
        }
        request.addRequestParam("AppID", BaseConfig.getAppID());
        request.addRequestParam("Version", BaseConfig.getClientVersion());
        request.addRequestParam("Height", currentActivity.getAbsoluteHeight());
        request.addRequestParam("Width", currentActivity.getAbsoluteWidth());
        request.addRequestParam("devModel", Build.MODEL);
        request.addRequestParam("Locale", BaseConfig.getLocaleString());
        request.addRequestParam("OSVersion", Build.VERSION.RELEASE);
        // getRawOffset is the zone's standard offset in milliseconds and excludes daylight saving;
        // that is reported separately in UseDaylightTime.
        request.addRequestParam("TimezoneOffset", TimeZone.getDefault().getRawOffset());
        // determineIfPackageConfig must run before isPackagedConfig is read, because it sets the
        // value read on the next line.
        DBConfig.getInstance().determineIfPackageConfig();
        if(DBConfig.getInstance().isPackagedConfig()){
            request.addRequestParam("packagedConfig", "true");
            request.addRequestParam("ConfigVersion", DBConfig.getInstance().getAppPropertyString(-2));

        }else {
            request.addRequestParam("packagedConfig", "false");
        }
        // "1" means the zone observes daylight saving at all (getDSTSavings > 0), not that
        // daylight time is in effect right now.
        String useDayLightSavings = "0";
        if(TimeZone.getDefault().getDSTSavings() > 0){
            useDayLightSavings = "1";
        }
        request.addRequestParam("UseDaylightTime", useDayLightSavings);

        Device device = Device.getInstance();
        request.addRequestParam("NetworkName", device.getNetworkName());
        request.addRequestParam("NetworkType", device.getNetworkType());
        request.addRequestParam("DeviceID", Device.getInstance().getDeviceId());
		request.addRequestParam("sec", getConfigSectionNames());
        // Timestamps for the config sections are only sent for non-packaged configurations.
        if(!DBConfig.getInstance().isPackagedConfig()){ //don't need these if it's a packaged appbuilder file.
            insertConfigTimestampString(request);
        }

		if (Device.getInstance().getScreenSize() > 2) { // mpDeviceLarge
			request.addRequestParam("idiom", 1);
		}
		else {
            request.addRequestParam("idiom", 2);
        }
        // GuestAccess=1 requires both the guest-access property and a guest login. Either one
        // alone sends nothing.
        if(DBConfig.getInstance().getAppPropertyBoolean(AppProperty.GUEST_ACCESS_ENABLED) && isGuestAccess){
            request.addRequestParam("GuestAccess", "1");
        }


        DataServerResponse response = new LoginResponse(request, false);
        MessageEnvelope envelope = new MessageEnvelope(request, response);

        getData(envelope);
    }

    /**
     * When newConfig is true, no section timestamps are sent. The ConfigResponse is told the same
     * flag.
     */
    public void getConfiguration(boolean newConfig, ICommunicable calledFrom){
        // The current activity supplies the Height and Width parameters, so an activity must be
        // showing when this runs.
        BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();

        // NO_CACHE plus forceRefresh true sends the configuration request live every time.
        DataServerRequest request = createRequest("mpc_getConfig.aspx", ERequestType.CONFIG, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, true, false, false, calledFrom);
        request.addRequestParam("sec", getConfigSectionNames());
        if(!newConfig && !DBConfig.getInstance().isPackagedConfig()){ //don't need these if it's a packaged appbuilder file.
            insertConfigTimestampString(request);
        }
        request.addRequestParam("CanReorient", "true");
        DBConfig.getInstance().determineIfPackageConfig();
        if(DBConfig.getInstance().isPackagedConfig()){
            request.addRequestParam("packagedConfig", "true");
            request.addRequestParam("ConfigVersion", DBConfig.getInstance().getAppPropertyString(-2));

        }else {
            request.addRequestParam("packagedConfig", "false");
        }
		// The same screen-size rule as loginUser: sizes above 2 send idiom 1, all others send
		// idiom 2.
		if (Device.getInstance().getScreenSize() > 2) { // mpDeviceLarge
			request.addRequestParam("idiom", 1);
		}
		else {
            request.addRequestParam("idiom", 2);
        }
        request.addRequestParam("Height", currentActivity.getAbsoluteHeight());
        request.addRequestParam("Width", currentActivity.getAbsoluteWidth());

        DataServerResponse response = new ConfigResponse(newConfig);
        MessageEnvelope envelope = new MessageEnvelope(request, response);

        getData(envelope);
    }

    /**
     * Returns true only when a sync request was actually submitted. The three guards are checked
     * in order, and each rejection only logs.
     */
    public boolean syncData(DataSyncCommunicable calledFrom) {
        boolean dataSyncRequested = false;
    	// An interval of 0 disables automatic syncs (startup and interval), but a MANUAL sync
    	// still passes this guard.
    	if (DBConfig.getInstance().getAppPropertyLong(AppProperty.SNAPSHOT_TIMER_INTERVAL) == 0 && calledFrom.getSnapshotActionType() != ESnapshotActionType.MANUAL) {
    		PyxisLog.v("Pyxis", "Ignore Data Sync Request - Disabled.");
    	}
    	else if (isSnapshotInProgress()) {
            PyxisLog.v("Pyxis", "Ignore Data Sync Request - already running.");
    	}
    	else if (getCommManager().areFailedOrPendingUploads()) {
    	    PyxisLog.v("Pyxis", "Ignore Data Sync Request - pending or failed uploads.");
        }
    	else {
        	// The sync is marked as started before the request is built, so another caller
        	// checking isSnapshotInProgress in the meantime is rejected.
        	setSnapshotStarted(calledFrom.getSnapshotActionType());
            dataSyncRequested = true;
            DataServerRequest request = createRequest("mp_dataSync.aspx", ERequestType.DATA_SYNC, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, true, false, false, calledFrom);

            // get the table version strings to send with data sync request.
            DataTable metadata = getDataSyncMetaData();
            if (metadata != null) {
                for (int rowIndex = 0; rowIndex < metadata.getRowCount(); rowIndex ++) {
                    String tableName = metadata.getRow(rowIndex).getValue("TableName");
                    String versionString = metadata.getRow(rowIndex).getValue("VersionString");
                    // Each table version is sent under its name prefixed with "pyx_". For example,
                    // a row TableName=Orders, VersionString=v3 adds the parameter pyx_Orders=v3.
                    tableName = "pyx_" + tableName;
                    request.addRequestParam(tableName, versionString);
                }
            }

            // The response type handles the sync result. The in-progress flag set above is cleared
            // only through setSnapshotEnded.
            DataServerResponse response = new DataSyncResponse();

            MessageEnvelope envelope = new MessageEnvelope(request, response);
            getData(envelope);
    	}
    	return dataSyncRequested;
    }

    /**
     * These static synchronized methods lock DataServer.class, the same lock snapshot() takes with
     * synchronized(getClass()).
     */
    public static final synchronized boolean isSnapshotInProgress() {
        return snapshotInProgress;
    }

    /**
     * Callers must wait for the sync only when no local database file exists yet. Otherwise they
     * can read the existing data.
     */
    public static final synchronized boolean shouldWaitForSnapshot() {
        return !localDataExists();
    }

    public static final synchronized boolean isManualSnapshot() {
        return (snapshotActionType == ESnapshotActionType.MANUAL);
    }

    public static final synchronized boolean isStartupSnapshot() {
        return (snapshotActionType == ESnapshotActionType.STARTUP);
    }

    public static final synchronized Calendar getSnapshotDateTime() {
        return snapshotDateTime;
    }

    /**
     * The action type is recorded only on the idle-to-running transition, so a second start during
     * a sync keeps the first type while the flag stays true.
     */
    public static final synchronized void setSnapshotStarted(ESnapshotActionType snapshotActionType) {
        if (!snapshotInProgress) {
            DataServer.snapshotActionType = snapshotActionType;
        }
    	snapshotInProgress = true;
    }

    /**
     * The listener list is copied and cleared before notifying, so each listener fires once. A
     * listener registered during a callback waits for the next sync.
     */
    public static final synchronized void setSnapshotEnded(boolean success) {
        snapshotInProgress = false;
    	if (snapshotListners != null) {
            ArrayList<IDataSyncListener> tempArray = new ArrayList<IDataSyncListener>(snapshotListners);
	    	snapshotListners.clear();

	    	for (IDataSyncListener listener : tempArray) {
		    	listener.onDataSyncEnded(success);
	    	}
    	}
        // Only a successful sync stores the time, as milliseconds under SnapshotTimestamp in the
        // AuthPreference store, and reschedules with RESET (next run a full interval later). A
        // failed sync leaves the schedule unchanged.
        if (success) {
        	snapshotDateTime = Calendar.getInstance();

            //write to perferences
            AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");
            prefStore.setPreference(new Pair<String, String>("SnapshotTimestamp", String.valueOf(snapshotDateTime.getTimeInMillis())));

            // schedule next snapshot
        	Instance().scheduleSnapshot(ESnapshotScheduleType.RESET);
        }
    }

    /**
     * The check and the start happen under the class lock, so two concurrent callers cannot both
     * pass isSnapshotInProgress and start separate syncs.
     */
    public void snapshot(ESnapshotActionType actionType) {
        synchronized (getClass()) {
            if (!isSnapshotInProgress()) {
                // The communicable is told whether local data already existed before this sync.
                boolean dataSyncRequested =  syncData(new DataSyncCommunicable(actionType, localDataExists()));
                // If syncData declined (disabled, already running or uploads pending) during the
                // startup load, the startup-load flag is cleared so screens stop waiting for a
                // sync that will not come.
                if(!dataSyncRequested && ScreenFlowManager.isStartupLoadInProgress()) {
                    ScreenFlowManager.setStartupLoadInProgress(false);
                }
            }
            else {
                PyxisLog.v("Pyxis", "Ignore Data Sync Request - already running.");
            }
        }
    }

    /**
     * The SQLiteHelper instance is released before the file is deleted. The stored sync timestamp
     * is cleared only when a file existed, so the next scheduleSnapshot recomputes from zero.
     */
    public synchronized void removeSyncDatabase() {
        Context ctx = AppController.getAppContext();
        String fullpath = getDatabaseFullName();
        File file = new File(fullpath);
        SQLiteHelper.releaseInstance("PyxisData.db");
        if (file.exists()) {
            ctx.deleteFile("PyxisData.db");
            clearSyncTimestamp();
        }
	}

	/**
	 * Clears both the in-memory sync time and the persisted preference, so scheduleSnapshot's
	 * restore path will find no earlier sync.
	 */
	public synchronized void clearSyncTimestamp() {
		snapshotDateTime = null;
        AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");
        prefStore.removePreference("SnapshotTimestamp");
	}

    /**
     * Same release-then-delete order as removeSyncDatabase, for the temporary database. The sync
     * timestamp is left alone.
     */
    public synchronized void removeTempSyncDatabase() {
        Context ctx = AppController.getAppContext();
        String fullpath = getTempDatabaseFullName();
        File file = new File(fullpath);
        SQLiteHelper.releaseInstance("PyxisTempData.db");
        if (file.exists()) {
            ctx.deleteFile("PyxisTempData.db");
        }
	}


    /**
     * Path used for the existence check before deletion. The file name matches the one passed to
     * SQLiteHelper elsewhere in this class.
     */
    public String getDatabaseFullName() {
    	return SQLiteHelper.getOSDatabaseLocation() + "PyxisData.db";
    }

    public String getTempDatabaseFullName() {
        return SQLiteHelper.getOSDatabaseLocation() + "PyxisTempData.db";
    }

    /**
     * SNAPSHOT_TIMER_INTERVAL is in minutes. Values below 1 schedule nothing and leave any
     * existing schedule as it is.
     */
    public void scheduleSnapshot(ESnapshotScheduleType scheduleType) {
        long interval = DBConfig.getInstance().getAppPropertyLong(AppProperty.SNAPSHOT_TIMER_INTERVAL);
    	if (interval >= 1) {
            // The task starts a sync only when a connection is available. Otherwise it sets the
            // out-of-coverage flag so notifyConnected can run the sync later.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Device.getInstance().isCommAvailable()) {
                            PyxisLog.v("Pyxis", "Timer: Running Data Sync Task");
                            DataServer.Instance().snapshot(ESnapshotActionType.INTERVAL);
                        }
                        else {
                            PyxisLog.v("Pyxis", "Timer: Skipping Data Sync Task - out of coverage.");
                            snapshotIntervalAttemptedWhileOutOfCoverage = true;
                        }

                    }
                    catch (Exception e) {
                        PyxisLog.e("Pyxis", "Data Sync task failed.", e);
                    }
                }
            };
            // Minutes become seconds for the executor, for example 15 becomes 900.
            interval = (interval * 60); // convert to seconds;
            long startAfter;
            // NOW starts at once and RESET waits a full interval. Any other type waits the
            // remainder of the interval since the last successful sync.
            if (scheduleType == ESnapshotScheduleType.NOW) {
                startAfter = 0;
            }
            else if (scheduleType == ESnapshotScheduleType.RESET) {
                startAfter = interval;
            }
            else {
                // This path restores the last sync time from preferences, on first use in this
                // process or after clearSyncTimestamp. A missing preference reads as "0", leaving
                // the difference at 0, so the first run waits a full interval.
                if (snapshotDateTime == null) {

                    AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");
                    String snapshotTimeInMillsString = prefStore.getPreference("SnapshotTimestamp", String.valueOf(0));
                    long snapshotTimeInMills = Utilities.longValue(snapshotTimeInMillsString);

                    long differenceInSeconds = 0;
                    if (snapshotTimeInMills > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(snapshotTimeInMills);
                        cal.setTimeZone(TimeZone.getDefault());
                        snapshotDateTime = cal;
                        // Worked case: with an interval of 900 s and a last sync 300 s ago the
                        // difference is 300, so startAfter becomes 600. With a last sync 1200 s
                        // ago the difference exceeds 900, so startAfter becomes 0.
                        differenceInSeconds = (Calendar.getInstance().getTimeInMillis() - snapshotDateTime.getTimeInMillis()) / 1000;
                    }

                    if (differenceInSeconds > interval) {
                        startAfter = 0;
                    } else {
                        startAfter = interval - differenceInSeconds;
                    }

                } else {
                    // When a live schedule already exists and the sync time is known, the current
                    // schedule is kept instead of being reset.
                    if ((snapshotScheduledRunnable != null) && (!snapshotScheduledRunnable.isCancelled())) {
                        return; // keep same schedule if already set and not first time.
                    }
                    long differenceInSeconds = (Calendar.getInstance().getTimeInMillis() - snapshotDateTime.getTimeInMillis()) / 1000;
                    if (differenceInSeconds > interval) {
                        startAfter = 0;
                    } else {
                        startAfter = interval - differenceInSeconds;
                    }
                }
            }
            PyxisLog.d("Pyxis", String.format("Data Sync: Schedule. Start %s, Interval %s.", String.valueOf(startAfter), String.valueOf(interval)));
            if (snapshotScheduledRunnable != null) {
                // cancel(false) lets a sync that is already running finish. Only its future runs
                // are dropped.
                snapshotScheduledRunnable.cancel(false); // cancel current to re-schedule (don't interrupt if running).
            }
            // After startAfter seconds the task repeats every interval seconds on the shared
            // scheduled executor.
            snapshotScheduledRunnable = AppController.getPublicScheduledExecutor().scheduleAtFixedRate(runnable, startAfter, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Each map entry becomes a request parameter, and a null map sends the request with no
     * preference values.
     */
    public void setUserPreference(HashMap<String,String> values, ICommunicable calledFrom) {
        DataServerRequest request = createRequest("mp_setUserPreferences.aspx", ERequestType.SET_USER_PREFS, EDataDirection.UP, EMessagePriority.USER, ECachePolicy.NO_CACHE, false, false, false, calledFrom);

        if (values != null) {
            for (Entry<String, String> ent : values.entrySet()) {
                request.addRequestParam(ent.getKey(), ent.getValue());
            }
        }

        DataServerResponse response = new DataResponse();
        MessageEnvelope envelope = new MessageEnvelope(request, response);

        getData(envelope);
    }

    /**
     * isAsync takes precedence over isImage; with both false a plain DataResponse is built.
     */
    public DataServerResponse createDataResponse(DataServerRequest request, boolean isImage, boolean isAsync) {
    	DataServerResponse response;

    	if ( isAsync ) {
    		response = new AsyncImageResponse(request);
    	}
    	else if (isImage) {
    		response = new ImageResponse(request);
    	}
    	else {
    		response = new DataResponse(request);
    	}

    	return response;
    }

    /**
     * Local-data screens are written to the local database first, and the resulting keys and
     * replacement strings are folded into the upload. Then the request is always sent up with
     * NO_CACHE.
     */
    public void uploadData(Screen screenConfig, ViewConfig viewConfig, String title, byte[] icon, Intent uploadIntent, String activityTag, HashMap<String,String> params, HashMap<String,String> values, HashMap<String, String> postData, boolean isAuthScreen, DeltaLocation location, ILocalDataCommunicable calledFrom, boolean isFromUploadStatus) {
    	boolean persistResponse = false;
    	EUploadMode uploadMode = viewConfig.getUploadMode();
        String requestURL ="mdmController.aspx";
        if (isAuthScreen) {
            requestURL = "mp_ContentAuth.aspx";
        }
    	// Local writes are refused while a data sync runs. The caller gets the
    	// snapshot_in_progress_cant_save message and nothing is uploaded.
    	if ((screenConfig.getDataBehavior() == EDataBehavior.LOCAL) || (screenConfig.getDataBehavior() == EDataBehavior.PREFILL_AND_LOCAL)) {
            if (isSnapshotInProgress()) {
                calledFrom.onLocalDataError(AppController.getString(R.string.snapshot_in_progress_cant_save));
                return;
            }

            // isFromUploadStatus is passed in the isNewRecord position and reaches UpdateTask as
            // its isFromUploadStatus flag.
            InsertOrUpdateOutput output = insertOrUpdate(screenConfig, viewConfig, params, values, postData, location, calledFrom, isFromUploadStatus);

            // params becomes the map held by the task. For upload-status inserts, UpdateTask has
            // already stripped its "_old" keys.
            params = output.getParams();

            // Replacements, such as a list-builder string rewritten with generated keys, only
            // overwrite keys already present in values or postData. Absent keys are not added.
            Iterator<Map.Entry<String, String>> iterator = output.getUploadValueReplacements().entrySet().iterator();

            while (iterator.hasNext()) {
            	Map.Entry<String, String> replaceItem = iterator.next();
            	if(values != null && values.containsKey(replaceItem.getKey())) {
            		values.put(replaceItem.getKey(), replaceItem.getValue());
            	}

            	if(postData != null && postData.containsKey(replaceItem.getKey())) {
            		postData.put(replaceItem.getKey(), replaceItem.getValue());
            	}
            }

            // Additions, such as a newly generated primary key, are always put into values. A copy
            // in postData is removed so the key travels only as a GET parameter.
            iterator = output.getUploadValueAdditions().entrySet().iterator();

            while (iterator.hasNext()) {
            	Map.Entry<String, String> addItem = iterator.next();
            	values.put(addItem.getKey(), addItem.getValue());
            	if(postData != null && postData.containsKey(addItem.getKey())) {
                	postData.remove(addItem.getKey());
            	}
            }

            // The output is checked only after the maps are updated. On failure the caller gets
            // onLocalDataError(null) and nothing is uploaded.
            if (!output.isSuccess()) {
            	calledFrom.onLocalDataError(null);
            	return;
            }
    	}
    	else {
        	// For server-backed screens, an ADD coming from Upload Status drops every "_old"
        	// parameter before sending.
        	if (isFromUploadStatus && (screenConfig.getScreenType() == EScreenType.ADD)) {
        		// This is a NEW add record request from Upload Status
        		// It comes from a different convoluted path and its params have _old suffixes.
        		sanitizeOldParams(params);
        	}
    	}

    	// The request type comes from the view's upload mode, and forceRefresh true sends the
    	// upload live every time.
    	DataServerRequest request = createRequest(requestURL, convertUploadModeToRequestType(uploadMode), EDataDirection.UP, EMessagePriority.UPLOAD, ECachePolicy.NO_CACHE, true, persistResponse, false, calledFrom);
    	request.setTitle(title);
        request.setIcon(icon);

        // params and values are merged into the GET parameters, and postData is sent separately as
        // POST parameters.
        HashMap<String, String> getParams = (HashMap<String, String>)Utilities.mergeMaps(params, values);

        // A screen host ID of -1 omits ScreenHostID. Content sizes of 0 are still sent as headers,
        // and sendViewId true puts ViewID in the parameters.
        request = setupRequest(request, getParams, postData, screenConfig.getID(), viewConfig.getID(), -1, 0, 0, true, false, location);

        DataServerResponse response = createDataResponse(request, false, false);
    	// The envelope also carries the upload intent and activity tag, which plain data requests
    	// do not have.
    	MessageEnvelope envelope = new MessageEnvelope(request, response, uploadIntent, activityTag);
    	getData(envelope);
    }

    /**
     * Runs the UpdateTask on the calling thread and wraps its result, error message and key maps.
     * The params field is the same map the caller passed in.
     */
    public InsertOrUpdateOutput insertOrUpdate(Screen screenConfig, ViewConfig viewConfig, HashMap<String,String> params, HashMap<String,String> values, HashMap<String, String> postData, DeltaLocation location, ICommunicable calledFrom, boolean isNewRecord) {
        UpdateTask task = new UpdateTask(screenConfig, viewConfig, params, values, postData, isNewRecord);
        boolean localSuccess = task.executeTask();
    	return new InsertOrUpdateOutput(localSuccess, task.getErrorMessage(), task.getUploadValueReplacements(), task.getUploadValueAdditions(), task.params);
    }

    /**
     * Undo sets undo=true and isFromUploadStatus=false and runs on the shared executor. The
     * outcome is not returned to the caller.
     */
    public void undoInsertOrUpdate(Screen screenConfig, ViewConfig viewConfig, HashMap<String,String> data, HashMap<String,String> params) {
    	UpdateTask task = new UpdateTask(screenConfig, viewConfig, params, data, null, true, false);
    	AppController.getPublicExecutor().execute(task);
    }

    /**
     * Iterates over a copy of the entries so that removing from params does not break the loop.
     * For example {"1201":"a","1201_old":"b"} becomes {"1201":"a"}.
     */
    public static void sanitizeOldParams(final HashMap<String, String> params) {
		if (params != null && !params.isEmpty()) {
            Set<Map.Entry<String, String>> paramEntries = new HashSet<Map.Entry<String, String>>(params.entrySet());
			for (Map.Entry<String, String> param : paramEntries) {
				// Strip any "_old" params from the request.
				if (param.getKey().endsWith("_old")) {
					params.remove(param.getKey());
				}
			}
		}
    }

    /**
     * Copies the replacement and addition maps into new maps, with null becoming empty, so
     * uploadData can iterate them without null checks. params is kept by reference.
     */
    private final class InsertOrUpdateOutput {
    	private final boolean succeeded;
    	private final String errorMessage;
    	private final HashMap<String,String> uploadValueReplacements;
    	private final HashMap<String,String> uploadValueAdditions;
    	private final HashMap<String,String> params;
    	public InsertOrUpdateOutput(boolean succeeded, String errorMessage, HashMap<String,String> uploadValueReplacements, HashMap<String,String> uploadValueAdditions, HashMap<String,String> params) {
    		this.succeeded = succeeded;
    		this.errorMessage = errorMessage;
    		this.uploadValueReplacements = new HashMap<String,String>(0);
    		if (uploadValueReplacements != null) {
    			this.uploadValueReplacements.putAll(uploadValueReplacements);
    		}
    		this.uploadValueAdditions = new HashMap<String,String>(0);
    		if (uploadValueAdditions != null) {
    			this.uploadValueAdditions.putAll(uploadValueAdditions);
    		}
    		this.params = params;
    	}
    	public boolean isSuccess() {
    		return succeeded;
    	}
    	public HashMap<String,String> getParams() {
    		return params;
    	}
    	public String getErrorMessage() {
    		return errorMessage;
    	}
    	public HashMap<String,String> getUploadValueReplacements() {
    		return uploadValueReplacements;
    	}
    	public HashMap<String,String> getUploadValueAdditions() {
    		return uploadValueAdditions;
    	}
    }

/**
 * Existence of the local data file is the test for whether a data sync has ever produced data on
 * this device.
 */
public static final boolean localDataExists() {
	return SQLiteHelper.exists("PyxisData.db");
}

    /**
     * LOCAL and PREFILL_AND_LOCAL screens are answered from SQLite through getLocalData. All other
     * screens build an MDM request whose cache policy comes from the screen's cache type.
     */
    public void requestData(int screenHostID, Screen screenConfig, ViewConfig viewConfig, ECacheType cacheType, boolean forceRefresh, HashMap<String, String> values, HashMap<String, String> findParams, boolean sendViewId, boolean isSharedData, boolean isImage, int contentHeight, int contentWidth, DeltaLocation location, IDataSyncCommunicable calledFrom) {
    	boolean persistResponse = false;

    	if ((screenConfig != null) && ((screenConfig.getDataBehavior() == EDataBehavior.LOCAL) || (screenConfig.getDataBehavior() == EDataBehavior.PREFILL_AND_LOCAL))) {
    		getLocalData(calledFrom, screenConfig, viewConfig, values, findParams, location);
    	}
    	else {
			// values and findParams are merged into one GET parameter map for the server request.
			HashMap<String, String> getParams = (HashMap<String, String>)Utilities.mergeMaps(values, findParams);
			DataServerRequest request = createRequest("mdmController.aspx", ERequestType.MDM, EDataDirection.DOWN, EMessagePriority.USER, convertTypeToPolicy(cacheType), forceRefresh, persistResponse, isImage, calledFrom);

			request = setupRequest(request, getParams, null, screenConfig.getID(), viewConfig.getID(), screenHostID, contentHeight, contentWidth, sendViewId, isSharedData, location);

		    DataServerResponse response = createDataResponse(request, isImage, false);
		    MessageEnvelope envelope = new MessageEnvelope(request, response);
		    getData(envelope);
    	}
	}

    /**
     * The explicit view location wins. The global GPS fix is used only when it is on and the view
     * supplied none.
     */
    public void requestData(int screenHostID, Screen screenConfig, ViewConfig viewConfig, ECacheType cacheType, boolean forceRefresh, HashMap<String, String> values, HashMap<String, String> findParams, IDataSyncCommunicable calledFrom, DeltaLocation viewLocation) {
        Device device = Device.getInstance();
        DeltaLocation location = viewLocation;
        if (device.isUsingGlobalGPS()) {
            if (location == null) {
                location = device.getGlobalLocation();
            }
        }
        // This overload always sends ViewID as a parameter, marks the request as not shared and
        // not an image, and sends content sizes of 0.
        requestData(screenHostID, screenConfig, viewConfig, cacheType, forceRefresh, values, findParams, true, false, false, 0, 0, location, calledFrom);
    }

	/**
	 * DIRECT requests pass the URL as given. The response is built with isAsync=true, so an
	 * AsyncImageResponse receives it.
	 */
	public void requestAsyncImage(String requestURL, ECacheType cacheType, boolean forceRefresh, ICommunicable calledFrom) {
		boolean persistResponse = false;

		DataServerRequest request = createRequest(requestURL, ERequestType.DIRECT, EDataDirection.DOWN, EMessagePriority.USER, convertTypeToPolicy(cacheType), forceRefresh, persistResponse, false, calledFrom);
	    DataServerResponse response = createDataResponse(request, false, true);
	    MessageEnvelope envelope = new MessageEnvelope(request, response);
	    getData(envelope);
	}

	/**
	 * BATCH priority with caller-built parameters and headers. No screen, view or location data is
	 * added, unlike setupRequest.
	 */
	public void requestDataForCache(ECacheType cacheType, boolean forceRefresh, String requestURL, Map<String,String> requestParams, Map<String, String> requestHeaders, boolean isSharedData, boolean isImage, ICommunicable calledFrom) {
    	boolean persistResponse = false;
		DataServerRequest request = createRequest(requestURL, ERequestType.MDM, EDataDirection.DOWN, EMessagePriority.BATCH, convertTypeToPolicy(cacheType), forceRefresh, persistResponse, isImage, calledFrom);
		request.addAllRequestParams(requestParams);
		request.addAllHeaderParams(requestHeaders);
		request.setSharedDataRequest(isSharedData);

	    DataServerResponse response = createDataResponse(request, isImage, false);
	    MessageEnvelope envelope = new MessageEnvelope(request, response);
	    getData(envelope);
	}

	/**
	 * Adds screen, view and host IDs, GET and POST parameters, location and size headers. IDs
	 * below 10 are not sent: screenID 7 adds nothing, while 25 adds action=25.
	 */
	public DataServerRequest setupRequest(DataServerRequest request, Map<String, String> getParams, Map<String, String> postParams,int screenID, int viewID, int screenHostID, int contentHeight, int contentWidth, boolean sendViewId, boolean isSharedData, DeltaLocation location) {
    	if(screenID >= 10) {
    		request.addRequestParam("action", Integer.toString(screenID));
    	}

	    if(viewID >= 10) {
            // With sendViewId false, a view ID of 10 or more is set on the request object instead
            // of being added as a parameter.
            if (sendViewId) {
                request.addRequestParam("ViewID", Integer.toString(viewID));
            }
            else {
                request.setViewId(String.valueOf(viewID));
            }
	    }

	    if (screenHostID != -1) {
	        request.addRequestParam("ScreenHostID", Integer.toString(screenHostID));
	    }

	    if (getParams != null) {
		    for (Entry<String, String> ent : getParams.entrySet()) {
		    	request.addRequestParam(ent.getKey(), ent.getValue());
		    }
	    }

	    if (postParams != null) {
	        for (Entry<String, String> ent : postParams.entrySet()) {
	            request.addPostParameter(ent.getKey(), ent.getValue());
	        }
	    }

        // The global GPS fix is used only when the caller passed no location and global GPS is on.
        if (location == null) {
            // if the global gps is turned on then use it instead.
            Device device = Device.getInstance();
            if (device.isUsingGlobalGPS()) {
                location = device.getGlobalLocation();
            }
        }

        // add location data
	    if (location != null) {
            String latitude = Double.toString(location.getLatitude());
            String longitude = Double.toString(location.getLongitude());
            // Location time is in milliseconds and is converted to ticks by mpTime before it is
            // sent in the PyxLocationFixTime header.
            String ticks = Long.toString(mpTime.convertMillisecondsToTicks(location.getTime()));

            Log.d("PyxisGPS", String.format("Sending Location: Lat %s - Long %s - Fix Tick %s. ", latitude, longitude, ticks));

	    	request.addHeaderParam("PyxLat", latitude);
	    	request.addHeaderParam("PyxLong", longitude);
	    	request.addHeaderParam("PyxLocationFixTime", ticks);
	    }

	    // The screen size headers are always added, with 0 when the caller has no content size.
	    request.addHeaderParam("mpScreenHeight",contentHeight);
	    request.addHeaderParam("mpScreenWidth",contentWidth);

	    request.setSharedDataRequest(isSharedData);

	    return request;
	}

    /**
     * Profiling starts under a name built from the request digest. stopProfilerFor must receive
     * the same key to stop it.
     */
    public void getData(MessageEnvelope envelope) {
    	DataServerRequest request = envelope.getDataServerRequest();

    	myProfiler.start(createTaskName(request.getMessageDigest()));

    	boolean isCachedDataPreferred = cachedDataPreferred(request);
		boolean liveRequestNeeded = true;
		boolean isError = false;
    	MessageEnvelope cacheEnvelopeToReturn = null;

		ICommunicable requestor = request.getRequestor();
		// Without a requestor the request is only logged and dropped: neither a cached answer nor
		// a live request is sent.
		if (requestor == null) {
			PyxisLog.e("Pyxis", "No requestor to return the response to");
		}
		else {
		    // check if the eula has been accepted, and send the flag if called for.
		    if (User.Current().isEulaAccepted() && shouldSendEulaResponse()) {
		    	request.addRequestParam("EULAAccepted", "1");
		    }

		    // Cache-first handling: a hit returns the cached response, and INTEL_REFRESH without
		    // forceCache also goes live, so the requestor is answered twice. A miss with
		    // forceCache returns an error envelope; any other miss goes live only.
		    if (isCachedDataPreferred) {
		    	liveRequestNeeded = false;
		    	DataServerResponse response = envelope.getDataServerResponse();

		    	// The lookup key is the response's cache category, the request type and the
		    	// response's cache key.
		    	DataServerResponse cachedResponse = DSResponseCacheManager.Instance().getCachedResponse(response.getCacheCategory(), request.getRequestType(), response.getCacheKey());
		    	if (cachedResponse != null) {
		    		cacheEnvelopeToReturn = new MessageEnvelope(request, cachedResponse);
		    		cacheEnvelopeToReturn.setResponseFromCache(true);
		    		if (!request.isForceCache() && request.getCachePolicy() == ECachePolicy.INTEL_REFRESH) {
		    			liveRequestNeeded = true; // go off and ask the server for an update, but still load what we found.
		    		}
		    	}
		    	else if (request.isForceCache()) {
		    		envelope.setResponseFromCache(true);
		    		cacheEnvelopeToReturn = envelope;  // we didn't find anything in the cache either, but just return the empty envelope. It will populate a response with text "No Record".
		    		isError = true;

                    // An error already set on the response is kept. Only an empty one gets the
                    // no_cache_record text.
                    ErrorMessage currentError = cacheEnvelopeToReturn.getDataServerResponse().getError();
				    if(currentError == null) {
                        BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
                        ErrorMessage error = new ErrorMessage(currentActivity.getString(R.string.no_cache_record));
                        cacheEnvelopeToReturn.getDataServerResponse().setError(error);
                    }
		    	}
		    	else {
		    		liveRequestNeeded = true; // we didn't find anything in the cache, so we have to go ask for it.
		    	}

		    	// forceCache replies run on the calling thread, so the requestor is answered
		    	// before getData returns. Other cache replies run on a new thread.
		    	if (cacheEnvelopeToReturn != null) {
		    		if (request.isForceCache()) {
			            sendSyncReply(requestor, isError, cacheEnvelopeToReturn);
		    		}
		    		else {
		    			sendAsyncReply(requestor, isError, cacheEnvelopeToReturn);
		    		}
		    	}
		    }

		    // Reached for non-cached policies, cache misses without forceCache and INTEL_REFRESH
		    // refreshes. The comm manager answers the requestor later.
		    if (liveRequestNeeded) {
		    	getCommManager().submitRequest(envelope);
		    }
		}
    }

    /**
     * The view's client-side SQL is run against the local database. A missing or empty query
     * produces an immediate error reply with code -1.
     */
    public void getLocalData(IDataSyncCommunicable requestor, Screen screen, ViewConfig view, HashMap<String, String> values, HashMap<String, String> findParams, DeltaLocation viewLocation) {
    	if (requestor == null) {
			PyxisLog.e("Pyxis", "No requestor to return the response to");
    	}
    	else if (view == null || view.getClientSideSQL() == null || view.getClientSideSQL().length() == 0) {
    		String error = "The local data query for this view is missing: " + view;
			PyxisLog.e("Pyxis", error);
            LocalDataRequest request = new LocalDataRequest(requestor, view);
        	LocalDataResponse response = new LocalDataResponse();
        	MessageEnvelope toReturn = new MessageEnvelope(request, response);
        	response.setError(new ErrorMessage(-1, error));
            Instance().sendSyncReply(requestor, true, toReturn);
    	}
    	else {
    		// During a sync: with no local database yet, the query waits and runs only if the sync
    		// succeeds. Otherwise it runs now on existing data, and manual syncs also send the
    		// requestor begin and end notifications.
    		SelectTask task = new SelectTask(requestor, screen, view, view.getClientSideSQL(), values, findParams, viewLocation);
            if (isSnapshotInProgress()) {
            	if (shouldWaitForSnapshot()) {
            	    registerSnapshotListener(new DataSyncWaitListener(task));
            	}
            	else {
                    if (isManualSnapshot()) {
                        requestor.onDataSyncBegin();
                        registerSnapshotListener(new DataSyncNotifyListener(requestor));
                    }
            		AppController.getPublicExecutor().execute(task);
            	}
            }
            else {
    	    	AppController.getPublicExecutor().execute(task);
            }
    	}
    }

    /**
     * Runs a view's SQL on the shared executor, shapes the resulting table for display and replies
     * to the requestor on that same thread.
     */
    private final static class SelectTask implements Runnable {
    	private final ICommunicable requestor;
    	private final Screen screen;
    	private final ViewConfig view;
    	private final String query;
    	private final HashMap<String, String> values;
    	private final HashMap<String, String> findParams;
        private final DeltaLocation location;

    	public SelectTask(ICommunicable requestor, Screen screen, ViewConfig view, String query, HashMap<String, String> values, HashMap<String, String> findParams, DeltaLocation viewLocation) {
    		this.requestor = requestor;
    		this.screen = screen;
    		this.view = view;
    		this.query = query;
    		this.values = values;
    		this.findParams = findParams;
            this.location = viewLocation;
    	}

		public void run() {
			String query = this.query;
			// Capacity hint only, the total number of values and find parameters. The binds list
			// still grows as needed.
			int capacity = (values == null ? 0 : values.size()) + (findParams == null ? 0 : findParams.size());
			ArrayList<String> binds = new ArrayList<String>(capacity);
			// Macros are replaced first and the find filter is added second. The bind list holds
			// the macro binds followed by the find binds.
			QueryAndBinds qb = Utilities.replaceMacros(this.query, values, location);
			String preparedQuery = qb.getQuery();
			binds.addAll(qb.getBinds());
			qb = modifyForFind(preparedQuery, screen, findParams);
			preparedQuery = qb.getQuery();
			binds.addAll(qb.getBinds());
            LocalDataRequest request = new LocalDataRequest(requestor, view);
        	LocalDataResponse response = new LocalDataResponse();
        	MessageEnvelope toReturn = new MessageEnvelope(request, response);
        	boolean isError;
			try {
                isError = false;
                StringBuilder sb = new StringBuilder();
                sb.append("Performing database query...\n").append(preparedQuery).append('\n').append(binds);
				PyxisLog.i("Pyxis", sb.toString());
		        SQLiteHelper database = SQLiteHelper.getInstance("PyxisData.db");
		        // An empty bind list is passed as null rather than as an empty array.
		        DataTable parsedResponse = database.queryToDataTable(preparedQuery, binds.size() == 0 ? null : binds.toArray(new String[binds.size()]));

                // A null table gives code -6 while the startup load is running and -1 otherwise.
                // Both replies are sent as errors.
                if (parsedResponse == null) {
                    int code = -1;
                    String error;
                    if (ScreenFlowManager.isStartupLoadInProgress()) {
                    	error = "The data for this screen is downloading. Please wait.";
                    	code = -6;
					}
					else {
						error = "Unable to extract data from the local database.";
					}
                    PyxisLog.e("Pyxis", error);
                    response.setError(new ErrorMessage(code, error));
                    isError = true;
                }
                else {
                    ArrayList<String> headerNames = new ArrayList<String>();
                    String firstGroupByColumn = null;
			        for (DataTableColumn column : parsedResponse.getColumns()) {
                        // Every column gets the raw width "60", parsed against the row count,
                        // whatever its configured width.
                        column.setRawWidth("60");
                        column.parseRawWidth(parsedResponse.getRowCount());

						Control controlConfig = view.getControlByName(column.getName());
						if (controlConfig != null) {
							// For IMAGE controls, an input mask of 10 or more is treated as a
							// choice list ID. Each cell value is matched to a choice, and that
							// choice's image resource is added to the table, with the cell storing
							// its index.
							if(controlConfig.getType() == EControlType.IMAGE && controlConfig.getInputMask() >= 10) {
								ChoiceList choiceListConfig = new ChoiceList(controlConfig.getInputMask());
								if(choiceListConfig != null) {
									HashMap<String,Choice> choicesByValue = new HashMap<String,Choice>(choiceListConfig.size());
									for (Choice choice : choiceListConfig.getChoices()) {
										choicesByValue.put(choice.getChoiceValue(), choice);
									}
									for (int rowIndex = 0; rowIndex < parsedResponse.getRowCount(); rowIndex++) {
										DataTableRow row = parsedResponse.getRow(rowIndex);
										String choiceValue = row.valueAtIndex(column.getIndex());

										// Example: a cell holding "2" matches the choice whose
										// value is "2". If that choice's resource exists, addImage
										// returns its index and the cell stores that index.
										Choice choiceConfig = choicesByValue.get(choiceValue);
										if (choiceConfig != null) {
											byte[] imageValue = DBConfig.getInstance().getResourceByID(choiceConfig.getResourceID());
											if (imageValue != null) {
												int imageIndex = parsedResponse.addImage(imageValue);
												row.cellAtIndex(column.getIndex()).setImageIndex(imageIndex);
											}
										}
									}
								}

							} else if (controlConfig.getPane() == EPane.HEADER) {
                                headerNames.add(column.getName());

                                if (controlConfig.getIsStickyHeaderValue()) {
                                    firstGroupByColumn = column.getName();
                                }
                            }
                            // Columns with a click-to behavior store that behavior's ID. All other
                            // columns, including those with no matching control, store 0.
                            if (EMenuCommand.isClickTo(controlConfig.getOnClickBehavior())) {
                                column.setClickTo(controlConfig.getOnClickBehavior().getID());
                            }
                            else {
                            	column.setClickTo(0);
                            }
                        }
                        else {
                        	column.setClickTo(0);
                        }
			        }
                    // A PyxFreezeRow column is added, and a header row is inserted before each row
                    // whose group-by value differs, ignoring case, from the previous one. For
                    // example, group values A, A, B get header rows before the first A and before
                    // B.
                    if(headerNames != null && headerNames.size() > 0)
                    {
                        DataTableColumn stickyHeaderColumn = parsedResponse.newColumn();
                        stickyHeaderColumn.setName("PyxFreezeRow");
                        String lastGroupByValue = "";
                        for(int ii = 0; ii < parsedResponse.getRowCount(); ii++)
                        {
                            DataTableRow currentRow = parsedResponse.getRow(ii);
                            if(currentRow != null)
                            {
                                String currentRowGroupByValue = currentRow.getValue(firstGroupByColumn);
                                if(lastGroupByValue != null && !lastGroupByValue.equalsIgnoreCase(currentRowGroupByValue))
                                {
                                    lastGroupByValue = currentRowGroupByValue;
                                    // newRow(ii) shifts the current row down to ii+1. The next
                                    // iteration sees that same row again, but its value now equals
                                    // lastGroupByValue, so no second header is inserted.
                                    DataTableRow newRow = parsedResponse.newRow(ii);
                                    for(String currentHeaderColumn : headerNames)
                                    {
                                        newRow.setValue(currentHeaderColumn,currentRow.getValue(currentHeaderColumn));
                                    }
                                    newRow.setValue("PyxFreezeRow" ,"1");
                                }
                            }

                        }
                        // Row indexes are rebuilt after the insertions.
                        parsedResponse.reIndexRows();
                    }
                    response.setParsedResponse(parsedResponse);
                    response.applyDeviceContactIntegration();
                }
			}
			catch (Exception e) {
                String error = "Problem while extracting data from the local database.";
                PyxisLog.e("Pyxis", error, e);
                response.setError(new ErrorMessage(-1, error, e.toString()));
                isError = true;
			}
            // The reply runs on this executor thread. createCacheReply skips the callback if the
            // requestor has been disposed.
            DataServer.Instance().sendSyncReply(requestor, isError, toReturn);
		}

		/**
		 * Adds a prefix LIKE filter for each find parameter whose key is a valid control ID of 10
		 * or more naming a column of the screen's entity table. FIND_VIEW, ADD_TERR_FILTER and
		 * LOOKUP_HACK keys are skipped.
		 */
		private final static QueryAndBinds modifyForFind(String query, Screen screen, HashMap<String, String> findParams) {
			String newQuery;
			QueryAndBinds queryAndBinds;
			if (query == null) {
				queryAndBinds = new QueryAndBinds("", null);
			}
			else {
				newQuery = query;
				ArrayList<String> findBinds = new ArrayList<String>(findParams == null ? 0 : findParams.size());
				Entity entity = screen.getEntity();
				if ((entity != null) && (findParams != null) && (findParams.size() > 0)) {
					try {
				        SQLiteHelper database = SQLiteHelper.getInstance("PyxisData.db");
						String table = entity.getTableName();
				        String[] columnNames = database.getColumnNames(table);
				        StringBuilder whereClause = new StringBuilder();
						boolean addAnd = false;
						for (Entry<String, String> entry : findParams.entrySet()) {
							String key = entry.getKey();
							if (!(Constants.FIND_VIEW.equals(key)) && !(Constants.ADD_TERR_FILTER.equals(key)) && !(key.endsWith(FindDataView.LOOKUP_HACK))) {  // don't include find in the filter;
								Control ctrl = null;
								int id = Utilities.IntValue(entry.getKey());
								if (id >= 10) {
									ctrl = new Control(id);
									ctrl.populate();
									if (!ctrl.isValid()) {
										ctrl = null;
									}
								}
								if (ctrl == null) {
									PyxisLog.e("Pyxis", "Invalid control ID for update: " + key);
									continue;
								}

								String name = ctrl.getControlName();
								if (Utilities.indexOf(name, columnNames) >= 0) {
									if (addAnd) {
										// Conditions are joined with AND, and names are bracketed
										// so column names with spaces or keywords still parse.
										whereClause.append("AND [");
									}
									else {
										whereClause.append('[');
									}
									addAnd = true;
					                whereClause.append(name).append("] LIKE ? ");

					                // A trailing '%' makes each value a prefix match, for example
					                // "Smi" binds as "Smi%".
					                findBinds.add(new StringBuilder().append(entry.getValue()).append('%').toString());
								}
								else {
									PyxisLog.e("Pyxis", "No matching column for control name: " + name);
								}
							}
				        }

						// Splice example: "SELECT * FROM T WHERE A=1 ORDER BY B" with the filter
						// "[Name] LIKE ? " becomes "SELECT * FROM T WHERE (  A=1  ) AND [Name]
						// LIKE ? ORDER BY B". Without a WHERE, "SELECT * FROM T ORDER BY B"
						// becomes "SELECT * FROM T  WHERE [Name] LIKE ? ORDER BY B".
						boolean whereExists = false;
						Matcher whereMatcher = WHERE_PATTERN.matcher(query);
						int index;
						if (whereMatcher.find()) {
							whereExists = true;
		                    index = whereMatcher.start(0);
						}
						else {
							index = getNonWhereIndex(query);
						}
						if (index > -1) {
							StringBuilder sb = new StringBuilder();
							sb.append(query.substring(0, index));
							if (whereExists) {
								int existingClauseIndex = getNonWhereIndex(query);
								// A GROUP, ORDER or LIMIT found before the WHERE is ignored, and
								// the whole rest of the query is treated as the existing
								// condition.
								if (existingClauseIndex < index) {
									existingClauseIndex = query.length();
								}
								if (existingClauseIndex > index) {
									String existingClause = query.substring(index, existingClauseIndex);
									// The slice starts at the matched WHERE, so this finds it at
									// position 0 and keeps the text after it as the existing
									// condition.
									int whereIndex = existingClause.toUpperCase().indexOf(WHERE_TOKEN);
									existingClause = existingClause.substring(whereIndex + WHERE_TOKEN.length());
									sb.append(new StringBuilder().append("WHERE ( ").append(existingClause).append(" )").toString());
								}
								if (whereClause.length() > 0) {
									sb.append(" AND ").append(whereClause);
								}
								index = existingClauseIndex; 
							}
			                else if (whereClause.length() > 0) {
		                    	sb.append(" WHERE ").append(whereClause);
			                }
							// From here the rest of the query is appended: with a WHERE, from the
							// trailing keyword on; without one, from the insertion point on.
							sb.append(query.substring(index)); 
							newQuery = sb.toString();
		                }
		                else if (whereClause.length() > 0) {
			                // With no WHERE and no trailing keyword, the filter is simply appended
			                // to the end of the query.
			                newQuery = new StringBuilder().append(query).append(" WHERE ").append(whereClause.toString()).toString();
		                }
					}
					catch (Exception e) {
			            // Errors are only logged. newQuery keeps the original query unless it was
			            // already replaced.
			            String error = "Problem while executing a find on the local database.";
		                PyxisLog.e("Pyxis", error, e);
					}
				}
		        queryAndBinds = new QueryAndBinds(newQuery, findBinds);
			}
			return queryAndBinds;
		}
    }

    /**
     * Returns null when there is no local database or the query fails, for example because the
     * METADATA table is missing. syncData then sends no table versions.
     */
    private DataTable getDataSyncMetaData() {
        DataTable table = null;
        String query = "SELECT TableName, VersionString FROM METADATA ORDER BY TableName";
        if (DataServer.localDataExists()) {
        	try {
            	table = SQLiteHelper.getInstance("PyxisData.db").queryToDataTable(query, null);
        	}
        	catch (Exception e) {
        		//The database may not have the correct table
        	}
        }
        return table;
    }

    /**
     * Shares the class lock with setSnapshotEnded, so a listener is either in the current list or
     * added after the list was cleared.
     */
    private static synchronized void registerSnapshotListener(IDataSyncListener listener) {
    	if (snapshotListners == null) {
    		snapshotListners = new ArrayList<IDataSyncListener>(1);
    	}
    	snapshotListners.add(listener);
    }

    /**
     * Checks GROUP first, then ORDER, then LIMIT, and returns the first match of the first kind
     * found, not the earliest keyword. "x ORDER BY y LIMIT 5" gives the ORDER position; a query
     * with none of them gives -1.
     */
    public static final int getNonWhereIndex(String query) {
        int index = -1;
        Matcher groupMatcher = GROUP_PATTERN.matcher(query);
        if (groupMatcher.find()) {
            index = groupMatcher.start(1);
        }
        else {
	        Matcher orderMatcher = ORDER_PATTERN.matcher(query);
	        if (orderMatcher.find()) {
	            index = orderMatcher.start(1);
	        }
	        else {
		        Matcher limitMatcher = LIMIT_PATTERN.matcher(query);
		        if (limitMatcher.find()) {
		            index = limitMatcher.start(1);
		        }
	        }
        }
		return index;
    }

    /**
     * Synchronized lazy creation: the first caller creates and starts the comm manager, and later
     * callers get the same instance.
     */
    public synchronized CommManager getCommManager() {
    	CommManager myCom = commMgr;
    	if (myCom == null) {
    		myCom = new CommManager();
    		myCom.start(); // Make sure our comm manager is always running.
    		commMgr = myCom;
    	}
    	return myCom;
    }


    /**
     * Each asynchronous cache reply gets its own thread, named after the request digest.
     */
    private void sendAsyncReply(ICommunicable requestor, boolean errorOccured, final MessageEnvelope toSendBack) {
        final Runnable callback = createCacheReply(requestor, errorOccured, toSendBack);
        String name = toSendBack.getDataServerRequest().getMessageDigest();
        Thread thread = new Thread(callback, "CachedData Response For: " + name);
        thread.start();
    }

    /**
     * Runs the same reply body as sendAsyncReply, but on the caller's thread.
     */
    private void sendSyncReply(ICommunicable requestor, boolean errorOccured, final MessageEnvelope toSendBack) {
    	Runnable callback = createCacheReply(requestor, errorOccured, toSendBack);
        callback.run();
    }

    /**
     * postParseResponse runs even when the requestor has been disposed. The success or error
     * callback is skipped for a disposed requestor.
     */
    private Runnable createCacheReply(final ICommunicable requestor, final boolean errorOccured, final MessageEnvelope toSendBack) {
    	Runnable callback = new Runnable() {
			@Override
			public void run() {
    			toSendBack.getDataServerResponse().postParseResponse(); // this step wasn't done for us so do it.
                if (!requestor.isDisposed()) {
	                if (errorOccured) {
	                	requestor.onDataResponseError(toSendBack);
	                }
	                else {
	                	requestor.onDataResponseSuccess(toSendBack);
	                }
                }
			}
        };
        return callback;
    }

    /**
     * forceCache always prefers the cache. Otherwise forceRefresh disables it, and only the CACHE
     * and INTEL_REFRESH policies prefer it; AUTO_POLL, NO_CACHE and CACHE_AND_REFRESH go live.
     */
    private boolean cachedDataPreferred(DataServerRequest dsr) {
        boolean preferred = true;
        if (!dsr.isForceCache()) {
	        if (dsr.isForceRefresh()) {
	        	preferred = false;
	        }
	        else {
		        switch(dsr.getCachePolicy()) {
		            case AUTO_POLL:
		            	preferred = false;
		                break;
		            case CACHE:
		            case INTEL_REFRESH:
		            	preferred = true;
		                break;
	                default:
		            	preferred = false;
		                break;
		        }
	        }
        }
        return preferred;
    }

    /**
     * Empties the response cache and the comm manager's waiting-upload cache, and clears the app's
     * notifications.
     */
    public synchronized void clearDataCache() {
        cacheMgr.clearDataCache();
        getCommManager().clearUploadWaitingCache();
        AppController.getInstance().clearNotifications();
    }

    /**
     * Cache types not listed below, such as the default, map to CACHE_AND_REFRESH, which
     * cachedDataPreferred then sends live.
     */
    private ECachePolicy convertTypeToPolicy(ECacheType type) {
    	ECachePolicy policy = ECachePolicy.CACHE_AND_REFRESH;

    	switch(type) {
    		case MANUAL_REFRESH:
    			policy = ECachePolicy.CACHE;
    			break;

    		case AUTO_POLL:
    			policy = ECachePolicy.AUTO_POLL;
    			break;
    		case INTEL_REFRESH:
    		case INTEL_REFRESH_NO_UI:
    			policy = ECachePolicy.INTEL_REFRESH;
    			break;
    	}

    	return policy;
    }

    /**
     * Upload modes not listed below map to plain MDM requests. Both BEST_AVAILABLE variants map to
     * BEST_EFFORT.
     */
    private ERequestType convertUploadModeToRequestType(Enums.EUploadMode mode) {
    	ERequestType type = ERequestType.MDM;

    	switch(mode) {
	        case ASYNCHRONOUS:
                type = ERequestType.ASYNC_UPLOAD;
                break;
	        case BEST_AVAILABLE:
	            type = ERequestType.BEST_EFFORT;
	            break;
	    	case BEST_AVAILABLE_WITH_POPUP:
	    		type = ERequestType.BEST_EFFORT;
	    		break;
    	}

    	return type;
    }

    /**
     * Sets the cache policy and the force flags of a login request from the local auth mode. OFF
     * and unknown modes always go live.
     */
    private void UpdateRequestForLocalAuth(DataServerRequest request) {
    	ELocalAuthMode localAuthMode = ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));

    	// Set Cache policy.
    	switch (localAuthMode) {
	    	case OFF:
	    		request.setCachePolicy(ECachePolicy.NO_CACHE);
                request.setForceCache(false);
                request.setForceRefresh(true);
	    		break;
	    	case ALWAYS:
	    		request.setCachePolicy(ECachePolicy.CACHE);
                // ALWAYS with a cached user forces the cache, so getData answers on the calling
                // thread, or with the no_cache_record error, and never contacts the server.
                if (User.IsCachedForLocalAuth()) {
                    request.setForceRefresh(false);
                    request.setForceCache(true);
                }
                else {
                    request.setForceRefresh(true);
                    request.setForceCache(false);
                }
	    		break;
	    	case OFFLINE:
	    		request.setCachePolicy(ECachePolicy.CACHE);
	            // OFFLINE uses the cached login only when the user is cached and no connection is
	            // available. Otherwise it goes live.
	            if (User.IsCachedForLocalAuth() && !Device.getInstance().isCommAvailable()) {
                    request.setForceCache(true);
                    request.setForceRefresh(false);
	            }
                else {
                    request.setForceCache(false);
                    request.setForceRefresh(true);
	            }
	    		break;
	    	default:
	    		request.setCachePolicy(ECachePolicy.NO_CACHE);
                request.setForceCache(false);
                request.setForceRefresh(true);
	    		break;
    	}
    }

    // lifecycle events
    public void onApplicationPaused() {
        PyxisLog.i("Pyxis", "Application is paused, shutting down background services");
        // commMgr can still be null if nothing has created it yet, so the pause is skipped in that
        // case.
        if (commMgr != null) {
            commMgr.onApplicationPaused();
        }
    }

    public void onApplicationResumed() {
        PyxisLog.i("Pyxis", "Application is resuming, starting back up background services");
        // Resumes by calling init on the existing comm manager rather than going through
        // getCommManager.
        commMgr.init();
    }

	public static boolean shouldSendEulaResponse() {
		return sendEulaResponse;
	}

	public static void setSendEulaResponse(boolean eulaResponseSent) {
		sendEulaResponse = eulaResponseSent;
	}

    /**
     * Wakes the comm manager and, if a scheduled sync was skipped while out of coverage,
     * reschedules with NOW so the sync runs immediately.
     */
    public void notifyConnected() {
    	CommManager cm = commMgr;
    	if (cm != null) {
    		cm.notifyCommMgr();
    	}

        if (snapshotIntervalAttemptedWhileOutOfCoverage) {
            snapshotIntervalAttemptedWhileOutOfCoverage = false;
            scheduleSnapshot(ESnapshotScheduleType.NOW);
        }
    }
    /**
     * The key must match the request digest used when getData started the profiler, since both
     * sides build the same task name.
     */
    public void stopProfilerFor(String cacheKey){
        String task = createTaskName(cacheKey);
        myProfiler.stop(task);
        myProfiler.logStats(task);
    }

    private String createTaskName(String cacheKey) {
        return "RequestDataFor:" + cacheKey;
    }

	/**
	 * Joins the section names with commas, for example
	 * "AppPropertyConfig,ScreenConfig,ViewConfig,...".
	 */
	private String getConfigSectionNames() {

		StringBuilder configSecNames = new StringBuilder(CONFIG_SECTION_NAMES[0]);

		for(int i = 1; i < CONFIG_SECTION_NAMES.length; i++) {
			configSecNames.append(",").append(CONFIG_SECTION_NAMES[i]);
		}

		return configSecNames.toString();
	}

	/**
	 * Adds nothing when no timestamps are stored. A section without a stored timestamp gets the
	 * fixed default string.
	 */
	private void insertConfigTimestampString(DataServerRequest request){
        //get the timestamp for each config section.
        Hashtable<String, String> timestamps = DBConfig.getInstance().getTimeStampsFromDB();

        if (timestamps != null){
            for (String configSecName : CONFIG_SECTION_NAMES){
                if (timestamps.containsKey(configSecName)){
                    request.addRequestParam(configSecName, timestamps.get(configSecName));

                }else {
                    request.addRequestParam(configSecName, "01/01/0001 12:00:00 AM,0");
                }
            }
        }

    }

    /**
     * The message is sent up as a BEST_EFFORT request with NO_CACHE and persistResponse true.
     */
    public void logToServer(String message, ICommunicable calledFrom) {

        String logURL ="mp_insLogMessage.aspx";

        DataServerRequest request = createRequest(logURL, ERequestType.BEST_EFFORT, EDataDirection.UP, EMessagePriority.USER, ECachePolicy.NO_CACHE, false, true, false, calledFrom);

        request.addRequestParam("Message", message);

        DataServerResponse response = new DataResponse(request);
        MessageEnvelope envelope = new MessageEnvelope(request, response);

        getData(envelope);
    }

	/**
	 * The flag lives under the class lock like the snapshot state, but this class only exposes it
	 * through these accessors.
	 */
	public static final synchronized boolean isSyncUploadInTransaction() {
		return syncUploadInTransaction;
	}

	public static final synchronized void setSyncUploadInTransaction(boolean start) {
		syncUploadInTransaction = start;
	}

	/**
	 * Tells the requestor that the sync ended whether or not it succeeded, clearing the status
	 * shown at onDataSyncBegin.
	 */
	private class DataSyncNotifyListener implements IDataSyncListener {
        private final IDataSyncCommunicable requestor;
        public DataSyncNotifyListener(IDataSyncCommunicable requestor) {
            this.requestor = requestor;
        }
    	@Override
    	public void onDataSyncEnded(boolean success) {
    		PyxisLog.d("Pyxis", "Remove Status After Data Sync Completed Successfully.");
            requestor.onDataSyncEnded();
    	}
    }

	/**
	 * Runs the waiting query only after a successful sync. After a failed sync this listener sends
	 * no reply.
	 */
	private class DataSyncWaitListener implements IDataSyncListener {
        private final SelectTask task;
        public DataSyncWaitListener(SelectTask task) {
            this.task = task;
        }
    	@Override
    	public void onDataSyncEnded(boolean success) {
    		if (success) {
        		PyxisLog.d("Pyxis", "Request Data After Data Sync Completed Successfully.");
    	    	AppController.getPublicExecutor().execute(task);
        	}
    	}
    }

    /**
     * Writes one screen's values to its entity table inside a transaction, then applies
     * association and list-builder child changes. Generated keys and rewritten strings are
     * recorded for the upload.
     */
    private static final class UpdateTask implements Runnable {

    	private final Screen screen;
    	private final ViewConfig view;
    	private final HashMap<String, String> params;
    	private final HashMap<String, String> data;
	    private final HashMap<String, String> blobs;
	    private final boolean undo;
	    /**
	     * When true, an "I" operation updates an existing row instead of inserting a new one, and
	     * "_old" parameters are stripped afterwards.
	     */
	    private boolean isFromUploadStatus = false;

    	private String errorMessage = null;

	    /**
	     * Filled during executeTask and copied out by insertOrUpdate: control ID to rewritten
	     * upload string, and primary key column to generated key value.
	     */
	    private final HashMap<String, String> uploadValueReplacements;
	    private final HashMap<String, String> uploadValueAdditions;

    	public UpdateTask(Screen screen, ViewConfig view, HashMap<String, String> params, HashMap<String, String> data, HashMap<String, String> blobs, boolean undo, boolean isFromUploadStatus) {
    		this.screen = screen;
    		this.view = view;
    		this.params = params;
    		this.data = data;
    		this.blobs = blobs;
    		this.undo = undo;
	        this.uploadValueReplacements = new HashMap<String, String>(0);
	        this.uploadValueAdditions = new HashMap<String, String>(0);
	        this.isFromUploadStatus = isFromUploadStatus;
    	}

    	public UpdateTask(Screen screen, ViewConfig view, HashMap<String, String> params, HashMap<String, String> data, HashMap<String, String> blobs, boolean isFromUploadStatus) {
    		this(screen, view, params, data, blobs, false, isFromUploadStatus);
    	}

		public void run() {
			executeTask();
		}

	    /**
	     * params must hold an "op" code ("I" means insert), plus the primary key value for updates
	     * and undos. Returns false on any write failure or missing key.
	     */
	    public boolean executeTask() {
	    	boolean result = true;
	    	errorMessage = null;

			Entity entity = screen.getEntity();
			String table = entity.getTableName();
			String pk = entity.getPrimaryColumn();
			String pkValue = params.get(pk);
			String opCode = params.get("op");
			boolean isInsertOpcode;

			if (opCode.compareTo("I") == 0) {
				isInsertOpcode = true;
			}
			else {
				isInsertOpcode = false;
			}

	        // Example: op "I" from a normal save inserts a new row, while op "I" from Upload
	        // Status updates the row keyed by the primary key.
	        boolean insert = ((isInsertOpcode && !isFromUploadStatus) ? true : false);
	        SQLiteHelper database = null;
            try {
		        database = SQLiteHelper.getInstance("PyxisData.db");
            }
            catch (Exception e) {
                PyxisLog.e("Pyxis", "Error getting database : PyxisData.db", e);
            }
            // Writers sharing this helper instance are serialized while the transaction is open.
            synchronized (database) {
	            try {
			        database.beginTransaction();

					int size = (data == null ? 0 : data.size()) + (blobs == null ? 0 : blobs.size());
					String[] columnNames = database.getColumnNames(table);
			        ContentValues values = new ContentValues(size);
			        String whereClause = null;
					// Exactly one argument is used, the primary key value for the "pk = ?" clause.
					String[] whereArgs = new String[1];
					if (!insert) {
						if (pk == null || pk.length() == 0) {
							errorMessage = "Missing primary key for update";
							PyxisLog.e("Pyxis", errorMessage);
			        		// Returning here still runs the finally block, so the transaction ends
			        		// without being marked successful.
			        		return false;
						}
						if (pkValue == null || pkValue.length() == 0) {
							errorMessage = "Missing primary key for update";
							PyxisLog.e("Pyxis", errorMessage);
			        		return false;
			        	}
			        	whereClause = pk + " = ?";
			        	whereArgs[0] = pkValue;
					}
					else {
						// A new insert gets a random UUID key. It is recorded as an upload
						// addition so the server receives the same key.
						if (!undo) {
		        			pkValue = UUID.randomUUID().toString();
							if (Utilities.indexOf(pk, columnNames) > -1) {
								values.put('[' + pk + ']', pkValue);
								uploadValueAdditions.put(pk, pkValue);
							}
							else {
								errorMessage = "No matching column for primary key: " + pk;
								PyxisLog.e("Pyxis", errorMessage);
							}

							// during the insert, check if there is a parent pk refered to in the current screen, and
							// if is available in the upload params then insert the parent pk value for this child record ( parent-child relationship ).
							Entity parentEntity = screen.getParentEntity();
							if (parentEntity != null) {

								String parentPK = parentEntity.getPrimaryColumn();
								if (parentPK != null && parentPK.trim().length() > 0
										&& Utilities.indexOf(parentPK, columnNames) > -1) {
									// The parent key is copied only when the parent's key column
									// exists in this table and a non-blank value was passed in the
									// parameters.
									String parentPKValue = params.get(parentPK);
									if (parentPKValue != null && parentPKValue.trim().length() > 0)
										values.put('[' + parentPK + ']', parentPKValue);
								}
							}

						}
						else {
							// Undoing an insert deletes the row by its primary key, so both the
							// key name and the key value are required.
							if (pk == null || pk.length() == 0) {
									errorMessage = "Missing primary key for update";
									PyxisLog.e("Pyxis", errorMessage);
				        		return false;
							}
				        	if (pkValue == null || pkValue.length() < 1) {
				        		errorMessage = "Missing primary key value to delete the previous insert from local data.";
				        		PyxisLog.e("Pyxis", errorMessage);
				        		return false;
				        	}
				        	whereClause = pk + " = ?";
				        	whereArgs[0] = pkValue;
						}
					}

			        // data is keyed by control ID strings. Association and list-builder controls
			        // produce change lists instead of column values.
			        ArrayConfigCollection<Control> controls = view.getControls();
			        ArrayList<AssociationChange> assocationChanges = null;
			        ArrayList<ListBuilderChange> listBuilderChanges = null;

					if (data != null && controls != null) {
						for (Control ctrl : controls) {
			    			String key = Integer.toString(ctrl.getID());
			            	String name = ctrl.getControlName();

						    if (data.containsKey(key)) {
						    	if (ctrl.getType() == EControlType.ASSOCIATION) {
						    		ArrayList<AssociationChange> assocationControlChanges = getAssocationChanges(ctrl, data.get(key), params, entity.getID(), undo);
						    		if (assocationControlChanges != null) {
						    			if (assocationChanges == null)
						    				assocationChanges = new ArrayList<AssociationChange>(0);
						    			assocationChanges.addAll(assocationControlChanges);
						    		}
						    	} else if (ctrl.getType() == EControlType.LIST_BUILDER) {
						    		ArrayList<ListBuilderChange> listBuilderControlChanges = getListBuilderChanges(ctrl, data.get(key), params, undo);
						    		if (listBuilderControlChanges != null) {
						    			if (listBuilderChanges == null)
						    				listBuilderChanges = new ArrayList<ListBuilderChange>(0);
						    			listBuilderChanges.addAll(listBuilderControlChanges);
						    		}
				    			}
						    	else {
						            // Keys in ContentValues are bracketed column names. Controls
						            // without a matching column are only logged.
						            if (Utilities.indexOf(name, columnNames) > -1) {
						                values.put('[' + name + ']', data.get(key));
						            }
						            else {
						                PyxisLog.e("Pyxis", "No matching column for control name: " + name);
						            }
						    	}
			    			}
						    else {
						    	// if there is a upload default specified in the control config, then use that value.
						        if (ctrl.getUploadDefault() != null && ctrl.isValidForUploadDefault()) {
						        	if (!ctrl.isVisible() || ctrl.getEditable() != Enums.EEditableType.NONEDITABLE) { // insert only for invisible controls, or controls that are not non-editable.
						        	    String defaultValue = Utilities.replaceGlobalMacroValue(ctrl.getUploadDefault());
                                        if (Utilities.indexOf(name, columnNames) > -1) {
                                            values.put('[' + name + ']', defaultValue);
                                        }
                                    }
					    		}
				    		}

				        }
					}

					// Blob values are base64 strings keyed by control IDs of 10 or more that exist
					// in this view. They are decoded into byte arrays for the column.
					if (blobs != null) {
						for (Entry<String, String> entry : blobs.entrySet()) {
							String key = entry.getKey();
							Control ctrl = null;
							int id = Utilities.IntValue(entry.getKey());
							if (id >= 10) {
								ctrl = controls.getItem(id);
							}
							if (ctrl == null) {
								PyxisLog.e("Pyxis", "Invalid control ID for update: " + key);
								continue;
							}

		        	    	String name = ctrl.getControlName();
		        	        if (Utilities.indexOf(name, columnNames) > -1) {
		        	            byte[] image = Utilities.fromBase64String(entry.getValue());
		        	            values.put('[' + name + ']', image);
		        	        }
		        	        else {
		        	            PyxisLog.e("Pyxis", "No matching column for control name: " + name);
		        	        }
				        }
			        }

			        // With no column values (and not an undo of an insert), only the child changes
			        // are applied. If there are none either, the task fails with a
			        // no-initial-values error.
			        if (values.size() <= 0 && (!undo || !insert)) {
						if ((assocationChanges != null && assocationChanges.size() > 0) || (listBuilderChanges != null && listBuilderChanges.size() > 0)) {
							if (assocationChanges != null && assocationChanges.size() > 0)
								executeAssociationChanges(database, assocationChanges, pk, pkValue);
							if (listBuilderChanges != null && listBuilderChanges.size() > 0)
								executeListBuilderChanges(database, listBuilderChanges, pk, pkValue);
							database.setTransactionSuccessful();
						}
						else {
							errorMessage = "There are no initial values for an insert on " + screen + ", " + view + ". This probably means your control names didn't match any of your entity columns.";
							PyxisLog.e("Pyxis", errorMessage);
							result = false;
						}
					}
					else {
				        // Inserts and undo deletes branch on the undo flag. Every other case is an
				        // update by primary key.
				        if (insert) {
				        	if (!undo) {
				        		PyxisLog.i("Pyxis", new StringBuilder().append("Performing database insert...\nINSERT INTO ").append(table).append('\n').append(values).toString());
				        		if (database.insert(table, null, values, 1) < 0) {
				        			result = false;
				        		}
				        	}
				        	else {
				                StringBuilder sb = new StringBuilder();
				                sb.append("Performing database delete...\nDELETE FROM ").append(table).
				                    append("\nwhere clause: ").append(whereClause).
				                    append("\nwhere args: ").append(Utilities.prettyPrint(whereArgs));
				                PyxisLog.i("Pyxis", sb.toString());
				        		if (database.delete(table, whereClause, whereArgs) < 0) {
				        			result = false;
				        		}
				        	}
				        }
				        else {
			                StringBuilder sb = new StringBuilder();
			                sb.append("Performing database update...\nUPDATE ").append(table).append('\n').append(values).
			                    append("\nwhere clause: ").append(whereClause).
			                    append("\nwhere args: ").append(Utilities.prettyPrint(whereArgs));
			                PyxisLog.i("Pyxis", sb.toString());
				    		if (database.update(table, values, whereClause, whereArgs, 4) < 0) {
				    			result = false;
				    		}
				        }
				        // Child changes run only after the main write succeeded. Their exceptions
				        // jump to the catch, so setTransactionSuccessful is skipped.
				        if (result) {
				        	executeAssociationChanges(database, assocationChanges, pk, pkValue);
				        	executeListBuilderChanges(database, listBuilderChanges, pk, pkValue);
			        	}
				        database.setTransactionSuccessful();

				        // Recorded only on this path. The child-only branch above stamps just the
				        // child tables, inside the execute methods.
				        updatedEntityTimes.put(table, new Date());
		            }
	            }
	            catch (Exception e) {
		            errorMessage = "Problem while inserting data into the local database.";
		            PyxisLog.e("Pyxis", errorMessage, e);
		            result = false;
	            }
	            finally {
		            if (database != null) {
	                    database.endTransaction();
		            }
				}
	        }

	        // After an upload-status insert, the "_old" keys are removed from the same params map
	        // that uploadData sends.
	        if (isInsertOpcode && isFromUploadStatus && this.params != null) {
		        sanitizeOldParams(this.params);
	        }

            return result;
	    }

        /**
         * Many-to-many changes insert or delete a (parent key, child key) row in the cross table.
         * Other changes set the child row's parent-key column to the parent value, or to "" on
         * removal.
         */
        private void executeAssociationChanges(SQLiteHelper database, ArrayList<AssociationChange> assocationChanges, String parentEntityPKName, String parentEntityPKValue) throws InsertOrUpdateException {
        	if (assocationChanges != null && assocationChanges.size() >= 1) {
        		if (database != null) {
        			for (AssociationChange assocChange : assocationChanges) {
        				if (assocChange.isManyToMany()) {
        					if (assocChange.isAdd()) {
        						ContentValues values = new ContentValues(2);

        						values.put("[" + parentEntityPKName + "]", parentEntityPKValue);
        						values.put("[" + assocChange.getAssocPrimaryKeyName() + "]", assocChange.getAssocPrimaryKeyValue());
        						PyxisLog.i("Pyxis", String.format("Performing database insert... INSERT INTO %s %s", assocChange.getTableName(), values));
        						if (database.insert(assocChange.getTableName(), null, values, 1) == -1) {
        							throw new InsertOrUpdateException("Association insert failed. Check if table is synced.");
        						}
        					}
        					else {
        				        String whereClause = String.format("%s = ? AND %s = ?", parentEntityPKName, assocChange.getAssocPrimaryKeyName());
        						String[] whereArgs = { parentEntityPKValue, assocChange.getAssocPrimaryKeyValue() };

        						PyxisLog.i("Pyxis", String.format("Performing database delete... DELETE FROM %s where clause: %s nwhere args: %s", assocChange.getTableName(),
        								whereClause, Utilities.prettyPrint(whereArgs)));
        						if (database.delete(assocChange.getTableName(), whereClause, whereArgs) == -1) {
        							throw new InsertOrUpdateException("Association delete failed.");
        						}
        					}
        				}
        				else {
        					ContentValues values = new ContentValues(1);
        			        String whereClause = String.format("%s = ?", assocChange.getAssocPrimaryKeyName());
        					String[] whereArgs = { assocChange.getAssocPrimaryKeyValue() };

        					if (assocChange.isAdd()) {
                                values.put("[" + parentEntityPKName + "]", parentEntityPKValue);
        					}
        					else {
                                values.put("[" + parentEntityPKName + "]", "");
        					}
        					PyxisLog.i("Pyxis", String.format("Performing database update... UPDATE %s %s where clause: %s nwhere args: %s",
        							assocChange.getTableName(), values, whereClause,  Utilities.prettyPrint(whereArgs)));
        					if (database.update(assocChange.getTableName(), values, whereClause, whereArgs, 4) == -1) {
        						throw new InsertOrUpdateException("Association update failed. Check if table exists.");
        					}
        				}
        				updatedEntityTimes.put(assocChange.getTableName(), new Date());
        			}
        		}
        	}
        }

        /**
         * ADD inserts the parent key, the child key and the columns that exist; DELETE removes by
         * child key; any other type updates the parent key and existing columns by child key. A -1
         * result throws so the transaction is not committed.
         */
        private void executeListBuilderChanges(SQLiteHelper database, ArrayList<ListBuilderChange> listBuilderChanges, String parentEntityPKName, String parentEntityPKValue) throws InsertOrUpdateException {
        	if (listBuilderChanges != null && listBuilderChanges.size() >= 1) {
        		if (database != null) {
                    for (ListBuilderChange listBuilderChange : listBuilderChanges) {
        				String[] relevantColumns = database.getColumnNames(listBuilderChange.getTableName());

        				if (listBuilderChange.getChangeType() == EListBuilderChangeType.ADD) {
        					ContentValues values = new ContentValues(listBuilderChange.getColumnValues().size() + 2);
        					values.put("[" + parentEntityPKName + "]", parentEntityPKValue);
        					values.put("[" + listBuilderChange.getPrimaryKeyName() + "]", listBuilderChange.getPrimaryKeyValue());
        					for (Entry<String, String> item : listBuilderChange.getColumnValues().entrySet()) {
        						if (Utilities.indexOf(item.getKey(), relevantColumns) > -1)
        							values.put("[" + item.getKey() + "]", item.getValue());
        						else
        							PyxisLog.d("Pyxis", "The following key does not exist: " + item.getKey());
        					}

        					PyxisLog.i("Pyxis", String.format("Performing database insert... INSERT INTO %s %s", listBuilderChange.getTableName(), values));
        					if (database.insert(listBuilderChange.getTableName(), null, values, 1) == -1) {
        						throw new InsertOrUpdateException("Error inserting list builder change.");
        					}
        				}
        				else if (listBuilderChange.getChangeType() == EListBuilderChangeType.DELETE) {
        			        String whereClause = String.format("%s = ?", listBuilderChange.getPrimaryKeyName());
        					String[] whereArgs = { listBuilderChange.getPrimaryKeyValue() };

        					PyxisLog.i("Pyxis", String.format("Performing database delete... DELETE FROM %s where clause: %s nwhere args: %s", listBuilderChange.getTableName(),
        							whereClause, Utilities.prettyPrint(whereArgs)));
        					if (database.delete(listBuilderChange.getTableName(), whereClause, whereArgs) == -1) {
        						throw new InsertOrUpdateException("Error deleting list builder change.");
        					}
        				}
        				else {
        					ContentValues values = new ContentValues(1);
        			        String whereClause = String.format("%s = ?", listBuilderChange.getPrimaryKeyName());
        					String[] whereArgs = { listBuilderChange.getPrimaryKeyValue() };

        					values.put("[" + parentEntityPKName + "]", parentEntityPKValue);
        					for (Entry<String, String> item : listBuilderChange.getColumnValues().entrySet())
        						if (Utilities.indexOf(item.getKey(), relevantColumns) > -1)
        							values.put("[" + item.getKey() + "]", item.getValue());
        						else
        							PyxisLog.d("Pyxis", "The following key does not exist: " + item.getKey());
        					PyxisLog.i("Pyxis", String.format("Performing database update... UPDATE %s %s where clause: %s nwhere args: %s",
        							listBuilderChange.getTableName(), values, whereClause, Utilities.prettyPrint(whereArgs)));
        					if (database.update(listBuilderChange.getTableName(), values, whereClause, whereArgs, 4) == -1) {
        						throw new InsertOrUpdateException("Error updating list builder change.");
        					}
        				}
        				updatedEntityTimes.put(listBuilderChange.getTableName(), new Date());
        			}
        		}
        	}
        }

        /**
         * One association row change: add or remove, cross table or child table, and the child key
         * name and value.
         */
        public class AssociationChange {
        	private final boolean isAdd;
        	private final boolean isManyToMany;
        	private final String tableName;
        	private final String primaryKeyName;
        	private final String primaryKeyValue;
        	// Constructor
        	public AssociationChange(boolean isAdd, boolean isManyToMany, String tableName, String assocPrimaryKeyName, String assocPrimaryKeyValue) {
        		this.isAdd = isAdd;
        		this.isManyToMany = isManyToMany;
        		this.tableName = tableName;
        		this.primaryKeyName = assocPrimaryKeyName;
        		this.primaryKeyValue = assocPrimaryKeyValue;
        	}
        	// Getters
        	public boolean isAdd() {
        		return isAdd;
        	}
        	public boolean isManyToMany() {
        		return isManyToMany;
        	}
        	public String getTableName() {
        		return tableName;
        	}
        	public String getAssocPrimaryKeyName() {
        		return primaryKeyName;
        	}
        	public String getAssocPrimaryKeyValue() {
        		return primaryKeyValue;
        	}
        }

        /**
         * One list-builder row change. The column values are copied, and a null map becomes empty.
         */
        public class ListBuilderChange {
        	private final EListBuilderChangeType changeType;
        	private final String tableName;
        	private final String primaryKeyName;
        	private final String primaryKeyValue;
        	private final HashMap<String,String> columnValues;
        	// Constructor
        	public ListBuilderChange(EListBuilderChangeType changeType, String tableName, String listBuilderPrimaryKeyName, String listBuilderPrimaryKeyValue, HashMap<String,String> listBuilderColumnValues) {
        		this.changeType = changeType;
        		this.tableName = tableName;
        		this.primaryKeyName = listBuilderPrimaryKeyName;
        		this.primaryKeyValue = listBuilderPrimaryKeyValue;
        		this.columnValues = new HashMap<String,String>(0);
        		if (listBuilderColumnValues != null) {
        			this.columnValues.putAll(listBuilderColumnValues);
        		}
        	}
        	// Getters
        	public EListBuilderChangeType getChangeType() {
        		return changeType;
        	}
        	public String getTableName() {
        		return tableName;
        	}
        	public String getPrimaryKeyName() {
        		return primaryKeyName;
        	}
        	public String getPrimaryKeyValue() {
        		return primaryKeyValue;
        	}
        	public HashMap<String,String> getColumnValues() {
        		return columnValues;
        	}
        }

        /**
         * Parses one list-builder column "<controlID>~v1^v2^v3", one value per row. "1050~a^^c"
         * gives ID 1050 and values [a, "", c]; blank input or no '~' gives ID 0 and null values.
         */
        public class ListBuilderColumnValues {
        	public static final String VALUES_TOKEN = "^";
        	public static final int ID_VALUE_TOKEN = '~';

        	private final String rawString;
        	private final Integer columnControlID;
        	private final ArrayList<String> values;
        	private String columnControlName = null;
			private boolean isPK = false;

        	public ListBuilderColumnValues(String columnString) {
        		super();
        		this.rawString = columnString;
        		if (columnString == null || columnString.trim().length() < 1) {
                      columnControlID = 0;
                      values = null;
				}
        		else {
                      int equalsCharIndex = columnString.indexOf(ID_VALUE_TOKEN);
                      if (equalsCharIndex < 0) {
                    	  columnControlID = 0;
                    	  values = null;
                      }
                      else {
                    	  // A non-numeric prefix throws NumberFormatException. executeTask's catch
                    	  // turns that into a failed write.
                    	  columnControlID = Integer.valueOf(columnString.substring(0, equalsCharIndex));
                          // The limit of -1 keeps trailing empty values, so "1050~a^" yields two
                          // rows [a, ""].
                          String[] valueList = columnString.substring(equalsCharIndex + 1).split("\\" + VALUES_TOKEN, -1);
                          values = new ArrayList<String>(0);
                          for (String value : valueList) {
                        	  values.add(value);
                          }
                      }
                }
        	}

        	public String getRawString() {
        		return rawString;
        	}

        	/**
        	 * Rebuilds the column string from the current values, with null values written as
        	 * empty. This lets generated keys set into the values appear in the upload string.
        	 */
        	public String getNewRawString() {
        		boolean first = true;
        		StringBuilder sb = new StringBuilder();
        		sb.append(this.columnControlID).append(String.valueOf((char)ID_VALUE_TOKEN));
        		for (String value : values) {
        			if (!first) {
            			sb.append(VALUES_TOKEN);
        			}
        			else {
        				first = false;
        			}
        			if (value != null) {
            			sb.append(value);
        			}
        		}
        		return sb.toString();
        	}

        	public Integer getColumnControlID() {
        		return columnControlID;
        	}

        	public ArrayList<String> getValues() {
        		return values;
        	}

        	public void setColumnControlName(String controlName) {
        		columnControlName = controlName;
        	}

        	public String getColumnControlName() {
        		return columnControlName;
        	}

			public void setPK(boolean isPK) {
				this.isPK = isPK;
			}

			public boolean isPK() {
				return isPK;
			}
        }



        	/**
        	 * Thrown by the child-change methods so that executeTask's catch skips committing the
        	 * transaction.
        	 */
        	public class InsertOrUpdateException extends Exception {
        		public InsertOrUpdateException(String message) {
        			super(message);
        		}
        	}

        	public String getErrorMessage() {
	        	return errorMessage;
	        }

	        public HashMap<String,String> getUploadValueReplacements() {
	        	return uploadValueReplacements;
	        }

	        public HashMap<String,String> getUploadValueAdditions() {
	        	return uploadValueAdditions;
	        }

	        /**
	         * Compares comma-separated child keys with the "<controlID>_old" parameter, and undo
	         * swaps the two sides. Old "1,2" and new "2,3" give delete 1 and insert 3; deletes are
	         * listed before inserts.
	         */
	        private final ArrayList<AssociationChange> getAssocationChanges(Control assocControl, String newValuesString, HashMap<String, String> uploadParams, int parentEntityID, boolean undo) {
	    		ArrayList<AssociationChange> associationChanges;

	    		if (assocControl == null || assocControl.getType() != EControlType.ASSOCIATION) {
	    			associationChanges = null;
	    		}
	    		else {
	    		    String assocOldControlIDParam = String.format("%d%s", Integer.valueOf(assocControl.getID()), "_old");
	        		String oldValuesString;
	        		if (undo) {
	        			oldValuesString = newValuesString;
	        			newValuesString = uploadParams.get(assocOldControlIDParam);
	        		}
	        		else {
	        			oldValuesString = uploadParams.get(assocOldControlIDParam);
	        		}
	        		ArrayList<String> oldValues = new ArrayList<String>(0);
	        		ArrayList<String> newValues = new ArrayList<String>(0);
	        		ArrayList<String> deleteValues = new ArrayList<String>(0);
	        		ArrayList<String> insertValues = new ArrayList<String>(0);

	        		if (newValuesString != null) {
		        		StringTokenizer newList = new StringTokenizer(newValuesString, ",", false);
		        		while (newList.hasMoreTokens()) {
		        			String id = newList.nextToken();
		        			if (id != null) {
			        			newValues.add(id);
		        			}
		        		}
	        		}

	        		if (oldValuesString != null) {
		        		StringTokenizer oldList = new StringTokenizer(oldValuesString, ",", false);
		        		while (oldList.hasMoreTokens()) {
		        			String id = oldList.nextToken();
		        			if (id != null) {
		        				oldValues.add(id);
		        				if (!newValues.contains(id)) {
		        					deleteValues.add(id);
		        				}
		        			}
		        		}
	        		}


	        		for (String id : newValues) {
	        			if (!oldValues.contains(id)) {
	        				insertValues.add(id);
	        			}
	        		}

	        		if (insertValues.size() < 1 && deleteValues.size() < 1) {
	        			associationChanges = null;
	        		}
	        		else {
	        			// The child entity comes from the control's launch screen. A configured
	        			// cross entity between parent and child marks the change as many-to-many
	        			// on that cross table.
	        			Screen assocScreen = DBConfig.getInstance().getScreenConfig(assocControl.getLaunchScreenID());
	        			if (assocScreen == null) {
	        				associationChanges = null;
	        			}
	        			else {
	        				Entity childEntity = DBConfig.getInstance().getEntity(assocScreen.getEntityID());
	        				if (childEntity == null) {
	        					associationChanges = null;
	        				}
	        				else {
	        					String childPKName = childEntity.getPrimaryColumn();
	        					String tableName;
	        					boolean isManyToMany = false;
	        					Entity crossEntity = DBConfig.getInstance().getCrossEntity(parentEntityID, childEntity.getID());
	        					if (crossEntity != null) {
	        						isManyToMany = true;
	        						tableName = crossEntity.getTableName();
	        					}
	        					else {
	        						isManyToMany = false;
	        						tableName = childEntity.getTableName();
	        					}

	        					// Messages the Changes necessary to Local Data
	        					associationChanges = new ArrayList<AssociationChange>(deleteValues.size() + insertValues.size());
	        					for (String childPKValue : deleteValues) {
	        						AssociationChange assocChange = new AssociationChange(false, isManyToMany, tableName, childPKName, childPKValue);
	        						associationChanges.add(assocChange);
	        					}
	        					// deletes are constructed, now the inserts
	        					for (String childPKValue : insertValues) {
	        						associationChanges.add(new AssociationChange(true, isManyToMany, tableName, childPKName, childPKValue));
	        					}
	        				}
	        			}
	        		}

	    		}
	    		return associationChanges;
	    	}

	        /**
	         * Diffs new and old list-builder strings (";"-separated columns) into row ADD, UPDATE
	         * and DELETE changes keyed by the child primary key column. Returns null when no
	         * column maps to that key.
	         */
	        private final ArrayList<ListBuilderChange> getListBuilderChanges(Control listBuilderControl, String rawListBuilderString, HashMap<String, String> uploadParams, boolean undo) {
	    		ArrayList<ListBuilderChange> result;
	    		if (listBuilderControl == null || listBuilderControl.getType() != EControlType.LIST_BUILDER) {
	    			result = null;
	    		}
	    		else {
        			Screen listBuilderScreen = DBConfig.getInstance().getScreenConfig(listBuilderControl.getLaunchScreenID());
        			if (listBuilderScreen == null) {
        				result = null;
        			}
        			else {
    					Entity childEntity = DBConfig.getInstance().getEntity(listBuilderScreen.getEntityID());
        				if (childEntity == null) {
        					result = null;
        				}
        				else {
        					ViewConfig listBuilderViewConfig = listBuilderScreen.getView(listBuilderControl.getLaunchViewID());
        					if (listBuilderViewConfig == null) {
        						result = null;
        					}
        					else {
        						String childPKName = childEntity.getPrimaryColumn();
        						int pkControlID = -1;

        						// The previous list-builder string is read from "<controlID>_old",
        						// and undo swaps the two strings.
        						String listBuilderOldControlIDParam = String.format("%d%s", Integer.valueOf(listBuilderControl.getID()), "_old");
        		        		String oldValuesString;
        		        		if (undo) {
        		        			oldValuesString = rawListBuilderString;
        		        			rawListBuilderString = uploadParams.get(listBuilderOldControlIDParam);
        		        		}
        		        		else {
        		        			oldValuesString = uploadParams.get(listBuilderOldControlIDParam);
        		        		}

        		        		HashMap<Integer, ListBuilderColumnValues> oldValues = new HashMap<Integer, ListBuilderColumnValues>(0);
                				HashMap<Integer, ListBuilderColumnValues> newValues = new HashMap<Integer, ListBuilderColumnValues>(0);
        						// The row count comes from the first parsed column, for example
        						// "1050~a^b;1051~x^y" gives 2 rows.
        						int newRowCount = -1;
        		        		if (rawListBuilderString == null || rawListBuilderString.trim().length() <= 0) {
        		        			newRowCount = 0;
        		        		}
        		        		else {
        		        			String[] columnValuesList = rawListBuilderString.split(";");
        		        			for (String newColumnValues : columnValuesList) {
        		        				if (newColumnValues != null) {
        		        					ListBuilderColumnValues obj = new ListBuilderColumnValues(newColumnValues);
        		        					// Columns whose control is not in the launch view are
        		        					// still kept, but with no column name and not marked
        		        					// as the key.
        		        					if (obj.getColumnControlID().intValue() >= 1) {
        		        						Control controlConfig = listBuilderViewConfig.getControls().getItem(obj.getColumnControlID());
        		        						if (controlConfig != null) {
        		        							obj.setColumnControlName(controlConfig.getControlName());
        		        							obj.setPK(childPKName.equals(controlConfig.getControlName()));
        		        							if (obj.isPK()) {
        		        								pkControlID = obj.getColumnControlID();
        		        							}
        		        						}
            	        			   	    	newValues.put(obj.getColumnControlID(), obj);
					    						if (newRowCount < 0) {
					    							newRowCount = obj.getValues().size();
					    						}
        		        					}
        		        				}
        		        			}
        		        		}

        		        		int oldRowCount = -1;
                        		if (oldValuesString == null || oldValuesString.trim().length() <= 0) {
                        			oldRowCount = 0;
                        		}
                        		else {
            		        		String[] oldColumnList = oldValuesString.split(";");
            		        		for (String oldColumnValues : oldColumnList) {
                        				if (oldColumnValues != null) {
                        					ListBuilderColumnValues obj = new ListBuilderColumnValues(oldColumnValues);
                        					if (obj.getColumnControlID().intValue() >= 1) {
                        						Control controlConfig = listBuilderViewConfig.getControls().getItem(obj.getColumnControlID());
	        		        					if (controlConfig != null) {
	        		        						obj.setColumnControlName(controlConfig.getControlName());
	        		        						obj.setPK(childPKName.equals(controlConfig.getControlName()));
	        		        						if (obj.isPK()) {
	        		        							pkControlID = obj.getColumnControlID();
	        		        						}
			        		        			}
            	        			   	    	oldValues.put(obj.getColumnControlID(), obj);
					    						if (oldRowCount < 0) {
					    					    	oldRowCount = obj.getValues().size();
					    						}
                        					}
                        				}
                        			}
                        		}

        		        		if (pkControlID < 0) {
        		        			result = null;
        		        		}
        		        		else {
        		        			String tableName = childEntity.getTableName();
                        			ListBuilderColumnValues newPKValues = newValues.get(pkControlID);
                        			ListBuilderColumnValues oldPKValues = oldValues.get(pkControlID);
        		        			String childPKValue;

        		        			result = null;

        		        			// A new row whose key also appears among the old keys becomes
        		        			// UPDATE. A blank key gets a new UUID, written back into the
        		        			// key column; any other key is ADD.
        		        			for (int newRowIndexItem = 0; newRowIndexItem < newRowCount; newRowIndexItem++) {
    	        			    	EListBuilderChangeType changeType = EListBuilderChangeType.ADD;
        		        				childPKValue = newPKValues.getValues().get(newRowIndexItem);
        		        				if (oldPKValues != null && oldPKValues.getValues().contains(childPKValue)) {
        		        					changeType = EListBuilderChangeType.UPDATE;
        		        				}
        		        				else if (childPKValue == null || childPKValue.trim().length() < 1) {
        		        					childPKValue = UUID.randomUUID().toString();
        		        					newPKValues.getValues().set(newRowIndexItem, childPKValue);
        		        				}

        		        				HashMap<String, String> rowValues = null;
                			    		for (Entry<Integer, ListBuilderColumnValues> item : newValues.entrySet()) {
                			    			if (!item.getValue().isPK()) {
                                				if (rowValues == null) {
                                					rowValues = new HashMap<String, String>(0);
                                				}
                                				rowValues.put(item.getValue().getColumnControlName(), item.getValue().getValues().get(newRowIndexItem));
                			    			}
                			    		}
                			    		if (result == null) {
                			    			result = new ArrayList<ListBuilderChange>(0);
                			    		}
                			    		result.add(new ListBuilderChange(changeType, tableName, childPKName, childPKValue, rowValues));
        		        			}

        		        			// Old rows whose key is missing from the new key column become
        		        			// DELETE changes carrying their old column values.
        		        			for (int oldRowIndexItem = 0; oldRowIndexItem < oldRowCount; oldRowIndexItem++) {
        		        				childPKValue = oldPKValues.getValues().get(oldRowIndexItem);
        		        				if ((newPKValues == null) || !(newPKValues.getValues().contains(childPKValue))) {
            			    		    	EListBuilderChangeType changeType = EListBuilderChangeType.DELETE;
                    		        		HashMap<String, String> rowValues = null;
                    			    		for (Entry<Integer, ListBuilderColumnValues> item : oldValues.entrySet()) {
                    			    			if (!item.getValue().isPK()) {
                                    				if (rowValues == null) {
                                    					rowValues = new HashMap<String, String>(0);
                                    				}
                                    				rowValues.put(item.getValue().getColumnControlName(), item.getValue().getValues().get(oldRowIndexItem));
                    			    			}
                    			    		}
                    			    		if (result == null) {
                    			    			result = new ArrayList<ListBuilderChange>(0);
                    			    		}
                    			    		result.add(new ListBuilderChange(changeType, tableName, childPKName, childPKValue, rowValues));
        		        				}
        		        			}

        		        			// The key column's raw text is swapped for its rebuilt form.
        		        			// For example, "1049~^;1050~a^b" becomes
        		        			// "1049~<uuid1>^<uuid2>;1050~a^b", stored under the control ID
        		        			// for uploadData to copy into values.
        		        			if (!undo && newPKValues != null) {
        			        			// Messages the Changes necessary to Local Data, and then updates the ListBuilderString.
        			        			String modifiedRawListBuilderString = rawListBuilderString.replace(newPKValues.getRawString(), newPKValues.getNewRawString());
        			        			if (!(modifiedRawListBuilderString.equals(rawListBuilderString))) {
        				        			uploadValueReplacements.put("" + listBuilderControl.getID(), modifiedRawListBuilderString);
	        		        			}
        		        			}
        		        		}
        		        	}
        				}
        		 	}
	    		}
	    		return result;
	    	}
    }
}
