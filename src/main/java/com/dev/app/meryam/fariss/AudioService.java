/*
 * Plays a Playlist's tracks with one MediaPlayer at a time and keeps the screens informed. Start
 * commands drive a small state machine. start() builds a new player and prepares it
 * asynchronously, onPrepared starts it, onCompletion advances or stops, and any error ends in
 * fail(). Every change goes through setState, which copies the state into the playlist, keeps the
 * service in the foreground unless it is stopped, and sends STATE_CHANGED. The static instance,
 * set in onCreate and cleared in onDestroy, lets the playlist managers hand a reloaded copy of the
 * current playlist to the running service on the main thread.
 */
package com.dev.app.meryam.fariss;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. The screens bind to it, hand it their playlist and start it with its
 * play, pause, stop, previous and next actions; it plays the playlist's tracks through a
 * MediaPlayer (assets by file descriptor, remote files and live streams by URL) and tells the
 * screens by local broadcast. While a track is loaded, an ongoing notification reopens its screen.
 * The playlist managers hand it each playlist they load or expand; the running service takes it
 * when it plays that same playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared.
	 */
	public enum State {
		Preparing, Stopped, Playing, Paused
	}

	private static final String PREFIX = "com.dev.app.sample.player.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String CHANNEL_ID = "playback";
	/**
	 * Also the foreground notification id, so each startForeground call replaces the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, or null. */
	private static AudioService instance;
	/**
	 * null until a screen sets it; until then every command does nothing.
	 */
	private Playlist playlist;
	/** The track to play when a playlist is handed over while startPlaying is set. */
	public int startIndex;
	/**
	 * Used once: handOver clears it and then plays startIndex.
	 */
	private boolean startPlaying;
	private State state = State.Stopped;
	private MediaPlayer player;
	/**
	 * true only between onPrepared and release; the player is queried only while it is set.
	 */
	private boolean prepared;
	/**
	 * The track loaded into the player; null once stopped.
	 */
	private AudioItem currentItem;

	/** Called on a playlist manager's worker thread after a saved playlist was loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
		handOver(loaded);
	}

	/** Called on a playlist manager's worker thread after a playlist was expanded. */
	static void onPlaylistExpanded(final Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist list) {
		// Moves the hand-over from the manager's worker thread to the main thread, where the
		// service's other methods run.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Read when the posted task runs, so a service destroyed in the meantime is
				// skipped.
				final AudioService service = instance;

				// Only a copy of the playlist already being played is taken; any other list is
				// dropped.
				if (service != null && list != null && list.isSameAs(service.getPlaylist())) {
					// The new copy goes on from the track being played.
					final int playing = service.currentItem != null ? list.indexOf(service.currentItem.url) : -1;
					if (playing >= 0) {
						list.setCurrentIndex(playing);
					}
					service.setPlaylist(list);
					// Cleared before play, so the request is honoured once.
					if (service.startPlaying) {
						service.startPlaying = false;
						service.play(service.startIndex);
					}
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes over the service's current state.
			playlist.playerState = state;
		}
	}

	public void setStartPlaying(boolean startPlaying) {
		this.startPlaying = startPlaying;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** Whether the current track comes from the network rather than from the app. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of the current track (its URL when it has none), or "". */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	/** In milliseconds, or -1 before the track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds, or -1 before the track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			// A seek before the track is prepared is ignored and sends no broadcast.
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published for handOver; onDestroy clears it before releasing the player.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives no action and falls through to the return.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// With no index given, -1 selects the playlist's current track.
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		}
		else if (ACTION_PAUSE.equals(action)) {
			// Pause works only from Playing; in Preparing or Paused it is ignored.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
			start(playlist.getCurrentIndex());
		}
		else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			start(playlist.getCurrentIndex());
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/** Plays a track of the playlist (-1: the current one); the track already loaded goes on. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			index = playlist.getCurrentIndex();
		}
		// If the same track is loaded and not stopped, the player is kept: a paused track resumes
		// where it was, and a preparing or playing track is left alone.
		if (state != State.Stopped && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
		}
		else {
			start(index);
		}
	}

	/** Loads a track of the playlist and plays it once it is prepared. */
	private void start(int index) {
		AudioItem item = playlist.getItem(index);
		// A null item leaves the old player and the state untouched.
		if (item == null) {
			return;
		}
		// The old player is released before the new one is built, so only one exists at a time.
		release();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset names are relative to the playlist's folder when it has one: folder
				// "music" and url "a.mp3" open "music/a.mp3".
				AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The player keeps its own reference once setDataSource returns, so the descriptor
				// can be closed here.
				file.close();
			}
			else {
				player.setDataSource(item.url);
			}
			// Preparation runs in the background and ends in onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// fail() stops the service and broadcasts the error; the broadcasts below are skipped.
			fail();
			return;
		}
		// Preparing already puts the service in the foreground with the new track's notification.
		setState(State.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void stop() {
		release();
		// Cleared before setState, so the notification and the broadcast see no track.
		currentItem = null;
		setState(State.Stopped);
		// Ends the started state; the service stays alive while screens are still bound to it.
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there was no player, so getPosition and getDuration return -1.
		prepared = false;
	}

	/** Stops and tells the screens which track could not be played. */
	private void fail() {
		// The message is built before stop(), which clears currentItem and with it the now-playing
		// text.
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Playback starts here because the player cannot play before it is prepared.
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// advance decides the next track after a finished one; false ends playback.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			start(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// true marks the error as handled, so the player does not also call onCompletion.
		return true;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == State.Stopped) {
			// true also removes the notification.
			stopForeground(true);
		}
		else {
			// Called on every change, so the notification's icon and title stay current.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets the DEFAULT category, so receivers that filter on it match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The ongoing notification, which reopens the playlist's screen to go on with the track. */
	private android.app.Notification buildNotification() {
		// Needs a playlist, since playlist.id names the activity class to open. NEW_TASK allows
		// starting it from a service, and SINGLE_TOP reuses a screen already on top.
		Intent screen = new Intent().setClassName(this, playlist.id)
				.putExtra("AutoPlayTrack", playlist.getCurrentIndex())
				.putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Notification channels exist only from Android 8; creating an existing channel again
		// keeps that channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.playback),
					NotificationManager.IMPORTANCE_LOW));
		}
		// Paused shows the pause icon; every other state shows the play icon.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == State.Paused ? R.drawable.ic_pause : R.drawable.ic_play_arrow)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
				.setOngoing(true)
				.build();
	}
}
