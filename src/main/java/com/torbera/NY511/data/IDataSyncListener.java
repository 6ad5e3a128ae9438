/*
 * Callback for code waiting on a data sync, told whether the finished sync changed data.
 */
package com.torbera.NY511.data;

public interface IDataSyncListener
{
	/**
	 * Called when a data sync request has been completed
	 * @param newDataAvailable whether the sync reported changed data
	 */
	public void onDataSyncEnded(boolean newDataAvailable);
}
