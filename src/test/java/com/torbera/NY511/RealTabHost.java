/*
 * Empty shadows bound to TabHost and TabSpec: having no methods, they take the place of
 * Robolectric's defaults so the framework's own code runs.
 */
package com.torbera.NY511;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Lets Android's own TabHost and TabSpec run under Robolectric. Robolectric's default shadows of
 * them keep the tabs in a list of their own (indicators added to the host itself, content never
 * shown), so the app's view selectors and nav bar, which are TabHosts, would not work as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
