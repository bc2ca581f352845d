/*
 * Receives fetched TrackInfo and fills the screen's track-info fields: artist, album and year come
 * from the result, while title and description come from the AudioItem. It then closes dialog 3,
 * clears the current task and pending item, and opens dialog 2.
 */
package com.dev.app.meryam.fariss;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audio377133 audioScreen;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audio377133 audio377133, AudioItem item) {
        this.audioScreen = audio377133;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioScreen.removeDialog(3);

        this.audioScreen.currentTask = null;

        this.audioScreen.trackInfoTitle = this.item.title;

        // A null result blanks artist, album and year as TrackInfoFallback does, so the dialog
        // still opens with the item's title and description.
        if (trackInfo != null) {
            this.audioScreen.trackInfoArtist = trackInfo.artist;
            this.audioScreen.trackInfoAlbum = trackInfo.album;
            this.audioScreen.trackInfoYear = trackInfo.year;
        } else {
            this.audioScreen.trackInfoArtist = "";
            this.audioScreen.trackInfoAlbum = "";
            this.audioScreen.trackInfoYear = "";
        }

        // Always blank on this path; no value from trackInfo fills it.
        this.audioScreen.trackInfoShoutcast = "";
        this.audioScreen.trackInfoDescription = this.item.description;

        this.audioScreen.trackInfoScrollY = 0;

        this.audioScreen.showingTrackInfo = true;

        this.audioScreen.pendingItem = null;

        this.audioScreen.showDialog(2);
    }
}
