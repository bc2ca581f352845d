/*
 * Closes the screen's progress dialog and clears its pending lookup, fills the Audio377131
 * track-info fields from the item alone, with artist, album, year and stream fields left blank,
 * then opens the track-info dialog scrolled to the top.
 */
package com.dev.app.meryam.fariss;

/**
 * Shows the track info dialog without looked-up details
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio377131 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio377131 audio377131Screen, AudioItem item) {
		this.outer = audio377131Screen;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio377131.DIALOG_GETTING_TRACK_INFO);
		outer.infoTask = null;
		outer.pendingTrackInfoItem = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio377131.DIALOG_TRACK_INFO);
	}				

}
