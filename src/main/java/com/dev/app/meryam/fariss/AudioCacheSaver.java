/*
 * Writes the map that AudioCacheService holds under a file name to the app's files directory, then
 * broadcasts SAVED or ERROR. onCreate puts the service into the foreground with a notification on
 * the audio_cache channel. The static startForeground helper is shared with AudioCacheUpdater. A
 * name with no published map counts as ERROR.
 */
package com.dev.app.meryam.fariss;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under a cache file name to that file in the
 * app's files directory, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** A service started with startForegroundService goes to the foreground at once. */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_updating_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
		// null when no map is published under the name; that reports ERROR without touching the
		// file.
		AudioCacheMap map = AudioCacheService.getCacheMap(name);
		String result = "ERROR";
		if (map != null) {
			try {
				// The same path AudioCacheLoader reads.
				map.save(getFileStreamPath(name));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent report = new Intent("com.dev.app.sample.player.AudioCacheSaver.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra("com.dev.app.sample.player.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
