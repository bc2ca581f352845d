/*
 * Holds an ordered track list with a current index and derives a play order from the mode. In
 * SEQUENTIAL the play position equals the item index; in SHUFFLE a permutation, made when first
 * needed, maps positions to indexes and always starts at the current track. advance() and
 * previous() walk that play order. PlaylistExpander builds instances and PlaylistLoader writes and
 * reads them as JSON, both under the class lock that sync() takes.
 */
package com.dev.app.meryam.fariss;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and the audio service plays, with the current track and the shuffle
 * and repeat modes. A screen builds it from its four resource arrays with a {@link PlaylistExpander};
 * its playlist manager expands, saves and loads it with a {@link PlaylistLoader}.
 */
public class Playlist {
	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** MANUAL: the user asked for the next track. COMPLETED: the current track has ended. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public enum ExpansionMode {
		AUTOMATIC
	}

	private static final Random random = new Random();

	/** The class name of the screen that shows the playlist. */
	public String id;
	/** The playlist's key, such as "Audio377120/playlist_844024_532887_377120". */
	public String title;
	/** The key's folder part, such as "Audio377120": the assets folder of its asset tracks. */
	public String folder;
	public String description;
	public String category;
	public String author;
	public String imageUrl;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Read by the adapter, which marks the current row only while this state isn't Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	/**
	 * Starts at 0, or at -1 for an empty list; setCurrentIndex and a loaded file may store any
	 * value, and getItem answers null for an index outside the items.
	 */
	private int currentIndex;
	/** The play order in SHUFFLE mode: item indexes, made by shuffle(). */
	private int[] order;

	Playlist(final List<AudioItem> items) {
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Whether the tracks named by these arrays include a remote list, so that the playlist must be
	 * expanded by the playlist manager rather than built on the spot.
	 */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);

