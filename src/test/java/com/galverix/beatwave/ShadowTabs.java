package com.galverix.beatwave;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric's TabHost shadows add no tabs to the TabWidget and find none in a dialog,
 * so these empty shadows let Android's own tab code run.
 */
public class ShadowTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/**
	 * Empty as well, so TabSpec keeps its real behaviour.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
