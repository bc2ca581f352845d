package com.dev.app.meryam.fariss;

final class TrackInfoFallbackTask implements Runnable {

    final Audio377137 owner;

    final AudioItem item;

    TrackInfoFallbackTask(Audio377137 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeMessages();
        owner.sendMessages();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.joinTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
