package com.ZalleRio.BoySongs.AppMusics;

/*
 * One entry of an AudioCacheMap: its file's path, whether the file is cached, its status and its
 * download progress in percent.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	public String path = "";
	public boolean cached;
	public int progress;

	/**
	 * What a key with no entry reads as.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
