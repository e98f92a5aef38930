package com.ZalleRio.BoySongs.AppMusics;

/*
 * Sets the progress and status of a cache entry by key.
 */
public interface StatusCallback
{
	void setProgress(String key, int percent);

	void setStatus(String key, CacheItem.Status status);
}
