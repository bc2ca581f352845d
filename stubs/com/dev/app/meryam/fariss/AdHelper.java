package com.dev.app.meryam.fariss;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screens call it where an ad
 * would load, and the ad container stays empty.
 */
final class AdHelper {
	private AdHelper() {
	}

	/** Leaves the content ad container empty. */
	static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Nothing to refresh without an ad service. */
	static void refresh() {
	}
}
