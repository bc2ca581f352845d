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
 * <p>Handles the Playlist IO operations (load, expand, save) and manages the Playlist status.</p>
 * <p>Holds the loaded Playlist.</p>
 * <p>Sends a notification when a Playlist is loaded, expanded or saved. In the case of an error, the notification includes
 * the Playlist status (see {@link PlaylistStatus}).</p>
 */
public class Audio377137_PlaylistManager extends IntentService {

	/**
	 * The broadcast actions below and getActionPrefix are built from this prefix, so changing it
	 * changes the actions every receiver must register for.
	 */
	private static final String ACTION_PREFIX = "com.dev.app.example.Audio377137." +
			"PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dev.app.example.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String ACTION_PLAYLIST_LOADED_BROADCAST = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	public final static String ACTION_PLAYLIST_EXPANDED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED_BROADCAST = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";		
	public final static String ACTION_ERROR_BROADCAST = 
			ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID_ARRAY = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID_ARRAY = 		
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID_ARRAY = 		
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID_ARRAY = 		
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";		
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * This preferences file holds the status that readStatus reads, so renaming it drops any
	 * status already stored.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.dev.app.example.Audio377137.PlaylistManager";
	public static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * This is set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/** The Playlist managed by PlaylistManager.
	 */
	private static Playlist currentPlaylist;

	/** Manages Playlist I/O (loading, saving)
	 */
	private volatile Playlist.PlaylistLoader playlistIO;

	/** The Playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Set to true by onStartCommand when an explicit request to cancel loading or expanding 
	 * is received. Checking this variable before starting the expanding process avoids restarting 
	 * a Playlist expansion that was cancelled prematurely
	 */
	volatile private boolean cancelled;

