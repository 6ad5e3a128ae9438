/*
 * Starts a manual data snapshot from a menu after three guards checked in order: a snapshot
 * already running or no connectivity shows a toast, and failed or pending uploads show an error
 * dialog that leads to the upload status screen. Only when all three pass does it snapshot and
 * then refresh the current screen or navigate to the configured target.
 */
package com.torbera.NY511.ui.menus;

import android.content.DialogInterface;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;

public class SnapshotMenuItem extends SystemMenuItem
{
    public SnapshotMenuItem(String title, IContextValues contextValues, BaseActivity activity)
    {
        super(Enums.EMenuCommand.COMMAND_SNAPSHOT, title, activity, contextValues, 0, null);
    }
    
    @Override
    public void run()
    {
        if (DataServer.isSnapshotInProgress())
        {
            if (mActivity != null)
            {
                mActivity.showToast(mActivity.getString(R.string.snapshot_in_progress));
            }
        }
        else if (!Device.getInstance().isCommAvailable())
        {
            if (mActivity != null)
            {
                mActivity.showToast(mActivity.getString(R.string.out_of_coverage));
            }
        }
        else if (DataServer.Instance().getCommManager().areFailedOrPendingUploads())
        {
            //present error dialog to user - cancel snapshot, tell user to upload changes
            if (mActivity != null)
            {
                // The listener ignores which dialog result it gets and navigates whenever both the
                // upload status screen and its failed-upload view are configured.
                PyxDialog.ResultListener failedUploadsOnSnapshotListener = new PyxDialog.ResultListener()
                {   
                    @Override
                    public void onResult(DialogInterface dialog, int result)
                    {
                        Screen uploadStatusScreenConfig = DBConfig.getInstance().getUploadStatusScreen();
                        if (uploadStatusScreenConfig != null)
                        {
                            ViewConfig uploadStatusFailedViewConfig = uploadStatusScreenConfig.getUploadFailedView();
                            
                            if (uploadStatusFailedViewConfig != null)
                            {
                                NavigationMenuItem item = new NavigationMenuItem("", mActivity);
                                item.setTargetScreenID(uploadStatusScreenConfig.getID());
                                item.setTargetViewID(uploadStatusFailedViewConfig.getID());
                                // setupMenuItem must come before run because it creates the extras
                                // table that run writes the icon into; null context means
                                // navigation receives no context values.
                                item.setupMenuItem(null);
                                item.run();
                            }
                        }
                    }
                };
                
                mActivity.showErrorDialog(mActivity.getString(R.string.error), mActivity.getString(R.string.pending_or_failed_uploads), failedUploadsOnSnapshotListener);
            }
        }
        else
        {
            // The snapshot is requested before the destination is chosen; the target IDs are used
            // only when setup left navValid true, otherwise both stay 0.
            DataServer.Instance().snapshot(Enums.ESnapshotActionType.MANUAL);
            int targetScreen = 0;
            int targetView = 0;
            if (navValid)
            {
                targetScreen = getTargetScreenID();
                targetView = getTargetViewID();
            }

            // Screen IDs below 10, including the 0 used when navigation is invalid, only refresh
            // the current screen; e.g. target 25 navigates while target 0 refreshes.
            if (targetScreen < 10)
            {
                mActivity.refreshScreen(); //just do a refresh
            }
            else
            {
                ScreenFlowManager.getInstance().navigateToNextScreen(targetScreen, targetView,
                                                                     null, null, true, null);
            }
        }
    }
}
