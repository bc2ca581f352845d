/*
 * getAttrColor and getAttrResourceId each read one attribute of the context's theme and recycle
 * the TypedArray at once. getTheme must be called first for a theme resource. It caches that
 * theme's primary and secondary text colours in a static map keyed by the resource id. getPrimary
 * and getTint read only that cache, so for a theme never passed to getTheme they return 0 or the
 * fallback.
 */
package com.dev.app.meryam.fariss;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;

/**
 * Reads colours and resources from the current theme and from the themes that attributes name.
 */
final class ThemeUtils {
	/** Primary and secondary text colour of each theme read by getTheme, by theme resource. */
	private static final SparseArray<int[]> themeColors = new SparseArray<int[]>();

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, or 0. */
	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource a theme attribute refers to, or 0. */
	static int getAttrResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/** Reads the text colours of a theme resource; returns the id to pass to getPrimary and getTint. */
	static int getTheme(Context context, int themeResId) {
		TypedArray values = context.obtainStyledAttributes(themeResId,
				new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
		// A later call for the same theme replaces the cached pair; a colour the theme lacks is
		// stored as 0.
		themeColors.put(themeResId, new int[] { values.getColor(0, 0), values.getColor(1, 0) });
		values.recycle();
		return themeResId;
	}

	/** The primary text colour of a theme read by getTheme. */
	static int getPrimary(int themeId) {
		int[] colors = themeColors.get(themeId);
		return colors != null ? colors[0] : 0;
	}

	/** The secondary text colour of a theme read by getTheme, or the fallback colour. */
	static int getTint(int themeId, int fallbackColor) {
		int[] colors = themeColors.get(themeId);
		// A cached secondary colour of 0, fully transparent black, counts as missing, so the
		// fallback is returned.
		return colors != null && colors[1] != 0 ? colors[1] : fallbackColor;
	}
}
