package com.ZalleRio.BoySongs.AppMusics;

/*
 * Told of each status change of an AudioCacheMap entry.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}
