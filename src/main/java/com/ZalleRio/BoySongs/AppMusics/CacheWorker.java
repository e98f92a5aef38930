package com.ZalleRio.BoySongs.AppMusics;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/*
 * The IntentServices that work for AudioCacheService. Each reports its outcome as a local broadcast
 * named after its class, e.g. "com.ZalleRio.BoySongs.AppMusics.AudioCacheSaver.broadcast.SAVED",
 * carrying the extras that it was started with, and counts as cancelled once it is destroyed.
 */
abstract class CacheWorker extends IntentService
{
	static final String EXTRA = "com.ZalleRio.BoySongs.AppMusics.extra.";

	volatile boolean cancelled;

	/**
	 * Set for the workers started with startForegroundService, which must go to the foreground.
	 */
	private final boolean foreground;

	CacheWorker(String name, boolean foreground)
	{
		super(name);
		this.foreground = foreground;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (foreground)
		{
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.updating_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	final void broadcast(String action, Intent source)
	{
		final Intent intent = new Intent(getClass().getName() + ".broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(source));
	}
}
