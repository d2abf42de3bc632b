/*
 * Deletes files on a background thread and passes one combined success flag to a callback on the
 * main thread when the work finishes.
 */
package com.lanvirel.batringtones.sounds;

import android.os.AsyncTask;

import java.io.File;

public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean status);
	}

	private final DeleteCallback callback;

	public AsyncDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		// The non-short-circuit &= still tries every path after a failure. The result is true only
		// if every delete succeeded, and also true when no paths are given.
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onComplete(deleted);
	}
}
