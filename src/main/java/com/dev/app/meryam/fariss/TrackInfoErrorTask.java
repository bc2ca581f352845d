package com.dev.app.meryam.fariss;

import android.widget.Toast;

/**
 * Closes GETTING_INFO_DIALOG and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio377120 owner;

	TrackInfoErrorTask(final Audio377120 theOwner) {
		this.owner = theOwner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio377120.GETTING_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
