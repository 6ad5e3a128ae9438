/*
 * Handles the outcome of a data sync request, updating ScreenFlowManager and DataServer flags and
 * telling the user. The snapshot action type given at construction decides whether the
 * startup-load flag is cleared and whether a successful sync that changed local data shows a
 * notification. On failure, toasts are shown now or deferred until the next activity when the user
 * is still on the splash or login screen. isDisposed always returns false, so CommWorker delivers
 * every callback.
 */
package com.torbera.NY511.communications;

import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.DataSyncResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.activity.SplashActivity;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.util.PyxisLog;

public class DataSyncCommunicable implements ICommunicable {

    private final Enums.ESnapshotActionType type;
    /**
     * Consulted only for STARTUP syncs in shouldNotify.
     */
    private final boolean syncDataExists;

    public DataSyncCommunicable(Enums.ESnapshotActionType type, boolean syncDataExists) {
        this.type = type;
        this.syncDataExists = syncDataExists;
    }

    public Enums.ESnapshotActionType getSnapshotActionType() {
        return type;
    }

    @Override
    public void onDataResponseError(MessageEnvelope envelope) {
        DataServerResponse response = envelope.getDataServerResponse();
        PyxisLog.w("Pyxis", "Data sync failed: " + response.getError());
        // The login-failure toast is shown only when there is no local data at all and this was
        // the startup snapshot.
        if (!DataServer.localDataExists() && DataServer.isStartupSnapshot()) {
            BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
            // With no current activity, or on the splash or login screen, the toast is queued
            // under a key to run after the next new intent; on any other screen it shows now.
            if (currentActivity == null || currentActivity instanceof SplashActivity || currentActivity instanceof LoginActivity) {
                ScreenFlowManager.getInstance().setRunnableAfterNewIntent("dataSyncFailedOnLoginToast",
                        getDataSyncFailedOnLoginRunnable());
            } else {
                dataSyncFailedOnLoginToast();
            }
        }
        if (type == Enums.ESnapshotActionType.STARTUP) {
            ScreenFlowManager.setStartupLoadInProgress(false);
        }

        if (DataServer.isManualSnapshot()) {
            BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.showToast(AppController.getString(R.string.snapshot_failed));
            }
        }
        // False here and true in onDataResponseSuccess, so DataServer is told how the snapshot
        // ended.
        DataServer.setSnapshotEnded(false);
    }

    private static void dataSyncFailedOnLoginToast() {
        BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.showToast(AppController.getString(R.string.snapshot_failed_on_login));
        }
    }

    /**
     * Each call returns a new Runnable that looks up the current activity only when it runs, and
     * shows no toast if there is none.
     */
    public static Runnable getDataSyncFailedOnLoginRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                dataSyncFailedOnLoginToast();
            }
        };
    }

    @Override
    public void onDataResponseSuccess(MessageEnvelope envelope) {
        // Clears the flag CommWorker sets when a data-sync request gets a 401.
        ScreenFlowManager.setDataSyncAttemptInProgress(false);
        if (!DataServer.localDataExists()) {
            // A missing local database is only logged; the success handling below still runs.
            PyxisLog.e("Pyxis", "Server returned success but local database is missing!  Did the server give us a 0-byte SQLite file?");
        }
        if (type == Enums.ESnapshotActionType.STARTUP) {
            ScreenFlowManager.setStartupLoadInProgress(false);
        }
        DataServer.setSnapshotEnded(true);

        // The envelope must carry a DataSyncResponse, since any other response type makes this
        // cast throw ClassCastException; a null response only skips the notification.
        DataSyncResponse response = (DataSyncResponse) envelope.getDataServerResponse();

        if (response != null && response.localDataChanged() && shouldNotify()) {
            BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                BaseView currentView = currentActivity.getRootBaseView();
                if (currentView != null) {
                    currentView.showSnapshotNotification();
                }
            }
        }
    }

    /**
     * MANUAL and INTERVAL syncs always notify, STARTUP notifies only when syncDataExists, and any
     * other type never does; for example, STARTUP with syncDataExists false returns false.
     */
    private boolean shouldNotify() {
        return type == Enums.ESnapshotActionType.MANUAL || type == Enums.ESnapshotActionType.INTERVAL ||
                (type == Enums.ESnapshotActionType.STARTUP && syncDataExists);
    }

    @Override
    public synchronized boolean isDisposed() {
        return false;
    }

}
