/*
 * Forwards artwork metadata for one item to the owner's showTrackInfo. Error codes -1 and -3 store
 * the key as lastFailedUrl, and any other code is ignored.
 */
package com.dev.app.meryam.fariss;

final class TrackMetadataCallback implements ArtworkTask.ItemCallback {
	final Audio377120 owner;
	final AudioItem item;

	TrackMetadataCallback(final Audio377120 theOwner, final AudioItem theItem) {
		this.owner = theOwner;
		this.item = theItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.owner.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String key, final int error) {
		switch (error) {
		case -1:
		case -3: {
			this.owner.lastFailedUrl = key;

			break;
		}
		}
	}
}
