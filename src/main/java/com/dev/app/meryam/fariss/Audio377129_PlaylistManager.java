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
 * Playlist Manager Service
 * Intended to load and expand playlists without locking up the UI
 */
public class Audio377129_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance and is shared by every caller in the process;
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist; // The currently loaded playlist
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled; // Was the work canceled?
	private volatile Playlist.PlaylistExpander expander; // For expanding playlists
	private volatile Playlist.PlaylistLoader loader; // For loading and saving playlists
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Action prefix
	 */
	private static final String ACTION_PREFIX = "com.dev.app.sample.player.Audio377129.PlaylistManager.";
	
	/**
	 * Extra prefix
	 */
	private static final String EXTRA_PREFIX = "com.dev.app.sample.player.PlaylistManager.extra.";
	
	/**
	 * Actions
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // Cancels current work
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // Expand a playlist's files
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 	// Load a saved playlist
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 	// Save a playlist to disk
	
	/**
	 * Extras
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // Resource id for track descriptions

	/** Resource id for the array of file names in the playlist */
	public static final String EXTRA_FILES_RES_ID 
		= EXTRA_PREFIX + "FILES_RES_ID"; 	
	
	/** File name */
	public static final String EXTRA_FILENAME 
		= EXTRA_PREFIX + "FILENAME"; 

	/** Default Max age (in milliseconds) of a playlist allowed for it to be valid */
	public static final long DEFAULT_MAX_AGE_MILLISECS 
		= 86400000; // 86400000 ms = 24 hours
	
	/** Max age (in milliseconds) of a playlist allowed for it to be valid */
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 

	/** Playlist ID String */
	public static final String EXTRA_PLAYLIST_ID 
		= EXTRA_PREFIX + "PLAYLIST_ID"; 
	
	/** Playlist Status value */
	public static final String EXTRA_STATUS 
		= EXTRA_PREFIX + "STATUS"; 

	/** Save the playlist after expanding it */
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
		
	/** Resource id for track titles */
	public static final String EXTRA_TITLES_RES_ID 
		= EXTRA_PREFIX + "TITLES_RES_ID"; 

	/** Resource id for track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 	
	
	/** Broadcast Load Error */
	public static final String BROADCAST_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";
	
	/** Broadcast Playlist Saved */
	public static final String BROADCAST_PLAYLIST_SAVED
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast Playlist Loaded */
	public static final String BROADCAST_PLAYLIST_LOADED 
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** Broadcast Playlist Expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast Playlist not Loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Shared Preferences file name */
	private static final String SHARED_PREFS_FILE 
		= ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/** Shared Preferences key for STATUS */
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Default constructor
	 */
	public Audio377129_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio377129_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a saved playlist, from which a new playlist can
	 * be made.
	 * 
	 * @param context The context to which to send the Intent (typically the activity creating it)
	 * @param filename The name of the file containing the saved playlist to load
	 * @return The Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio377129_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist
	 * 
	 * @param filename The name of the file containing the playlist data
	 * @param maxAgeMillis the max age (in milliseconds) for the playlist to be fresh
	 * @return the loaded playlist or null if unable to load it
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null ) {				
			try {
				// Taken before loading, so the time spent reading the file does not count towards
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// On cancel no status is set here, so it stays as the caller left it (LOADING); a
				// loader error sets ERROR_LOADING. Either way null is returned.
				if(!(loader.isCancelled() || loader.hasFailed()) ) {
					final long savedAge = now - (loader.timestamp);
					
					// A max age of zero or less accepts any age. Otherwise 0 <= age <= max, e.g.
					// max 86400000 with a save 25 h ago gives age 90000000, so STALE. A negative
					// age (saved "in the future") also counts as STALE.
					if(maxAgeMillis <= 0 || (savedAge >= 0 && savedAge <= maxAgeMillis) ) {
						loaded = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}				
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * Loads a status value from saved Shared Preferences.
	 * @param appContext The application context
	 * @return The status value or PlaylistStatus.UNKNOWN if unable to load one
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks reading values already saved.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Getter for ACTION_PREFIX
	 * @return ACTION_PREFIX
	 */
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Setter for the current playlist
	 * @param playlist the new current playlist
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file
	 * 
	 * @param toSave the playlist to save
	 * @param filename the name of the file in which to save the playlist
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if(toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			
			if(loader != null) {
				try {
					if(false) throw new IOException();
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					
					intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * Set (and save in shared preferences) the current status
	 * @param value the new value
	 */
	private void setStatus(PlaylistStatus value) {
		// Persisted with a blocking commit so getStatus in other components sees the new value as
		// soon as this returns; this runs on the worker thread.
		status = value;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, value.name()); 
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an action indicating that an error has occurred
	 * @param filename name of the playlist file
	 * @param plistId playlist id
	 */
	private void broadcastError(String filename, String plistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(plistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the current playlist
	 * @return the current playlist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine if a playlist is expanding
	 * 
	 * @param appContext The application context
	 * @return true only if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		// Reads the persisted value, so a status left from an earlier run is reported until the
		// next setStatus.
		return getStatus(appContext) == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Determine if a playlist is being loaded
	 * @param appContext The application context
	 * @return true if the status is either loading or expanding
	 */
	static boolean isLoading(ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Determine if a playlist is being saved
	 * @param appContext The application context
	 * @return true if the status is either saving or expanding
	 */
	static boolean isBusy(ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	/*
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running; only loads, and saves not flagged SAVING, are
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel any loading or saving
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); // Cancel expanding if in progress
		}
		
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent; createLoadIntent always passes 0
				// instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loading, because a CANCEL can arrive through onStartCommand
					// while the load is running.
					final boolean wasCancelled = cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled());
					
					if(wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(loadedPlaylist == null) {
						Intent toSend = new Intent();
						
						toSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						toSend.addCategory(Intent.CATEGORY_DEFAULT);
						toSend.putExtra(EXTRA_STATUS, status.name());
						toSend.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(toSend);
					} else if(loadedPlaylist != null) {
						Intent toSend = new Intent();
						
						toSend.setAction(BROADCAST_PLAYLIST_LOADED);
						toSend.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers calling
						// getPlaylist see the new playlist.
						currentPlaylist = loadedPlaylist;
						toSend.putExtra(EXTRA_FILENAME, filename);
						toSend.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(toSend);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				if(current != null) {
					// All four ids must be supplied; getStringArray throws
					// Resources.NotFoundException for an id of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save; a null one gets through here, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterwards = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					
					// Catches a CANCEL that arrived before this intent was taken from the queue.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if(current != null) {
						Resources guiResources = getResources();
						
						if(guiResources != null) {
							// Expand the playlist into a new one
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							  
							if(expander != null) {
								String[] files = guiResources.getStringArray(filesResId); 
								String[] titles = guiResources.getStringArray(titlesResId);
								String[] descriptions = guiResources.getStringArray(descResId);
								String[] trackTypes = guiResources.getStringArray(trackTypesResId);
								
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								expander.imageUrl = current.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if(expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, current.id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						
						if(expanded != null) {
							Intent toSend = new Intent();
							
							toSend.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							toSend.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in the load branch.
							currentPlaylist = expanded;
							toSend.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(toSend);
						}

						if(saveAfterwards) {
							// Runs after the EXPANDED broadcast, so status moves on through SAVING
							// to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				// Handled here on the main thread so the cancel takes effect at once instead of
				// waiting behind queued work.
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// Triggers onDestroy, which also cancels the loader and expander if they are still
				// busy.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
