/*
 * A mutable holder whose counters start at 0 and whose title starts as the empty string. The title
 * is package-private and read through getTitle.
 */
package com.dev.app.meryam.fariss;

/**
 * What a live stream's server tells of the stream: whether it is on air, its listeners, its
 * bitrate and the title of the song it plays.
 */
public class TrackMetadata {
	/**
	 * Every empty() caller gets this same object, so writing its public fields would change it for
	 * all of them.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** 1 while the stream is on air, 0 when it is not. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	String title = "";

	/** The one instance that stands for "nothing is known". */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The title of the song on air, or "". */
	public String getTitle() {
		return title;
	}
}
