/*
 * Keeps an in-memory map of cached audio items for one named cache file, starts downloads and
 * loads and saves of that map through separate services, and reports their results as local
 * broadcasts. download() raises activeDownloads, puts the service in the foreground with a
 * progress notification, starts FileDownloader and records the uri in pendingDownloads.
 * FileDownloaderReceiver applies the downloader's broadcasts to the map and calls decrementActive,
 * which saves the map if it changed and leaves the foreground once the count reaches zero.
 * switchFile and activateFile publish maps by name in the static cacheMaps, where startSaver
 * leaves a map before AudioCacheSaver starts and the loader receiver picks up loaded maps.
 * savingFile and loadingFile hold one save and one load in flight; the saver and loader receivers
 * clear them, and all four receivers exist only between onCreate and onDestroy.
 */
package com.dev.app.meryam.fariss;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache service
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles the FileDownloader broadcasts registered in onCreate. Each action is applied to the
     * current map only when the broadcast's cache file name equals currentFile or the map already
     * holds the uri. It keeps pendingDownloads and activeDownloads in step with download(), so
     * that every finished, cancelled or failed pending uri lowers the count once.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            // The file name is the currentFile value that download() or cancelDownload() sent with
            // the request, so isCurrent tells whether the request came from the file that is
            // current now.
            String name = intent.getStringExtra("com.dev.app.sample.player.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = name != null && name.equals(currentFile);

            // DOWNLOADING sets the item state, records the uri as pending and repeats the event as
            // an AudioCache DOWNLOADING broadcast carrying the uri and the target path.
            if ("com.dev.app.sample.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(uri))
                    {
                        String path = intent.getStringExtra("com.dev.app.sample.player.extra.TO_PATH");
                        cacheMap.setState(uri,
                                CacheItem.CacheState.DOWNLOADING);
                        // pendingDownloads is a set, so adding a uri that download() already added
                        // changes nothing. Adding it here also makes a download that did not pass
                        // through download() decrement the count when it ends; decrementActive
                        // stops the count at zero, so that decrement cannot take it below zero.
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI",
                                uri);
                        downloadingIntent.putExtra("com.dev.app.sample.player.extra.TO_PATH",
                                path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // DOWNLOADED marks the item as present on disk, fires the autoplay intent if one was
            // asked for, clears the pending entry, broadcasts DOWNLOADED and then lowers the
            // active count.
            if ("com.dev.app.sample.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(uri))
                    {
                        String path = intent.getStringExtra("com.dev.app.sample.player.extra.TO_PATH");
                        cacheMap.setFlag(uri,
                                true);
                        cacheMap.setState(uri,
                                CacheItem.CacheState.DOWNLOADED);

                        // Autoplay
                        boolean autoplay = intent.getBooleanExtra("com.dev.app.sample.player.extra.AUTOPLAY",
                                false);
                        // A PendingIntent that was cancelled in the meantime is ignored, and the
                        // rest of the completion still runs.
                        if (autoplay == true)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try 
                                    {
                                        autoplayIntent.send();
                                    } 
                                catch (PendingIntent.CanceledException e) 
                                    {
                                    }
                        }

                        // Must be worked out before the uri leaves the set below, because
                        // isPending reads that same set. Example: with pending {a}, DOWNLOADED for
                        // a gives decrement true; the set then empties and becomes null, and
                        // decrementActive lowers the count.
                        boolean decrement = isCurrent == true || isPending(uri) == true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            // An empty set is replaced by null; isPending treats null as nothing
                            // pending and addPending creates a new set on demand.
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        // Listeners hear of the new file before decrementActive can start a save
                        // and remove the foreground notification.
                        broadcastDownloaded(uri, path);

                        if (decrement == true)
                            decrementActive();
                    }

                    // A download tagged with another cache file name whose uri the in-memory map
                    // doesn't hold is recorded into that file by AudioCacheUpdater instead. All
                    // extras of the downloader broadcast are copied, then the file name, KEY and
                    // PATH are set. The SAVED handler of AudioCacheUpdaterReceiver reads AUTOPLAY
                    // and AUTOPLAY_INTENT and the pending state again.
                    else
                    {
                        // The outer check already proved the uri non-empty. The update is sent
                        // only when the broadcast also names a cache file and a target path,
                        // because the updater needs all three.
                        String path = intent.getStringExtra("com.dev.app.sample.player.extra.TO_PATH");
                        if (name != null && !name.isEmpty())
                            if (uri != null && !uri.isEmpty())
                                if (path != null && !path.isEmpty())
                                {
                                    // Update the cache in the background
                                    Intent updateIntent = new Intent("com.dev.app.sample.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null)
                                        updateIntent.putExtras(intent.getExtras());
                                    updateIntent.putExtra("com.dev.app.sample.player.extra.AUDIO_CACHE_FILENAME",
                                            name);
                                    updateIntent.putExtra("com.dev.app.sample.player.extra.KEY",
                                            uri);
                                    updateIntent.putExtra("com.dev.app.sample.player.extra.PATH",
                                            path);
                                    // The updater is started as a foreground service, like the
                                    // saver.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                                            updateIntent);
                                }
                    }
                }
            }

            // PROGRESS changes no state. It only redraws the shared download notification with the
            // last path segment and the byte counts.
            if ("com.dev.app.sample.player.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(uri))
                    {
                        long amount = intent.getLongExtra("com.dev.app.sample.player.extra.PROGRESS_BYTES",
                                0);
                        long total = intent.getLongExtra("com.dev.app.sample.player.extra.TOTAL_BYTES",
                                0);
                        String path = intent.getStringExtra("com.dev.app.sample.player.extra.TO_PATH");
                        if (path == null)
                            path = "";
                        else
                        {
                            // Example: "/cache/a.mp3" gives "a.mp3". A backslash is looked for
                            // only when the path has no forward slash, and a path with neither is
                            // shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0)
                                path = path.substring(pos + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)total, (int)amount, false)
                                .build();
                        // Uses the same id that download() passes to startForeground, so the
                        // foreground notification itself is updated rather than a second one being
                        // added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.dev.app.sample.player.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // A uri still pending from a cache file switched away from also ends here, so
                    // its count drops; the current map takes the state only when it knows the uri.
                    if (isCurrent || cacheMap.contains(uri) || isPending(uri))
                    {
                        if (isCurrent || cacheMap.contains(uri))
                            cacheMap.setState(uri,
                                    CacheItem.CacheState.CANCELLED);
                        // Worked out before the removal below, as for DOWNLOADED, since isPending
                        // reads the set that is emptied there.
                        boolean decrement = isCurrent == true || isPending(uri) == true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }

                        if (decrement == true)
                            decrementActive();
                    }
                }
            }

            if ("com.dev.app.sample.player.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // As for CANCELLED, a pending uri of another cache file is ended too.
                    if (isCurrent || cacheMap.contains(uri) || isPending(uri))
                    {
                        if (isCurrent || cacheMap.contains(uri))
                            cacheMap.setState(uri,
                                    CacheItem.CacheState.ERROR);
                        // With a message the error goes out with the uri as FILE; without one,
                        // broadcastError sends an ERROR whose FILE is empty and which has no
                        // message.
                        String message = intent.getStringExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE",
                                    message);
                            errorIntent.putExtra("com.dev.app.sample.player.extra.FILE",
                                    uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        boolean decrement = isCurrent == true || isPending(uri) == true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        if (decrement == true)
                            decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Shared by every instance in the process and keyed by cache file name. startSaver places a
     * map here before the saver starts, and the loader receiver reads loaded maps from here. It is
     * created on first use in putCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to; empty until the first switchFile.
     * download() and cancelDownload() send it with each request, so that downloader broadcasts can
     * be matched to it.
     */
    private String currentFile = "";
    /**
     * Name of a file whose load waits for the running save to end. Each saver result starts its
     * loader and clears it, and startLoader clears it when it loads that name.
     */
    private String nextFile = "";

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. activateFile and the merge
     * load attach it to every map that becomes current.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDelete(String uri,
                                   String path,
                                   boolean result)
        {
            if (result == true)
                broadcastDeleted(uri, path);
            else
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map for currentFile. activateFile and the merge load replace it, and onDestroy sets it
     * to null; the public accessors check for null before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Set in onCreate. Every broadcast the service sends and every receiver it registers goes
     * through this in-process manager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name
     * while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFile;

    /**
     * Name of the load started by startLoader, or empty. The loader receiver acts on CANCELLED,
     * FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFile;

    /**
     * Built once and then reused. download() and PROGRESS overwrite its content text each time, so
     * stale text does not carry over.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of download requests not yet finished. download() raises it for each request that is
     * not already pending; decrementActive lowers it, and at zero the service saves and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Optional outside listener. statusListener forwards each change to it after sending the
     * broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;

    /**
     * Uris handed to the downloader that have not yet finished, been cancelled or failed. It is
     * null rather than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Set by statusListener and after each applied load; hasChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;

    private long lastSaveTime;

    /**
     * Start time of the running save. It is copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long savingTime;

    /**
     * Attached to every map that becomes current. It stamps lastChangeTime so the next save check
     * sees a change, broadcasts STATUS_CHANGE with the state name and uri, and then calls the
     * outside listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String uri,
                                          CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dev.app.sample.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dev.app.sample.player.extra.STATUS",
                    state.name());
            intent.putExtra("com.dev.app.sample.player.extra.FILE",
                    uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    };

    /**
     * Ignores a null or empty name. A null map removes the entry, which also keeps null out of the
     * ConcurrentHashMap, since that map rejects null values.
     */
    public static void putCacheMap(String name,
                                   AudioCacheMap map)
    {
        if (name != null && name.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
                if (map != null)
                    cacheMaps.put(name, map);
                else
                    cacheMaps.remove(name);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been stored, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String name)
    {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0)
            if (cacheMaps != null)
                map = cacheMaps.get(name);
        return (map);
    }

    /**
     * Saves the current map under currentFile only when hasChanges reports a change. startSaver
     * still skips the save when currentFile is empty or a save of that name is already running.
     */
    private void saveIfChanged()
    {
        if (hasChanges() == true)
        {
            long timestamp = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
     * that a cache file was merged away or could not be found, so loadCacheFile will not ask for
     * it again.
     */
    private static void markNotFound(Context context,
                                     String name)
    {
        if (name != null && name.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putBoolean("notfound_" + name,
                            true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The saver receives only the name, so the map is published under that name first. A request
     * for the name already being saved is dropped. A request for another name replaces savingFile,
     * after which the first save's result no longer matches and is ignored by the saver receiver.
     */
    private void startSaver(String name,
                            AudioCacheMap map)
    {
        if (name != null && name.length() > 0)
            if (map != null)
                if (name.equals(savingFile) != true)
                {
                    Intent saveIntent = new Intent(this,
                            AudioCacheSaver.class);
                    putCacheMap(name, map);
                    saveIntent.putExtra("com.dev.app.sample.player.extra.FILENAME",
                            name);
                    savingFile = name;
                    savingTime = System.currentTimeMillis();
                    android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
                }
    }

    private void activateFile(String name,
                              boolean mergeCurrent)
    {
        AudioCacheMap map = getCacheMap(name);
        if (map == null)
        {
            // No map is registered for this name yet. With mergeCurrent false an empty one is
            // made current; with mergeCurrent true the current one stays, with the items gathered
            // so far. It is published under the name at once, and the loader is asked for the
            // file contents.
            // When the loader reports LOADED for the current name, activateFile runs again with
            // mergeCurrent true and merges the current items into the loaded map.
            if (mergeCurrent != true || cacheMap == null)
                cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(name, cacheMap);
            startLoader(name);
        }
        else
        {
            // onDestroy clears both listeners on the map it held, and that map may still sit in
            // the static cacheMaps, so a map taken from there needs its listeners set again.
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            // Merging happens only when the caller asks for it and the entry under name is a
            // different object from the current map. With mergeCurrent false, the current map has
            // just been saved under the old name and is simply replaced.
            if (mergeCurrent == true && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Updated last in both branches, after cacheMap already holds the map for this name.
        currentFile = name;
    }

    /**
     * Determine if anything in the current cache map has changed since it was
     * last saved.
     *
     * @return {@code true} if the cache map has changed, or
     *         {@code false} if nothing in the cache map has changed.
     */
    private boolean hasChanges()
    {
        // Both stamps start at zero, so a fresh service reports no changes until a status change
        // or an applied load stamps lastChangeTime. Example: a save started at 900 and a change at
        // 1000 give 1000 > 900, so a change is reported.
        boolean changed = true;
        if (lastChangeTime <= lastSaveTime)
            changed = false;
        return (changed);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: with a count of 1, one decrement reaches 0, the map is saved if it changed and the
     * notification is removed with the foreground state. A decrement from 0 goes to -1 and is
     * reset to 0.
     */
    private void decrementActive()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile, as in the
     * SAVE_CACHE action.
     */
    private void startSaving(String name)
    {
        startSaver(name, cacheMap);
    }

    /**
     * Creates the set lazily, so a null set always means nothing is pending.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Generic error with an empty FILE and no message, used when no uri or message is known.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dev.app.sample.player.extra.FILE",
                "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Skips an empty name and a name already loading. loadingFile is set before the loader starts
     * so that its results can be matched. Without MERGE_AND_DELETE, the LOADED result takes the
     * plain branch, which activates the file only if it is still current.
     */
    final void startLoader(String name)
    {
        if (name != null && name.length() > 0)
            if (name.equals(loadingFile) != true)
            {
                Intent loadIntent = new Intent(this,
                        AudioCacheLoader.class);
                loadIntent.putExtra("com.dev.app.sample.player.extra.FILENAME",
                        name);
                loadingFile = name;
                startService(loadIntent);
                if (name.equals(nextFile) == true)
                    nextFile = "";
            }
    }

    /**
     * Stores the progress of a cache item.
     *
     * @param uri   the cache item identifier
     * @param progress  the current progress
     */
    public final void setProgress(String uri,
                                  int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(uri,
                    progress);
    }

    /**
     * Stores the state of a cache item.
     *
     * @param uri   the cache item identifier
     * @param state the item state
     */
    public final void setState(String uri,
                               CacheItem.CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setState(uri,
                    state);
    }

    /**
     * @param uri   the cache item identifier
     * @param path  the new copy path
     */
    final void broadcastDownloaded(String uri,
                                   String path)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI",
                uri);
        downloadedIntent.putExtra("com.dev.app.sample.player.extra.TO_PATH",
                path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     *
     * @param uri   the cache item identifier
     * @param flag  the item flag
     */
    public final void setItemFlag(String uri,
                           boolean flag)
    {
        if (cacheMap != null)
            cacheMap.setFlag(uri,
                    flag);
    }

    /**
     * Returns true when the uri is already pending, when a cached copy is still on disk, or when
     * the downloader was started. Only the last case leaves the uri pending; every other path
     * lowers the count again before returning.
     */
    public final boolean download(String uri,
                                  boolean immediate,
                                  boolean autoplay,
                                  PendingIntent intent)
    {
        boolean started = false;

        // A second request for a pending uri counts as started and neither raises the count nor
        // touches the notification.
        if (isPending(uri) == true)
            started = true;
        else
        {
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            // The count is raised before startForeground, and the check at the end lowers it again
            // unless the uri became pending, so each request leaves one count at most.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && uri != null && uri.length() > 0)
            {
                // immediate comes from the OVERWRITE extra in onStartCommand and skips this check.
                // An item marked cached whose file is gone falls through to a new download.
                if (immediate != true && cacheMap.isCached(uri) == true)
                {
                    String path = cacheMap.getPath(uri);
                    File file = new File(path);
                    if (file.exists() == true)
                    {
                        cacheMap.setState(uri,
                                CacheItem.CacheState.READY);
                        started = true;
                        Intent alreadyInCacheIntent = new Intent();
                        alreadyInCacheIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCacheIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI",
                                uri);
                        alreadyInCacheIntent.putExtra("com.dev.app.sample.player.extra.TO_PATH",
                                path);
                        broadcastManager.sendBroadcast(alreadyInCacheIntent);
                    }
                }

                // When the cache policy refuses, started stays false, nothing becomes pending and
                // the count is lowered below.
                if (started != true && CachePolicy.isAllowed() == true)
                {
                    started = true;
                    cacheMap.setState(uri,
                            CacheItem.CacheState.QUEUED);

                    // The cache directory is created before the temporary path is chosen, so that
                    // the downloader can write into it; a directory that already exists is left as
                    // it is.
                    String directory = cacheMap.getDirectory();
                    File directoryFile = new File(directory);
                    directoryFile.mkdirs();
                    // The temporary path is stored in the map first, and TO_PATH is read back from
                    // the map, so the item and the downloader agree on the path.
                    String path = cacheMap.getTempPath(uri);
                    cacheMap.setPath(uri,
                            path);
                    Intent downloadIntent = new Intent(this,
                            FileDownloader.class);
                    downloadIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI",
                            uri);
                    downloadIntent.putExtra("com.dev.app.sample.player.extra.TO_PATH",
                            cacheMap.getPath(uri));
                    downloadIntent.putExtra("com.dev.app.sample.player.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloadIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY",
                            autoplay);
                    // Tags the request with the current cache file, so that its broadcasts still
                    // match after a file switch and a finished download for a file switched away
                    // from goes to AudioCacheUpdater.
                    downloadIntent.putExtra("com.dev.app.sample.player.extra.AUDIO_CACHE_FILENAME",
                            currentFile);
                    long timestamp = System.currentTimeMillis();
                    downloadIntent.putExtra("com.dev.app.sample.player.extra.TIMESTAMP",
                            timestamp);
                    if (intent != null)
                        downloadIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT", intent);
                    // The downloader is asked not to overwrite even when immediate is true;
                    // immediate only skips the cache check above.
                    boolean overwrite = false;
                    downloadIntent.putExtra("com.dev.app.sample.player.extra.OVERWRITE",
                            overwrite);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.dev.app.sample.player.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);
                    startService(downloadIntent);

                    // Marked pending only after startService, so the check below keeps the count
                    // for this request.
                    addPending(uri);
                }
            }
            // Only a download handed to the downloader keeps its count; a copy already in the
            // cache, a refused or an empty uri ends here, so the notification does not stay.
            if (isPending(uri) != true)
                decrementActive();
        }

        return (started);
    }

    /**
     * Reports a finished delete with the item uri and the deleted path.
     */
    final void broadcastDeleted(String uri,
                                String path)
    {
        Intent uiIntent = new Intent();
        uiIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.DELETED");
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        uiIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI",
                uri);
        uiIntent.putExtra("com.dev.app.sample.player.extra.TO_PATH",
                path);
        broadcastManager.sendBroadcast(uiIntent);
    }

    /**
     *
     * @param name  the queue file name to load
     */
    public final void loadCacheFile(String name)
    {
        // Merges another cache file into the current map. It is skipped when the preferences mark
        // that file as not found or when it is the current file. The request carries
        // MERGE_AND_DELETE and does not set loadingFile, so it bypasses the loadingFile gate, and
        // the loader receiver merges, deletes and marks the file.
        if (name.length() > 0)
        {
            boolean missing = false;
            if (name.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
                if (prefs != null)
                    missing = prefs.getBoolean("notfound_" + name,
                            false);
            }
            if (missing != true && name.equals(currentFile) != true)
            {
                Intent loadIntent = new Intent(this,
                        AudioCacheLoader.class);
                loadIntent.putExtra("com.dev.app.sample.player.extra.FILENAME",
                        name);
                loadIntent.putExtra("com.dev.app.sample.player.extra.MERGE_AND_DELETE",
                        true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Tells listeners that the named cache file was applied, by either a plain load or a merge
     * load.
     */
    final void broadcastLoaded(String name)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.sample.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.sample.player.extra.FILENAME",
                name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a message, with the item uri or file name as FILE.
     */
    final void broadcastErrorFor(String file,
                                 String error)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE",
                error);
        errorIntent.putExtra("com.dev.app.sample.player.extra.FILE",
                file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * @param name  the queue file name
     */
    public final void switchFile(String name)
    {
        // With a current name, the current map is published and saved under it and the new file is
        // activated without merging. With no current name yet, the new file is activated with
        // merging, so items gathered before any file was chosen move into it. Example: switching
        // from "a" to "b" saves under "a", then takes the map for "b" or starts its loader.
        if (name.length() > 0)
        {
            if (cacheMap != null)
            {
                if (name.equals(currentFile) == true)
                    return;

                if (currentFile != null && currentFile.length() > 0)
                {
                    putCacheMap(currentFile, cacheMap);
                    startSaving(currentFile);
                }
                else
                {
                    activateFile(name, true);
                    return;
                }
            }
            activateFile(name, false);
        }
    }

    /**
     * Tells listeners that a save or load of the named file was cancelled.
     */
    final void broadcastCancelled(String name)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.sample.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.sample.player.extra.FILENAME",
                name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null uri and whenever no set exists.
     */
    final boolean isPending(String uri)
    {
        return (pendingDownloads != null && 
            uri != null &&
            pendingDownloads.contains(uri));
    }

    @Override
    public final boolean downloadFile(String uri)
    {
        // API entry point: a plain download that uses a cached copy if there is one, without
        // autoplay.
        return (download(uri, false, false, null));
    }

    @Override
    public final void cancelDownload(String uri)
    {
        // Only QUEUED or DOWNLOADING items are sent a cancel. Pending state and the count are
        // cleared later, by the CANCELLED broadcast handled in FileDownloaderReceiver.
        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.dev.app.sample.player.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI",
                        uri);
                long timestamp = System.currentTimeMillis();
                cancelIntent.putExtra("com.dev.app.sample.player.extra.TIMESTAMP",
                        timestamp);
                cancelIntent.putExtra("com.dev.app.sample.player.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String uri)
    {
        // Returns true once the item is marked cached and the policy allows it, even when the path
        // is empty or the delete later fails; outcomes arrive as DELETED or ERROR broadcasts.
        boolean started = false;

        if (cacheMap != null && uri != null && uri.length() > 0)
            if (CachePolicy.isAllowed() == true)
                if (cacheMap.isCached(uri) == true)
                {
                    started = true;
                    String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists() == true)
                        {
                            // The delete runs as an async task, so the flag, state and broadcast
                            // update on its result, not here.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                            {
                                @Override
                                public final void onResult(boolean result)
                                {
                                    if (result == true)
                                    {
                                        cacheMap.setFlag(uri,
                                                false);
                                        cacheMap.setState(uri,
                                                CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else
                        {
                            // A cached item whose file is already gone is reset directly, without
                            // a DELETED broadcast.
                            cacheMap.setFlag(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                }

        return (started);
    }

    @Override
    public final CacheItem getCacheItem(String uri)
    {
        // Falls back to CacheItem.empty() when there is no map, for example after onDestroy.
        CacheItem item = null;
        if (cacheMap != null)
            item = cacheMap.getItem(uri);
        else
            item = CacheItem.empty();
        return (item);
    }

    /**
     * @param uri   the cache item identifier
     * @return  true if the passed in key represents a cache item
     */
    public final boolean hasItem(String uri)
    {
        boolean has = false;
        if (cacheMap != null)
            has = cacheMap.contains(uri);
        return (has);
    }

    /**
     * @param uri   the cache item identifier
     * @return  true if the item is cached on disk
     */
    public final boolean isItemCached(String uri)
    {
        boolean cached = false;
        if (cacheMap != null)
            cached = cacheMap.isCached(uri);
        return (cached);
    }

    /**
     * @param uri   the cache item identifier
     * @return  the item path on disk
     */
    public final String getItemPath(String uri)
    {
        // Returns "" when there is no map.
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPath(uri);
        return (path);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get an AudioCacheApi through the binder, which wraps this service.
        return (new ServiceBinder<AudioCacheApi>(this));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Both are needed by the receivers registered below, so they are set first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification channel is a grouping mechanism for notifications sent by this app.
        // We need this for Oreo and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name,
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the service has a map of its own, with the status listener attached, before
        // any receiver can deliver a state change.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance would not register it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.sample.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dev.app.sample.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dev.app.sample.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.sample.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,
                    filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dev.app.sample.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dev.app.sample.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver,
                        filter);
                // A new registration starts with no save in flight, so no stale name blocks
                // startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dev.app.sample.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dev.app.sample.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.sample.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver,
                        filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dev.app.sample.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dev.app.sample.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver,
                        filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so no late broadcast changes the map while
     * its save is being started. The map is then detached from its listeners and dropped, while
     * the saver finds it through cacheMaps.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each action is tested in turn against the same intent. START_NOT_STICKY means the system
     * does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent incoming,
                              int flags,
                              int startId)
    {
        String action = incoming.getAction();
        if (action.equals("com.dev.app.sample.player.AudioCache.action.START") == true)
        {
            // Nothing to do beyond starting the service.
        }

        // Saves the current map under the given name, or under currentFile when none is given;
        // with ONLY_IF_CHANGED, only when hasChanges reports a change.
        if (action.equals("com.dev.app.sample.player.AudioCache.action.SAVE_CACHE") == true)
        {
            String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
            if ((name == null || name.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                name = currentFile;
            boolean onlyIfChanged = incoming.getBooleanExtra("com.dev.app.sample.player.extra.ONLY_IF_CHANGED",
                    false);
            boolean save = true;
            if (onlyIfChanged == true)
                save = hasChanges();
            if (save == true)
                startSaving(name);
        }

        // Loads the named file, or currentFile when none is given; startLoader ignores a name that
        // is empty or already loading.
        if (action.equals("com.dev.app.sample.player.AudioCache.action.LOAD_CACHE") == true)
        {
            String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
            if ((name == null || name.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                name = currentFile;
            startLoader(name);
        }

        if (action.equals("com.dev.app.sample.player.AudioCache.action.SET_ITEM") == true)
        {
            // Not handled.
        }

        // The OVERWRITE extra becomes download()'s immediate argument, so it forces a new download
        // even when a cached copy exists.
        if (action.equals("com.dev.app.sample.player.AudioCache.action.DOWNLOAD") == true)
        {
            String uri = incoming.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
            boolean immediate = incoming.getBooleanExtra("com.dev.app.sample.player.extra.OVERWRITE",
                false);
            boolean autoplay = incoming.getBooleanExtra("com.dev.app.sample.player.extra.AUTOPLAY",
                    false);
            PendingIntent intent = incoming.getParcelableExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT");
            download(uri, immediate, autoplay, intent);
        }

        // The delete outcome is reported by broadcast; the return value of deleteCachedFile is not
        // used here.
        if (action.equals("com.dev.app.sample.player.AudioCache.action.DELETE") == true)
            deleteCachedFile(incoming.getStringExtra("com.dev.app.sample.player.extra.FROM_URI"));

        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return (true);
    }

    /**
     * Handles the results of the SET_DOWNLOADED updates sent for downloads tagged with a file
     * other than the current one. SAVED fires autoplay and broadcasts DOWNLOADED; all three
     * results end the uri's pending state and lower the count if it was still pending.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent incoming)
        {
            String action = incoming.getAction();
            if ("com.dev.app.sample.player.AudioCacheUpdater.broadcast.SAVED".equals(action) == true)
            {
                String uri = incoming.getStringExtra("com.dev.app.sample.player.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    String path = incoming.getStringExtra("com.dev.app.sample.player.extra.PATH");

                    // Autoplay
                    boolean autoplay = incoming.getBooleanExtra("com.dev.app.sample.player.extra.AUTOPLAY",
                            false);
                    if (autoplay == true)
                    {
                        PendingIntent autoplayIntent = incoming.getParcelableExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                    }

                    // The uri is pending here only if this instance still tracks it, for example
                    // when the download started in the file that has since been switched away
                    // from.
                    boolean isPending = isPending(uri);
                    if (isPending == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        decrementActive();
                    }
                    else
                        broadcastDownloaded(uri, path);
                }
            }
            else if ("com.dev.app.sample.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true)
            {
                String uri = incoming.getStringExtra("com.dev.app.sample.player.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    boolean isPending = isPending(uri);
                    if (isPending == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        decrementActive();
                    }
                }
            }
            else if ("com.dev.app.sample.player.AudioCacheUpdater.broadcast.ERROR".equals(action) == true)
            {
                String uri = incoming.getStringExtra("com.dev.app.sample.player.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    boolean isPending = isPending(uri);
                    if (isPending == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFile; results for any other name
     * are ignored. Each of the three results clears savingFile and then starts a waiting nextFile
     * load.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent incoming)
        {
            String action = incoming.getAction();
            if ("com.dev.app.sample.player.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
            {
                String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
                if (name != null && name.equals(savingFile) == true)
                {
                    // hasChanges compares against this stamp, so only a successful save clears the
                    // dirty state. Cancelled and failed saves leave it set. The save is stamped
                    // with its start, so changes made while it ran still count as unsaved.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dev.app.sample.player.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dev.app.sample.player.extra.FILENAME",
                            name);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.dev.app.sample.player.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
            {
                String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
                if (name != null && name.equals(savingFile) == true)
                {
                    broadcastCancelled(name);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.dev.app.sample.player.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
            {
                String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
                if (name != null && name.equals(savingFile) == true)
                {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A merge load, marked MERGE_AND_DELETE, folds the loaded
     * file into the current map and deletes it. A plain load activates the file only while it is
     * still current.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent incoming)
        {
            String action = incoming.getAction();
            if ("com.dev.app.sample.player.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
            {
                String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
                if (name != null && name.length() > 0)
                {
                    boolean updated = false;
                    boolean mergeAndDelete = incoming.getBooleanExtra("com.dev.app.sample.player.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete == true)
                    {
                        // A merge request for the current file itself is ignored.
                        if (name.equals(currentFile) != true)
                        {
                            AudioCacheMap map = getCacheMap(name);
                            // The loaded map is looked up by file name in cacheMaps; if none is
                            // found, nothing is merged and nothing is broadcast.
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    updated = true;
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = statusListener;
                                    // The current items are merged into the loaded map, which then
                                    // becomes the current map under currentFile.
                                    if (map != cacheMap && cacheMap != null)
                                        map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    // Published under the current name, so a later save of
                                    // currentFile writes the merged map.
                                    putCacheMap(currentFile, cacheMap);
                                }

                                // The merged file lives in the app's private files directory and
                                // is deleted there; the delete result is not used.
                                File file = getFileStreamPath(name);
                                String path = file.getAbsolutePath();
                                if (file.exists() == true)
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public final void onResult(boolean result)
                                        {

                                        }
                                    });
                                    task.execute(path);
                                }

                                // The file is marked not found and removed from cacheMaps, so
                                // loadCacheFile will not load it again.
                                markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0)
                                    if (cacheMaps != null)
                                        cacheMaps.remove(name);
                            }
                        }
                        if (updated == true)
                        {
                            // The merge counts as a change, so the next save check writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else
                    {
                        // A plain load is applied only while its file is still the current one. A
                        // LOADED for a file switched away from in the meantime is dropped, but it
                        // ends that load all the same.
                        if (name.equals(currentFile) == true)
                        {
                            // Activating again with merging takes the loaded map from cacheMaps.
                            // If it is a different object from the map made in switchFile, the
                            // items gathered during the load are merged into it; if it is the same
                            // object, nothing is merged.
                            activateFile(name, true);
                            if (name != null && name.equals(nextFile) == true)
                                nextFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                        // The load is ended whether or not it was applied, so a later startLoader
                        // of the same name is not blocked.
                        if (name.equals(loadingFile) == true)
                            loadingFile = "";
                    }
                }
            }
            else if ("com.dev.app.sample.player.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
            {
                String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
                // Only the load still named in loadingFile is reported and ended.
                if (name != null && name.equals(loadingFile) == true)
                {
                    broadcastCancelled(name);
                    loadingFile = "";
                }
            }
            else if ("com.dev.app.sample.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
            {
                String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
                boolean mergeAndDelete = incoming.getBooleanExtra("com.dev.app.sample.player.extra.MERGE_AND_DELETE",
                        false);
                // A merge load that finds no file only records it as not found. A plain load
                // reports an error and leaves the current map as activateFile made it.
                if (mergeAndDelete == true)
                {
                    markNotFound(AudioCacheService.this, name);
                }
                else
                {
                    if (name != null && name.equals(loadingFile) == true)
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.dev.app.sample.player.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
            {
                String name = incoming.getStringExtra("com.dev.app.sample.player.extra.FILENAME");
                boolean mergeAndDelete = incoming.getBooleanExtra("com.dev.app.sample.player.extra.MERGE_AND_DELETE",
                        false);
                // Errors in a merge load are not reported; a plain load's error is broadcast and
                // ends that load.
                if (mergeAndDelete != true)
                {
                    if (name != null && name.equals(loadingFile) == true)
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
