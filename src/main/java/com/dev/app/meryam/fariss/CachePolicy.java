/*
 * All three cache answers use the same check, read again on every call: external storage must be
 * mounted, so storage that is read-only or removed gives false.
 */
package com.dev.app.meryam.fariss;

import android.os.Environment;

/** When remote tracks may be downloaded and their copies kept: while the storage is mounted. */
public final class CachePolicy {
	private CachePolicy() {
	}

	public static boolean isAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloaded copies are kept. */
	public static boolean keepOnStorage() {
		return isAllowed();
	}

	/** Queued items are downloaded without being asked again. */
	public static boolean autoDownload() {
		return isAllowed();
	}
}
