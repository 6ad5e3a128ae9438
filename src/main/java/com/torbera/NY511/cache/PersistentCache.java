package com.torbera.NY511.cache;

import com.torbera.NY511.util.PyxisLog;

/*
 * Cache to persist objects to disk
 */
public class PersistentCache<E extends Cacheable> extends
		CacheBase<E>implements IPersistableCache<E> {
	private static final long serialVersionUID = -3921390614487037946L;
	
	private boolean isEncrypted;

	/*
	 * Constructor without encryption
	 */
	public PersistentCache(String cacheCategory, int maxSize, int maxAge,
			boolean isAutoRefresh) {
		super(cacheCategory, maxSize, maxAge, isAutoRefresh);
		Initialize(false);
	}

	/*
	 * Constructor with option for encryption
	 */
	public PersistentCache(String cacheCategory, int maxSize, int maxAge,
			boolean isAutoRefresh, boolean isEncrypted) {
		super(cacheCategory, maxSize, maxAge, isAutoRefresh);
		Initialize(isEncrypted);
	}

	private void Initialize(boolean isEncrypted) {
		// The store is a directory named after the category, so two caches with the same category
		// share files.
		this.myStore = new FileSystemCacheMap<String, AccessInfoCacheItem<E>>(
				myCat, isEncrypted);
		this.isEncrypted = isEncrypted;
	}

	// Find the modification time of the file associated with the key,
	// or return 0 if the cache entry doesn't exist
	@Override
	protected long getModificationTime(String Key) {
		// ACIs write back last modified in put()
		long modificationTime = 0;
		// FileSystemCacheMap.put keeps the file time equal to the item's modified time. The result
		// is 0 when the file is missing or the store is not file-backed.
		if (myStore instanceof FileSystemCacheMap<?, ?>) {
			modificationTime = ((FileSystemCacheMap<?, ?>) myStore)
					.getModificationTime(Key);
		} else {
			PyxisLog.e("Pyxis",
					"Error, persistant map needs to use a cache based on FS");
		}
		return modificationTime;
	}

	@Override
	public void persist() {

	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	@Override
	public void removeNoGet(String id) {
		// Deletes the file without decoding it. The fallback remove reads the value first.
		if (myStore instanceof FileSystemCacheMap<?, ?>) {
			((FileSystemCacheMap<?, ?>) myStore).removeNoGet(id);
		} else {
			PyxisLog.e("Pyxis",
					"Error, persistant map needs to use a cache based on FS");
			remove(id);
		}
	}

}
