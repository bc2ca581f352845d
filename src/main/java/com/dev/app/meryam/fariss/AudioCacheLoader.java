/*
 * Runs each request on the IntentService worker thread. It loads the named cache file, publishes
 * the map, and sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag is passed back unchanged for the receiver to act on.
 */
package com.dev.app.meryam.fariss;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and publishes its map with
 * AudioCacheService.putCacheMap before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
		// The name is resolved inside the app's private files directory, the same place
		// AudioCacheSaver writes.
		File file = getFileStreamPath(name);
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				// The map is published before the broadcast is sent, so a receiver of LOADED can
				// fetch it.
				AudioCacheService.putCacheMap(name, AudioCacheMap.load(file));
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent report = new Intent("com.dev.app.sample.player.AudioCacheLoader.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra("com.dev.app.sample.player.extra.FILENAME", name);
		// The flag is not used here; it is only echoed back.
		report.putExtra("com.dev.app.sample.player.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.dev.app.sample.player.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
