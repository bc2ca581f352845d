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
        Audio377122.access$5300(owner);
        Audio377122.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio377122.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
