/*
 * Both shadows are empty: they define no @Implementation methods, so every call reaches the
 * framework classes themselves.
 */
package com.evnorex.smartbaby;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadow of TabHost keeps the tabs in a list and adds each tab's indicator to
 * the host itself, over its content, not to the TabWidget. These empty shadows take its place
 * (robolectric.properties), so the framework's TabHost and TabSpec run as on a phone.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

	/**
	 * TabSpec needs a shadow of its own; it is nested here so that one class holds both.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
