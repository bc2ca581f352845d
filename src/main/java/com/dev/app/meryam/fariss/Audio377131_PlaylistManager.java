/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through the static getStatus
 * helpers. The static currentPlaylist carries the result of a load or expand into later expand and
 * save requests, so those requests need a prior successful load, expand or setCurrentPlaylist
 * call. A cancel intent is handled on arrival in onStartCommand. It sets flags that the worker
 * checks after each long step.
 */
package com.dev.app.meryam.fariss;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.meryam.fariss.Playlist.PlaylistExpander;
import com.dev.app.meryam.fariss.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377131_PlaylistManager extends IntentService {
    public Audio377131_PlaylistManager() {
        super("Audio377131_PlaylistManager");
    }

    /**
     * Actions and broadcast names share this prefix, and getActionPrefix exposes it to callers.
     * Extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.dev.app.demo.player.Audio377131.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Package-private; callers outside the package cannot name this action, while createLoadIntent
     * builds it.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the failing status name, plus the filename or playlist id only
     * when the failing path knows one.
     */
    public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

    /**
     * The preferences file holds a single key, PREF_STATUS, whose value is a PlaylistStatus name.
     */
    private static final String PREFS_NAME = "com.dev.app.lina.haddad.Audio377131.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.dev.app.demo.player.PlaylistManager.extra.";

    /**
     * A long in milliseconds. A load without it uses 86400000 (24 hours), and zero or a negative
     * value disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * These four extras are string-array resource ids read with getIntExtra. A missing one becomes
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The last value passed to setStatus. broadcastError reads it, so setStatus must come before
     * any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load or save so that a cancel or onDestroy reaches the operation currently
     * running.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, before queuing, because onHandleIntent runs requests in order; a
        // cancel waiting in the queue could not reach a running load or expand.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Every intent, cancel included, still goes to super, which queues it for onHandleIntent;
        // a cancel matches no branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so an in-progress write is not
        // cancelled by destruction. Otherwise a loader that is loading or saving is marked
        // CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the max age is 86400000 ms.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename fails at once. The error broadcast carries ERROR_LOADING
            // but no filename.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);

            // Cancellation is checked after the read returns and wins over the result, so a
            // playlist that loaded during a cancel is dropped.
            if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (pl != null) {
                if (pl != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Stored only on success, which makes it the source for later expand and save
                    // requests.
                    currentPlaylist = pl;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(bcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load, expand or setCurrentPlaylist; with
            // none it reports ERROR_EXPANDING with no filename or id.
            Playlist srcPlaylist = currentPlaylist;

            String playlistId = null;

            if (srcPlaylist != null) {
                playlistId = srcPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A missing id yields 0, and Resources.getStringArray throws
            // Resources.NotFoundException for an id it cannot find; this branch does not catch it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename forces false. A null filename still reads the flag, and
            // savePlaylist then rejects it with ERROR_SAVING. For example, flag true with filename
            // "" means no save.
            final boolean saveAfterExpanding =
                    ("".equals(savedPlaylistFilename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;
            } else if (srcPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // Stored in the field before expand() runs so that a cancel arriving meanwhile
                    // can call expander.cancel().
                    expander = new PlaylistExpander(srcPlaylist.id, srcPlaylist.title);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the source metadata so that the expanded playlist keeps
                        // description, category, author and image.
                        expander.description = srcPlaylist.description;
                        expander.category = srcPlaylist.category;
                        expander.author = srcPlaylist.author;
                        expander.imageUrl = srcPlaylist.imageUrl;

                        // The four arrays are passed in the same order as their resource extras.
                        expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion overrides any built playlist, and the error carries the
            // source playlist id.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified before the broadcast, and currentPlaylist then switches
                // to the expanded playlist, so a later ACTION_SAVE writes the expanded version.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;

                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(bcastIntent);
                }

                if (saveAfterExpanding) {
                    // Runs on the same worker thread, so SAVED or ERROR_SAVING follows EXPANDED.
                    savePlaylist(expandedPlaylist, savedPlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds now; savePlaylist checks it for null.
            final Playlist pl = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(pl, filename);
        }
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A missing playlist, or a null or empty filename, gives ERROR_SAVING and an error
        // broadcast without writing anything.
        if ((pl == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to write and replaces any earlier loader, so
        // onStartCommand and onDestroy see this save.
        loader = new PlaylistLoader(pl);

        if (loader == null) {
            return;
        }

        try {
            // Only IOException is caught here; it maps to ERROR_SAVING. Other exceptions propagate
            // out of onHandleIntent.
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
            bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(bcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // A fresh loader per load keeps cancelled or failed state from an earlier request from
        // leaking in.
        loader = new PlaylistLoader();

        Playlist pl = null;

        if (loader == null) {
            return pl;
        }

        try {
            // The time is taken before the read, so a slow read does not inflate the computed age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // Returns null; a failed read sets ERROR_LOADING, a cancelled one leaves LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            }

            long timestamp = loader.timestamp;

            // Example: now=1,000,000 and timestamp=900,000 give age 100,000, which is fresh under
            // the 86,400,000 default. A timestamp later than now gives a negative age and counts
            // as stale.
            long age = now - timestamp;

            // A non-positive max age disables the staleness check
            if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Only a fresh, complete read reaches here. The playlist is built, marked FRESH and
            // handed to AudioService before being returned.
            pl = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(pl);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * The status comes from the field, not a parameter. A null filename or id is simply left out
     * of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_ERROR);
        bcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so that a broadcastError on this thread reports the new status.
        status = newStatus;

        // commit() writes synchronously, so getStatus sees the new value
        // as soon as this returns. The stored value outlives the process, so a load cut short by
        // process death leaves LOADING behind.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((settings != null)
                && settings.contains(PREF_STATUS)) {
            // valueOf accepts only exact enum names; setStatus always stores name(), which
            // satisfies it.
            retVal = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here, and isSaving also counts it, so during an expansion
        // both report true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio377131_PlaylistManager.ACTION_LOAD, null, context, Audio377131_PlaylistManager.class);
        loadIntent.putExtra(Audio377131_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age loads.
        loadIntent.putExtra(Audio377131_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    static void setCurrentPlaylist(Playlist pl) {
        // Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE operate on without
        // running a load.
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
