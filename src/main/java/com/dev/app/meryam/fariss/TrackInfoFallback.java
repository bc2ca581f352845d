/*
 * Shows track info built from the AudioItem alone. It closes dialog 3, clears the screen's current
 * task and pending item, copies title and description, blanks the other fields and opens dialog 2.
 */
package com.dev.app.meryam.fariss;

final class TrackInfoFallback implements Runnable {
    private final Audio377133 audioScreen;
    private final AudioItem item;

    TrackInfoFallback(Audio377133 audio377133, AudioItem item) {
        this.audioScreen = audio377133;

        this.item = item;
    }

    @Override
    public final void run() {
        this.audioScreen.removeDialog(3);

        this.audioScreen.currentTask = null;
        this.audioScreen.pendingItem = null;

        this.audioScreen.trackInfoTitle = this.item.title;

        this.audioScreen.trackInfoArtist = "";
        this.audioScreen.trackInfoAlbum = "";
        this.audioScreen.trackInfoYear = "";
        this.audioScreen.trackInfoShoutcast = "";
        this.audioScreen.trackInfoDescription = this.item.description;

        // Reset so the dialog opens at the top rather than at the last track's scroll position.
        this.audioScreen.trackInfoScrollY = 0;

        this.audioScreen.showingTrackInfo = true;

        this.audioScreen.showDialog(2);
    }
}
