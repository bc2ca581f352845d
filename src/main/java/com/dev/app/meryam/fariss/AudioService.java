package com.dev.app.meryam.fariss;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service. The playlist managers hand it each playlist they load or expand; the
 * running service takes it when it plays that same playlist.
 */
public class AudioService extends Service {
	public enum State {
		Preparing, Stopped, Playing, Paused
	}

	/** The running service, or null. */
	private static AudioService instance;
	private Playlist playlist;

	/** Called on a playlist manager's worker thread after a saved playlist was loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
		handOver(loaded);
	}

	/** Called on a playlist manager's worker thread after a playlist was expanded. */
	static void onPlaylistExpanded(final Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist list) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = instance;

				if (service != null && list != null && list.isSameAs(service.getPlaylist())) {
					service.setPlaylist(list);
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
