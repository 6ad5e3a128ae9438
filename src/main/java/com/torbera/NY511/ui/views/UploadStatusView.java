/*
 * Lists upload records for one cache state and lets the user edit one by tapping it. requestData
 * picks the state from the suffix of the current view name, fetches the matching uploads, indexes
 * them by message ID and hands a converted table to the grid. The click listener looks up the
 * tapped row's message ID in that index and passes the record on only if it allows editing.
 */
package com.torbera.NY511.ui.views;

import android.view.View;
import android.widget.AdapterView;

import com.torbera.NY511.communications.CommManager;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.UploadStatusRecord;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.UploadStatusActivity;
import com.torbera.NY511.ui.controls.ScreenHostControl;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadStatusView extends ListGridView
{
    private final UploadStatusActivity uploadStatusActivity;
    /**
     * Rebuilt on every requestData; when a message ID appears more than once in the list, the last
     * record wins.
     */
    private final HashMap<String, UploadStatusRecord> uploadStatusRecords;

    public UploadStatusView(BaseActivity activity,
            Screen screenConfig, int containerID,
            ScreenHostControl screenHost, boolean isMasterDetail)
    {
        super(activity, screenConfig, containerID, screenHost, isMasterDetail);
        uploadStatusActivity = (UploadStatusActivity) activity;
        uploadStatusRecords = new HashMap<String, UploadStatusRecord>(0);
        this.itemClickListener = null;
        this.itemClickListener = new AdapterView.OnItemClickListener()
        {
            /*
             * (non-Javadoc)
             * 
             * @see
             * android.widget.AdapterView.OnItemClickListener#onItemClick(android
             * .widget.AdapterView, android.view.View, int, long)
             */
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                // The tapped view must be an IListRow, since the US_MessageID value of its row is
                // the lookup key.
                String sMessageID = ((IListRow) view).getDataRow().getValue("US_MessageID");
                UploadStatusRecord uploadStatusRecord = getUploadStatusRecord(sMessageID);
                if (uploadStatusRecord.canEditUpload())
                    uploadStatusActivity.editUpload(uploadStatusRecord);
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torbera.NY511.ui.views.BaseView#requestData(boolean)
     */
    @Override
    public void requestData(boolean forceRefresh)
    {
        hideRefreshAfterSnapshot();
        CommManager comm = DataServer.Instance().getCommManager();

        Enums.EUploadCacheState state = null;
        String viewName = getCurrentViewConfig().getViewName();
        // A name ending in _Pending, for example, selects the pending state; a name matching none
        // of the suffixes leaves the state null when asking for uploads.
        if (viewName.endsWith("_Success"))
            state = Enums.EUploadCacheState.SUCCEEDED;
        else if (viewName.endsWith("_Pending"))
            state = Enums.EUploadCacheState.PENDING;
        else if (viewName.endsWith("_Failed"))
            state = Enums.EUploadCacheState.FAILED;

        ArrayList<UploadStatusRecord> messages = comm.getUploads(state);

        // Cleared first so that records no longer returned don't remain for click lookups; null
        // entries are skipped.
        uploadStatusRecords.clear();
        for (UploadStatusRecord record : messages)
        {
            if (record != null)
                uploadStatusRecords.put(record.getMessageID(), record);
        }

        updateData(CommManager.uploadStatusRecordsToDataTable(messages));
    }

    public UploadStatusRecord getUploadStatusRecord(String messageID)
    {
        // Returns null for a message ID that is unknown or was not in the last fetch.
        if (uploadStatusRecords.containsKey(messageID))
            return uploadStatusRecords.get(messageID);
        else
            return null;
    }
}
