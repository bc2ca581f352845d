/*
 * Reads an asset's tags on a background thread. MediaMetadataRetriever is pointed at the
 * descriptor's slice, readTags builds the item, and the retriever and descriptor are released
 * whether or not the read succeeded.
 */
package com.dev.app.meryam.fariss;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	public AssetInfoTask(AudioInfoListener listener) {
		super(listener);
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length matter because an asset descriptor covers only part of a
			// larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				// The descriptor is closed here, so the caller must not use it after the task
				// runs.
				files[0].close();
			} catch (IOException e) {
				// Already read
			}
		}
	}
}
