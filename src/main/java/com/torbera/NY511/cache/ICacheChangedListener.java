package com.torbera.NY511.cache;

/*
 * Listener to report when cache is changed.
 */
public interface ICacheChangedListener {
    /**
     * HybridPersistentCache calls this when its in-memory item count changes.
     */
    public void onCacheChanged();
}
