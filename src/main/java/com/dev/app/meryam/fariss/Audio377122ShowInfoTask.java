/*
 * Runnable that fills the owner's track-info fields from the item alone and shows them: it
 * dismisses dialog 3, clears the metadata task and pending item, takes title and description from
 * the item, blanks artist, album, year and shoutcast, resets the scroll offset, then opens dialog
 * 2.
 */
package com.dev.app.meryam.fariss;

final class Audio377122ShowInfoTask implements Runnable {
    final Audio377122 owner;
    final AudioItem item;

    Audio377122ShowInfoTask(Audio377122 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
