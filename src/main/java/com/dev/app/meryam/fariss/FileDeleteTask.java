/*
 * Only the first path passed to execute() is used; the listener gets false whenever File.delete()
 * fails, including when the file does not exist.
 */
package com.dev.app.meryam.fariss;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread whether it was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
