package com.torbera.NY511.cache;

import com.torbera.NY511.util.PyxisLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class is the base class of all cache stores.
 *
 * @param <E>
 *            The type of {@link Cacheable} items held in the store
 */
public abstract class CacheBase<E extends Cacheable> implements ICache<E>, Serializable {
	/**
	 * Serial version number of this class
	 */
	private static final long serialVersionUID = 7653309634532692193L;
	protected static final int DEFAULT_MAX = 100;
	// A map of all cache objects, keyed by the cache key.
	protected Map<String, AccessInfoCacheItem<E>> myStore;
	// A list of all cache change listeners.
	protected ArrayList<ICacheChangedListener> listeners = new ArrayList<ICacheChangedListener>(0);
	// The current category of the cache
	protected String myCat;
	// The maximun number of items that can be contained in the cache
	protected int myMaxSize;
	// The max age of items (in hours) that can be contained in the cache
	protected int myMaxAge;
	// If TRUE, all operations will perform a sucessfull get, if FALSE, no
	// gets will be performed during operations.
	protected boolean isRefresh;

	/**
	 * This constructor will create a base cache store with the given values
	 * 
	 * @param category
	 *            The cache category associated with the concrete data type of this cache
	 * @param maxSize
	 *            The size of the store based on number of items it can hold
	 * @param maxAge
	 *            The age of items in the store based on how long in hours they can live
	 * @param isRefresh
	 *            A flag specifying whether items removed for age are returned to the caller
	 */
	public CacheBase(String category, int maxSize, int maxAge, boolean isRefresh) {
		// The store map is not created here. A subclass must assign myStore before any other
		// method runs, since every operation below uses it.
		myCat = category;
		myMaxSize = maxSize;
		myMaxAge = maxAge;
		this.isRefresh = isRefresh;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#removeAll()
	 */
	@Override
	public void removeAll() {
		// Size is read before clearing, so listeners are told only when items were actually
		// removed. Clearing an empty cache fires nothing.
		boolean changed = myStore.size() > 0;
		myStore.clear();
		if (changed && myStore.size() < 1)
			onCacheChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#setMaxSize(int)
	 */
	@Override
	public void setMaxSize(int newMaxSize) {
		myMaxSize = newMaxSize;
		// Pruning at once applies a lower limit to existing items: 100 items with a new max of 60
		// removes the 40 oldest.
		prune();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#size()
	 */
	@Override
	public int size() {
		return myStore.size();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#contains(java.lang.String)
	 */
	@Override
	public boolean contains(String id) {
		return myStore.containsKey(id);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#getCacheKey()
	 */
	@Override
	public String getCacheKey() {
		return getCacheCategory();
	}

	/**
	 * Returns a set containing all the cache item keys
	 * @return The keys of all items in the cache
	 */
	@Override
	public Set<String> getKeySet() {
		return myStore.keySet();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#get(java.lang.String)
	 */
	@Override
	public E get(String id) {
		AccessInfoCacheItem<E> result = myStore.get(id);
		if (result != null)
			result.touch();
		return (result == null) ? null : result.getObject();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#getCacheCategory()
	 */
	@Override
	public String getCacheCategory() {
		return myCat;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#getMaxSize()
	 */
	@Override
	public int getMaxSize() {
		return myMaxSize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#put(com.torbera.NY511.cache.Cacheable)
	 */
	@Override
	public E put(E toAdd) {
		E result = putNoPrune(toAdd);
		prune();
		return result;
	}

	/**
	 * This method is used by child classes to add items to the the cache
	 * without 'pruning'. This is used by a child class when it wants to decide
	 * when to prune (eg if adding multiple records)
	 * 
	 * @param toAdd
	 *            A {@link Cacheable} item to add
	 * @return The item previously stored under the same key, or null
	 */
	protected E putNoPrune(E toAdd) {
		// A null item throws here. Items are keyed by their own getCacheKey, so two items with
		// equal keys replace each other.
		String key = toAdd.getCacheKey();
		E result = null;
		// Only a new key fires a change event. Replacing an existing entry keeps its wrapper,
		// touches it and notifies no listener.
		if (!myStore.containsKey(key)) {
			myStore.put(key, new AccessInfoCacheItem<E>(toAdd));
			onCacheChanged();
		} else {
			AccessInfoCacheItem<E> storedItem = myStore.get(key);

			// This is null only if the map holds a null value for this key. A fresh wrapper then
			// replaces it and no previous item is returned.
			if (storedItem != null) {
				result = storedItem.getObject();
				storedItem.setObject(toAdd);
				storedItem.touch();
			} else
				storedItem = new AccessInfoCacheItem<E>(toAdd);

			myStore.put(key, storedItem);
		}
		return result;
	}

	/**
	 * Prunes the size of the cache if it has grown to large. This can be
	 * overridden by subclasses to change the behavior
	 */
	@SuppressWarnings("unused")
	protected void prune() {
		synchronized (this) {
			int originalSize = myStore.size();
			// Removes exactly the overflow: 105 items with a max of 100 removes the 5 with the
			// smallest modified times. Listeners get one event per prune, however many go.
			int toRemove = myStore.size() - myMaxSize;
			String[] targets;
			if (toRemove > 0) {
				targets = findOldestMembers(toRemove);
				for (int i = 0; i < targets.length; i++) {
					myStore.remove(targets[i]);
				}
			}
			if (originalSize != myStore.size())
				onCacheChanged();
		}
	}

	/**
	 * Returns an array of all the cache items keys
	 * @return The keys of all items in the cache
	 */
	protected synchronized String[] getKeys() {
		Set<String> keys = getKeySet();
		int currentSize = 0;
		if (keys != null)
			currentSize = keys.size();
		// The keys are copied into an array so callers can remove entries from the store while
		// walking the result.
		String[] keysToConsider = new String[currentSize];
		Iterator<String> it = keys.iterator();
		for (int pos = 0; it.hasNext() && pos < currentSize; pos++) {
			keysToConsider[pos] = it.next();
		}
		return keysToConsider;
	}

	/**
	 * Returns the last modified time of a given array of key items
	 * @param keys
	 *            The keys of the items to look up
	 * @return The modified times, in the order of the keys
	 */
	protected long[] getModificationTimes(String[] keys) {
		long[] myTimes = new long[keys.length];
		for (int i = 0, size = myTimes.length; i < size; i++) {
			myTimes[i] = getModificationTime(keys[i]);
		}
		return myTimes;
	}

	/**
	 * Returns the last modified time of a given key item
	 * @param key
	 *            The key of the item to look up
	 * @return The modified time, or 0 if the item is not found
	 */
	protected long getModificationTime(String key) {
		// Null keys and keys no longer in the store report 0, which ranks them as oldest.
		long modifiedTime = 0;
		if (key != null) {
			AccessInfoCacheItem<E> myItem = myStore.get(key);
			if (myItem != null)
				modifiedTime = myItem.getModifiedTime();
		}
		return modifiedTime;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#deleteOlderThan(long)
	 */
	@Override
	public synchronized Vector<E> deleteOlderThan(long minAge) {
		E toDelete;
		// Keys and times are captured first, so removals inside the loop leave the arrays fixed.
		// minAge is a cut-off time compared strictly, so an item modified exactly at minAge is
		// kept.
		String[] keys = getKeys();
		long[] times = getModificationTimes(keys);
		Vector<E> deleted = new Vector<E>();
		for (int count = 0; count < times.length; count++) {
			if (times[count] < minAge) { // too old
				// With refresh on, removed items are returned so the caller can re-request them.
				// Otherwise the result is always empty. Each removal fires its own change event.
				if (isRefresh) {
					toDelete = remove(keys[count]);
					if (toDelete != null) { // if valid object removed
						deleted.add(toDelete);
					}
				} else {
					removeNoGet(keys[count]);
				}
			}
		}
		return deleted;
	}

	/**
	 * Returns an array of strings containing the key codes of the oldest item
	 * in the cache at call time
	 * 
	 * @param numTargets
	 *            The number of key codes to return
	 * @return An array of string containing the oldest keys in the cache at
	 *         call time
	 */
	public synchronized String[] findOldestMembers(int numTargets) {
		return findOldestMembers(numTargets, getKeys());
	}

	/**
	 * Returns an array of strings that are the oldest items from a list of
	 * provided keys
	 * 
	 * @param numTargets The number of key codes to return
	 * @param keys The keys to choose from
	 * @return An array of string containing the oldest keys specified from the
	 *         list of provided keys
	 */
	public synchronized String[] findOldestMembers(int numTargets, String[] keys) {
		// The given keys array is modified, because each chosen key is nulled in it. At most
		// keys.length keys are returned, oldest first, by one full scan per target.
		if (numTargets <= 0)
			return new String[0];
		long[] times = getModificationTimes(keys);
		String[] toReturn;
		int numToGet = Math.min(numTargets, keys.length);
		toReturn = new String[numToGet];
		for (int toGet = 0; toGet < numToGet; toGet++) {
			toReturn[toGet] = findAndNullOldest(keys, times);
		}
		return toReturn;
	}

	/**
	 * Returns an array of strings containing the keys values of the newest in
	 * the cache at call time
	 * 
	 * @param numTargets
	 *            The number of keys to return
	 * @return An array of string containing the newest keys in the cache at
	 *         call time
	 */

	public synchronized String[] findNewestMembers(int numTargets) {
		if (numTargets <= 0)
			return new String[0];
		String[] keys = getKeys();
		long[] times = getModificationTimes(keys);
		String[] toReturn;
		int numToGet = Math.min(numTargets, keys.length);
		toReturn = new String[numToGet];
		for (int toGet = 0; toGet < numToGet; toGet++) {
			toReturn[toGet] = findAndNullNewest(keys, times);
		}
		return toReturn;
	}

	/**
	 * Finds the newest remaining key, nulls it out in the given array and
	 * returns it
	 * 
	 * @param keys
	 *            Key values to search through to find the newest one
	 * @param times
	 *            The modified times of the item key values provided
	 * @return The newest key among the remaining ones
	 */
	private static String findAndNullNewest(String[] keys, long[] times) {
		long newest = -1;
		int newestIndex = -1;

		// -1 marks that nothing is chosen yet. Nulled slots are skipped, and on equal times the
		// lowest index wins.
		for (int key = 0; key < keys.length; key++) {
			if (keys[key] == null)
				continue;
			if (times[key] > newest || newest == -1) {
				newestIndex = key;
				newest = times[newestIndex];
			}
		}
		if (newestIndex < 0 || newestIndex > keys.length) {
			PyxisLog.e("Pyxis", "Error finding oldest entry, bad entry found");
			newestIndex = 0; // to prevent runtime error
			newest = times[0];
		}
		String toReturn = keys[newestIndex];
		keys[newestIndex] = null;
		return toReturn;
	}

	/**
	 * Finds the oldest remaining key, nulls it out in the given array and
	 * returns it
	 * 
	 * @param keys
	 *            Key values to search through to find the oldest one
	 * @param times
	 *            The modified times of the item key values provided
	 * @return The oldest key among the remaining ones
	 */
	private static String findAndNullOldest(String[] keys, long[] times) {
		long oldest = -1;
		int oldestIndex = -1;

		// keys and times are parallel arrays. -1 marks that nothing is chosen yet. Nulled slots
		// are skipped, so repeated calls return successive keys. On equal times the lowest index
		// wins.
		for (int key = 0; key < keys.length; key++) {
			if (keys[key] == null)
				continue;
			if (times[key] < oldest || oldest == -1) {
				oldestIndex = key;
				oldest = times[oldestIndex];
			}
		}
		if (oldestIndex < 0 || oldestIndex > keys.length) {
			PyxisLog.e("Pyxis", "Error finding oldest entry, bad entry found");
			oldestIndex = 0; // to prevent runtime error
			oldest = times[0];
		}
		String toReturn = keys[oldestIndex];
		keys[oldestIndex] = null;
		return toReturn;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#remove(java.lang.String)
	 */
	@Override
	public E remove(String id) {
		AccessInfoCacheItem<E> result = myStore.remove(id);
		E object = null;
		// A missing id returns null without an event.
		if (result != null) {
			onCacheChanged();
			object = result.getObject();
		}
		return object;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torbera.NY511.cache.ICache#getAll()
	 */
	@Override
	public Vector<E> getAll() {
		Vector<E> myObjects = new Vector<E>(myStore.size());
		AccessInfoCacheItem<E> myObj;
		for (String s : myStore.keySet()) {
			myObj = myStore.get(s);
			if (myObj != null) {
				myObjects.add(myObj.getObject());
			}
		}
		return myObjects;
	}

	@Override
	public void removeNoGet(String id) {
		remove(id);
	}

	@Override
	public int getMaxAge() {
		return myMaxAge;
	}

	@Override
	public void setMaxAge(int myMaxAge) {
		this.myMaxAge = myMaxAge;
	}

	@Override
	public boolean isRefresh() {
		return isRefresh;
	}

	@Override
	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}

	/**
	 * Adds a change listener to listen for changes in the cache
	 * 
	 * @param listener
	 *            A {@link ICacheChangedListener}
	 */
	public void addChangeListener(ICacheChangedListener listener) {
		// Adding a listener twice has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Removes a change listener
	 * 
	 * @param listener
	 *            A {@link ICacheChangedListener}
	 */
	public void removeChangeListener(ICacheChangedListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * Clear all listeners
	 */
	public void clearChangeListeners() {
		listeners.clear();
	}

	/**
	 * Fired when the cache changes
	 */
	protected void onCacheChanged() {
		// Listeners run synchronously on the thread that changed the cache, in registration order.
		// The size is re-read each pass, so a listener added during a callback is also called.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onCacheChanged();
		}
	}

}
