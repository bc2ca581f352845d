/*
 * Holds the text of the track-info dialog (id 2) and the three ways of filling it. showTrackInfo
 * formats a live stream's status, TrackInfoLoadedCallback takes artist, album and year from a
 * TrackInfo, and TrackInfoFallbackTask shows only the title and description. Each path clears the
 * pending lookup and item, removes dialog 3, writes every text field, resets the scroll and then
 * calls showDialog(2). TrackItemCallback sends status results to showTrackInfo and stores the
 * source of errors -3 and -1 in lastBadUrl.
 */
package com.dev.app.meryam.fariss;

import android.os.Handler;

/**
 * The sixth screen: only the track info part that its satellite classes (TrackInfoFailedTask and
 * the classes nested here) reach. Nothing starts it, so it has no layout of its own.
 */
public abstract class Audio377137 extends AndromoActivity {

    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so posts run
     * there.
     */
    private final Handler handler = new Handler();

    // Track info dialog
    boolean showingTrackInfo;

    /**
     * Each path below writes all six texts before showDialog(2), so no field keeps an earlier
     * track's value.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the dialog; 0 is the top.
     */
    int trackInfoScrollY;
    /**
     * Written from info-task callbacks and read on the UI thread, hence volatile.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being looked up; null when none is pending.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, kept until a result clears it.
     */
    InfoTask pendingInfoTask;

    /** The info fetch has ended. */
    void clearPendingInfoTask() {
        pendingInfoTask = null;
    }

    /** The item whose info was fetched is no longer pending. */
    void clearPendingItem() {
        pendingItem = null;
    }

    /** New info opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch and posts the work to the handler, which was created on the UI
     * thread, because listener callbacks may arrive from a task thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The pending state is cleared at once on the calling thread, before the posted work runs.
        clearPendingInfoTask();
        clearPendingItem();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog also drops dialog 3's saved state, so it is built afresh the next
                // time it is shown.
                removeDialog(3);
                String title = item.title;
                String shoutcast = "";

                // TrackMetadata.empty() is compared by identity, not by content.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String separator = System.getProperty("line.separator");

                    // The stream's current title goes below the track title.
                    if (metadata.getTitle().length() > 0) {
                        // A title of "Radio" and a stream title of "Song" give "Radio", a blank
                        // line, then "Song".
                        title = item.title + separator + separator + metadata.getTitle();
                    }
                    // Any non-zero status counts as online. The lines are status, current and
                    // unique listeners, peak, max and bitrate.
                    shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();

                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Shows the dialog with the item's title and description and every other field blank. owner is
     * passed in explicitly and is used instead of the enclosing instance.
     */
    final class TrackInfoFallbackTask implements Runnable {

        final Audio377137 owner;

        final AudioItem item;

        TrackInfoFallbackTask(Audio377137 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearPendingInfoTask();
            owner.clearPendingItem();

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.resetTrackInfoScroll();

            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

    }

    /**
     * A null TrackInfo leaves artist, album and year blank instead of failing.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {

        final Audio377137 owner;

        final AudioItem item;

        TrackInfoLoadedCallback(Audio377137 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            // Unlike the other paths, the pending item is cleared only just before showDialog(2).
            owner.clearPendingInfoTask();

            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Fields must be set before resetTrackInfoScroll and showDialog(2), or the dialog shows the
            // previous track's text.
            owner.resetTrackInfoScroll();

            owner.showingTrackInfo = true;
            owner.clearPendingItem();
            owner.showDialog(2);
        }

    }

    /**
     * Metadata goes to showTrackInfo, which posts the dialog work to the handler.
     */
    final class TrackItemCallback implements ArtworkTask.ItemCallback {

        final Audio377137 owner;

        final AudioItem item;

        TrackItemCallback(Audio377137 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String source, int error) {
            // Only errors -3 and -1 record the source as lastBadUrl; other codes are ignored.
            switch (error) {
            case -3:
            case -1:
                owner.lastBadUrl = source;
                break;
            }
        }

    }

}
