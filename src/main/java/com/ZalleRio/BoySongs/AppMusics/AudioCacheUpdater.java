package com.ZalleRio.BoySongs.AppMusics;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * SET_DOWNLOADED: marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file) and saves that file: SAVED, ERROR or CANCELLED, with the extras it came with.
 */
public class AudioCacheUpdater extends CacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "CANCELLED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			if (!cancelled)
			{
				map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		broadcast(result, intent);
	}
}
