/*
 * Stores config objects in a Hashtable keyed by each object's own ID, filling in the storage hooks
 * of ConfigCollection. CreateNewCollection must run before size, put or iterator, because the
 * table is only created there, while getItem and toString tolerate a table that does not exist
 * yet. The inner iterator walks the key set and fetches each value by key, and it refuses removal.
 */
package com.torbera.NY511.configobjects;

import java.util.Hashtable;
import java.util.Iterator;

public class HashConfigCollection<T extends ConfigBase> extends ConfigCollection<T> {
	Hashtable<Integer, T>	configObjects;

	public HashConfigCollection(Integer primaryID, String primaryKey, Class<T> configType) {
		super(primaryID, primaryKey, configType);
	}

	@Override
	public void CreateNewCollection(int propertyCount) {
		// propertyCount only sets the initial capacity, and calling this again discards every item
		// already stored.
		configObjects = new Hashtable<Integer, T>(propertyCount);
	}

	@Override
	public int size() {
		return configObjects.size();
	}

	@Override
	public T getItem(int ID) {
		T retVal = null;
		if (configObjects != null) {
			// Gives null both when the table is not created yet and when no object has this ID.
			retVal = configObjects.get(new Integer(ID));
		}
		return retVal;
	}

	@Override
	public void put(T configObject) {
		if (configObject != null) {
			// An object whose ID is already present replaces the earlier one, and null objects are
			// silently skipped.
			configObjects.put(configObject.getID(), configObject);
		}
	}

	public String toString() {
		return ((configObjects != null) ? configObjects.toString() : "");
	}

	public ConfigIterator iterator() {
		return new HashConfigIterator();
	}

	private class HashConfigIterator extends ConfigIterator {
		Iterator<Integer> configKeyIterator;

		private HashConfigIterator() {
			// The key set iterator is fail-fast, so a put during iteration makes the next call
			// throw ConcurrentModificationException.
			configKeyIterator = configObjects.keySet().iterator();
		}

		@Override
		public boolean hasNext() {
			return configKeyIterator.hasNext();
		}

		@Override
		public T next() {
			Integer key = configKeyIterator.next();
			return configObjects.get(key);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
