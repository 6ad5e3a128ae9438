package com.torbera.NY511.cache;

import java.io.Serializable;

/**
 * This class is a contract that defines a class which wants to be Cacheable
 */
public interface Cacheable extends Serializable {

	/**
	 * Returns a key value unique to a class's Cacheable instance
	 * 
	 * @return A key value for a class's Cacheable instance
	 */
	public String getCacheKey();
}
