/*
 * Gives CacheBase an in-memory ConcurrentHashMap store whose initial capacity is the max size. The
 * shorter constructors default to a max size of 100, a max age of 1 and no auto refresh.
 */
package com.torbera.NY511.cache;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/*
 * In-memory cache backed by a ConcurrentHashMap
 */
public class ThreadSafeCache<E extends Cacheable> extends CacheBase<E>
		implements Serializable {
	private static final long serialVersionUID = 5188868822806073997L;
	/**
	 * HybridPersistentCache reuses these constants for its own in-memory map.
	 */
	public static final int INIT_CONCURRENT_LEVEL = 4;
	public static final float INIT_LOAD_FACTOR = 0.75f;

	public ThreadSafeCache(String cacheCategory) {
		super(cacheCategory, 100, 1, false);
		Initialize();
	}

	public ThreadSafeCache(String cacheCategory, int maxSize) {
		super(cacheCategory, maxSize, 1, false);
		Initialize();
	}

	public ThreadSafeCache(String cacheCategory, int maxSize, int maxAge,
			boolean isAutoRefresh) {
		super(cacheCategory, maxSize, maxAge, isAutoRefresh);
		Initialize();
	}

	private void Initialize() {
		this.myStore = new ConcurrentHashMap<String, AccessInfoCacheItem<E>>(
				myMaxSize, INIT_LOAD_FACTOR, INIT_CONCURRENT_LEVEL);
	}

}
