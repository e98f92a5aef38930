package com.ZalleRio.BoySongs.AppMusics;

import android.content.Intent;

import java.io.IOException;

/*
 * Writes the map registered under FILENAME to the app's private file of that name: SAVED, ERROR
 * (no such map, or the write failed) or CANCELLED.
 */
public class AudioCacheSaver extends CacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// reported as ERROR below
			}
		}
		broadcast(result, intent);
	}
}
