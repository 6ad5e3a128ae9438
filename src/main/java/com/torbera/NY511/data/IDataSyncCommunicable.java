/*
 * Extends the ICommunicable contract with two callbacks, one for when a data sync begins and one
 * for when it ends, neither carrying a payload.
 */
package com.torbera.NY511.data;

import com.torbera.NY511.communications.ICommunicable;

/**
 * DataSyncCommunicable adds some notifications around the data sync process.
 * Because the data sync is such a ubiquitous service required by most screens,
 * UI screens will want to indicate when syncing is occurring.
 */
public interface IDataSyncCommunicable extends ICommunicable {
	public void onDataSyncBegin();

	public void onDataSyncEnded();
}
