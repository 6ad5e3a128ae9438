package com.torbera.NY511.cache;

/*
 * Interface for a persistable cache
 */
public interface IPersistableCache<E extends Cacheable> extends ICache<E> {
	/**
	 * Both shown implementations leave this empty.
	 */
	public void persist();
}
