package com.quavebex.bagai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread: execute(path). The callback is told on the main thread
 * whether the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean didDelete);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean didDelete) {
		callback.onDeleted(didDelete);
	}
}
