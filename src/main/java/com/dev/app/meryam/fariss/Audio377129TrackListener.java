package com.dev.app.meryam.fariss;

/**
 * Only error codes -1 and -3 keep the returned key in owner.lastBadUrl; any other code is
 * ignored.
 */
final class Audio377129TrackListener implements ArtworkTask.ItemCallback {
    final Audio377129 owner;
    final AudioItem item;

    Audio377129TrackListener(Audio377129 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata source) {
        owner.showTrackInfo(item, source);
    }

    @Override
    public final void onError(String key, int errCode) {
        switch (errCode) {
            case -1:
            case -3:
                owner.lastBadUrl = key;
                break;
        }
    }
}
