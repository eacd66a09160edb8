/*
 * Deletes one file on the AsyncTask background thread and passes File.delete's result to the
 * callback on the main thread. Only the first path given is used, and false means the file was not
 * removed.
 */
package com.ralvitro.india;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
