package com.ZalleRio.BoySongs.AppMusics;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Reads the cache file FILENAME into a new map and registers it under that name: LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, with MERGE_AND_DELETE passed on as it came in.
 */
public class AudioCacheLoader extends CacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "CANCELLED";
		try
		{
			final AudioCacheMap map = AudioCacheMap.load(this, filename);
			if (!cancelled)
			{
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		broadcast(result, intent);
	}
}
