/*
 * Handles a track info lookup for one AudioItem: the title and description always come from the
 * item, and only artist, album and year come from the result.
 */
package com.dev.app.meryam.fariss;

/**
 * Copies the loaded info into the owner's track info fields, then replaces GETTING_INFO_DIALOG
 * with TRACK_INFO_DIALOG.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio377120 owner;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio377120 theOwner, final AudioItem theItem) {
		this.owner = theOwner;
		this.item = theItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(Audio377120.GETTING_INFO_DIALOG);
		this.owner.pendingInfoTask = null;

		// Prepare track info
		this.owner.trackInfoTitle = this.item.title;

		// A null result is handled like a lookup with no data, so the fields match what
		// TrackInfoFallbackTask sets.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		// Shoutcast text is never taken from TrackInfo here, so it is always cleared.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		// Show track info
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(Audio377120.TRACK_INFO_DIALOG);
	}
}
