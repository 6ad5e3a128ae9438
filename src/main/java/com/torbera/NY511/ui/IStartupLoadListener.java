/*
 * Callback pair that marks the start and end of a startup load.
 */
package com.torbera.NY511.ui;

public interface IStartupLoadListener 
{
	public void onStartupLoadBegin();
	public void onStartupLoadEnd();
}
