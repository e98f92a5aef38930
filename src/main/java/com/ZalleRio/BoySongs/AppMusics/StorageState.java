package com.ZalleRio.BoySongs.AppMusics;

import android.os.Environment;

/*
 * Whether the external storage that holds the audio cache can be written.
 */
final class StorageState
{
	static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
