package com.dev.app.meryam.fariss;

/**
 * Only error codes -1 and -3 keep the returned html in owner.lastBadUrl; any other code is
 * ignored.
 */
final class Audio377122TrackListener implements ArtworkTask.ItemCallback {
    final Audio377122 owner;
    final AudioItem item;

    Audio377122TrackListener(Audio377122 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata source) {
        owner.showTrackInfo(item, source);
    }

    @Override
    public final void onError(String html, int errCode) {
        switch (errCode) {
            case -1:
            case -3:
                owner.lastBadUrl = html;
                break;
        }
    }
}