	/** Current status of the PlaylistManager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Sets the current Playlist without modifying the PlaylistStatus
	 * 
	 * @param playlist
	 * 	Playlist to be set as the current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Returns the current Playlist
	 * 
	 * @return Current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Returns the Intent prefix
	 * 
	 * @return Intent prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** Returns the PlaylistStatus contained in the PlaylistManager's private preferences
	 * 
	 * @param context
	 * 	Calling context
	 * 
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// no status (UNKNOWN)
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// read the PlaylistManager status 
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
			// get the PlaylistStatus
			String playlistStatus = playlistManagerPrefs.getString(PLAYLIST_MANAGER_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(playlistStatus);
		} 
		
		return status;
	}

	/** Is the current Playlist being expanded?
	 * 
	 * @param context
	 * 	Calling context
	 * 
	 * @return true if the Playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// read the PlaylistManager status 
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/** Is a Playlist being loaded or expanded?
	 * 
	 * @param context
	 * 	Calling context
	 * 
	 * @return true if a Playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// read the PlaylistManager status 
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING ||
			    status == PlaylistStatus.EXPANDING);
	}

	/** Is the current Playlist being saved to flash or expanded?
	 * 
	 * @param context
	 * 	Calling context
	 * 
	 * @return true if the Playlist is being saved to flash or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// read the PlaylistManager status 
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/** Constructor
	 * 
	 */
	public Audio377137_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio377137_PlaylistManager");
	}

	/**
	 * Initializes the local broadcast manager.
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// initialize the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Clean up
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// the Playlist is being loaded (unless it is being saved)
		if (status != PlaylistStatus.SAVING && playlistIO != null && (playlistIO.isLoading() || 
							               playlistIO.isSaving())) {
			// let the loader know the caller is being terminated
			playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// the Playlist is being expanded
		if (expander != null && (expander.isPending() ||
				                    expander.isRunning())) {
			// The expander is cancelled in any state, while the loader above is left running when
			// the status is SAVING so that a save can finish.
			expander.cancel();
		}

		// The superclass is called last so both cancel requests are issued before the service's
		// own teardown.
		super.onDestroy();
	}

	/** Handles the incoming commands
	 * 
	 * @param intent 
	 * 	The intent to handle
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Intents reach this method one at a time on the worker thread, so a running load or
			// expansion delays every later request, including a queued cancel.
			if (ACTION_LOAD.equals(action)) { // load: load the playlist
				// update the PlaylistManager status
				setStatus(PlaylistStatus.LOADING);

				// get the filename and maximum age (one day by default) of the playlist file
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// This default of 86400000 ms (24 * 60 * 60 * 1000, one day) applies only when the
				// extra is absent. createLoadIntent always sets 0, which turns the age check off.
				long     maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				// must have a filename...
				if (filename != null && !"".equals(filename)) {
					// load the file
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// if the playlist hasn't been cancelled before or during loading
					if (!cancelled &&
							(playlistIO == null || !playlistIO.isCancelled()) &&
							   (expander == null || !expander.isCancelled())) {
						// if the playlist was loaded
						if (playlist != null) {
							// broadcast the notification and update the Playlist object
							sendPlaylistLoadedBroadcast(playlist, filename);
						} else {
							// broadcast load error notification
							sendPlaylistNotLoadedBroadcast(filename);
						}
					} else {
						// Any of the three cancel signals discards the loaded result, even one
						// that loaded successfully.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// no file == no playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename may be null here, and broadcastError then leaves it out of the
					// intent.
					broadcastError(filename, null);	
				}
			} else if (ACTION_EXPAND.equals(action)) {     // expand: expand the playlist
				// update the PlaylistManager status
				setStatus(PlaylistStatus.EXPANDING);

				// make sure there's a playlist
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				// These are kept outside the branch so the error broadcasts below can still name
				// the playlist.
				String playlistId = null;
				if (sourcePlaylist != null) {
					// keep the playlist's id in case the playlist expansion is cancelled
					playlistId = sourcePlaylist.id;

					// get the resource arrays for the files to be added to the playlist
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID_ARRAY, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID_ARRAY, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID_ARRAY, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID_ARRAY, 0);

					// check whether the expanded playlist should be saved to storage
					String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpansion = 
							!"".equals(filename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// if the playlist hasn't been cancelled before being expanded
					if (!cancelled) {
						// get the application's resources to read the arrays from
						Resources resources = 
								getResources();
						if (sourcePlaylist != null &&
								resources != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it from another thread.
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								// expand the playlist
								String files[] = resources.getStringArray(
										filesResId);
								String titles[] = resources.getStringArray(
										titlesResId);
								String descriptions[] = resources.getStringArray(
										descriptionsResId);
								String trackTypes[] = resources.getStringArray(
										trackTypesResId);

								// initialize the expander with the current playlist's data
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;

								// expand the playlist
								playlist = expander.expand(files, 
										titles, 
										descriptions,
										trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// sourcePlaylist cannot be null here because this branch is inside the
						// null check above.
						broadcastError(null, sourcePlaylist.id);
						return;
					}

					// check if the expander has been cancelled
					if (expander == null || !expander.isCancelled()) {
						// the expansion has not been cancelled, continue

						// if the playlist was generated without any issue
						if (playlist != null) {
							// The status is set before the broadcasts so that receivers calling
							// readStatus see EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);

							// broadcast that the playlist was expanded
							AudioService.onPlaylistExpanded(
									playlist);
							// This also replaces currentPlaylist with the expanded playlist.
							sendPlaylistExpandedBroadcast(
									playlist);

							// check if the expanded playlist should be saved to storage
							if (savePlaylistAfterExpansion) {
								// save the playlist
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// the playlist expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {	// save: save the current playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled by onStartCommand
			}
		}
	}

/** Called when a Service.startService is issued. A cancel request sets the cancelled flag,
 * asks a running loader or expander to stop and stops the service.
 * 
 * @param intent
 * 	The Intent to be serviced
 * @param flags
 * 	Flags about how to start the service
 * @param startId
 * 	Unique integer representing the request to start
 *
 * 
 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if the request is to stop
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// set the cancelled flag
			cancelled = true;

			// if the Loader is still running, send a cancel request to the Loader 
			// object so that	it can break out of its reading loop
			if (playlistIO != null) {
				// The loader is expected to notice this volatile state change and leave its
				// reading loop.
				playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// if the Expander is still running, send a cancel request to the 
			// Expander object so that it can break out of its loop
			if (expander != null) {
				expander.cancel();
			}

			// stop the service
			stopSelf();
		}

		// This call still queues the intent, so a cancel intent also reaches onHandleIntent, where
		// it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

/** Creates an event to load a playlist from external storage
 * 
 * @param context
 * 	Calling/current context
 * @param filename
 * 	The filename of the playlist to be loaded
 * 
 * @return Intent to be used to queue playlist loading
 */
	static Intent createLoadIntent(Context context, String filename) {
		// create an Intent to load any playlist with any expiration time
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio377137_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age limit in loadPlaylist, so any file that exists is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return loadIntent;
	}	

/** Sets the PlaylistStatus attribute to the specified status and stores it internally
 * 
 * @param status
 * 	PlaylistStatus to be set
 */
	private void setStatus(PlaylistStatus status) {
		// store the last playlist manager state
		this.status = status;
		
		// get access to the PlaylistManager's private preferences
		SharedPreferences playlistPrefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			// get a shared preferences editor to be able to write to the private preferences
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				// save the playlist manager status
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				// commit writes the status synchronously, so readStatus called from other
				// components sees it as soon as setStatus returns.
				editor.commit();
			}
		}
	}

