package com.ZalleRio.BoySongs.AppMusics;

import android.os.AsyncTask;

import java.io.File;

/*
 * Deletes the files at the given paths in the background and tells its listener on the main
 * thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Listener
	{
		void onDeleted(boolean deleted);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		listener.onDeleted(deleted);
	}
}
