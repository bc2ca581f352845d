/*
 * Sets the URL and REMOTE type on found before reading, so that a failed read still reports which
 * track it was.
 */
package com.dev.app.meryam.fariss;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class RemoteInfoTask extends InfoTask<String> {
	public RemoteInfoTask(AudioInfoListener listener) {
		super(listener);
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		found.url = urls[0];
		found.source = AudioItem.TrackType.REMOTE;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Any RuntimeException from the retriever becomes a null result, and the finally block
			// frees the retriever in both cases.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}
}