		// Only indexes present in both arrays are checked, so extra entries of the longer array
		// are ignored.
		for (int i = 0; i < types.length && i < files.length; ++i) {
			if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.LIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are built and loaded on the playlist managers' worker threads under this class's
	 * lock; taking it here makes what they wrote visible to the calling thread.
	 */
	public static synchronized void sync() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUrl(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The index of this very item, or -1. */
	public int indexOf(final AudioItem item) {
		return items.indexOf(item);
	}

	/** The index of the first item with this URL, or -1. */
	public int indexOf(final String url) {
		for (int i = 0; i < items.size(); ++i) {
			// TextUtils.equals treats two nulls as equal, so a null url finds the first item that
			// has none.
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/** -1 when the playlist is empty. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return index == currentIndex;
	}

	/** The same playlist: same id and key, whatever its tracks. Null is no playlist. */
	public boolean isSameAs(final Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
	}

	/** The same playlist with the same tracks in the same play order, at the same current track. */
	public boolean matches(final Object other) {
		return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other)
				&& currentIndex == ((Playlist) other).currentIndex;
	}

	/** Whether the other playlist plays the same tracks in the same order. */
	public boolean hasSameOrder(final Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		// Walks both playlists in their own play orders, so two shuffled copies match only if
		// their permutations give items that AudioItem.isSameAs accepts at every position.
		for (int i = 0; i < size(); ++i) {
			if (!items.get(indexAt(i)).isSameAs(other.items.get(other.indexAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		// Inside-out Fisher-Yates: each i goes into a random slot j in 0..i and the value there
		// moves to slot i, giving a uniform permutation of 0..size-1.
		order = new int[items.size()];
		for (int i = 0; i < order.length; ++i) {
			final int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		// The slot holding the current index is then swapped with slot 0, e.g. [2,0,1] with
		// current 1 becomes [1,0,2]; an index of -1 matches nothing and leaves the order as drawn.
		for (int i = 0; i < order.length; ++i) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/**
	 * Moves to the next track in play order. A track that ended is repeated in ONE_TRACK mode. After
	 * the last track the playlist starts again in ALL_TRACKS mode or when the user asked; otherwise
	 * it stays and false is returned.
	 */
	public boolean advance(final AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// A finished track in ONE_TRACK mode keeps its index and returns true so that it plays
		// again; a manual skip still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int position = playPosition() + 1;
		// Example with three SEQUENTIAL tracks at index 2: position 3 runs past the end, so
		// COMPLETED with OFF returns false and stays at 2, while MANUAL or ALL_TRACKS wraps to
		// position 0.
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		final int position = playPosition() - 1;
		// Position -1 wraps to the last position, so index 0 of three SEQUENTIAL tracks goes to 2;
		// the repeat mode is not consulted here.
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return true;
	}

	private int playPosition() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// An order made before the list changed size, or none at all, as after fromJson, is
			// made again here and again starts with the current track.
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			for (int i = 0; i < order.length; ++i) {
				if (order[i] == currentIndex) {
					return i;
				}
			}
		}
		// In SEQUENTIAL, and in SHUFFLE when the current index is not in the order, the index
		// itself serves as the position.
		return currentIndex;
	}

	private int indexAt(final int position) {
		// Falls back to the identity when the order is missing or its size is wrong, so an index
		// is never read from an order of another size.
		return playlistMode == PlaylistMode.SHUFFLE && order != null && order.length == items.size() ? order[position] : position;
	}

	/**
	 * Builds a playlist from a screen's track arrays: files, titles, descriptions and types, one entry
	 * per track. A remote list entry is fetched over HTTP and gives one remote track for each of its
	 * lines (an M3U list: "#EXTINF:length,title" lines name the track that follows). A list that
	 * can't be fetched, or a cancel, makes build() return null.
	 */
	public static class PlaylistExpander {
		/** The playlist's key, which gives its title and folder. */
		public String key;
		/** The class name of the screen, which becomes the playlist's id. */
		public String className;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String category;
		public String author;
		public String imageUrl;

		/**
		 * Filled by expand() and its fetches; build() copies it, so the built playlist doesn't
		 * share this list.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that expand() running on a worker thread sees cancel() and other threads see
		 * the progress flags.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean failed;
		private volatile boolean cancelled;

		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String title) {
			className = id;
			key = title;
		}

		public PlaylistExpander withResources(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			final Resources res = context.getResources();

			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			started = true;
			running = true;
			// A cancel or a failed list fetch stops the loop before the next entry; entries
			// already added stay, but build() then returns null.
			for (int i = 0; i < files.length && !cancelled && !failed; ++i) {
				// Titles, descriptions or types missing from shorter arrays are read as empty
				// strings rather than throwing.
				final String title = i < titles.length ? titles[i] : "";
				final String description = i < descriptions.length ? descriptions[i] : "";
				final AudioItem.TrackType type = AudioItem.TrackType.of(i < types.length ? types[i] : "", files[i]);

				if (type == AudioItem.TrackType.LIST) {
					// The list entry's own title is not used: each fetched track gets its M3U
					// title or its line, plus this entry's description.
					fetch(files[i], description);
				} else {
					items.add(new AudioItem(title, description, files[i], type));
				}
			}
			// Cleared even after a cancel or failure, so isRunning() false together with
			// isPending() false means expand() has returned.
			running = false;
			return this;
		}

		private void fetch(final String address, final String description) {
			HttpURLConnection connection = null;
			try {
				final URL list = new URL(address);

				connection = (HttpURLConnection) list.openConnection();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

				try {
					String title = null;
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
						line = line.trim();
						// For "#EXTINF:123,Song A" the title becomes "Song A", everything after
						// the first comma, trimmed; other lines starting with "#" and blank lines
						// are skipped.
						if (line.startsWith("#EXTINF:")) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// A relative line is resolved against the list's own URL. A line
							// without a preceding EXTINF uses the line as its title, and the title
							// is cleared after each track.
							items.add(new AudioItem(title != null ? title : line, description, new URL(list, line).toString(),
									AudioItem.TrackType.REMOTE));
							title = null;
						}
					}
				} finally {
					reader.close();
				}
			} catch (final IOException e) {
				// Any IOException, including a malformed track URL, marks the expansion failed;
				// tracks read before it stay in items.
				failed = true;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			// Built under the lock that sync() takes, so a thread calling sync() afterwards sees
			// every field set here.
			synchronized (Playlist.class) {
				final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));

				playlist.id = className;
				playlist.title = key;
				// The folder is the key up to its last slash: "a/b/c" gives "a/b", and a null key
				// or one without a slash gives an empty folder.
				playlist.folder = key != null && key.indexOf('/') >= 0 ? key.substring(0, key.lastIndexOf('/')) : "";
				playlist.description = description;
				playlist.category = category;
				playlist.author = author;
				playlist.imageUrl = imageUrl;
				playlist.playlistMode = playlistMode;
				playlist.repeatMode = repeatMode;
				if (playlistMode == PlaylistMode.SHUFFLE) {
					// Shuffled at once, so the built playlist has an order that begins with index
					// 0, its current track.
					playlist.shuffle();
				}
				return playlist;
			}
		}

		/** Stops a running expansion before its next track; build() then returns null. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Not yet started. */
		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a playlist to a private file as JSON, with the time of the save, and loads it back. A
	 * missing or unreadable file throws; a file that holds no playlist leaves the loader failed.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the whole file in 4096-char chunks, then parses it under the class lock. A missing
		 * file throws and the state falls back to IDLE; bad JSON, a missing required key or an
		 * unknown enum name is printed and leaves FAILED; a cancel seen while reading returns
		 * early and keeps CANCELLED.
		 */
		public void load(final Context context, final String fileName) throws IOException {
			state = LoaderState.LOADING;
			LoaderState end = LoaderState.IDLE;
			try {
				final Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
				final StringBuilder text = new StringBuilder();

				try {
					final char[] buffer = new char[4096];
					for (int n = reader.read(buffer); n >= 0 && state != LoaderState.CANCELLED; n = reader.read(buffer)) {
						text.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				// Set before parsing so that any parse exception caught below ends in FAILED
				// rather than IDLE.
				end = LoaderState.FAILED;
				synchronized (Playlist.class) {
					final JSONObject json = new JSONObject(text.toString());

					// The timestamp is stored before fromJson runs, so a file with a good
					// timestamp but bad items updates it while the old playlist stays.
					timestamp = json.getLong("timestamp");
					playlist = fromJson(json);
				}
				end = LoaderState.DONE;
			} catch (final JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				finish(end);
			}
		}

		public Playlist createPlaylist(final Context context) {
			// Returns the playlist last loaded, else the one given to the constructor, else null;
			// the context is not used.
			return playlist;
		}

		/**
		 * Writes the playlist with the current time; a JSON error is thrown again as an
		 * IOException, an I/O error leaves the state IDLE, and success leaves DONE.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			state = LoaderState.SAVING;
			LoaderState end = LoaderState.IDLE;
			try {
				final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

				try {
					out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				end = LoaderState.DONE;
			} catch (final JSONException e) {
				throw new IOException(e);
			} finally {
				finish(end);
			}
		}

		/**
		 * Checks for CANCELLED so that a cancel seen at the end is not overwritten by the result.
		 */
		private synchronized void finish(final LoaderState end) {
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * org.json drops a key whose value is null, so unset fields are simply absent and fromJson's
	 * optString fallbacks give null, or an empty folder, again; the shuffle order is not stored.
	 */
	private static JSONObject toJson(final Playlist playlist, final long timestamp) throws JSONException {
		final JSONArray items = new JSONArray();

		for (final AudioItem item : playlist.items) {
			items.put(new JSONObject().put("title", item.title).put("description", item.description).put("url", item.url)
					.put("source", item.source.name()).put("artist", item.artist).put("album", item.album)
					.put("year", item.year));
		}
		return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
				.put("folder", playlist.folder).put("description", playlist.description).put("category", playlist.category)
				.put("author", playlist.author).put("imageUrl", playlist.imageUrl)
				.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
				.put("currentIndex", playlist.currentIndex).put("items", items);
	}

	/**
	 * url, source, playlistMode, repeatMode and currentIndex are required: a missing one throws
	 * JSONException and an unknown enum name IllegalArgumentException, both caught by load(). The
	 * result has no shuffle order, so playPosition() makes a new one on first use in SHUFFLE.
	 */
	private static Playlist fromJson(final JSONObject json) throws JSONException {
		final JSONArray array = json.getJSONArray("items");
		final List<AudioItem> items = new ArrayList<AudioItem>();

		for (int i = 0; i < array.length(); ++i) {
			final JSONObject entry = array.getJSONObject(i);
			final AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
					entry.getString("url"), AudioItem.TrackType.valueOf(entry.getString("source")));

			item.artist = entry.optString("artist", null);
			item.album = entry.optString("album", null);
			item.year = entry.optString("year", null);
			items.add(item);
		}
		final Playlist playlist = new Playlist(items);

		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", "");
		playlist.description = json.optString("description", null);
		playlist.category = json.optString("category", null);
		playlist.author = json.optString("author", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.currentIndex = json.getInt("currentIndex");
		return playlist;
	}
}
