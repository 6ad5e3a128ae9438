package com.torbera.NY511.ui.activity;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
