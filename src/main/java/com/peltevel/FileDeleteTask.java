package com.peltevel;

import android.os.AsyncTask;

import java.io.File;

// Deletes a cached file in the background, then lets the runnable act on the outcome.
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteRunnable runnable;

	FileDeleteTask(FileDeleteRunnable runnable)
	{
		this.runnable = runnable;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		runnable.deleted = deleted;
		runnable.run();
	}
}
