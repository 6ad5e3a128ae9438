/*
 * Wraps a plain Android View as an IContentView, carrying a DataTable and a data-requested flag
 * beside it. After dispose, getHeight and getWidth throw NullPointerException because contentView
 * is null.
 */
package com.torbera.NY511.ui.views;

import android.view.View;

import com.torbera.NY511.datatable.DataTable;

import java.util.ArrayList;

public class ContentViewWrapper implements IContentView {
	
	protected View contentView;
	protected boolean isDisposed=false;
	protected DataTable dataTable;
	private boolean dataRequested;
	
	public ContentViewWrapper(View _contentView)
	{
		contentView=_contentView;
		dataRequested=false;
	}
	
	/**
	 * The flag is set first; afterwards getContentView and getTable return null.
	 */
	public synchronized void dispose()
	{
		isDisposed=true;
		contentView=null;
		dataTable=null;
	}
	public synchronized boolean isDisposed()
	{
		return isDisposed;
	}
	

	public synchronized void resetAllAsyncImageControls() {

	}

	public View getContentView() {
		return contentView;
	}

	public DataTable getTable() {
		return dataTable;
	}
	
	public void setDataTable(DataTable dt) {
		this.dataTable = dt;
	}

	
	public int getHeight() {
		return contentView.getHeight();
	}

	public int getWidth() {
		return contentView.getWidth();
	}

	public boolean isGraphView() {
		return false;
	}

	public boolean isDataRequested() {
		return dataRequested;
	}

	public void setDataRequested(boolean _dataRequested) {
		this.dataRequested = _dataRequested;		
	}

	public ArrayList<DummyRelativeLayout> getTitleOverlays() {
		// Returns null unless the wrapped view is a BaseView, including after dispose, since null
		// fails instanceof.
		return (contentView instanceof BaseView) ? (((BaseView)contentView).getTitleOverlays()) : null;
	}
	public void onDisplayChanged() {
		
	}
}