/** Loads the playlist contained in filename.
 * 
 * @param filename
 * 	Filename of the playlist file
 * @param maxAgeMillis
 * 	Ignore playlists that are older than the specified maxAgeMillis
 *
 * @return the loaded playlist if successful, null otherwise
 * 
 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The previous loader is replaced, so a later cancel request reaches only this one.
		playlistIO = new Playlist.PlaylistLoader();

		if (playlistIO != null) {
			try {
				// remember when loading started
				final long nowMillis = System.currentTimeMillis();

				// load the playlist if the file exists
				playlistIO.load(this, filename);
				// if the file held a playlist and loading hasn't been cancelled,
				// generate it
				if (!playlistIO.isCancelled() && 
						!playlistIO.hasFailed()) {
					// A timestamp later than nowMillis gives a negative age, and the playlist is
					// then treated as stale unless the limit is disabled. For example, with now =
					// 1,000,000 and timestamp = 900,000 the age is 100,000 ms, which is accepted
					// under the one-day default.
					long fileAge = nowMillis - 
									playlistIO.timestamp;
					// if the playlist file's age is less than the age limit (age limit set to zero
					// means the age limit doesn't apply), load it
					if (maxAgeMillis <= 0 ||
							(fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = playlistIO.createPlaylist(this);

						// update PlaylistManager's status
						setStatus(PlaylistStatus.FRESH);

						// notify the audio service that the playlist was loaded from a file
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// file is too old to be loaded
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistIO.hasFailed()) {
					// the file held no playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught
				// before the general case to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

/** Saves the Playlist to a file.
 * 
 * @param playlist
 * 	The Playlist to be saved
 * @param playlistFileName
 * 	The filename to use when saving the playlist
 * 
 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// try to save the playlist as long as a playlist and the filename to save it to have
		// been passed
		if (playlist != null && 
				playlistFileName != null && 
				!"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);

			// create a new Loader and use it to save the playlist
			playlistIO = new Playlist.PlaylistLoader(playlist);
			if (playlistIO != null) {
				try {
					// save the playlist with the specified filename to flash
					playlistIO.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);

					// broadcast the save
					sendPlaylistSavedBroadcast(
							playlistFileName);
					// Returning here skips the ERROR_SAVING path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// the playlist could not be saved
		setStatus(PlaylistStatus.ERROR_SAVING);

		// broadcast the error
		broadcastError(playlistFileName, null);
	}

/** Notify listeners that an error has occurred, including the current status.
 * 
 * @param filename
 * 	Filename of the playlist, if known
 * @param playlistId
 * 	Id of the playlist that couldn't be handled, if known
 *
 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				ACTION_ERROR_BROADCAST);
		errorIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		// The status field is read at send time, so callers must run setStatus before calling this
		// method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(
					EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		// Local broadcasts stay within this app's process.
		localBroadcastManager.sendBroadcast(errorIntent);	
	}

/** Notify listeners that a playlist has been loaded
 * 
 * @param playlist
 * 	The loaded playlist
 * 
 */
	private void sendPlaylistLoadedBroadcast(
			Playlist playlist, String filename) {
		// broadcast the notification so interested listeners are made aware
		Intent playlistLoadingIntent = new Intent();
		playlistLoadingIntent.setAction(
				ACTION_PLAYLIST_LOADED_BROADCAST);
		playlistLoadingIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		// update the current playlist
		currentPlaylist = playlist;
		// currentPlaylist is updated before sending so that receivers calling getCurrentPlaylist
		// get the new playlist.
		playlistLoadingIntent.putExtra(EXTRA_FILENAME, filename);
		playlistLoadingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(playlistLoadingIntent);
	}

/** Notify listeners that a Playlist has not been loaded
 * 
 */
	private void sendPlaylistNotLoadedBroadcast(String filename) {
		// broadcast the notification so interested listeners are made aware
		Intent playlistNotLoadingIntent = new Intent();
		playlistNotLoadingIntent.setAction(
				ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
		playlistNotLoadingIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
		playlistNotLoadingIntent.putExtra(EXTRA_STATUS, status.name());
		playlistNotLoadingIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(playlistNotLoadingIntent);
	}

/** Notify listeners that a playlist has been expanded
 * 
 * @param playlist
 * 	The expanded playlist
 * 
 */
	private void sendPlaylistExpandedBroadcast(
			Playlist playlist) {
		// broadcast the notification so interested listeners are made aware
		Intent playlistExpandingIntent = new Intent();
		playlistExpandingIntent.setAction(
				ACTION_PLAYLIST_EXPANDED_BROADCAST);
		playlistExpandingIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		// update the current playlist
		currentPlaylist = playlist;
		
		// currentPlaylist has already been replaced above, before this broadcast is sent.
		playlistExpandingIntent.putExtra(EXTRA_PLAYLIST_ID, 
										 playlist.id);
		localBroadcastManager.sendBroadcast(playlistExpandingIntent);
	}

/** Notify listeners that a playlist has been saved
 * 
 * 
 */
	private void sendPlaylistSavedBroadcast(String filename) {
		// broadcast the notification so interested listeners are made aware
		Intent playlistSavingIntent = new Intent();
		playlistSavingIntent.setAction(
				ACTION_PLAYLIST_SAVED_BROADCAST);
		playlistSavingIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		playlistSavingIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(playlistSavingIntent);
	}
}
