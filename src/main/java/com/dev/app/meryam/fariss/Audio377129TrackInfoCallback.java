/*
 * Receives fetched track info for one item and loads it into the owner's track-info fields: it
 * dismisses dialog 3, clears infoTask, takes title and description from the item and artist, album
 * and year from the result, resets the scroll offset, then opens dialog 2.
 */
package com.dev.app.meryam.fariss;

final class Audio377129TrackInfoCallback implements TrackInfoCallback {
    final Audio377129 owner;
    final AudioItem item;

    Audio377129TrackInfoCallback(Audio377129 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings rather than nulls for artist, album and year.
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
