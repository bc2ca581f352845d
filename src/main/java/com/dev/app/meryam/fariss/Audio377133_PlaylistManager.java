/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast carrying a filename, playlist id or status.
 * The current playlist lives in a static field that a successful load or expand replaces and that
 * expand and save read, so those two report an error until a playlist is there. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, and other components poll the
 * preferences copy through the static status queries. Cancel intents are caught in onStartCommand
 * on the main thread, which sets volatile flags that the worker checks after loading or expanding.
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

public class Audio377133_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.dev.app.demo.player.Audio377133.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Callers set these public action names on start intents; onHandleIntent matches them with
     * equals, so an intent with any other action does nothing.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.dev.app.demo.player.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The preferences file holds only the last status name under PREFS_STATUS, so the state can
     * still be read by getStatus after this service instance has stopped.
     */
    private static final String PREFS = "com.dev.app.meryam.fariss.Audio377133.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it survives after the service stops itself and is shared with the static getter
     * and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * These three are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast report this field, so a step must call setStatus
     * before sending either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio377133_PlaylistManager() {
        super(Audio377133_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio377133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed; each of these
     * except cancel sets its own status. A cancelled read leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent reading the file is not
                // counted in its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, now 10000 and timestamp 4000 give an age of 6000, which is
                    // stale for a limit of 5000; a negative age (timestamp ahead of the clock) is
                    // also stale unless the limit is 0 or less.
                    long fileAge = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0)
                            || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the new playlist here, before onHandleIntent
                        // stores it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Don't create a playlist from the file if it's stale.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; otherwise the stored name goes through Enum.valueOf,
     * which throws for a name that isn't a constant, so only setStatus should write this key.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        Audio377133_PlaylistManager.currentPlaylist = newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
        // carrying whatever filename was given.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and also replaces the loader field, which
            // onStartCommand can then mark cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is written before the broadcast, so a receiver that polls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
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

    /**
     * The field is updated first for broadcastError; commit writes synchronously on the worker
     * thread, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when non-null; the status extra is always the
     * current field value.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through LocalBroadcastManager, so only receivers in this app's
        // process get it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves a loader that is writing a file alone when the service is
        // destroyed, while an expander that is pending or running is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // These flags are checked after loadPlaylist returns, so a cancel that lands
                // during the load discards the result, even a playlist already handed to
                // AudioService.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null)
                                && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The static playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist get the new one.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status extra carries whatever loadPlaylist left, such as NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static playlist; its id is kept for the error broadcasts
                // further down.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist;
                final String oldPlaylistId = oldPlaylist.id;
                // Each id names a string-array resource read below and defaults to 0 when the
                // extra is missing, so the caller has to supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off; a null filename still passes this test
                // (for example with the flag true), and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the old id and title and then copies
                        // description, category, author and image URL, so the expanded playlist
                        // has the old metadata.
                        expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;

                            playlist = expander.expand(filenames, titles, descriptions,
                                    trackTypes).build();
                        } else {
                           playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // The expander is checked after expand returns, because a cancel from
                // onStartCommand can arrive while expand runs.
                if ((expander != null)
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is: AudioService is notified, the static playlist is replaced, the
                    // broadcast is sent, then the optional save, so the save writes the expanded
                    // playlist and its SAVED broadcast follows the EXPANDED one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever the static playlist holds now; if that is null, savePlaylist
                // turns the status into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once; the cancel intent is still queued and later does
        // nothing in onHandleIntent, and cancelled stays true for the rest of this instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
