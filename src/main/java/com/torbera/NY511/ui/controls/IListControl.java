package com.torbera.NY511.ui.controls;

/**
 * Interface to aid in the setting of the value host's selected value through the
 * List field
 *
 */
public interface IListControl {

	/**
	 * Sets the value of the host field
	 * @param value The value to set the field to
	 */
	public void setValue(String value, boolean selectListItem);
	
}
