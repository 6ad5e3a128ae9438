package com.torbera.NY511.cache;

import com.torbera.NY511.util.PyxisLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Cache to hybridize between in memory and persistant caches
 * Items in cache need to be serializable to be able to be persisted to disk when needed
 */
public class HybridPersistentCache<E extends Cacheable> extends
		CacheBase<E>implements IPersistableCache<E> {
	private static final long serialVersionUID = 445929923786623238L;

	private int myMemorySize;// num of items to keep in memory (in myStore),
								// others can be flushed to disk (but still kept
								// in myPersistedStore)
	private PersistentCache<E> myPersistentCache;
	/**
	 * This is the same map object as myPersistentCache.myStore, so removing from it deletes the
	 * file on disk.
	 */
	private Map<String, AccessInfoCacheItem<E>> myPersistedStore;

	/*
	 * Constructors, specify how many items to store in cache, and how many are
	 * held in memory (defaults to maxSize). Other args as for CacheBase.
	 */
	public HybridPersistentCache(String cacheCategory, int maxSize,
			int maxAge, boolean isAutoRefresh) {
		super(cacheCategory, maxSize, maxAge, isAutoRefresh);
		// With no memory size given, all maxSize items may stay in memory.
		Initialize(maxSize, false);
	}

	public HybridPersistentCache(String cacheCategory, int maxSize,
			int memorySize, int maxAge, boolean isAutoRefresh) {
		super(cacheCategory, maxSize, maxAge, isAutoRefresh);
		Initialize(memorySize, false);
	}

	public HybridPersistentCache(String cacheCategory, int maxSize,
			int memorySize, // num of items to nominally store in memory
			int maxAge, boolean isAutoRefresh, boolean encrypt) {
		super(cacheCategory, maxSize, maxAge, isAutoRefresh);
		Initialize(memorySize, encrypt);
	}

	private void Initialize(int memorySize,
							boolean encrypt) {
		// The disk cache shares this cache's category, so its files live in a directory named
		// after the category.
		myPersistentCache = new PersistentCache<E>(myCat, myMaxSize, myMaxAge,
				isRefresh, encrypt);
		myPersistedStore = myPersistentCache.myStore;
		myStore = new ConcurrentHashMap<String, AccessInfoCacheItem<E>>(
				memorySize, ThreadSafeCache.INIT_LOAD_FACTOR,
				ThreadSafeCache.INIT_CONCURRENT_LEVEL);
		myMemorySize = memorySize;
	}

	@Override
	public boolean contains(String id) {
		// The in-memory store is checked first, and the disk only on a miss.
		return super.contains(id) || myPersistentCache.contains(id);
	}

	@Override
	public synchronized E get(String id) {
		AccessInfoCacheItem<E> toAdd = null;
		// A memory hit returns at once, with no touch and no prune. A disk hit is touched and
		// copied into memory, which may push older items out of memory.
		int originalSize = myStore.size();
		if (myStore.containsKey(id)) {
			AccessInfoCacheItem<E> cacheItem = myStore.get(id);
			if (cacheItem != null) {
				return cacheItem.getObject();
			}
		}
		toAdd = myPersistedStore.get(id);
		if (toAdd != null) {
			toAdd.touch();
			this.myStore.put(id, toAdd);
			prune();
		}
		if (originalSize != myStore.size()) {
			onCacheChanged();
		}
		return toAdd == null ? null : toAdd.getObject();
	}

	@Override
	public Vector<E> getAll() {
		return super.getAll();
	}

	@Override
	public Set<String> getKeySet() {
		Set<String> memStrs = myStore.keySet();
		Set<String> fileStrs = myPersistedStore.keySet();
		Set<String> combined = new HashSet<String>(memStrs);
		combined.addAll(fileStrs);
		return combined;
	}

	@Override
	public synchronized E remove(String id) {
		E toReturn = myPersistentCache.remove(id);
		E inMemory = super.remove(id);
		if (toReturn == null) {
			toReturn = inMemory;
		}
		return toReturn;
	}

	@Override
	public synchronized void removeAll() {
		super.removeAll();
		myPersistentCache.removeAll();
	}

	@Override
	public synchronized void setMaxSize(int newSize) {
		PyxisLog.d("Pyxis", "Resizing Hybrid Cache, old size was: " + myMaxSize
				+ " on disk " + myMemorySize + " in memory");
		myMaxSize = newSize;
		// The memory size can shrink here but never grows. For example, maxSize 20 with memory
		// size 50 becomes 20 and stays 20 if maxSize is later raised.
		myMemorySize = Math.min(myMaxSize, myMemorySize);
		PyxisLog.d("Pyxis", "New size is: " + myMaxSize + " on disk "
				+ myMemorySize + " in memory");
		prune();
	}

	@Override
	public int size() {
		return getKeySet().size();
	}

	/*
	 * Ensures that this memory cache does not exceed its maximum size
	 * Oldest object discarded when full, based upon last accessTime
	 */
	@Override
	protected synchronized void prune() {
		// Evicting from memory only drops the in-memory copy. For example, memory size 10 with 13
		// in memory drops the 3 least recently accessed, and their files remain.
		int memItems = myStore.size();
		int diskItems;
		if (myMemorySize < memItems) {
			int numToGo = memItems - myMemorySize;
			String[] names = new String[memItems];
			names = myStore.keySet().toArray(names);
			String[] toGo = findOldestMembers(numToGo, names);
			for (int i = 0; i < toGo.length; i++) {
				// pop from memory cache, but store on disk for later retrieval
				myStore.remove(toGo[i]);
			}
		}

		diskItems = myPersistedStore.size();
		// Only here do items leave the disk, chosen as the oldest by the disk cache's access info.
		if (myMaxSize < diskItems) {
			int numToGo = diskItems - myMaxSize;
			String[] toRem = myPersistentCache.findOldestMembers(numToGo);
			for (int i = 0; i < toRem.length; i++) {
				myPersistedStore.remove(toRem[i]);
			}
		}
		// Listeners hear only about changes in the memory count; disk-only removals are silent.
		if (memItems != myStore.size()) {
			onCacheChanged();
		}
	}

	@Override
	public E put(E toAdd) {
		// write directly to persistance cache and
		// write back to memory for performance
		E toReturn = super.put(toAdd);
		myPersistentCache.put(toAdd);
		return toReturn;
	}

	@Override
	public void persist() {
		// do nothing--this is automatically persisted
	}

	@Override
	protected long getModificationTime(String Key) {
		// Memory entries use the base cache's time; others use the file time, which is 0 when no
		// file exists.
		if (myStore.containsKey(Key)) {
			return super.getModificationTime(Key);
		} else {
			return myPersistentCache.getModificationTime(Key);
		}
	}

}
