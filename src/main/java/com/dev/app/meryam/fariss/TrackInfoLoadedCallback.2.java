package com.dev.app.meryam.fariss;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio377137 owner;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio377137 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.removeMessages();

        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields must be set before joinTrackInfo and showDialog(2), or the dialog shows the
        // previous track's text.
        owner.joinTrackInfo();

        owner.showingTrackInfo = true;
        owner.sendMessages();
        owner.showDialog(2);
    }

}
