/*
 * Runs one File.delete on AsyncTask's background executor and passes the result to a callback on
 * the main thread.
 */
package did.chicapps.violetta;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false both when the file is missing and when
		// deletion fails.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// The callback is called without a null check, so it must not be null; it runs whether or
		// not the file was deleted.
		callback.onComplete(deleted);
	}
}
