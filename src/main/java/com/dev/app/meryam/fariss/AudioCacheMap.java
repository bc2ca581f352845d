/*
 * Maps each uri to a CacheItem for one cache file and is persisted whole by Java serialization of
 * its HashMap. Each setter creates a missing item and then tells statusListener the item's new
 * state, all while holding the map's lock. Readers return CacheItem.empty() for an unknown uri,
 * never null. mergeFrom copies the other map under that map's lock and adds the copy under its own
 * lock, so the two locks are never held together.
 */
package com.dev.app.meryam.fariss;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The items of one cache file, keyed by uri. Each change of an item is told to statusListener.
 * The loader, saver and updater services read and write the map whole on their own threads, so
 * every access is synchronized.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String uri, String path, boolean result);
	}

	/** Stands for no map at all. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	/**
	 * Called from inside the synchronized setters, so it runs while this map is locked.
	 */
	public AudioCacheApi.StatusListener statusListener;
	/**
	 * Only this field is written by save; the listeners are not saved and are null after load.
	 */
	private HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Reads a map written by save. */
	@SuppressWarnings("unchecked")
	public static AudioCacheMap load(File file) throws IOException {
		// Not synchronized, because it builds a new map that no other thread can see yet.
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			// The file must hold the HashMap that save writes; a class that cannot be found
			// becomes an IOException below.
			map.items = (HashMap<String, CacheItem>) in.readObject();
			return map;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			// Closing the outer stream also closes the buffered and file streams.
			in.close();
		}
	}

	public synchronized void save(File file) throws IOException {
		// Overwrites the file; the lock keeps setters out while items is written.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeObject(items);
		} finally {
			out.close();
		}
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/** An unknown uri gives an empty item. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// For example, getState on an unknown uri gives the empty item's state and adds no entry.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Not synchronized itself; getItem takes the lock, and the item it returns can change
	 * afterwards.
	 */
	public CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	/**
	 * Reads the pinned flag that setFlag writes.
	 */
	public boolean isCached(String uri) {
		return getItem(uri).pinned;
	}

	public String getPath(String uri) {
		return getItem(uri).path;
	}

	public synchronized void setState(String uri, CacheItem.CacheState state) {
		// Setting any field on an unknown uri first creates its entry.
		getOrCreate(uri).state = state;
		changed(uri);
	}

	public synchronized void setFlag(String uri, boolean flag) {
		getOrCreate(uri).pinned = flag;
		changed(uri);
	}

	public synchronized void setProgress(String uri, int progress) {
		getOrCreate(uri).progress = progress;
		changed(uri);
	}

	public synchronized void setPath(String uri, String path) {
		getOrCreate(uri).path = path;
		changed(uri);
	}

	/** Downloaded copies go to the app's own folder on the shared storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/** Where the copy of a uri is downloaded to: one file a uri, named by its hash and file name. */
	public String getTempPath(String uri) {
		// One file per uri: the hex of the uri's hashCode, a dash, then the file name URLUtil
		// guesses from the uri, for example "<hex>-a.mp3".
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	/** Takes over the items of another map, which replace those held under the same uri. */
	public void mergeFrom(AudioCacheMap other) {
		HashMap<String, CacheItem> incoming;
		// The copy is made and the other map's lock released before this map's lock is taken, so
		// two maps merging into each other cannot deadlock.
		synchronized (other) {
			incoming = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			// Incoming items win on duplicate uris, and statusListener is not told of merged
			// items.
			items.putAll(incoming);
		}
	}

	/**
	 * Callers already hold the lock.
	 */
	private CacheItem getOrCreate(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri) {
		if (statusListener != null) {
			// Reports the state after the change.
			statusListener.onStatusChanged(uri, items.get(uri).state);
		}
	}
}
