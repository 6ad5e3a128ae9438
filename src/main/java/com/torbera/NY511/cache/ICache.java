package com.torbera.NY511.cache;

import java.util.Set;
import java.util.Vector;

/*
 * Interface for a Pyxis cache
 * This may run out of date as actual implementations diverge, though it should provide a framework of the 
 * minimum qualifications of a cache
 */
public interface ICache<E extends Cacheable> extends Cacheable {
	boolean contains(String id);

	E get(String id);

	Vector<E> getAll();

	Set<String> getKeySet();

	E put(E toAdd);

	E remove(String id);

	void removeAll();

	/**
	 * Drops an entry without reading it back, unlike remove, which returns the value.
	 */
	void removeNoGet(String id);

	Vector<E> deleteOlderThan(long comparisonVal);

	void setRefresh(boolean refreshOnBoot);

	void setMaxAge(int maxAge);

	int getMaxAge();

	void setMaxSize(int maxSize);

	int getMaxSize();

	boolean isRefresh();

	int size();
	
	String getCacheCategory();

	@Override
	String toString();
}
