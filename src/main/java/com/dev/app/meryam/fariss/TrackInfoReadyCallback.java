/*
 * Takes the result of a track-info lookup for one item and closes the screen's progress dialog. It
 * copies artist, album and year from the result, leaving them blank when the result is null, and
 * takes title and description from the item. It then clears the pending item and opens the
 * track-info dialog scrolled to the top.
 */
package com.dev.app.meryam.fariss;

/**
 * Callback that shows the track info dialog with the looked-up details
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	final Audio377131 outer;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio377131 audio377131Screen, AudioItem item) {
		this.outer = audio377131Screen;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Audio377131.DIALOG_GETTING_TRACK_INFO);
		// The finished lookup is dropped first.
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(Audio377131.DIALOG_TRACK_INFO);
	}
}
