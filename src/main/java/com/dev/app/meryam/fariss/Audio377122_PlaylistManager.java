/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences under the key STATUS, so other components
 * read progress through the static getStatus helpers without binding to the service. The last
 * loaded or expanded playlist lives in a static field shared across service instances, and expand
 * and save act on it, so a load or a setLoadedPlaylist call must come first. Cancel intents are
 * handled in onStartCommand on the main thread and stop whichever loader or expander the worker is
 * running.
 */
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

public class Audio377122_PlaylistManager extends IntentService {
    /**
     * getActionPrefix exposes this, and each of the four ACTION_ strings begins with it.
     */
    private static final String ACTION_PREFIX = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.action.SAVE";

    /**
     * Set on the main thread by a cancel intent and read on the worker thread; nothing resets it,
     * so every later load or expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN for each new instance, while the copy in shared preferences outlives the
     * instance; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so onStartCommand and onDestroy on the main thread can reach the loader the worker
     * thread is using and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The extra keys use a prefix without the class name, so senders must use these exact strings.
     */
    private static final String FILENAME = "com.dev.app.sample.tunes.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.dev.app.sample.tunes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.dev.app.sample.tunes.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.ERROR";
    /**
     * 86400000 ms is 24 hours; used only when a load intent carries no MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String SHARED_PREFS = "com.dev.app.meryam.fariss.Audio377122.PlaylistManager";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.sample.tunes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.sample.tunes.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it is shared by all instances: set by a successful load or expand or by
     * setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    public Audio377122_PlaylistManager() {
        super("Audio377122_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio377122_PlaylistManager.ACTION_LOAD, null, context, Audio377122_PlaylistManager.class);
        intent.putExtra(Audio377122_PlaylistManager.FILENAME, filename);
        intent.putExtra(Audio377122_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it loads, is not cancelled and is young enough; otherwise
     * returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Age is measured from this moment, before the load began, not from when it
                // finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // If the loader ends cancelled, no status is set here; if it failed, the status
                // is ERROR_LOADING. Either way null is returned.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long timestamp = this.playlistLoader.timestamp;
                    // For example, with the default max age of 86400000 and a timestamp 90000000
                    // ms ago, age is 90000000 and the status is STALE; a timestamp in the future
                    // gives a negative age, which is also STALE.
                    long age = currentTimeMillis - timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after createPlaylist returns. If it throws IOException,
                        // the status becomes ERROR_LOADING and null is returned.
                        playlist = this.playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without a service instance; returns
     * UNKNOWN when no status was ever written, and valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Audio377122_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that a later expand or save acts on without going through a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio377122_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING; on
     * success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy, which checks for it, leaves this
            // loader uncancelled.
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any one left from a load, so cancel and destroy now act on
            // this save.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio377122_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the status first; filename and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, which keeps its last written value until a later
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check so observers see the load start
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks the result: a playlist that did load is dropped and
                    // CANCELLED_LOADING reported, even though loadPlaylist may already have
                    // notified AudioService.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // get the new playlist.
                            loadedPlaylist = result;
                            loadedIntent.putExtra(FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so getStatus reports EXPANDING for the whole step, including the early
                // failures below.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing id extra stays 0, and getStringArray then throws
                    // Resources.NotFoundException, which this method does not catch.
                    int filesResId = intent.getIntExtra("com.dev.app.sample.tunes.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dev.app.sample.tunes.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dev.app.sample.tunes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dev.app.sample.tunes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Same key as FILENAME. A null filename passes the empty check below, so a
                    // requested save then reports ERROR_SAVING.
                    String filename = intent.getStringExtra("com.dev.app.sample.tunes.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename turns off saving whatever the extra says.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent ran ends the step here without
                    // expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so a cancel arriving
                            // meanwhile reaches this expander.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The constructor takes only id and title, so the other metadata
                                // is copied over by hand.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion outranks any built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then loadedPlaylist is replaced before the
                        // broadcast so receivers read the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs inside the same intent after the EXPANDED broadcast, moving
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded, so the error carries neither filename nor playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist or no FILENAME extra, savePlaylist turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Audio377122_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Set first so the worker's checks see it even when no loader or expander exists yet.
            this.cancelled = true;
            if (playlistLoader != null) {
                // Sets the loader's state directly; the loader itself reports it through
                // isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
