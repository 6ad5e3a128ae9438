/*
 * Wraps a GraphImageView as a content view, marks it as a graph, and passes the data-requested
 * flag straight through to that graph.
 */
package com.torbera.NY511.ui.views;

public class ImageContentViewWrapper extends ContentViewWrapper 
{
	protected GraphImageView mGraphContentView = null;
	
	public ImageContentViewWrapper(GraphImageView contentView)
	{
		super(contentView);
		
		mGraphContentView = contentView;
	}
	
	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		
		// Disposing the graph removes its global layout listener and drops its parent list view
		// reference.
		if (mGraphContentView != null)
		{
			mGraphContentView.dispose();
		}
		
		mGraphContentView = null;
		
		super.dispose();
	}
	
	@Override
	public boolean isGraphView()
	{
		return true;
	}
	
	@Override
	public boolean isDataRequested()
	{
		return mGraphContentView.isDataRequested();
	}
	
	@Override
	public void setDataRequested(boolean dataRequested)
	{
		mGraphContentView.setDataRequested(dataRequested);
	}
}
