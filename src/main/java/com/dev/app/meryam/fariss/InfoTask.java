/*
 * Shared base of the track-info lookups: a subclass's doInBackground fills the found item, as
 * RemoteInfoTask does through readTags, and returns it or null. onPostExecute then sends success
 * or failure to the listener. Because found is filled before the lookup can fail, the failure
 * callback still gets what was already set, such as the URL.
 */
package com.dev.app.meryam.fariss;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up the info of one track in the background and hands it to its listener on the main
 * thread: the track as found, or null when it can't be read. A cancelled task calls no listener.
 */
public abstract class InfoTask<Source> extends AsyncTask<Source, Void, AudioItem> {
	final AudioInfoListener listener;
	/** The track the lookup is about, filled in with what was found. */
	final AudioItem found = new AudioItem(null, null, null, AudioItem.TrackType.ASSET);

	InfoTask(AudioInfoListener listener) {
		this.listener = listener;
	}

	/** Reads title, artist, album and year into the found item. */
	AudioItem readTags(MediaMetadataRetriever retriever) {
		found.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		found.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		found.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		found.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Returns found itself, so a successful lookup hands the listener the same object.
		return found;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Errors from release are swallowed so that cleanup in a finally block cannot replace
			// the lookup's own result.
			retriever.release();
		} catch (Exception e) {
			// Nothing more to free
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		if (result != null) {
			listener.onGotAudioInfo(result, TrackMetadata.empty());
		}
		else {
			listener.onAudioInfoFailed(found, TrackMetadata.empty());
		}
	}
}
