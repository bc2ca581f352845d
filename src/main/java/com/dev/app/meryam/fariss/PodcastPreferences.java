/*
 * Holds one setting, the player type, stored under PLAYER_TYPE by its enum name.
 */
package com.dev.app.meryam.fariss;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
final class PodcastPreferences {
	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// A missing key gives STREAM; a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
