/*
 * Marks one uri as downloaded in a named cache file. It uses the map published in memory if there
 * is one, otherwise the file, otherwise a new empty map. It sets the item's flag, state and path,
 * saves the file, and broadcasts SAVED or ERROR. The service stays in the foreground through
 * AudioCacheSaver.startForeground.
 */
package com.dev.app.meryam.fariss;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download into a cache file other than the current one (SET_DOWNLOADED): the
 * item under KEY gets its flag, the DOWNLOADED state and PATH, and the file is written again. The
 * report carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.dev.app.sample.player.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dev.app.sample.player.extra.KEY");
		File file = getFileStreamPath(name);
		String result = "SAVED";
		try {
			// A map still published under the name is newer than its file.
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			if (map == null) {
				// A missing file starts a new map, so the first entry of a new cache file is still
				// saved.
				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			}
			// Each setter notifies the map's status listener, if one is attached.
			map.setFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.setPath(key, intent.getStringExtra("com.dev.app.sample.player.extra.PATH"));
			// Saved even when the map came from memory, so the file matches it.
			map.save(file);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent report = new Intent("com.dev.app.sample.player.AudioCacheUpdater.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, including the file name and KEY, so a receiver can
		// match the report to its request.
		report.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
