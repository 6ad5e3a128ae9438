/*
 * Declares a single method that returns a message string.
 */
package com.torbera.NY511.ui;

public interface UserFriendlyError {

	public abstract String getMessage();
}
