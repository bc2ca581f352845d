/*
 * Static helpers that read the app's manifest theme and label.
 */
package com.dev.app.meryam.fariss;

import android.content.Context;

/**
 * What the screens show of the app itself: its default theme and its name.
 */
final class AppInfo {
	private AppInfo() {
	}

	/** The theme resource the manifest gives the application. */
	static int getDefaultTheme(Context context) {
		// 0 when the manifest gives the application no theme.
		return context.getApplicationInfo().theme;
	}

	/** The application's label; it is the same in every theme. */
	static String getAppName(Context context, int theme) {
		// The theme argument is unused; loadLabel falls back to the package name when no label is
		// set.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
