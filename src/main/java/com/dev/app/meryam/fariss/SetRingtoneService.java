/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, asset folder
 * and sound type from extras and adds a media store row for the sound. It then streams the bytes
 * from an asset or a URL into that row's file and makes the new entry the system default for that
 * type. Any IOException or RuntimeException, including one from a missing item, replaces the
 * RINGTONE_SET reply with an ERROR reply. Exactly one local broadcast is sent for each intent.
 */
package com.dev.app.meryam.fariss;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared storage and sets it as the default ringtone, notification sound or
 * alarm sound, through the media store and RingtoneManager. It reports RINGTONE_SET, or ERROR
 * with a message, by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys and both reply actions are this prefix plus a suffix, so senders and receivers
	 * must use the same prefix.
	 */
	private static final String PREFIX = "com.dev.app.sample.player.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// Alarm and notification pick their own shared folders; any other type, ringtone
			// included, goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The stored file name is the last path segment of the url, so an asset path such as
			// a/b.ogg is stored as b.ogg.
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For the three known types exactly one of these flags is true; for any other type all
			// three are false, while the file still lands in the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri sound;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the shared folder of its kind.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// openOutputStream is called only when the insert returned a row; a null from
				// either call ends at the check below.
				out = sound != null ? getContentResolver().openOutputStream(sound) : null;
			}
			else {
				// Before Q the file is written straight into the public folder, which is made
				// first if it is not there.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException(dir + " can't be made");
				}
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The file is opened, and so created, before the row whose DATA column points at
				// it is inserted.
				out = new FileOutputStream(file);
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// Either null stops the work before any bytes are copied and is reported as ERROR with
			// this message.
			if (sound == null || out == null) {
				throw new IOException(name + " is not in the media store");
			}
			// Assets are read from folder/url when a non-empty folder is given and from url alone
			// otherwise; any other item is fetched from its url.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
					: new URL(item.url).openStream();
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KiB chunks until read returns -1; a read of 0 writes nothing and
				// loops again.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			// Reached only after the whole copy, so a failed copy never becomes the default.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns a null message into the text null, so the extra is never null.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// The default category is added to both replies, so a receiver's filter must list it to
		// match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
