package com.dev.app.meryam.fariss;

final class TrackItemCallback implements ArtworkTask.ItemCallback {

    final Audio377137 owner;

    final AudioItem item;

    TrackItemCallback(Audio377137 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(MediaSource ms) {
        owner.chooseTrackArtwork(item, ms);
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
