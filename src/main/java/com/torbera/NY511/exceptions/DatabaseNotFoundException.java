/*
 * Checked exception with only the default constructor and no added state.
 */
package com.torbera.NY511.exceptions;

public class DatabaseNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
}
