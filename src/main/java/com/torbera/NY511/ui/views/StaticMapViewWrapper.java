/*
 * Wraps a PyxisStaticMapView as content and keeps a typed reference so map-only calls (data change
 * notice, visibility, adapter lookup) can be forwarded; after dispose clears it, they do nothing
 * or return null. It reports no graph view and no data request.
 */
package com.torbera.NY511.ui.views;

import com.torbera.NY511.adapter.DataTableAdapter;

public class StaticMapViewWrapper extends ContentViewWrapper
{
    protected PyxisStaticMapView mStaticMapView = null;
    
    public StaticMapViewWrapper( PyxisStaticMapView contentView)
    {
        super(contentView);
        mStaticMapView = contentView;
    }
    
    @Override
    public synchronized void dispose()
    {
        isDisposed = true;
        
        if (mStaticMapView != null) {
        	mStaticMapView.dispose();
        }
       	// Cleared before the base dispose runs, so forwarding calls made after disposal become
       	// no-ops.
       	mStaticMapView = null;
        
        super.dispose();
    }

    @Override
    public boolean isGraphView()
    {
        return false;
    }
    
    @Override
    public boolean isDataRequested()
    {
        return false;
    }
    
    @Override
    public void setDataRequested(boolean dataRequested)
    {
        // n/a
    }
    
    public void notifyDataSetChanged()
    {
    	if (mStaticMapView != null)
    		mStaticMapView.notifyDataSetChanged();
    }
    
    public void setVisibility(int visible)
    {
    	if (mStaticMapView != null)
    		mStaticMapView.setVisibility(visible);
    }
    
    public DataTableAdapter getDataTableAdapter()
    {
    	return mStaticMapView != null ? mStaticMapView.getDataTableAdapter() : null;
    }
}
