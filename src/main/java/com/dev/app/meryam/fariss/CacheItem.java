/*
 * Serializable record of one cached track; empty() gives a blank entry with state NONE, not pinned
 * and progress 0.
 */
package com.dev.app.meryam.fariss;

import java.io.Serializable;

/** One entry of the audio cache: the state of a remote track and its downloaded copy. */
public class CacheItem implements Serializable {
	/**
	 * A fixed version keeps serialized entries readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	/** Set while the downloaded copy is kept. */
	public boolean pinned;
	/** Path of the downloaded copy. */
	public String path = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
