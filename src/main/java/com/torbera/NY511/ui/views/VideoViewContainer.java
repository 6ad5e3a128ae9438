/*
 * Shows one video full-size on a black, horizontally centered background, and leaves out the
 * banner and the title. createContentView builds the video player and stores it, so it must run
 * (through addContentView) before any updateData call uses it. When preparation finishes,
 * requestData chooses the source by the screen's data behavior: the parent's context values, a
 * request through the base class, or nothing. The URL and title come from the view's video control
 * and its first text control.
 */
package com.torbera.NY511.ui.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.ScreenHostControl;

public class VideoViewContainer extends BaseView
{
    private PyxisVideoView videoView;

    public VideoViewContainer(BaseActivity activity, Screen screenConfig,
            int initialViewID, ScreenHostControl screenHost)
    {
        super(activity, screenConfig, initialViewID, screenHost);
        setUpContainer();
    }

    @Override
    public synchronized void dispose()
    {
        this.isDisposed = true;

        this.videoView = null;

        super.dispose();
    }

    private void setUpContainer()
    {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected synchronized void addContentView()
    {
        RelativeLayout.LayoutParams params = generateContentParams();
        // createContentView ignores its argument, so null is passed.
        IContentView contentView = createContentView(null);
        View content = contentView.getContentView();
        addView(content, params);
    }

    @Override
    protected IContentView createContentView(ViewConfig viewData)
    {
        videoView = new PyxisVideoView(activity);
        IContentView contentView = new ContentViewWrapper(videoView);
        return contentView;
    }

    /**
     * Shows the video described by the first row of the given table.
     * 
     * @param currentDataTable
     *            - DataTable: the data to process and display.
     */
    @Override
    public void updateData(DataTable currentDataTable)
    {
        if (currentDataTable != null)
        {
            // Only the first row is used; any other rows are ignored.
            DataTableRow dataRow = currentDataTable.getRow(0);
            updateData(dataRow);
        }
    }

    public void updateData(IContextValues contextValues)
    {
        String videoURL = null;
        String videoTitle = null;
        if (contextValues != null)
        {
            ViewConfig viewConfig = getCurrentViewConfig();
            Control videoControl = viewConfig.getVideoControlConfig();
            if (videoControl != null)
            {
                // Each value starts from the control's upload default and is replaced by the row's
                // value for that control name only if that value is non-empty; a default of A with
                // a row value of B gives B, while an empty row value keeps A.
                videoURL = videoControl.getUploadDefault();
                String videoURLValue = contextValues.getValue(videoControl
                        .getControlName());
                if (videoURLValue != null && !videoURLValue.equals(""))
                    videoURL = videoURLValue;
            }
            // The title is optional; without a text control it stays null and is passed on as
            // null.
            Control textControl = viewConfig.getFirstTextControlConfig();
            if (textControl != null)
            {
                videoTitle = textControl.getUploadDefault();
                String videoTitleValue = contextValues.getValue(textControl
                        .getControlName());
                if (videoTitleValue != null && !videoTitleValue.equals(""))
                    videoTitle = videoTitleValue;
            }
        }

        // Without a URL (no context values, no video control, or no default) the player is left
        // unchanged.
        if (videoURL != null)
            videoView.setUrl(videoURL, videoTitle);
    }

    @Override
    public void onPrepareFinish()
    {
        requestData(false);
    }

    @Override
    public void requestData(boolean forceRequest)
    {
        hideRefreshAfterSnapshot();
        switch (getScreenConfig().getDataBehavior())
        {
        // Any other behavior calls the row overload with null, which yields no URL and so leaves
        // the player untouched.
        default:
            updateData((IDataTableRow) null);
            break;
        case PREFILL:
            updateData(activity.getParentContextValues());
            break;
        case SERVER:
        case SHARE_VIEW_DATA:
            // Server and shared-view behaviors go through the base class request.
            super.requestData(forceRequest);
            break;
        }
    }

    @Override
    protected RelativeLayout.LayoutParams generateContentParams()
    {
        return new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
    }

    @Override
    protected void addBannerView()
    {
        // skip banner for this view
    }

    @Override
    protected void addTitleView()
    {
        // skip title for this view
    }

    @Override
    public View getFocusChild()
    {
        // Focus goes to the player, and this returns null after dispose.
        return videoView;
    }
}
