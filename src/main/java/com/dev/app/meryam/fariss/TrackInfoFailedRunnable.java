/*
 * Closes the screen's progress dialog and shows a long failure toast, leaving the screen's lookup
 * task and track-info fields as they were.
 */
package com.dev.app.meryam.fariss;

import android.widget.Toast;

/**
 * Runner to show failure message for track info
 */
final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio377131 outer;
	
	TrackInfoFailedRunnable(Audio377131 audio377131Screen) {
		this.outer = audio377131Screen;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio377131.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}				

}
