package com.torbera.NY511.cache;

import java.io.Serializable;

/**
 * This class can optionally be used to wrap cache items to keep track of when the
 * item was created and last touched while it has resided in cache.
 */
public class AccessInfoCacheItem<E> implements Cacheable, Serializable {
	private static final long serialVersionUID = -3166021039832266149L;
	private E myObject;
	private long myCreationTime;
	private long lastModifiedTime;
	/**
	 * Creation and last-modified times start from the same timestamp.
	 */
	public AccessInfoCacheItem(final E obj) {
		lastModifiedTime = myCreationTime = System.currentTimeMillis();
		myObject = obj;
	}
	public long getModifiedTime()
	{
		return lastModifiedTime;
	}
	@Override
	public String getCacheKey() {
		// The key falls back from the wrapped object's cache key, to its hash code, to this
		// wrapper's hash code when nothing is wrapped.
		return myObject == null ? Integer.toString(hashCode()) : (myObject instanceof Cacheable ? ((Cacheable)myObject).getCacheKey() : Integer.toString(myObject.hashCode()));
	}
	public void touch()
	{
		lastModifiedTime = System.currentTimeMillis();	
	}
	public long getCreationTime() {
		return myCreationTime;
	}
	public void setAccessCount(final int accessCount) {
		this.lastModifiedTime = accessCount;
	}
	public void setCreationTime(final long creationTime) {
		this.myCreationTime = creationTime;
	}
	
	public E getObject() {
		return myObject;
	}
	public void setObject(E myObject) {
		this.myObject = myObject;
	}
}
