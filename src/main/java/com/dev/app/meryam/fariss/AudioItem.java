/*
 * A playlist track: title, description, url (asset name or URL), track type and optional artist,
 * album and year tags. Identity depends on the url alone; isSameAs and the null-tolerant isSame
 * ignore every other field. Parceling writes the seven strings in a fixed order, with the type by
 * name, and CREATOR reads them back in the same order.
 */
package com.dev.app.meryam.fariss;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. It travels in intents and saved state, hence Parcelable.
 */
public class AudioItem implements Parcelable {
	/**
	 * What an entry of a screen's track_types array names: an asset file in the playlist's folder
	 * ("asset"), a remote file ("remote"), a live stream ("live"), or a remote M3U list ("list")
	 * that the playlist expander fetches and turns into remote tracks.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE, LIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/**
		 * An unknown or empty type is a remote file when the file is a URL, and an asset otherwise.
		 */
		static TrackType of(final String type, final String file) {
			try {
				// Case and surrounding blanks are ignored, so " live " gives LIVE.
				return valueOf(type.trim().toUpperCase(Locale.US));
			} catch (final RuntimeException e) {
				return file != null && file.contains("://") ? REMOTE : ASSET;
			}
		}
	}

	public String title;
	public String description;
	/** The asset file name (inside the playlist folder) or the URL of the track. */
	public String url;
	public TrackType source;
	public String artist;
	public String album;
	public String year;

	public AudioItem(final String title, final String description, final String url, final TrackType source) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	/** A new item with no track, for comparisons where no item is at hand. */
	public static AudioItem empty() {
		// Each call returns a new instance.
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/** Whether the track has a URL of its own that can be shared: a remote file or a live stream. */
	public boolean isRemote() {
		// LIST is neither remote nor cacheable by these tests.
		return source == TrackType.REMOTE || source == TrackType.LIVE;
	}

	/** Whether the track is a remote file, which the audio cache can download. */
	public boolean isCacheable() {
		return source == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/** Two items are the same track when they have the same URL. */
	public boolean isSameAs(final AudioItem other) {
		// TextUtils.equals treats two null urls as equal.
		return other != null && TextUtils.equals(url, other.url);
	}

	public static boolean isSame(final AudioItem a, final AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		// source must not be null here, since name() is called on it.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so the three reads fill title, description
			// and url in the order they were written.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
