/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.torbera.NY511.ui.activity;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.torbera.NY511.ui.activity.permission.C2D_MESSAGE";
	}
}
