/*
 * Runnable that fills the owner's track-info fields from the item alone and shows them: it
 * dismisses dialog 3, clears infoTask and pendingItem, takes title and description from the item,
 * blanks artist, album, year and shoutcast, resets the scroll offset, then opens dialog 2.
 */
package com.dev.app.meryam.fariss;

final class Audio377129ShowInfoTask implements Runnable {
    final Audio377129 owner;
    final AudioItem item;

    Audio377129ShowInfoTask(Audio377129 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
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
