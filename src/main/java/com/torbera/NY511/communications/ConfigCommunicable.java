/*
 * Receives the outcome of a configuration download for a BaseActivity and decides where the user
 * goes next. On both paths the progress dialog is dismissed and the config-download-in-progress
 * flag is cleared. Whether a config database exists after the attempt chooses between carrying on
 * (dashboard, quick login or the splash screen's next step) and an error dialog. isDisposed always
 * returns false, so CommWorker delivers both callbacks.
 */
package com.torbera.NY511.communications;

import android.content.DialogInterface;

import com.torbera.NY511.common.User;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.activity.SplashActivity;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.util.PyxisLog;

public class ConfigCommunicable implements ICommunicable {

    /**
     * Activity whose dialogs and progress views the callbacks drive, and which may be finished
     * when no config is available.
     */
    private final BaseActivity activity;

    public ConfigCommunicable(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataResponseError(MessageEnvelope envelope) {
        DataServerResponse response = envelope.getDataServerResponse();
        PyxisLog.w("Pyxis", "Config download failed: " + response.getError());
        activity.dismissProgressDialog();

        // hide any top-level progress bar, which is visible on logins before we
        // notice that a configuration needs to be downloaded.
        BaseView baseView = activity.getRootBaseView();
        if (baseView != null) {
            baseView.hideProgress();
        }

        if (DBConfig.configExists()) {
            // the failed config download wasn't critical. We already have an
            // existing config, so it is okay to continue without a fresh copy.
            ScreenFlowManager.getInstance().showDashboard();
        } else {
            // Falls back to the generic unknown-error text when the response has no ErrorMessage.
            String message = activity.getString(R.string.unknown_error);
            if (response.getError() != null) {
                message = response.getError().getErrorMessage();
            }
            // With no config at all the session ends: the dialog is shown and the user is logged
            // out right away, not when the dialog closes.
            activity.showErrorDialog(activity.getString(R.string.config_failed), message, new PyxDialog.ResultListener() {
                @Override
                public void onResult(DialogInterface dialog, int result) {
                    // On any dialog result only a splash screen is finished; other activities stay
                    // open.
                    if (ConfigCommunicable.this.activity instanceof SplashActivity) {
                        ConfigCommunicable.this.activity.finish();
                    }
                }
            });
            // User is required to login again
            User.Current().logout();
        }
        // Also clears the startup-load flag when it is set, so a failed config download ends any
        // startup load.
        ScreenFlowManager.setConfigDownloadInProgress(false);
        if (ScreenFlowManager.isStartupLoadInProgress()) {
            ScreenFlowManager.setStartupLoadInProgress(false);
        }
    }

    @Override
    public void onDataResponseSuccess(MessageEnvelope envelope) {
        activity.dismissProgressDialog();

        if (DBConfig.configExists()) {
            // A true result means quick login took over navigation; only on false does the splash
            // screen continue or the dashboard appear.
            if (!ScreenFlowManager.getInstance().handleQuickLogin()) {
                if (activity instanceof SplashActivity) {
                    ((SplashActivity) activity).configDownloaded();
                } else {
                    ScreenFlowManager.getInstance().showDashboard();
                }
            }
        } else {
            // Success with no config database is treated as fatal here, and the dialog finishes
            // the activity whatever its type.
            PyxisLog.e("Pyxis", "Server returned success but config database is missing!  Did the server give us a 0-byte config file?");
            activity.showErrorDialog(activity.getString(R.string.error), activity.getString(R.string.config_missing), new PyxDialog.ResultListener() {
                @Override
                public void onResult(DialogInterface dialog, int result) {
                    ConfigCommunicable.this.activity.finish();
                }
            });
        }
        // Runs after either success outcome.
        ScreenFlowManager.removeCachedLoginIfNecessary();
        ScreenFlowManager.setConfigDownloadInProgress(false);
    }

    @Override
    public synchronized boolean isDisposed() {
        return false;
    }

}
