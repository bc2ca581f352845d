/*
 * Only one mode exists; PodcastPreferences stores its name and reads it back.
 */
package com.dev.app.meryam.fariss;

/**
 * How the player gets a remote track: STREAM plays it from its URL.
 */
public enum PlayerType {
	STREAM
}
