/*
 * Shows one playlist of audio tracks with playback controls and drives a separately running
 * AudioService for the actual playback. onStart binds to the service and registers three local
 * broadcast receivers, and onStop undoes all of it. While the activity is started, service
 * broadcasts keep the seek bar, timers, title and play/pause buttons in step. The playlist is
 * either built directly from resource arrays in onCreate or, when expandable, loaded and expanded
 * by Audio377131_PlaylistManager, which answers through PlaylistManagerReceiver and hands the list
 * over through its static current playlist. Shuffle and repeat choices persist in
 * SharedPreferences. The per-track context menu routes sound-setting requests through
 * write-settings and storage permission round trips before SetRingtoneService is started.
 */
package com.dev.app.meryam.fariss;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.app.meryam.fariss.Playlist.PlaylistMode;
import com.dev.app.meryam.fariss.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the activity, this class is itself the click listener for the control buttons and
 * the item and context listener handed to PlaylistAdapter. Clicks and long presses therefore come
 * back to onClick, onItemClick and onItemContextMenu.
 */
public class Audio377131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Handles playback broadcasts sent by the audio service through LocalBroadcastManager. It is
	 * registered in onStart and unregistered in onStop, so it only updates views while the
	 * activity is started. isPlayingThisPlaylist gates every branch, so a different playlist
	 * playing in the service leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts that are not for this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The STATE extra must hold the exact name of an AudioService.State constant, because
			// valueOf matches constant names only.
			if ("com.dev.app.sample.player.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new status and update the controls accordingly.
				String stateName = intent.getStringExtra("com.dev.app.sample.player.extra.STATE");
				intent.getIntExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
				AudioService.State state = AudioService.State.valueOf(stateName);

				switch (state) {

				// After a stop, the title is blanked only when it currently shows something other
				// than the no_track placeholder, so the placeholder stays visible.
				case Stopped:
					// Set the SeekBar and timers to zero.
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetNowPlayingBlink();

					// Clear the title.
					if (trackTitle != null &&
						!trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// While the service prepares a track, the title and pause button appear at once,
				// and the progress and current time are reset before any position broadcast
				// arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetNowPlayingBlink();

					// Set the SeekBar and timers to zero.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// updateControls re-reads the duration and position from the service and, while
				// playing, posts progressUpdater, which then reposts itself every second.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					resetNowPlayingBlink();
					break;

				// Pausing shows the play button and starts the blinker, which alternately hides
				// and shows the current time until resetNowPlayingBlink stops it in another state.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Refresh the list view to update the "now playing" status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.sample.player.broadcast.POSITION_CHANGED".equals(action)) {
				// Get the SEEK_POSITION extra and update the SeekBar and timer accordingly.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.dev.app.sample.player.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the NOW_PLAYING_TEXT extra and display it in the status line.
				String text = intent.getStringExtra("com.dev.app.sample.player.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped &&
						(trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.dev.app.sample.player.broadcast.TRACK_CHANGED".equals(action)){
			}
			else if ("com.dev.app.sample.player.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService. Both
	 * branches leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dev.app.sample.player.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of load, expand and save requests sent to Audio377131_PlaylistManager.
	 * The playlist itself does not travel in the intent and is read from
	 * Audio377131_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist p;
			Playlist.RepeatMode savedRepeatMode;
			Playlist.PlaylistMode savedShuffleMode;
			PlaylistStatus status;

			if ("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Does the audio service use this playlist, or none at all?
				boolean serviceUsesThisPlaylist = true;
				// serviceUsesThisPlaylist is computed before playlist is replaced, so isSameAs()
				// compares the service's list with the previous instance. It is true only when the
				// service is bound and holds no playlist or a matching one. audioService is therefore
				// non-null wherever serviceUsesThisPlaylist is true below.
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesThisPlaylist = false;
				}

				// Get the repeat and shuffle mode.
				savedRepeatMode = getSavedRepeatMode();
				savedShuffleMode = getSavedShuffleMode();

				// Get the playlist that was loaded.
				p = Audio377131_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// Store the loaded playlist.
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.playlistMode = savedShuffleMode;

					// Sync the playlist with the audio service.
					syncPlaylistWithService(playlist);

					// Update the list view.
					refreshList();

					// Update the shuffle and repeat icons as well.
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Save the playlist.
					savePlaylist();

					// Update the audio service.
					if (serviceUsesThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the controls.
					updateControls();

					// updateControls does not start the blinker, so a list that is paused in the
					// service needs it restarted here after the reload.
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			}
			else if ("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Does the audio service use this playlist, or none at all?
				boolean serviceUsesThisPlaylist = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesThisPlaylist = false;
				}

				// Get the repeat and shuffle mode.
				savedRepeatMode = getSavedRepeatMode();
				savedShuffleMode = getSavedShuffleMode();

				// Get the playlist that was expanded.
				p = Audio377131_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// Store the newly expanded playlist.
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.playlistMode = savedShuffleMode;

					// Sync the playlist with the audio service.
					syncPlaylistWithService(playlist);

					// Update the list view.
					refreshList();

					// Update the shuffle and repeat icons as well.
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Update the audio service.
					if (serviceUsesThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide the refresh item.
				hideRefreshItem();
			}
			else if ("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = null;
				String statusName = intent.getStringExtra("com.dev.app.demo.player.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {

					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's record for each track URL with the files
	 * on storage and with the audio service's playback state. It returns true when any record
	 * changed, and onPostExecute then redraws the list. owner must be set before execute, and
	 * onStop cancels the task through cacheTask.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio377131 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;

			// Both the playlist and a bound cache service are required. Otherwise the result stays
			// false and the list is not redrawn.
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Get the cache policies.
				boolean keepOnStorage = CachePolicy.keepOnStorage();
				boolean autoDownload = CachePolicy.autoDownload();

				// Update the cache status.
				String itemUrl;
				if (owner.audioService != null) {
					boolean isPlayingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, every item is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem playingAudioItem = (isPlayingThis ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int numTracks = owner.playlist.size();
					// isCancelled is checked for each track, so cancel(true) from onStop ends the
					// pass between two items.
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						itemUrl = audioItem.url;
						boolean playingThisItem = audioItem.isSameAs(playingAudioItem);
						if (owner.audioCacheService.hasItem(itemUrl)) {
							CacheItem ci = owner.audioCacheService.getCacheItem(itemUrl);
							// A pinned record keeps its flag only if the keep-on-storage policy is
							// on and the cached file still exists. Example: keepOnStorage false
							// clears the flag even when the file is present.
							if (ci.pinned) {
								// Check the file's existence if required by policy.
								if (!(keepOnStorage && owner.isCachedFileAvailable(ci.path))) {
									owner.audioCacheService.setItemFlag(itemUrl, false);
									result = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Check the file's existence if required by policy.
								if (keepOnStorage && owner.isCachedFileAvailable(ci.path)) {
									owner.audioCacheService.setItemFlag(itemUrl, true);
								}
								else {
									owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
								}
								result = true;
							}

							// Restart queued downloads if policy dictates.
							CacheItem.CacheState state = ci.state;
							// A queued download is restarted only when auto-download is on, the
							// item is cacheable and the item is not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable()) {
									if (!audioItem.source.isLiveStream()) {
										owner.audioCacheService.downloadFile(audioItem.url);
									}
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Stop the item if it is no longer being played.
								if (!isPlayingThis || !playingThisItem) {
									owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The item the service is on gets STREAMING or PLAYING from isStreaming,
						// or PAUSED when paused. A stopped service leaves the record as it was.
						if (isPlayingThis && playingThisItem) {
							// The item is being played back.
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									// Streaming, not playing.
									owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
								}
								else {
									owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
								}
								result = true;
							}
							else if (owner.audioService.isPaused()) {
								// Paused.
								owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else {
					int numTracks = owner.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						itemUrl = audioItem.url;
						if (owner.audioCacheService.hasItem(itemUrl)) {
							CacheItem ci = owner.audioCacheService.getCacheItem(itemUrl);
							if (ci.pinned) {
								// Check the file's existence if required by policy.
								if (!(keepOnStorage && owner.isCachedFileAvailable(ci.path))) {
									owner.audioCacheService.setItemFlag(itemUrl, false);
									result = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Check the file's existence if required by policy.
								if (keepOnStorage && owner.isCachedFileAvailable(ci.path)) {
									owner.audioCacheService.setItemFlag(itemUrl, true);
								}
								else {
									owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				// The cache service is not bound.
			}

			return new Boolean(result);
		}

		/**
		 * Runs on the UI thread after the pass. The rows are redrawn only when the task was not
		 * cancelled, something changed and the list view exists.
		 */
		@Override
		protected final void onPostExecute(Object oresult) {
			Boolean result = (Boolean)oresult;
			if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return;
		}
	}

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. GETTING_TRACK_INFO
	 * shows the progress dialog while a metadata task runs, and TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Only DETAILS, RINGTONE, NOTIFICATION, ALARM and SHARE are added in onItemContextMenu.
	 * In every group the menu item id carries the track position.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_DETAILS = 6;
	private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_CACHE = 12;
	private static final int CONTEXT_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_GROUP_SELECT = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Name of the SharedPreferences file holding the shuffle and repeat modes, stored as enum
	 * names and read back with valueOf. The list position uses the activity's own getPreferences
	 * file instead.
	 */
	private static final String PREF_NAME = "com.dev.app.demo.player.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * -1 until onCreate resolves the default theme. The theme is passed to AppInfo.getAppName for
	 * the fallback share text.
	 */
	int appTheme = -1;
	/**
	 * -1 means no request is pending. pendingRequestCode holds the action (1 to 3) and
	 * pendingTrackPosition the track position; both wait across a permission round trip.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * Starting tint for the controls and the shuffle and repeat indicators. applyToolbarColors
	 * replaces both from the toolbar theme or the sampled swatch.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;

	// Audio service connection.
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Connection for the playback service. On connect it refreshes the controls and the blinker,
	 * then reconciles this activity's playlist with the one the service holds, and finally runs
	 * any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, and the service instance is taken from its
			// serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update the controls.
			updateControls();

			// Update the now playing indicator blinker.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startBlinking();
				}
			}

			// Sync the playlist with the one in the audio service.
			if (playlist != null && audioService != null) {
				Playlist savedList = audioService.getPlaylist();
				// A service holding no list, or an empty one, receives this activity's list
				// without starting playback.
				if (savedList == null || savedList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
				}
				else {
					// When the service already holds the matching list, the activity adopts the
					// service's instance and points the adapter at it, so both sides read the same
					// current index and player state.
					if (playlist.isSameAs(savedList)) {
						playlist = savedList;
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);

						// Also update the list view.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(savedList);
						}
					}
				}
				// A track index from the AutoPlayTrack extra takes priority over the pending start
				// of track 0. Both markers are cleared so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the shuffle and repeat icons as well.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared when the connection drops. The audioService reference
			// is kept.
			serviceBound = false;
		}
	};

	// Audio cache service connection.
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheClient;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Switches the cache service to its shared file first, then loads this activity's own
			// cache file.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadCacheFile("Audio377131_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Polls the service position into the seek bar and current time. A position of -1 shows 0:00,
	 * and ProgressBar clamps the progress to its minimum. The runnable reposts itself every 1000
	 * ms only while the service reports playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				else {
					seekBar.setProgress(seekPos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Display rotation at creation, read from the default display in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. It is consumed by refreshList or
	 * onServiceConnected, whichever finds both a playlist and a service first.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	// The list view.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The "Now Playing" status line.
	private String trackTitle;

	// The refresh action item.
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Contents and state of the track info dialog, saved in onSaveInstanceState and restored in
	 * onCreate so the dialog reappears with the same text and scroll position after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	InfoTask infoTask;
	/**
	 * Last URL whose live-stream metadata lookup failed, so a second details request for it skips
	 * the network task. It is volatile so writes from task callbacks are visible to other threads.
	 */
	volatile String lastBadUrl;

	// The current playlist.
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expansion. In that
	 * case the list comes from the playlist manager, is saved in onStop and is reloaded or
	 * re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	// Local broadcast link.
	private LocalBroadcastManager localBroadcastManager;

	// The audio service receiver.
	private AudioServiceReceiver audioServiceReceiver;

	// The set ringtone service receiver.
	private SetRingtoneReceiver setRingtoneReceiver;

	// The playlist manager service receiver.
	private PlaylistManagerReceiver playlistManagerReceiver;

	// The UI controls.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// The synchronization task.
	private CacheSyncTask cacheTask;

	/**
	 * Builds the share text from the title plus the non-empty album, artist and year in
	 * parentheses, followed by the URL for remote items. Example: title "Song", album "A", artist
	 * "B", no year gives "Song (A, B)". A remote item then adds a space and its url. Without a
	 * title, only the url is used. The result is passed as the argument of the listening_to
	 * string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			// This local variable shadows the trackTitle field, so building the text never changes
			// the on-screen title.
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Get the track album.
				String trackAlbum = audioItem.album;
				boolean havetrackAlbum = (trackAlbum != null && trackAlbum.length() > 0);

				// Get the track artist.
				String trackArtist = audioItem.artist;
				boolean haveTrackArtist = (trackArtist != null && trackArtist.length() > 0);

				// Get the track year.
				String trackYear = audioItem.year;
				boolean haveTrackYear = (trackYear != null && trackYear.length() > 0);

				// Create the description string.
				if (havetrackAlbum || haveTrackArtist || haveTrackYear) {
					trackTitle += " (";
					if (havetrackAlbum) {
						trackTitle += trackAlbum;
						if (haveTrackArtist) {
							trackTitle += ", " + trackArtist;
						}
						if (haveTrackYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveTrackArtist) {
						trackTitle += trackArtist;
						if (haveTrackYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveTrackYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}

				// Does the item have a URI worth sharing?
				if (audioItem.isRemote()) {
					// Yes, append it.
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.url;
				}
				shareText = trackTitle;
			}
			else {
				// The item has no name, does it have a URI?
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					shareText = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * action is 1, 2 or 3 (ringtone, notification, alarm). The same value is used as the
	 * permission request code, so onRequestPermissionsResult can tell the three apart.
	 * position carries the track position from the context menu. Both values are kept in the
	 * pending fields until the request ends, and are then reset to -1.
	 */
	private void checkPermissionAndSetSound(int action, int position) {
		// Storing the request before any dialog is shown lets the rationale dialog and
		// onRequestPermissionsResult use it later. Every path that ends the request, whether
		// granted, declined or cancelled, resets both fields to -1.
		pendingRequestCode = action;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds the action when OK is pressed, so the
							// answer arrives in onRequestPermissionsResult under the same code 1,
							// 2 or 3.
							ActivityCompat.requestPermissions(Audio377131.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			}
			else {
				// No explanation needed, we can simply request this permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		}
		else {
			switch (action) {
			case 1:
			case 2:
			case 3:
				// Maps the action to the RingtoneManager type. Example: action 3 becomes
				// TYPE_ALARM, whose value is 4.
				setAsSound(position, action == 1 ? RingtoneManager.TYPE_RINGTONE : (action == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM));
				break;

			default:
				break;

			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 * onCreate passes 86400000, which is 24 hours, or 0 while track info is shown or pending.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dev.app.demo.player.Audio377131.PlaylistManager.action.LOAD", null, this, Audio377131_PlaylistManager.class);
		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILENAME", "Audio377131_playlist.json");
		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Ends a metadata request and shows its result. The task and pending item are cleared at once,
	 * and the dialog work is posted to the main-thread handler, so callers may call it from a task
	 * callback. Without metadata, or with the TrackMetadata.empty() instance, only the title and
	 * description appear. Artist, album and year are always cleared here, so their sections stay
	 * hidden.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		final String br = System.getProperty("line.separator");

		infoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The comparison with TrackMetadata.empty() is by reference, so only that
					// exact instance counts as no metadata.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						// Append the metadata's title if it is not empty.
						trackInfoTitle = item.title;
						if (trackMetadata.getTitle().length() > 0) {
							trackInfoTitle += br + br + trackMetadata.getTitle();
						}

						// Add general shoutcast metadata information.
						// The live status:
						shoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;

						// The number of current listeners:
						shoutcast += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + br;

						// The peak number of listeners ever reached:
						shoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + br;

						// The maximum number of listeners:
						shoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + br;

						// The bitrate.
						shoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}
					else {
						// Create default track info.
						trackInfoTitle = item.title;
					}

					// Store the contents for later use.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL restores the default shuffle drawable tinted with iconColor. SHUFFLE keeps the
	 * current drawable and tints it with controlColor, so an active shuffle stands out in the
	 * control color.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int color;
			switch (mode) {

			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconColor;
				break;

			case SHUFFLE:
				color = controlColor;
				break;

			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both this activity's list and the service's list. The service list is
	 * reshuffled only when its order differs from the freshly shuffled local list. When both are
	 * the same instance, as after onServiceConnected adopts the service list, it is therefore
	 * shuffled once. The mode is stored with commit, which writes at once.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		Playlist audioPlaylist = null;

		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}

		// Update the shuffle icon.
		updateShuffleIcon(mode);

		// Remember the shuffle mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Display the message if it exists.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in iconColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with the controlColor filter applied after the
	 * switch.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int color = iconColor;
			switch (mode) {

			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;

			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = controlColor;
				break;

			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = controlColor;
				break;

			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, while the local list's field is set
	 * directly, so both agree whether or not they are the same instance. The choice is stored for
	 * getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// Set the repeat mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		// Update the repeat icon.
		updateRepeatIcon(repeat);

		// Remember the repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}

		// Display a message if it exists.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so callers switch on the button id. Back or a
	 * touch outside goes to the cancel listener, which must also clear any pending state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The play flag is forced false unless the service is on this playlist, so exactly one of play
	 * and pause is visible and a foreign playlist always shows play. Both buttons are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean play) {
		play = play && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise the cache
	 * service resolves the name to a path that must exist on storage.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True only for a non-null URL that differs from lastBadUrl. While lastBadUrl is null, any
	 * non-null URL qualifies.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Opens the system write-settings screen for this package after the user confirms. The pending
	 * action and position wait there until onActivityResult, under request code 50, re-checks the
	 * setting and continues with the storage permission.
	 */
	private void requestWriteSettingsPermission(final int action, final int position) {
		pendingRequestCode = action;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					// The answer arrives in onActivityResult under request code 50, with
					// pendingRequestCode and pendingTrackPosition still set.
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * One Toast is created lazily and reused, so each new message updates the same toast. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		// Create the toast if necessary.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// Set the text and show the toast.
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The iconColor parameter shadows the field. -1 means no sampled color, and then the primary
	 * color of the toolbar theme is used when one is set. controlColor tints the play, pause, prev
	 * and next buttons and the title and time texts. The shuffle and repeat indicators get the
	 * theme's tint derived from controlColor. Example: onCreate passes -1 and onToolbarSwatchReady
	 * passes the sampled color. With -1 and no toolbar theme, controlColor keeps its previous
	 * value.
	 */
	private void applyToolbarColors(int iconColor) {
		// Get the toolbar theme.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (iconColor != -1) {
			controlColor = iconColor;
		}
		else {
			if (themeId != 0) {
				iconColor = ThemeUtils.getPrimary(ThemeUtils.getTheme(this, themeId));
				controlColor = iconColor;
			}
		}

		// Compute the color of the shuffle and repeat indicators.
		this.iconColor = controlColor;
		if (themeId != 0) {
			this.iconColor = ThemeUtils.getTint(ThemeUtils.getTheme(this, themeId), controlColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(controlColor);
		}

		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(controlColor);
		}

		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(controlColor);
		}
	}

	/**
	 * position is the track position and soundType is 1, 2 or 4. The checks run in order: external
	 * storage mounted, playlist present, valid index, not a live stream, and telephony when a
	 * ringtone is set.
	 */
	private void setAsSound(int position, int soundType) {
		// Check if we have a SD card.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			// Check if the playlist has been set up.
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams cannot be set as sounds.
					if (audioItem.source.isLiveStream()) {
						// Show an error message and exit.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// Show an error message and exit.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {

						// Try to set the selected item as sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.sample.player.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					// There was an error getting the details of the selected item.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// This should never happen. The data was not set up properly.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// The SD card is not available.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up and caches the current time view on first use. Calls made before the layout exists
	 * do nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the local current index, then confirms the item through the adapter before handing the
	 * whole list to the service and sending its play action with TRACK_INDEX. Without a service,
	 * only the local index moves. recyclerView must already be set by onCreate.
	 */
	private void playTrack(int position){
		AudioItem clickedItem = null;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			clickedItem = adapter.getItem(position);
		}
		if (clickedItem != null && audioService != null) {
			// Sync the state.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPlaying(false);

			// Start the track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", position);
			startService(intent);

			// Make sure we bind to the service if we haven't done so yet.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// The play intent doubles as the bind intent when no connection exists yet, and
				// onServiceConnected then refreshes the controls.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	// Gets the current event's action name.
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Turns a RingtoneManager type into its display name. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Stores the text before touching the view, so the title survives in trackTitle even while the
	 * view is missing.
	 */
	private void setTrackTitle(String message) {
		trackTitle = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
	 * expander-based list carrying the saved modes is published through setCurrentPlaylist before
	 * the EXPAND intent is sent, together with the four array ids and SAVE_AFTER_EXPANDING. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.demo.player.Audio377131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377131_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio377131/playlist_844024_532887_377131";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.playlistMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		Audio377131_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377131_track_files);
		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377131_track_titles);
		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377131_track_descriptions);
		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377131_track_types);

		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILENAME", "Audio377131_playlist.json");
		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
	 * the scroll position stored by savePlaylistState, then runs a pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			// The layout has not been set up yet.
			return;
		}

		// Update the adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377131));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the position in the list.
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play a track if one was requested.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceHasThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on a different list,
				// so a list the service is paused on is never restarted. autoPlayTrack is consumed
				// even when nothing is started.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean serviceHasThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing to do.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the stored enum name and falls back to OFF when no mode was stored. valueOf either
	 * returns a constant or throws, so the chain below runs only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			}
			else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return savedRepeatMode;
	}

	/**
	 * Same rules as getSavedRepeatMode, with SEQUENTIAL as the value when nothing was stored.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode() {
		Playlist.PlaylistMode savedShuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			savedShuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.playlistMode;
			}
			else if (audioService != null) {
				savedShuffleMode = audioService.getPlaylistMode();
			}
			else {
				savedShuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return savedShuffleMode;
	}

	/**
	 * The first fully visible row is stored; NO_POSITION (no row fully visible) becomes 0.
	 */
	private void savePlaylistState() {
		// Writes into the activity's private preferences, the same file refreshList reads
		// listIndex from. The player state and current track are stored only when a playlist
		// exists.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever either side is missing. Otherwise the result comes from the playlist's
	 * isSameAs on the service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThis = false;
		if (audioService != null && playlist != null) {
			playingThis = playlist.isSameAs(audioService.getPlaylist());
		}
		return playingThis;
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Telephony is assumed present when no TelephonyManager is available. Only PHONE_TYPE_NONE
	 * counts as absent.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Swaps the refresh item for the progress layout. If the menu has not been created yet, the
	 * request is remembered and onCreateOptionsMenu applies it.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on every call, because onStop drops it. With the service on this
	 * playlist, it loads the duration, position and totals, posts progressUpdater while playing
	 * and installs a fresh seek listener. Otherwise it disables the bar, zeroes the timers, shows
	 * no_track, stops the blinker and redraws the rows.
	 */
	private void updateControls() {
		// The seek bar and its track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				// Enable the seek bar and controls.
				seekBar.setEnabled(true);

				// Only update the UI if a track is loaded.
				if (audioService.hasTrack()) {
					// Update the progress bar's level.
					seekBar.setMax(audioService.getDuration());

					// Update the track title.
					if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the seek bar and timers.
					String curTime = "0:00";
					int seekPos = audioService.getPosition();
					// A position or duration of -1 from the service shows 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						curTime = TimeFormatter.format(seekPos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(curTime);
					int totalTime = audioService.getDuration();
					curTime = "0:00";
					if (totalTime != -1) {
						curTime = TimeFormatter.format(totalTime);
					}
					setTotalTime(curTime);

					// Start the SeekBar updater.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Initialize the SeekBar callback.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act, and only a drag on this playlist reaches the
						// service. The time label follows the thumb in both cases.
						if (fromUser && audioService != null) {
							// Seek to the position only if the user changed it.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Enable and update the play and pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disable the seek bar and controls.
				seekBar.setEnabled(false);

				// Set the seek bar and timers to zero.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetNowPlayingBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Used on a Stopped broadcast. It zeroes the progress and shows 0:00 without disabling the
	 * bar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hands the new playlist to the audio service, keeping the service's current selection and state.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			// The index repair below runs only when the service's list fails matches against the
			// current field and isSameAs reports it as the new list. The new list is handed to the
			// service in every case, even when the service held none.
			if (serviceList != null) {
				Playlist.sync();
				if (!serviceList.matches(playlist)) {
					// Only sync if the service uses this playlist.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}

					// See if the positions match.
					int i = serviceList.getCurrentIndex();
					// When the service's index no longer points at its current item, the playing
					// item is searched in the new list, first as an item and then by URL. Example:
					// the service index is 3 but item 3 is not the one playing, and the item is
					// found at 5 in the new list, so 5 becomes current. An index of -1 leaves the
					// new list's index unchanged.
					if (i == -1 || !AudioItem.isSame(serviceList.getItem(i), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							i = newPlaylist.indexOf(playingItem);
							if (i == -1) {
								i = newPlaylist.indexOf(playingItem.url);
							}
						}
						else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}

				// Sync the state as well.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Publishes the list through setCurrentPlaylist before the SAVE intent is sent. The
	 * PLAYLIST_SAVED answer changes nothing on screen.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.demo.player.Audio377131.PlaylistManager.action.SAVE", null, this, Audio377131_PlaylistManager.class);
		intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILENAME", "Audio377131_playlist.json");
		Audio377131_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The blinker is stopped only once currentTimeView is known, and the time is then forced
	 * visible, so a stop never leaves it hidden.
	 */
	private void resetNowPlayingBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions come from list rows that are not tracks.
		if (position < 0) {
			// Ignore list divisions.
			return;
		}
		playTrack(position);

		// Report the event in Analytics as well.
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio377131_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the setting is now granted, the stored request continues, and it may still need the
		// storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					checkPermissionAndSetSound(pendingRequestCode, pendingTrackPosition);
				}
			}
			else {
				// The user still denied us. Cancel the request.
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v){
		Intent intent;

		if (v != null) {
			int id = v.getId();
			// Play hands the current list to the service and plays its current index, or 0 without
			// a list, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					// Sync the state.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Play back the current item.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Report the event in Analytics.
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Prev and next go through the service only when it plays this playlist. Otherwise
				// they move only the local index and redraw the rows, so the next play starts from
				// the new position.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Move to the previous track.
					playlist.previous();

					// Update the list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Move to the next track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Update the list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle uses the stored mode rather than the list field, so it flips between
				// SEQUENTIAL and SHUFFLE even before a playlist exists.
				if (getSavedShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				RepeatMode savedRepeatMode = getSavedRepeatMode();
				switch (savedRepeatMode) {

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem clickedItem = null;
		Intent resultIntent = null;

		// Get the position of the item that was clicked.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {

		case CONTEXT_GROUP_DETAILS:
			// Fetch the track info while a progress dialog is shown.
			if (playlist != null) {
				clickedItem = playlist.getItem(position);
				if (clickedItem != null) {
					clickedItem.source.isLiveStream();
					pendingTrackInfoItem = clickedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		case CONTEXT_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				// Sound-setting first needs the write-settings permission, then the storage
				// permission in checkPermissionAndSetSound. Actions 1, 2 and 3 stand for ringtone,
				// notification and alarm.
				if (canWriteSettings()) {
					checkPermissionAndSetSound(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;

		case CONTEXT_GROUP_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;

		case CONTEXT_GROUP_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;

		case CONTEXT_GROUP_SHARE:
			if (shareMenuEnabled) {
				if (playlist != null) {
					clickedItem = playlist.getItem(position);
					if (clickedItem != null) {
						String shareText = buildShareText(clickedItem);
						// Falls back to the listening_to text with the app name when
						// buildShareText returned an empty string.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
						}
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						resultIntent = sendIntent;
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (resultIntent != null) {
					startActivity(resultIntent);
					return true;
				}
			}
			return true;

		case CONTEXT_GROUP_CACHE_AND_PLAY:
			// Cache the item and play it once it is ready.
			if (playlist != null) {
				clickedItem = playlist.getItem(position);
				if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, so the
					// playback and playlist-load PendingIntents do not replace each other. The
					// play intent carries the playlist id, the manager's action prefix and an
					// intent that recreates the playlist.
					int req = RequestCodes.next();
					Playlist p = playlist;
					String itemTitle = clickedItem.title;

					// Build the intent that starts playback of the item.
					Intent playIntent = new Intent("com.dev.app.sample.player.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
					if (p != null) {
						playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_ID", p.id);
					}
					playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_MANAGER_PREFIX", Audio377131_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.dev.app.sample.player.extra.TITLE", itemTitle);
					}

					// Create the intent to recreate the playlist.
					Intent plIntent = Audio377131_PlaylistManager.createLoadIntent(this, "Audio377131_playlist.json");
					playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
					PendingIntent autoplay = PendingIntent.getService(this, req, playIntent, 0);

					if (autoplay == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service downloads directly with the autoplay PendingIntent.
					// Otherwise a DOWNLOAD intent carries the same URL and PendingIntent to the
					// cache service.
					if (audioCacheService != null) {
						// Preload the selected item.
						audioCacheService.download(clickedItem.url, false, true, autoplay);
					}
					else {
						// The service is not bound yet, construct an intent.
						intent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", clickedItem.url);
						intent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", true);
						intent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT", autoplay);
						startService(intent);
					}

					// Report the event in Analytics.
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;

		case CONTEXT_GROUP_CACHE:
			// Cache the item.
			if (playlist != null) {
				clickedItem = playlist.getItem(position);
				if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLiveStream()) {
					// Caching without playback. When the cache service is unbound, a DOWNLOAD
					// intent with AUTOPLAY false is sent instead.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(clickedItem.url);
						return true;
					}

					// The service is not bound yet, construct an intent.
					intent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", clickedItem.url);
					intent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;

		case CONTEXT_GROUP_CANCEL_CACHE:
			if (playlist != null && audioCacheService != null) {
				clickedItem = playlist.getItem(position);
				if (clickedItem != null) {
					audioCacheService.cancelDownload(clickedItem.url);
					return true;
				}
			}
			return true;

		case CONTEXT_GROUP_SELECT:
		case CONTEXT_GROUP_PLAY:
			// Select a track.
			playTrack(position);

			// Report the event in Analytics.
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case CONTEXT_GROUP_PAUSE:
			// Pause the player.
			if (audioService != null && playlist != null) {
				// Pause and stop act only on the service's current item of this playlist. Other
				// positions are ignored but still reported as handled.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;

		case CONTEXT_GROUP_STOP:
			// Stop the player.
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;

		case CONTEXT_GROUP_RESET:
			// Rewind the track to its start.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Rewinding the playing item seeks the service to 0 and also clears its cached
				// progress. For any other item, only the cached progress is cleared, which needs a
				// bound cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUrl(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;

		case CONTEXT_GROUP_DELETE:
			// Delete the selected file.
			if (playlist != null) {
				clickedItem = playlist.getItem(position);
				if (clickedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(clickedItem.url);
					}
					else {
						// The service is not bound yet, construct an intent.
						intent = new Intent("com.dev.app.sample.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", clickedItem.url);
						startService(intent);
					}
					return true;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);

		// A local manager broadcast is faster and doesn't leave the application.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title.
		setToolbarTitle(R.string.Audio377131_activity_title);

		// Inflate the music controls.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id instead of taking one
			// from the stub.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Hook up the media controls.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the list view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTheme == -1) {
			appTheme = AppInfo.getDefaultTheme(this);
		}

		// Whether track info is being shown or fetched.
		boolean trackInfoPending = false;

		// Restores the dialog, title and refresh-spinner state. trackInfoPending records whether a
		// dialog was shown or being fetched, and the playlist load below then uses a max age of 0.
		if (savedInstanceState != null) {
			// Restore the 'showingTrackInfo' member.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;

			// Get the last URL whose lookup failed.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// Restore the pending track info request.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			// Restore the previous track info.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Restore the scroll position of the track info dialog.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text.
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}

			// Restore the progress bar state.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the activity extras if they exist.
		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is not busy, an expandable list is loaded from its saved file and a fixed
		// list is built at once from the resource arrays. If it is already busy, only the
		// refresh-item flags are restored, and the result arrives through PlaylistManagerReceiver
		// once onStart registers it.
		if (!Audio377131_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio377131_track_types, R.array.Audio377131_track_files);
			if (playlistExpandable) {
				// Show the refresh action.
				needRefreshAction = true;

				// Load the playlist.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000 : 0);
			}
			else {
				// Create a Playlist from the list of resource ids.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio377131/playlist_844024_532887_377131";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio377131_track_files, R.array.Audio377131_track_titles, R.array.Audio377131_track_descriptions, R.array.Audio377131_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.playlistMode = getSavedShuffleMode();
				tracks.repeatMode = getSavedRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();

				// Update the list view.
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio377131_track_types, R.array.Audio377131_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restore the refresh button's state if the service is still expanding.
			if (Audio377131_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Let the volume buttons control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set the content ads.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store the starting rotation.
		Display dpy = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (dpy != null) {
			lastRotation = dpy.getRotation();
		}

		// Apply the controls' color.
		applyToolbarColors(-1);

		return;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position. OK and cancel both clear
		// showingTrackInfo, so the dialog is not restored after recreation.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running metadata task and drops the
			// pending item, so no result dialog follows.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar when sharing is enabled and removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stop the getting track info task.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;

		// Clear the audio service pointer.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {

		// The shuffle entries leave handled false, so the superclass is also offered these items.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		// Repeat entries act only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.share:
			// Share what is playing, or the selected track.
			String shareText = "";
			// Prefers what the service is playing, skipping the no_track placeholder and adding
			// the URL of a remote item. Without a track it uses the playlist's current item.
			// Failing both, it uses the app name.
			if (audioService != null && audioService.hasTrack()) {
				// Show the current item's details.
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.url;
				}
			}
			else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildShareText(audioItem);
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.refresh:
			// Save the playlist state.
			savePlaylistState();

			// Start the expansion process.
			expandPlaylist();

			// Report the event in Analytics.
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// Always answers with the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Remember the state of the playlist.
		savePlaylistState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView tv;
		super.onPrepareDialog(id, dialog);
		// Fills the result dialog from the trackInfo fields. Each optional section, with its
		// heading, line and text, is shown only when its text is non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				tv = ((TextView)trackInfoView.findViewById(R.id.title_text));
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Show the artist field if it is not empty.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Show the album field if it is not empty.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Show the track year if it is not empty.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Show the shoutcast metadata if it is not empty.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Show the track description field if it is not empty.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Set the scroll position if the scrollview exists.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out, so
							// the restored offset is not lost.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the metadata fetch for the item chosen in the context menu. Live streams use
			// ArtworkTask, assets use AssetInfoTask and other items use RemoteInfoTask. Every
			// callback ends in showTrackInfo or shows the result dialog itself.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// A live stream uses ArtworkTask unless its uri equals lastBadUrl. In that case
				// the empty metadata instance is shown and no request is made.
				if (audioItem.source.isLiveStream()) {
					// Only call the information task if the URL is different from the last bad one.
					if (isDifferentFromLastBad(audioItem.url)) {
						pendingTrackInfoItem = audioItem;
						AudioInfoListener infoCallback = new AudioInfoListener() {
							@Override
							public final void onFoundAudioInfo(AudioItem found, TrackMetadata metadata) {
								// Show the metadata.
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public final void onGotAudioInfo(AudioItem found, TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public final void onAudioInfoFailed(AudioItem found, TrackMetadata metadata) {
								// Store the last bad URL, so it isn't probed again.
								lastBadUrl = audioItem.url;
								showTrackInfo(audioItem, null);
							}
						};

						// Start the track metadata task.
						ArtworkTask task = new ArtworkTask(infoCallback);
						infoTask = task;
						task.execute(new String[]{audioItem.url});
					}
					else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = audioItem;
					AudioInfoListener infoCallback = new AudioInfoListener() {
						@Override
						public final void onFoundAudioInfo(AudioItem found, TrackMetadata metadata) {
						}

						@Override
						public final void onGotAudioInfo(AudioItem found, TrackMetadata metadata) {
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = audioItem.title;
							trackInfoArtist = found.artist;
							trackInfoAlbum = found.album;
							trackInfoYear = found.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}

						@Override
						public final void onAudioInfoFailed(AudioItem found, TrackMetadata metadata) {
							showTrackInfo(audioItem, null);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoCallback);
						infoTask = task;

						// Start the asset metadata task.
						try {
							String assetPath = audioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset name. Example: folder
							// "audio" and url "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(infoCallback);
						infoTask = task;

						// Start the remote metadata task.
						task.execute(new String[]{audioItem.url});
					}
				}
			}
			else {
				// Dismiss the dialog.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle and repeat mode menu items to their correct states.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem;
				if (getSavedShuffleMode() == PlaylistMode.SEQUENTIAL) {
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = null;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {

				case OFF:
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. pendingTrackPosition holds the track
	 * position passed to setAsSound. An empty grantResults array is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case 1:
			// Check if the result of the permission request is for our write request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// Check if the result of the permission request is for our write request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;

		case 3:
			// Check if the result of the permission request is for our write request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			// Let the superclass deal with it.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		}
		// The pending request is cleared after every result, including codes passed on to the
		// superclass and denials.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist.
		if (playlistExpandable){
			AdHelper.refresh();
			PlaylistStatus status = Audio377131_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Start the expansion process.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// We need to reload the playlist.
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress, and onPause clears the mark again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreate reads back. The scroll offset is taken from
		// the live dialog only while it is shown, so otherwise the last stored offset is not
		// written.
		super.onSaveInstanceState(outState);

		// Save the needed objects.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		// Save the last bad URL.
		outState.putString("LastBad7Html", lastBadUrl);

		// Save the 'showingTrackInfo' member.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the current track info.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Store the progress bar state.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Store the status text.
		outState.putString("StatusText", trackTitle);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Connect to the audio playback service.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0 unless a connection exists or is already
		// pending. The connection callback then syncs the playlist.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.dev.app.sample.player.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when missing, and onStop unregisters it and
		// sets it back to null, so a start and stop pair always matches.
		if (audioServiceReceiver == null) {
			// Listen for state changes and item changes.
			IntentFilter intentFilter = new IntentFilter("com.dev.app.sample.player.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.sample.player.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.sample.player.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.sample.player.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Listen for ringtone results.
			IntentFilter intentFilter = new IntentFilter("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.sample.player.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Listen for playlist manager events.
			IntentFilter intentFilter = new IntentFilter("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.demo.player.Audio377131.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs before the service connects, so the controls first show the disabled state until
		// onServiceConnected calls this again.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it is expandable and not already being saved.
		if (playlistExpandable && !Audio377131_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the audio service.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Stop blinking; a paused track blinks again once the next onStart has bound the service.
		resetNowPlayingBlink();
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// No more trackTitleView.
		trackTitleView = null;

		// No more seekBar.
		seekBar = null;

		// Hide the refresh item.
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int sampledColor, int iconColor) {
		// Set the music controls' background color.
		if (sampledColor != -1) {
			toolbarColor = sampledColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Color the icons and text.
		applyToolbarColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
