/*
 * The contract between the audio cache service and its bound clients, keyed by uri: download,
 * cancel, delete or read an item, and hear of state changes.
 */
package com.dev.app.meryam.fariss;

/** The calls that the audio cache service offers to its bound clients. */
public interface AudioCacheApi {
	/** Told of each change of an item's cache state. */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}

	boolean downloadFile(String uri);

	void cancelDownload(String uri);

	boolean deleteCachedFile(String uri);

	CacheItem getCacheItem(String uri);
}
