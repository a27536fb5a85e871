package com.velviza;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultCallback {
		void onResult (boolean status);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask (DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground (String... paths) {
		boolean status = paths.length > 0;
		for (String path : paths) {
			status &= path != null && path.length() > 0 && new File(path).delete();
		}
		return status;
	}

	@Override
	protected void onPostExecute (Boolean status) {
		if (callback != null) {
			callback.onResult(status);
		}
	}
}
