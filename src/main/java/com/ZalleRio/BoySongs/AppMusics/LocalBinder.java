package com.ZalleRio.BoySongs.AppMusics;

import android.os.Binder;

/*
 * The binder that a service in this process returns from onBind; a bound client takes the
 * service itself from it.
 */
public class LocalBinder<S> extends Binder
{
	private final S service;

	public LocalBinder(S service)
	{
		this.service = service;
	}

	public S getService()
	{
		return service;
	}
}
