/*
 * Fetches a live stream's server status page in the background and parses its seven
 * comma-separated fields into a TrackMetadata. doInBackground fills the inherited found item with
 * the URL and the LIVE type. On the main thread, onPostExecute passes found and the parsed
 * metadata to onFoundAudioInfo, or hands a null result to the base class. The metadata field is
 * written by the worker thread and read only after the task completes.
 */
package com.dev.app.meryam.fariss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server: the SHOUTcast status page /7.html, whose body is
 * "current listeners,on air,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ArtworkTask extends InfoTask<String> {
	/** Receives a stream's status, or the key of a lookup that failed and its error code. */
	public interface ItemCallback {
		void onMetadata(TrackMetadata metadata);

		void onError(String key, int error);
	}

	/**
	 * One instance per task, filled in doInBackground and read in onPostExecute.
	 */
	private final TrackMetadata metadata = new TrackMetadata();

	public ArtworkTask(AudioInfoListener listener) {
		super(listener);
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		// Only the first URL is used.
		found.url = urls[0];
		found.source = AudioItem.TrackType.LIVE;
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(urls[0]), "/7.html").openConnection();
			// The server answers with the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Stops at end of stream (read returns -1) or as soon as the task is cancelled.
				for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer)) {
					page.write(buffer, 0, n);
				}
				in.close();
				// Tags are stripped, then the text is split into at most seven parts so a title
				// with commas stays whole: "<body>5,1,9,100,7,128,A, B</body>" gives the title "A,
				// B".
				String[] fields = page.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim().split(",", 7);
				// A missing or non-numeric field throws ArrayIndexOutOfBoundsException or
				// NumberFormatException, caught below as a RuntimeException.
				metadata.currentListeners = Integer.parseInt(fields[0].trim());
				metadata.status = Integer.parseInt(fields[1].trim());
				metadata.peakListeners = Integer.parseInt(fields[2].trim());
				metadata.maxListeners = Integer.parseInt(fields[3].trim());
				metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
				metadata.bitrate = Integer.parseInt(fields[5].trim());
				// Six fields and no title leave the title empty.
				metadata.title = fields.length > 6 ? fields[6].trim() : "";
				return found;
			} finally {
				// Disconnects whether the parse succeeded or threw.
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			// No status page, or a page that is not a status
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		// A non-null result only comes from a complete parse.
		if (result != null) {
			listener.onFoundAudioInfo(result, metadata);
		}
		else {
			super.onPostExecute(null);
		}
	}
}
