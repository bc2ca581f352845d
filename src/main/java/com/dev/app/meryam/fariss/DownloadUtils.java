/*
 * Streams an HTTP response into a file in chunks whose size the caller's listener sets. The
 * listener first learns the total size, then gets the running byte count after each chunk, and may
 * stop the transfer. The connection is always disconnected, and the target file is deleted unless
 * the stream was read to its end without a stop.
 */
package com.dev.app.meryam.fariss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a remote file over HTTP. */
public final class DownloadUtils {
	/** Told the size, and the progress after each filled buffer; answering true stops the download. */
	public interface DownloadProgressListener {
		void setTotalBytes(long totalBytes);

		int bufferSize();

		boolean reportProgress(long progressBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Downloads fromUri into toFile. A failed request or a content type in unacceptableMimeTypes
	 * throws an IOException. A failed or stopped download leaves no file behind.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			// The type is cut at its first semicolon, trimmed and lower-cased before the lookup,
			// so "Text/HTML; charset=UTF-8" is checked as "text/html"; the collection must hold
			// lower-case entries.
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(fromUri + ": unacceptable content type " + type);
			}
			// An unknown length comes back as -1 and is reported as 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			byte[] buffer = new byte[listener.bufferSize()];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			boolean complete = false;
			try {
				long progress = 0;
				boolean stopped = false;
				int count = 0;
				while (count >= 0 && !stopped) {
					int filled = 0;
					// Reads until the buffer is full or the stream ends, so every chunk but the
					// last is exactly one buffer long; count is -1 at the end, which also ends the
					// outer loop.
					while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
						filled += count;
					}
					out.write(buffer, 0, filled);
					progress += filled;
					stopped = listener.reportProgress(progress);
				}
				complete = !stopped;
			} finally {
				out.close();
				in.close();
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
