/*
 * Callback with no arguments signalling that the upload cache changed.
 */
package com.torbera.NY511.communications;

public interface IUploadCacheListener {
    public void onUploadCacheChanged();
}
