/*
 * Keeps the process's current AudioCacheMap, starts audio downloads into it, and turns answers
 * from FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater into local
 * broadcasts of its own. Requests come in as onStartCommand intents or as bound calls such as
 * download and delete, and each started download adds its key to pendingDownloads and raises
 * activeDownloads. The four inner receivers registered in onCreate match each answer against
 * currentFileName, savingFileName or loadingFileName, update the map and rebroadcast. Status
 * changes stamp lastChangeTime and a SAVED answer moves lastSaveTime, so hasChanged decides
 * whether saveIfChanged writes the map. When the active count reaches zero the map is saved and
 * the foreground notification is dropped.
 */
package com.ZalleRio.BoySongs.AppMusics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Holds the current AudioCacheMap of the process and broadcasts its changes.
 * Maps are registered by file name; a changed map is saved to disk through AudioCacheSaver.
 */
public class AudioCacheService extends Service implements StatusCallback
{
	/**
	 * Forwards a progress report to the current map. The report is dropped once onDestroy has set
	 * cacheMap to null.
	 */
	@Override
	public final void setProgress(final String key, final int percent)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, percent);
		}
	}

	/**
	 * Forwards a status to the current map, which onCreate and setCurrent wire to statusListener.
	 * The status is dropped after onDestroy.
	 */
	@Override
	public final void setStatus(final String key, final CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Handed to every map this service creates or adopts. On a successful removal it broadcasts
	 * DELETED with the key and the removed path. On failure it broadcasts ERROR with a localized
	 * message naming the path.
	 */
	private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener()
	{
		@Override
		public final void onRemoved(final String key, final String urlToRemove, final boolean successfullyRemoved)
		{
			if (successfullyRemoved)
			{
				broadcastDeleted(key, urlToRemove);
			}
			else
			{
				broadcastFileError(key, getString(R.string.unable_to_delete_file, urlToRemove));
			}
		}
	};

	/**
	 * Prefix of the boolean preference keys. For example, the cache file "songs.dat" is flagged
	 * under "notfound_songs.dat".
	 */
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Private preferences file that isNotFound reads and markNotFound writes.
	 */
	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * Static, so registered maps outlive a single service instance within the process. It is
	 * created lazily by the first registerCache call. ConcurrentHashMap accepts no null values,
	 * which is why registerCache removes the entry instead of storing a null cache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * A null or empty name is ignored. A null cache unregisters the name, and registering a name
	 * again replaces its map.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if ((fileName != null) && (fileName.length() > 0))
		{
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cache != null)
			{
				cacheRegistry.put(fileName, cache);
			}
			else
			{
				cacheRegistry.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty key, for an unknown key, or when nothing has been
	 * registered yet.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if ((key != null) && (key.length() > 0) && (cacheRegistry != null))
		{
			return cacheRegistry.get(key);
		}

		return null;
	}

	/**
	 * Reads the flag that markNotFound sets. It returns false for a name never marked and for an
	 * empty name.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				return prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
			}
		}

		return false;
	}

	/**
	 * apply writes the preference asynchronously, so the call returns before the flag reaches
	 * disk. Only true is ever written here.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Name of the cache file behind cacheMap; it stays "" until setCurrent runs. Each download is
	 * tagged with it, so FileDownloaderReceiver can tell answers for this cache from answers for
	 * another one.
	 */
	String currentFileName = "";
	/**
	 * Name of the save now in flight, or "" when none is. It stops a second save of the same name
	 * and filters the saver's answers.
	 */
	private String savingFileName;
	/**
	 * Name of the load now in flight, or "" when none is. It stops a duplicate load and filters
	 * the loader's CANCELLED, FILE_NOT_FOUND and ERROR answers.
	 */
	private String loadingFileName;
	/**
	 * A file to load once the current save ends. The saver receiver starts it, and startLoad
	 * clears it when that name is loaded directly.
	 */
	private String queuedFileName = "";

	/**
	 * Wall-clock milliseconds of the last status change or merge. Example: a change at 1000 and a
	 * save starting at 1500 give lastSaveTime 1500 on SAVED, so nothing is unsaved; a change at
	 * 1700 during that save still leaves 1700 > 1500.
	 */
	private long lastChangeTime;
	/**
	 * Only moved by the SAVED answer. A cancelled or failed save leaves it alone, so hasChanged
	 * stays true and the next saveIfChanged tries again.
	 */
	private long lastSaveTime;
	/**
	 * When the save in flight started; its SAVED result makes this lastSaveTime.
	 */
	private long saveStartTime;

	/**
	 * A non-null receiver means it is registered. onCreate registers each one only if it is null,
	 * and onDestroy unregisters it and sets it back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * The field initializer runs before onCreate, which replaces the map only if it is null or the
	 * EMPTY instance. The field is null after onDestroy, which is why the public accessors check
	 * it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Stamps lastChangeTime so the map counts as unsaved, then broadcasts STATUS_CHANGE with the
	 * status name and key. It then calls listener if one is set. It uses broadcaster, so statuses
	 * must not change before onCreate.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(final String key, final CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.STATUS", status.name());
			intent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILE", key);
			broadcaster.sendBroadcast(intent);
			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Extra listener, called after the STATUS_CHANGE broadcast, but only when it is non-null.
	 */
	private StatusListener listener;

	/**
	 * Saves under currentFileName only when hasChanged is true. startSaving ignores an empty name,
	 * so nothing is saved before setCurrent.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
		{
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * The save intent carries only the file name, so the map is first registered under that name,
	 * where getCache finds it. A repeat request for the name already being saved is skipped. A
	 * different name starts at once and takes over savingFileName, so answers for the earlier save
	 * are then ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if ((cache != null) && (!filename.equals(savingFileName)))
			{
				final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				saveIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME", filename);
				savingFileName = filename;
				// Taken before the saver starts, so any change made while the save runs is later
				// than the stamp that becomes lastSaveTime.
				saveStartTime = System.currentTimeMillis();
				// On Android O and later a service started this way must call startForeground soon
				// after it starts.
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * Skips a name that is already loading. It clears queuedFileName when that name is loaded now,
	 * so the saver receiver will not start the same load a second time.
	 */
	final void startLoad(String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (!filename.equals(loadingFileName))
			{
				final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(loadIntent);
				if (filename.equals(queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	/*
	 * Return whether or not anything has been changed since the last save
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public void onLowMemory()
	{
		// Only defers to Service; the cache is not trimmed on low memory.
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each binding client receives a new LocalBinder built around this instance.
		return new LocalBinder<>(this);
	}

	/**
	 * Builds one builder lazily on the "audio_cache" channel and reuses it for the start
	 * notification and for PROGRESS updates, so they replace each other. setOnlyAlertOnce keeps
	 * repeated progress updates from alerting again, and setOngoing stops the user from swiping
	 * the notification away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Downloads started and not yet finished. Every finishing path floors it at 0, and reaching 0
	 * triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads = 0;
	/**
	 * Source URIs of downloads in flight. It is null when empty: addPending creates it and each
	 * removal path sets it back to null once it is empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Being a set, adding the same key from both download and the DOWNLOADING answer keeps a
	 * single entry.
	 */
	private void addPending(String filename)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(filename);
	}

	@Override
	public void onCreate()
	{

		super.onCreate();
		// Obtained first, because both the receiver registrations below and statusListener send
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. Creating the channel again with the
		// same id on a later onCreate does not reset the user's settings for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is compared by identity, so only that exact instance is replaced.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(mapListener);
		}

		cacheMap.statusListener = statusListener;

		// Registered on LocalBroadcastManager, so only broadcasts sent inside this process arrive.
		// The filter lists CATEGORY_DEFAULT, which the answers carry; an intent with a category
		// the filter lacks would not match.
		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.ZalleRio.BoySongs.AppMusics.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, filter);
			// Starts with no save in flight, so startSaving's equality check compares against ""
			// rather than null.
			savingFileName = "";
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, filter);
			// Starts with no load in flight, the same way savingFileName does.
			loadingFileName = "";
		}

		if (updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Null until onCreate runs, so no broadcast method may be called before it.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Sent when a load or save of filename is cancelled.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * address is the item key (its source URI) and filepath is the local file it was written to.
	 */
	final void broadcastDownloaded(String address, String filepath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI", address);
		broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH", filepath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Same extras as DOWNLOADED, for an item whose local file was removed.
	 */
	final void broadcastDeleted(String address, String filepath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI", address);
		broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH", filepath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error: FILE is empty and no message is sent, so listeners cannot link it to an item.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILE", "");
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Error tied to one item or cache file, with a readable message.
	 */
	final void broadcastFileError(String filename, String errorMessage)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILE", filename);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Sent once a cache file has been loaded or merged into the current map.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME", filename);
		broadcaster.sendBroadcast(loadedIntent);
	}

	// records a file downloaded for another cache file through AudioCacheUpdater
	private void startCacheUpdate(String cacheFilename, String key, String path, Intent source)
	{
		// If any of the three values is missing, the update is silently dropped.
		if ((cacheFilename == null) || cacheFilename.isEmpty() || (key == null) || key.isEmpty() || (path == null) || path.isEmpty())
		{
			return;
		}
		final Intent updateIntent = new Intent("com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (source != null)
		{
			// Copies every extra of the DOWNLOADED answer, including AUTOPLAY and AUTOPLAY_INTENT,
			// so the autoplay data travels with the update. The three putExtra calls below come
			// afterwards and overwrite any copied extras with the same names.
			updateIntent.putExtras(source.getExtras());
		}
		updateIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updateIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.KEY", key);
		updateIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.PATH", path);
		ContextCompat.startForegroundService(this, updateIntent);
	}

	/**
	 * False while no download is pending, because pendingDownloads is then null.
	 */
	final boolean isPending(String key)
	{
		return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no answer arrives during teardown. saveIfChanged
		// runs while cacheMap is still set. The map's listeners are then detached, because the map
		// stays in the static registry after this instance is gone.
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Returns true when the key is already pending, when it is cached and its file exists, or when
	 * a download has started. Returns false for no map, an empty key, or unavailable storage.
	 * Example: a cached key whose file was removed falls through to a new download.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{

		// Checked before everything else, so a repeated request for a key already in flight
		// reports success without starting a second downloader.
		if (isPending(from))
		{
			return true;
		}

		if ((cacheMap != null) && (from != null) && (from.length() > 0))
		{
			// With overwrite set, the cache check is skipped and the item is downloaded again.
			if ((!overwrite) && cacheMap.isCached(from))
			{
				final String to = cacheMap.getPath(from);
				final File existingFile = new File(to);
				if (existingFile.exists())
				{
					cacheMap.setStatus(from, CacheItem.Status.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI", from);
					broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH", to);
					broadcaster.sendBroadcast(broadcastIntent);

					return true;
				}
			}

			if (StorageState.isAvailable())
			{
				// Each download that starts raises activeDownloads and keeps the foreground
				// notification under R.id.audio_download_notification, the same id that PROGRESS
				// updates reuse.
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Raised before startForeground, so one of the finishing paths must later lower it
				// again.
				activeDownloads++;

				startForeground(R.id.audio_download_notification, notification);

				// The item is marked QUEUED, the directory is created if missing, and a fresh path
				// is created and stored, all before the downloader starts. The result of mkdirs is
				// not checked.
				cacheMap.setStatus(from, CacheItem.Status.QUEUED);
				final File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				final String destination = cacheMap.createPath(from);
				cacheMap.setPath(from, destination);

				final Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI", from);
				serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH", cacheMap.getPath(from));
				serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY", autoplay);
				// FileDownloaderReceiver compares this tag with currentFileName. If the current
				// cache changed in the meantime, the result is passed to AudioCacheUpdater for the
				// file named here.
				serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUDIO_CACHE_FILENAME", currentFileName);
				serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				serviceIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>(1);
				unacceptableMimeTypes.add("text/html");
				serviceIntent.putStringArrayListExtra("com.ZalleRio.BoySongs.AppMusics.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(serviceIntent);
				// Added after the downloader has started. The DOWNLOADING answer adds the key
				// again, which the set ignores.
				addPending(from);

				return true;
			}
		}

		return false;
	}

	public final boolean downloadDefault(String from)
	{
		// Download without overwrite, without autoplay and without an autoplay intent.
		return download(from, false, false, null);
	}

	public final boolean delete(final String key)
	{
		if ((cacheMap != null) && (key != null) && (key.length() > 0))
		{
			if (StorageState.isAvailable())
			{
				// Returns true for any cached key, also when its path is empty or the file is
				// already gone; false means no map, an empty key, unavailable storage or an
				// uncached key.
				if (cacheMap.isCached(key))
				{
					// An empty path skips all work but still returns true, and the cached flag is
					// left as it was.
					final String oldPath = cacheMap.getPath(key);
					if (oldPath != null && oldPath.length() > 0)
					{
						final File existingFile = new File(oldPath);
						if (existingFile.exists())
						{
							// delete the cached file in the background; the map is kept, as onDestroy
							// clears cacheMap
							final AudioCacheMap map = cacheMap;
							FileDeleteTask remover = new FileDeleteTask(new FileDeleteTask.Listener()
							{
								@Override
								public final void onDeleted(boolean success)
								{
									if (success)
									{
										// The cached flag is cleared and the status reset on the
										// captured map, which may no longer be the current one
										// when the background task finishes. On failure the flag
										// stays set.
										map.setCached(key, false);
										map.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, oldPath);
									}
									else
									{
										broadcastFileError(key, getString(R.string.unable_to_delete_file, oldPath));
									}
								}
							});
							remover.execute(oldPath);
							return true;
						}
						else
						{
							// The file is already gone, so the flags are cleared at once and no
							// DELETED broadcast is sent.
							cacheMap.setCached(key, false);
							cacheMap.setStatus(key, CacheItem.Status.READY);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	public final CacheItem getItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		// With no map, it returns CacheItem.empty() instead of null.
		return CacheItem.empty();
	}

	public final void setFlag(String key, boolean flag)
	{
		if (cacheMap != null)
		{
			// Sets the cached flag directly, without checking whether the file exists.
			cacheMap.setCached(key, flag);
		}
	}

	public final boolean hasEntry(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasEntry(key);
		}
		return false;
	}

	public final boolean isCached(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final String getPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(key);
		}
		// With no map, it returns "" instead of null.
		return "";
	}

	/**
	 * Example: switching from A to a registered B with save set calls merge on B with A's map and
	 * makes B current. An unregistered name gets a new map and a load from disk instead. In both
	 * cases A's map stays registered under A.
	 */
	final void setCurrent(String filename, boolean save)
	{
		AudioCacheMap map = getCache(filename);
		if (map == null)
		{
			// create and register a new cache
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			startLoad(filename); // load the cache file from disk into the new map
		}
		else
		{
			// The listeners are wired again because onDestroy may have set them to null on this
			// registered map.
			map.removalListener = mapListener;
			map.statusListener = statusListener;
			if (save && (cacheMap != null))
			{
				// Merging a map with itself is skipped.
				if (map != cacheMap)
				{
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		// Set last. The loader's LOADED answer arrives later and is matched against this name, so
		// it is accepted.
		currentFileName = filename;
	}

	final void startSave(String filename)
	{
		startSaving(filename, cacheMap);
	}

	/**
	 * START_NOT_STICKY means the system does not restart the service with a null intent after
	 * killing it. START and SET_ITEM only make sure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.ZalleRio.BoySongs.AppMusics.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.ZalleRio.BoySongs.AppMusics.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
			// Example: SAVE_CACHE without a FILENAME while currentFileName is "songs.dat" saves
			// "songs.dat". If neither is set, startSaving ignores the request.
			if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless hasChanged is true.
			final boolean ifChanged = intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.ONLY_IF_CHANGED", false);

			if ((!ifChanged) || (hasChanged()))
			{
				startSave(filename);
			}
		}
		else if (action.equals("com.ZalleRio.BoySongs.AppMusics.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			startLoad(filename);
		}
		else if (action.equals("com.ZalleRio.BoySongs.AppMusics.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.ZalleRio.BoySongs.AppMusics.AudioCache.action.DOWNLOAD"))
		{
			// The result is ignored, so a download refused here goes unreported.
			download(intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI"),
				intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.ZalleRio.BoySongs.AppMusics.AudioCache.action.DELETE"))
		{
			// The DELETE action reads its key from the same FROM_URI extra that DOWNLOAD uses.
			delete(intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * received is true when an answer carries the current file's tag. Untagged or foreign answers
	 * are still handled when the current map has an entry for the key. cacheMap is non-null here
	 * because onDestroy unregisters this receiver before clearing it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUDIO_CACHE_FILENAME");
			final boolean received = ((filename != null) && (filename.equals(currentFileName)));

			if ("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (received || cacheMap.hasEntry(key))
					{
						final String destination = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Added again in case the download was started by someone else, which
						// makes later answers for the key count against activeDownloads.
						addPending(key);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI", key);
						broadcastIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH", destination);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (received || cacheMap.hasEntry(key))
					{
						final String destination = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH");
						cacheMap.setCached(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pending = intent.getParcelableExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY_INTENT");
							if (pending != null)
							{
								try
								{
									pending.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
									// the autoplay intent is no longer valid
								}

							}
						}
						// Counted when the answer is for the current file or the key is pending
						// here. Example: downloads a and b give a count of 2; a DOWNLOADED answer
						// leaves 1, and b's answer reaches 0, saves the map and stops the
						// foreground state.
						boolean countIt = received;
						if ((!received) && (isPending(key)))
						{
							countIt = true;
						}
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, destination);
						if (countIt)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Answers tagged for another cache file always go to AudioCacheUpdater as
					// well. If the key was already removed above, the updater's SAVED answer takes
					// its non-pending branch and does not lower the count again. If the current
					// map has no entry for it, the key stays pending until that answer arrives.
					if (!received)
					{
						final String destination = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH");
						startCacheUpdate(filename, key, destination, intent);
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (received || cacheMap.hasEntry(key))
					{
						final long bytesRead = intent.getLongExtra("com.ZalleRio.BoySongs.AppMusics.extra.PROGRESS_BYTES", 0L);
						final long bytesTotal = intent.getLongExtra("com.ZalleRio.BoySongs.AppMusics.extra.TOTAL_BYTES", 0L);
						final String destination = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.TO_PATH");
						// trim the path to the file name
						String fileName = "";
						if (destination != null)
						{
							fileName = destination;
							int separator = fileName.lastIndexOf('/');
							if (separator < 0)
							{
								separator = fileName.lastIndexOf('\\');
							}
							if (separator >= 0)
							{
								fileName = fileName.substring(separator + 1);
							}
						}
						// Uses the same notification id as startForeground, so the foreground
						// notification itself shows the progress. A TOTAL_BYTES of 0 gives a
						// maximum of 0, which shows no progress bar.
						Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) bytesTotal, (int) bytesRead, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (received || cacheMap.hasEntry(key))
					{
						// The status is set even when the cancelled download does not count
						// against activeDownloads.
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
						if (received || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (received || cacheMap.hasEntry(key))
					{
						// A non-empty message goes out as an item error with FILE set to the key;
						// otherwise the generic broadcastError is used.
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						final String message = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILE", key);
							broadcaster.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
						// The count is lowered exactly as in the CANCELLED branch.
						if (received || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only answers whose file name matches savingFileName are used; stale ones are ignored. Every
	 * outcome clears savingFileName and starts any queued load. Only SAVED moves lastSaveTime, so
	 * after CANCELLED or ERROR the map still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName)))
				{
					lastSaveTime = saveStartTime; // changes since the save started mark the cache as unsaved again
					Intent broadcast = new Intent();
					broadcast.setAction("com.ZalleRio.BoySongs.AppMusics.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName)))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName)))
				{
					broadcastError();
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE folds another registered cache into the current one. LOADED for
	 * the current file adopts the loaded map. Other answers are used only when they match
	 * loadingFileName, and answers in merge mode never raise an error.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					final boolean mergeAndDelete = intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// merge the loaded map with the current one, then delete its file
						boolean merged = false;
						if (!filename.equals(currentFileName))
						{
							// Merging needs the loaded map registered under its own name; if none
							// is found, nothing happens and no LOADED is sent.
							final AudioCacheMap map = getCache(filename);
							if (map != null)
							{
								map.removalListener = mapListener;
								map.statusListener = statusListener;
								if ((map == cacheMap) || (cacheMap == null))
								{
									// nothing to merge
								}
								else
								{
									map.merge(cacheMap);
								}
								cacheMap = map; // make it the current cache object
								// The current name now points to the merged map, while the merged
								// file's own entry is removed below.
								registerCache(currentFileName, cacheMap);
								// The merged file lives in the app's private files directory, and
								// its deletion result is ignored.
								final File mapDataFile = getFileStreamPath(filename);
								final String deletePath = mapDataFile.getAbsolutePath();
								if (mapDataFile.exists())
								{
									FileDeleteTask remover = new FileDeleteTask(new FileDeleteTask.Listener()
									{
										@Override
										public final void onDeleted(boolean deleted)
										{
										}
									});
									remover.execute(deletePath);
								}
								// Flagged so that isNotFound reports this name from now on, since
								// its file is being removed.
								markNotFound(AudioCacheService.this, filename);
								if (cacheRegistry != null)
								{
									cacheRegistry.remove(filename);
								}
								merged = true;
							}
						}
						if (merged)
						{
							// mark the merged cache as changed so that it gets saved
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFileName))
					{
						// setCurrent adopts the map registered under the name and merges the
						// previous map into it. A LOADED answer for a name that is no longer
						// current is ignored, leaving loadingFileName set.
						setCurrent(filename, true);
						if (filename.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						// Stamped because the merge may have changed the map, so the next
						// saveIfChanged writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFileName)))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.MERGE_AND_DELETE", false);
				// In merge mode, a missing file is only remembered through markNotFound; otherwise
				// it is an error for the load in flight.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if ((filename != null) && (filename.equals(loadingFileName)))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are dropped silently.
				if ((!mergeAndDelete) && (filename != null) && (filename.equals(loadingFileName)))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles answers for downloads recorded in another cache file. They are matched by KEY
	 * against pendingDownloads, not by file name, and the autoplay intent comes from the extras
	 * copied in startCacheUpdate.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					final String path = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent pending = intent.getParcelableExtra("com.ZalleRio.BoySongs.AppMusics.extra.AUTOPLAY_INTENT");
						if (pending != null)
						{
							try
							{
								pending.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
								// the autoplay intent is no longer valid
							}
						}
					}
					// A pending key still counts against activeDownloads and is released here, the
					// same way FileDownloaderReceiver does it.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// A key not pending here is still announced, so listeners learn its local
						// path.
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					// Only the pending set and the count are updated; no CANCELLED broadcast is
					// sent.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.ZalleRio.BoySongs.AppMusics.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.ZalleRio.BoySongs.AppMusics.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					// As with CANCELLED, only the pending set and the count change, and no error
					// is broadcast.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
