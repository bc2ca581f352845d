package com.dev.app.meryam.fariss;

/**
 * Receives the result of a track info lookup on the main thread, with the item as the lookup
 * found it.
 */
public interface AudioInfoListener {
	/** A live stream's status was found. */
	void onFoundAudioInfo(AudioItem audioItem, TrackMetadata metadata);

	/** A file's tags were read; the metadata is empty. */
	void onGotAudioInfo(AudioItem audioItem, TrackMetadata metadata);

	/** The lookup failed; the metadata is empty. */
	void onAudioInfoFailed(AudioItem audioItem, TrackMetadata metadata);
}
