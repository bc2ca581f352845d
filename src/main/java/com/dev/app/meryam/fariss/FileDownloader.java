/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras, and downloadFile holds a Wi-Fi lock while
 * DownloadUtils.download writes the file. ProgressBroadcaster turns byte counts into PROGRESS
 * broadcasts. A CANCEL action arriving in onStartCommand on the main thread sets the shared
 * volatile flags and the current listener's flag, and the worker checks them after the download
 * returns. Each broadcast repeats the extras of the intent it answers.
 */
package com.dev.app.meryam.fariss;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    ProgressBroadcaster listener;

    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile;
     * timestamp and currentUri describe the download in progress.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String currentUri;

    /**
     * Handed to DownloadUtils.download for one request; it sizes the buffer from the total length
     * and turns each progress report into a PROGRESS broadcast until its own cancelled flag is
     * set.
     */
    private final class ProgressBroadcaster implements DownloadUtils.DownloadProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set by onStartCommand or onDestroy so that a running transfer stops broadcasting
         * progress.
         */
        boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int bufferSize() {
            // Five percent of the total size, but never less than 2 MiB: 100 MiB gives 5 MiB, 10
            // MiB gives 2 MiB, and a total still at 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returns true once a cancel was requested, and from then on no PROGRESS broadcast is
            // sent.
            return cancelled;
        }
    }

    @SuppressWarnings("unused")
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A CANCEL is handled here on the main thread because the worker thread is busy with
            // the current download.
            if (action != null && action.equals("com.dev.app.sample.player.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.dev.app.sample.player.extra.TIMESTAMP", 0);
                // A cancel applies unless both timestamps are set and the cancel is older: with a
                // download stamped 200, a cancel stamped 150 is ignored while 200 or 250 cancels
                // it.
                boolean matchesTimestamp = (cancelTimestamp == 0) || (timestamp == 0) || !(cancelTimestamp < timestamp);
                // A null source cancels whatever is running, and an empty one matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && matchesTimestamp)) {
                    // cancel if the fromUri matches what we're working on
                    this.cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent is then passed on to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-download flags both the service and the listener, so the
        // worker treats the transfer as cancelled.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields so that onStartCommand can match a CANCEL against the download in
        // progress.
        currentUri = intent.getStringExtra("com.dev.app.sample.player.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dev.app.sample.player.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dev.app.sample.player.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dev.app.sample.player.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dev.app.sample.player.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; with false, an existing target file is reported as
        // downloaded without being fetched.
        boolean overwrite = intent.getBooleanExtra("com.dev.app.sample.player.extra.OVERWRITE", true);


        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins over success: even if a file came back, CANCELLED is sent instead of
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // Null means downloadFile has already broadcast an ERROR, so nothing more is sent.
        if (downloadedFile != null) {
            broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            // already checked error broadcast before this.
            return null;
        }
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the source address inside it. Failing
        // that, an exception is thrown rather than an error broadcast.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                toFile = new File(toFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock lock = null;
        try {
            WifiManager mng = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lock = mng.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (lock != null) {
                // Without reference counting, a single release in the finally block frees the
                // lock.
                lock.setReferenceCounted(false);
                try {
                    // If the device refuses the lock, the error is only logged and the download
                    // goes ahead without it.
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.dev.app.sample.player.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The caller's extras are copied first, so FROM_URI and TO_PATH, put afterwards,
                // override any values with the same keys.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", fromUri);
            // TO_PATH carries the resolved absolute path, which for a directory target includes
            // the guessed file name.
            intent.putExtra("com.dev.app.sample.player.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(intent);

            // Kept in a field so onStartCommand and onDestroy can flag this transfer's listener;
            // it gets its own copy of the starting intent for the PROGRESS extras.
            listener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // Released only while still held, which also covers a lock whose acquire threw.
            if (lock != null) {
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return null;
    }

    /**
     * Sent once per successful request, or for an existing file when overwriting is off.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.sample.player.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.sample.player.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from ProgressBroadcaster on the worker thread for each report the download makes.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.sample.player.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.sample.player.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.dev.app.sample.player.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for a missing FROM_URI or TO_PATH and for a download that threw an IOException.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.sample.player.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from onStartCommand with the cancel intent's extras, or from onHandleIntent with the
     * request's extras.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.sample.player.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.dev.app.sample.player.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
