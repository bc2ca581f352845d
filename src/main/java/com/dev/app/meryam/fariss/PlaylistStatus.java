/*
 * Stored names are parsed with valueOf, so renaming or removing a constant makes names stored
 * earlier throw IllegalArgumentException.
 */
package com.dev.app.meryam.fariss;

/**
 * What a playlist manager last did or is doing. The managers store its name in their shared
 * preferences and send it in their broadcasts, so the constants are read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
