package com.torbera.NY511.ui.views;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.GNBActivity;

/**
 * Image view whose layout callback asks its parent ListGridView for graph data sized to the
 * parent's measured size.
 */
public class GraphImageView extends ImageView implements ViewTreeObserver.OnGlobalLayoutListener 
{
	protected ListGridView mParentView = null;
	
	protected int mLastGraphRequestedHeight = 0;
	protected int mLastGraphRequestedWidth = 0;
	
	/**
	 * Whether data has been requested for this graph
	 */
	protected boolean mDataRequested = false;
	protected boolean isDisposed = false;

	public GraphImageView(Context context, ListGridView parentView) 
	{
		super(context);
		
		mParentView = parentView;
	}
	
	public synchronized void dispose()
	{
		isDisposed = true;
		// The layout listener is removed before the parent reference is cleared, so later
		// callbacks cannot reach the parent.
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
		mParentView = null;
	}
	
	public synchronized boolean isDisposed()
	{
		return isDisposed;
	}
	
	public boolean isDataRequested()
	{
		return mDataRequested;
	}
	
	/**
	 * @param dataRequested boolean, if the data was requested
	 */
	public void setDataRequested(boolean dataRequested)
	{
		mDataRequested = dataRequested;
	}
	
	/**
	 * Add a global layout listener so that we get the size once layout is complete
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		//just to be certain
		ViewTreeObserver vto = getViewTreeObserver();
		// Removing before adding keeps the listener from being registered twice when the view is
		// reattached.
		vto.removeGlobalOnLayoutListener(this);
		vto.addOnGlobalLayoutListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();		
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	@Override
	public void onGlobalLayout()
	{		
		//if the current content of the parent view is this view
		if (mParentView.getCurrentContentView().getContentView() == this)
		{
			// Only the parent's current content reacts. The request runs only when the parent's
			// measured size differs from the last recorded size.
			mParentView.measureComplete = true;

			//figure out if the width and height have changed
			int currentViewHeight = mParentView.getMeasuredHeight();
			int currentViewWidth = mParentView.getMeasuredWidth();
			
			if (currentViewHeight != mLastGraphRequestedHeight || currentViewWidth != mLastGraphRequestedWidth)
			{
				// The size is recorded even when the request below is skipped, so the same size is
				// never requested again.
				mLastGraphRequestedHeight = currentViewHeight;
				mLastGraphRequestedWidth = currentViewWidth;
				
				boolean showGNB = ScreenFlowManager.getInstance().shouldShowGNB();
				GNBActivity act = ScreenFlowManager.getInstance().getGNBActivity();
				
				// With no GNB activity, it is treated as rotated and the request proceeds.
				boolean gnbRotated = true;
				
				if (act != null)
				{
					gnbRotated = act.isGNBRotated();
				}
					
				if (!showGNB || gnbRotated)
				{
					// The flag is reset before requesting so the new request counts as
					// outstanding.
					setDataRequested(false);
					mParentView.requestData(false);
				}
			}
		}
	}
}
