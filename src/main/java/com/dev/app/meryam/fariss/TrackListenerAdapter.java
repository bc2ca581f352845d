package com.dev.app.meryam.fariss;

/**
 * TrackListener for stream metadata task.
 */
final class TrackListenerAdapter implements ArtworkTask.ItemCallback {

	final Audio377131 outer;
	final AudioItem item;
	
	TrackListenerAdapter(Audio377131 audio377131Screen, AudioItem item) {
		this.outer = audio377131Screen;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}				

	@Override
	public final void onError(String url, int errType) {
		switch (errType) {
			// Only error types -3 and -1 keep the url as the screen's lastBadUrl; all other types
			// are ignored.
			case -3:
			case -1:
				outer.lastBadUrl = url;
				return;
		}
	}
}
