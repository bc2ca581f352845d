package com.dev.app.meryam.fariss;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles intents one at a time on a worker thread. The status is kept in shared
 * preferences so other components can read it through the static helpers.
 */
public class Audio377120_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance. It is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audio377120_PlaylistManager() {
		super("Audio377120_PlaylistManager");
	}

	/**
	 * Creates an intent, that, when started, will start loading the given
	 * playlist file. This intent is handled by
	 * {@link Audio377120_PlaylistManager}.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param fileName
	 *            Name of the playlist file to be loaded.
	 * @return Intent
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets a one day limit instead.
		final Intent result = new Intent(getActionPrefix() + "action.LOAD", // Action
				null, // Data
				context, // Context
				Audio377120_PlaylistManager.class); // Class to handle the new
															// Intent

		result.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
		result.putExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return result;
	}

	/**
	 * Returns null on failure, cancellation, staleness or a missing file. A loader failure sets
	 * ERROR_LOADING; after cancellation the status stays LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist result = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				final long startTime = System.currentTimeMillis();

				this.playlistLoader.load(this, fileName);

				if (this.playlistLoader.hasFailed() || this.playlistLoader.isCancelled()) {
					if (this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Example: with maxAge 86,400,000 and a timestamp two days before startTime,
				// loaderAge is 172,800,000, so the result is STALE. A timestamp later than
				// startTime gives a negative age, which is treated as stale too.
				final long loaderAge = startTime - this.playlistLoader.timestamp;

				if (maxAge > 0 && (loaderAge < 0 || loaderAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);

					return result;
				}

				result = this.playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns current status of {@link Audio377120_PlaylistManager}. If it has not been
	 * initialized yet <tt>PlaylistStatus#UNKNOWN</tt> will be assumed.
	 * 
	 * @param context
	 *            {@link Context}
	 * @return Status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name is the prefix without its trailing dot. setStatus must use the same name.
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is not a current
			// constant, so renaming constants affects values already saved.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns the prefix for all actions associated with this class.
	 * 
	 * @return Prefix for all actions
	 */
	public static String getActionPrefix() {
		return "com.dev.app.sample.player.Audio377120.PlaylistManager.";
	}

	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every path ends in SAVED with a PLAYLIST_SAVED broadcast or in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {

		// Guard against invalid playlists or filenames.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (this.playlistLoader == null) {
			return;
		}

		try {
			this.playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the info, that the playlist was successfully saved.
			final Intent saveFinishedIntent = new Intent();

			saveFinishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			saveFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveFinishedIntent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
			this.broadcastManager.sendBroadcast(saveFinishedIntent);

			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

		return;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus value) {
		this.status = value;

		// Retrieve shared preferences. They will be used to save the status in.
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Use shared preferences to save the status information,
				// so that getStatus() can read it from other components.
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status and, when given, the
	 * file name and the playlist id.
	 * 
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// The status extra is read from this.status, so callers must set the error status before
		// calling this.
		final Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS", this.status.name());

		if (fileName != null) {
			intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns currently active playlist. Please note, that "currently active"
	 * means active in terms of {@link Audio377120_PlaylistManager}. As soon as a new
	 * playlist is loaded, this method will return information about the new
	 * current playlist, no matter if it's "actually" active or not.
	 * 
	 * @return Current playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Retrieve broadcast manager. It will be used to broadcast results
		// and errors.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save in progress can finish.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
				&& (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;

		// Guard against empty intents.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// Is it a new Intent demanding to load a playlist file?
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME");
			// The default of 86,400,000 ms (one day) applies only when the extra is absent.
			final long maxAge = intent.getLongExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

			// There's no sense to continue if no filename was specified.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);

				return;
			}

			// Load the playlist and handle different errors possible.
			playlist = loadPlaylist(fileName, maxAge);

			// The cancelled flag is set by onStartCommand on another thread while the load runs.
			if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
					|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);

				return;
			}

			// A null result without cancellation means not found, stale or a load error; the
			// status extra tells which.
			if (playlist == null) {
				final Intent failureIntent = new Intent();

				failureIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
				failureIntent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS", this.status.name());
				failureIntent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(failureIntent);

				return;
			}

			// Broadcast the info, that the playlist was successfully loaded.
			if (playlist == null) {
				return;
			}

			final Intent loadFinishedIntent = new Intent();

			loadFinishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			loadFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so receivers calling getCurrentPlaylist already get the new
			// playlist.
			setPlaylist(playlist);
			loadFinishedIntent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
			loadFinishedIntent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(loadFinishedIntent);

			return;
		}

		// Is it a new Intent demanding to expand a playlist?
		if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Retrieve currently loaded playlist.
			// This one has to be expanded at last.
			final Playlist sourcePlaylist = getCurrentPlaylist();

			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			final String playlistId = sourcePlaylist.id;

			// Retrieve resource IDs, that are necessary to expand a Playlist
			// adding entries to
			// the previously loaded one.

			final int filesResId = intent.getIntExtra("com.dev.app.sample.player.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.dev.app.sample.player.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.dev.app.sample.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.dev.app.sample.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String fileName = intent.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME");
			// A null file name passes this check; savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(
					"com.dev.app.sample.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// Report cancelling and stop.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);

				return;
			} else if (sourcePlaylist != null) {
				final Resources res = getResources();

				// Guard against an invalid resource manager.
				if (res != null) {
					this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

					if (this.playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						this.playlistExpander.description = sourcePlaylist.description;
						this.playlistExpander.category = sourcePlaylist.category;
						this.playlistExpander.author = sourcePlaylist.author;
						this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
						playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			// Broadcast the info, that the playlist was successfully expanded.
			setStatus(PlaylistStatus.EXPANDED);
			// Hand the expanded playlist over to the audio service.
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
				final Intent expansionFinishedIntent = new Intent();
				expansionFinishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				expansionFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Now the expanded playlist is the current one.
				setPlaylist(playlist);
				expansionFinishedIntent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.broadcastManager.sendBroadcast(expansionFinishedIntent);
			}

			// Saves the expanded playlist, not the one it was built from.
			if (saveAfterExpanding) {
				savePlaylist(playlist, fileName);
			}

			return;
		}

		// Is it a new Intent demanding to save the current playlist?
		if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME");

			savePlaylist(getCurrentPlaylist(), fileName);
			return;
		}

		// Is it a new Intent demanding to cancel? This is handled in onStartCommand.
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent intents wait in the queue. Cancelling is therefore done here so it
		// reaches the running job.
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Never reset for this instance, so any later LOAD or EXPAND intent handled by it
				// reports cancellation.
				this.cancelled = true;

				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// onDestroy, which follows the stop, repeats the cancellation of the loader and
				// the expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
