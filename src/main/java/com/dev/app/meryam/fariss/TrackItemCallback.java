/*
 * Forwards metadata from ArtworkTask to the screen's showTrackInfo and records the key of some
 * failed lookups in lastBadUrl.
 */
package com.dev.app.meryam.fariss;

import com.dev.app.meryam.fariss.ArtworkTask.ItemCallback;

final class TrackItemCallback implements ItemCallback {
    private final Audio377133 audioScreen;
    private final AudioItem item;

    TrackItemCallback(Audio377133 audio377133, AudioItem item) {
        this.audioScreen = audio377133;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audioScreen.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String key, int errorCode) {
        // Only error codes -1 and -3 store the key, and a later such error overwrites it. Any
        // other code is ignored.
        switch (errorCode) {
            case -1:
                /* fall through */
            case -3:
                this.audioScreen.lastBadUrl = key;
                break;
        }
    }
}
