/*
 * Drops the owner's GETTING_INFO_DIALOG and clears its pending task and item, then fills the track
 * info fields from the item alone and shows TRACK_INFO_DIALOG scrolled to the top.
 */
package com.dev.app.meryam.fariss;

final class TrackInfoFallbackTask implements Runnable {
	final Audio377120 owner;
	final AudioItem item;

	TrackInfoFallbackTask(final Audio377120 theOwner, final AudioItem theItem) {
		this.owner = theOwner;
		this.item = theItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio377120.GETTING_INFO_DIALOG);
		this.owner.pendingInfoTask = null;
		this.owner.pendingItem = null;

		// Prepare track info
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast get empty strings, not null, because this path has no
		// source for them.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		// Show track info
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio377120.TRACK_INFO_DIALOG);
	}
}
