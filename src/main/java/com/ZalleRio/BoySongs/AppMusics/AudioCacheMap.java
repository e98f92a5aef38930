package com.ZalleRio.BoySongs.AppMusics;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
 * The audio cache's entries by key (the audio URL), with their file form and the merge of two maps.
 * Savers, loaders and updaters use registered maps off the main thread, so access is synchronized.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String key, String path, boolean removed);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public StatusListener statusListener;
	public RemovalListener removalListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(RemovalListener removalListener)
	{
		this.removalListener = removalListener;
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Makes the entry when missing; statusListener hears of each change.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		final CacheItem item = items.get(key);
		if ((item == null) || (item.status != status))
		{
			item(key).status = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setProgress(String key, int percent)
	{
		item(key).progress = percent;
	}

	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized boolean hasEntry(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized CacheItem getItem(String key)
	{
		return items.containsKey(key) ? items.get(key) : CacheItem.empty();
	}

	/**
	 * The cache folder, in the app's own part of the external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ZalleRio.BoySongs.AppMusics/cache/audio").getPath();
	}

	/**
	 * A path in the cache folder that no file or entry uses yet, named after the URL's last path
	 * segment, e.g. "a1.mp3", then "1_a1.mp3".
	 */
	public synchronized String createPath(String url)
	{
		String name = url.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		if (name.length() == 0)
		{
			name = "audio";
		}
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isUsed(file.getPath()); i++)
		{
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	private boolean isUsed(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the entries of other that this map lacks. Where both hold a key this map's entry stays,
	 * and other's file, when it is another one, is deleted and reported to removalListener.
	 */
	public void merge(AudioCacheMap other)
	{
		final Map<String, CacheItem> theirs;
		synchronized (other)
		{
			theirs = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
			{
				final CacheItem their = entry.getValue();
				if (!items.containsKey(entry.getKey()))
				{
					final CacheItem item = item(entry.getKey());
					item.status = their.status;
					item.path = their.path;
					item.cached = their.cached;
					item.progress = their.progress;
				}
				else if (!their.path.equals(items.get(entry.getKey()).path) && new File(their.path).exists())
				{
					final boolean deleted = new File(their.path).delete();
					if (removalListener != null)
					{
						removalListener.onRemoved(entry.getKey(), their.path, deleted);
					}
				}
			}
		}
	}

	/**
	 * Writes every entry (key, path, cached flag, status) to the app's private file.
	 */
	public synchronized void save(Context context, String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				out.writeBoolean(entry.getValue().cached);
				out.writeUTF(entry.getValue().status.name());
			}
		}
	}

	/**
	 * Reads a file that save wrote into a new map; a missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			for (int n = in.readInt(); n > 0; n--)
			{
				final CacheItem item = map.item(in.readUTF());
				item.path = in.readUTF();
				item.cached = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
			}
		}
		return map;
	}
}
