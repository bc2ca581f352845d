/*
 * A single abstract method, so a lambda can serve as the receiver.
 */
package com.dev.app.meryam.fariss;

/**
 * Receives the tags of an audio file, or null when there are none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
