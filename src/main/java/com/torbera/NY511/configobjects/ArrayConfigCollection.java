/*
 * Keeps configuration objects in an ArrayList in insertion order, with a SparseIntArray mapping
 * each object's ID to its list position, so lookup by ID or by position needs no scan.
 * CreateNewCollection must run before put; until then the list is null, put drops objects and size
 * reports 0.
 */
package com.torbera.NY511.configobjects;

import android.util.SparseIntArray;

import java.util.ArrayList;

public class ArrayConfigCollection<T extends ConfigBase> extends ConfigCollection<T>
{
	private ArrayList<T> configObjects;
	private SparseIntArray idToIndex;

	public ArrayConfigCollection(Integer intPrimaryID, String strPrimaryKey, Class<T> configType)
	{
		super(intPrimaryID, strPrimaryKey, configType);
	}

	public ArrayConfigCollection(Integer intPrimaryID, String strPrimaryKey, Class<T> configType, String orderByExpression)
	{
		super(intPrimaryID, strPrimaryKey, configType, orderByExpression);
	}

	@Override
	public void CreateNewCollection(int initialSize)
	{
		this.configObjects = new ArrayList<T>(initialSize);
		this.idToIndex = new SparseIntArray(initialSize);
	}

	@Override
	public int size()
	{
		return (configObjects == null) ? 0 : configObjects.size();
	}

	@Override
	public T getItem(int configID)
	{
		T retVal = null;
		if (configObjects != null)
		{
			// An unknown ID gets the -1 default, so getItem returns null instead of failing.
			int index = this.idToIndex.get(configID, -1);
			if (index > -1)
			{
				retVal = this.configObjects.get(index);
			}
		}
		return retVal;
	}

	public T getItemAt(int index)
	{
		T retVal = null;
		if (this.configObjects != null && index >= 0 && index < this.configObjects.size())
		{
			retVal = this.configObjects.get(index);
		}
		return retVal;
	}

	@Override
	public void put(T configObject)
	{
		if (this.configObjects != null)
		{
			// The new index is the size before adding; with a duplicate ID both objects stay in
			// the list, but the map points to the later one.
			int index = configObjects.size();
			this.configObjects.add(configObject);
			this.idToIndex.put(configObject.getID(), index);
		}
	}

	@Override
	public String toString()
	{
		return (configObjects != null) ? configObjects.toString() : "";
	}

	@Override
	public ConfigIterator iterator()
	{
		return new ArrayConfigIterator();
	}

	private class ArrayConfigIterator extends ConfigIterator
	{
		@Override
		public boolean hasNext()
		{
			// Reads the live list, so objects put during iteration are also visited.
			return (configObjects != null && nextIndex <= (configObjects.size() - 1)) ? true : false;
		}

		@Override
		public T next()
		{
			return configObjects.get(nextIndex++);
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
