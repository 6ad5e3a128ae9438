/*
 * A plain mutable holder: both fields start null with the empty constructor and can be changed at
 * any time, and toString returns null when no name has been set.
 */
package com.torbera.NY511.common;

/**
 * A changeable name and value. toString gives the name, which is what an ArrayAdapter of pairs
 * shows.
 */
public class NameValuePair {
	private String name;
	private String value;

	public NameValuePair() {
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
