/*
 * Keeps the selected audio cache map in memory and coordinates the services that download files,
 * save and load maps, and update maps that are not selected, talking to them through service
 * intents and local broadcasts. Work arrives as onStartCommand actions or as direct calls on a
 * bound instance. enqueueDownload marks an item queued, gives it a path, starts FileDownloader and
 * shows a foreground notification; FileDownloaderReceiver then moves the item to downloading,
 * downloaded, cancelled or error. A counter of active downloads and a set of pending names decide
 * when the notification goes and the map is saved. A static name-to-map registry hands maps to the
 * saver and takes loaded maps back.
 */
package com.valtavel.raad.elkurdi;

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

/**
 * The CacheManager methods delegate to the map held in cache. Each delegate checks cache for null
 * first, because onDestroy sets it to null.
 */
public class AudioCacheService
		extends Service
        implements CacheManager
{

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind gets a new LocalBinder built around this service instance.
		return new LocalBinder<>(this);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again after all clients have unbound.
		return true;
	}

	/**
	 * Both are set up once and reused: the manager in onCreate, the builder lazily by
	 * getNotificationBuilder. A progress update only changes the builder's text and progress
	 * before it rebuilds.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each call counts one more active download. The receivers count down on DOWNLOADED, CANCELLED
	 * and ERROR and call stopForeground only at zero, so the service stays in the foreground while
	 * any counted download runs. Reusing one id replaces the notification instead of adding one.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so none may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must match the channel id given to the builder in getNotificationBuilder, or on Android
		// O and later the download notification has no channel to post to.
		String CHANNEL_ID = "audio_cache";

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// deleteItem and enqueueDownload call NetworkChecker.isConnected, which this context is
		// handed to first.
		NetworkChecker.context = getApplicationContext();
		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Low importance with lights, vibration and
		// badge turned off keeps progress updates quiet, and VISIBILITY_SECRET keeps them off the
		// lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a map. This covers the null that onDestroy
		// leaves and the EMPTY marker that unloadCache leaves.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getMaxCacheSize(), cacheDeleteListener);
		// Without this listener, status changes would never stamp lastChangeTime, and
		// saveCurrentCache would never see the map as changed.
		cache.statusListener = cacheStatusListener;

		// The null checks keep each receiver from being registered twice; onDestroy unregisters
		// each one and sets its field back to null.
		if (downloaderReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			localFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			localFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			localFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			localFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, localFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			localFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			localFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, localFilter);
				// savingFilename holds the name of the save in flight, and empty means none;
				// startSaving drops a request whose name equals it.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			localFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			localFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, localFilter);
				// loadingFilename holds the name of the load in flight, and empty means none;
				// loadCache drops a request whose name equals it.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			localFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			localFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, localFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// savingFilename is cleared before saveCurrentCache below, so a save of the same name
		// still in flight cannot block this last one.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a save only if a status change came after the last confirmed save. startSaving
		// registers the map under currentCacheName, so the saver can still reach it after cache is
		// nulled below. An empty currentCacheName saves nothing.
		saveCurrentCache();

		if (cache != null)
		{
			// Detaching the listeners keeps a map that lives on in the static registry from
			// calling back into a destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Static, so maps registered here outlive a destroyed service and are reachable through the
	 * public getCacheMap. It is created lazily as a ConcurrentHashMap by putCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	static int getMaxCacheSize()
	{
		// Passed as the size argument to every AudioCacheMap this service builds.
		return 1024;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action is handed to one method. An action that matches none of the branches falls
		// through, and the call just returns START_NOT_STICKY.
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
			// starting the service needs no further work
		}

		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A missing or empty EXTRA_FILENAME falls back to the selected map's name. If both are
			// empty, startSaving receives an empty name and ignores the request.
			if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
				filename = currentCacheName;

			// With EXTRA_ONLY_IF_CHANGED set, a map changed at 5000 ms after a save confirmed at
			// 4000 ms is saved; one changed at 3000 ms is not.
			boolean saveIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!saveIfChanged || isChangedSinceSave())
				saveCache(filename);
		}

		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
				filename = currentCacheName;

			// loadCache ignores an empty name and a repeat of the name already loading.
			loadCache(filename);
		}

		else if (action.equals(ACTION_SET_ITEM))
		{
			// not handled
		}

		else if (action.equals(ACTION_DOWNLOAD))
		{
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// enqueueDownload forwards this to the downloader. The receivers send it when a
			// DOWNLOADED or updater SAVED broadcast carries it with autoplay set.
			PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			enqueueDownload(from, overwrite, autoplay, playIntent);
		}

		else if (action.equals(ACTION_DELETE))
		{
			String from = intent.getStringExtra(EXTRA_FROM_URI);

			deleteItem(from);
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver this intent.
		return START_NOT_STICKY;
	}

	/**
	 * Names of downloads started or seen starting and not yet finished. The set is created on
	 * first add and reset to null when emptied, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Count of enqueued downloads still running. The receivers count it down and clamp it at zero,
	 * which is when the notification is dropped and the map saved.
	 */
	private int activeDownloads;

	/**
	 * Name under which the selected map is saved and loaded. It also rides with each download, so
	 * results can be matched back to it.
	 */
	String currentCacheName = "";
	/**
	 * Wall-clock milliseconds. The map counts as changed when lastChangeTime is later than
	 * lastSaveTime; both start at 0, so nothing counts as changed until a status change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private String savingFilename;
	private String loadingFilename;
	/**
	 * The saver receiver starts a load of this name when the save in flight ends, whatever its
	 * outcome, and then clears it.
	 */
	private String pendingLoadName = "";

	private void addPendingDownload(String fileName)
	{
		// The set is created only when a first name is added; ArraySet stays compact for a few
		// entries.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(fileName);
	}

	/**
	 * Every broadcast here goes through LocalBroadcastManager, so it stays inside this process.
	 * Because it carries CATEGORY_DEFAULT, only filters that list that category match it.
	 */
	final void broadcastDownloaded(String fileName, String path)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}


	final boolean isPendingDownload(String fileName)
	{
		// Null-tolerant on both sides: a null set or a null name gives false.
		return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
	}


	private void broadcastAlreadyInCache(String fileName, String path)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fileName, String path)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_FILE is left empty, so a listener cannot tell which file failed; the saver and
		// loader error paths use this form.
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Posts on the "audio_cache" channel. setOnlyAlertOnce keeps repeated progress updates
		// from alerting again, and setOngoing stops the user from swiping the notification away
		// while downloads run.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);

		return notificationBuilder;
	}


	/**
	 * Attached to every map this service creates or adopts. It turns a deletion made by the map
	 * itself into a DELETED broadcast, or an error whose message names the path.
	 */
	private final AudioCacheMap.DeleteListener cacheDeleteListener = (fileName, path, deleted) -> {
		if (deleted)
			broadcastDeleted(fileName, path);
		else
			broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
	};

	/**
	 * Built by the field initializer before onCreate runs, so its status listener is attached only
	 * in onCreate.
	 */
	AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), cacheDeleteListener);


	/**
	 * Each status change in the selected map stamps lastChangeTime, which isChangedSinceSave
	 * compares against lastSaveTime. It then broadcasts the change and forwards it to listener
	 * when one is set.
	 */
	private final StatusListener cacheStatusListener = (fileName, status) -> {
		lastChangeTime = System.currentTimeMillis();
		broadcastStatus(fileName, status);
		if (AudioCacheService.this.listener != null)
			AudioCacheService.this.listener.onStatusChanged(fileName, status);
	};

	private void broadcastStatus(String fileName, CacheItem.CacheStatus status)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its enum name, which CacheStatus.valueOf turns back into the
		// constant.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private StatusListener listener;

	public static void putCacheMap(String name, AudioCacheMap cacheMap)
	{
		// A null or empty name is ignored. A null map removes the entry instead of storing it,
		// since ConcurrentHashMap rejects null values.
		if (name == null || name.length() <= 0)
			return;

		if (null == cacheMaps)
			cacheMaps = new ConcurrentHashMap<>();

		if (null != cacheMaps)
		{
			if (cacheMap != null)
			{
				cacheMaps.put(name, cacheMap);
			}
			else if (cacheMaps.containsKey(name))
			{
				cacheMaps.remove(name);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String name)
	{
		return (name != null && name.length() > 0 && cacheMaps != null) ? cacheMaps.get(name) : null;
	}

	/**
	 * The file of a track downloaded into the named cache, or null when that cache holds no file of
	 * it that still exists.
	 */
	static File getDownloadedFile(String name, String uri)
	{
		AudioCacheMap cache = getCacheMap(name);
		// isCached is checked first, so getItemPath is read only for entries the map reports as
		// cached.
		File file = cache != null && cache.isCached(uri) ? new File(cache.getItemPath(uri)) : null;
		return file != null && file.exists() ? file : null;
	}

	static boolean isMarkedNotFound(Context context, String name)
	{
		SharedPreferences prefs = null;
		// name must not be null: its length is read before any check. The flag is kept in the
		// private "AudioCacheService" preferences under "notfound_" plus the name.
		int nameLength = name.length();

		return (nameLength > 0 && (prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null ?
				prefs.getBoolean("notfound_" + name, false) : false);
	}

	private static void markNotFound(Context context, String name)
	{
		SharedPreferences prefs = null;

		if (name == null || name.length() <= 0 || (prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putBoolean("notfound_" + name, true);
			// apply updates the in-memory preferences at once and writes them to disk in the
			// background, so isMarkedNotFound sees the flag right away.
			editor.apply();
		}
	}

	final void selectCache(String name, boolean mergeFrom)
	{
		// An unregistered name gets a fresh empty map, registered at once and filled by an
		// asynchronous load. When LOADED arrives for the selected name, the loader receiver calls
		// this again with mergeFrom true and adopts whatever map is then registered. A registered
		// map is adopted directly and takes this service's listeners.
		AudioCacheMap cacheMap = getCacheMap(name);
		if (cacheMap == null)
		{
			cache = new AudioCacheMap(getMaxCacheSize(), cacheDeleteListener);
			cache.statusListener = cacheStatusListener;
			putCacheMap(name, cache);
			loadCache(name);
		}
		else
		{
			cacheMap.deleteListener = cacheDeleteListener;
			cacheMap.statusListener = cacheStatusListener;

			// The adopted map receives the previous map's entries. The identity check skips
			// merging a map into itself, which happens when the selected name is selected again.
			if (mergeFrom && cache != null && cacheMap != cache)
				cacheMap.mergeFrom(cache);

			cache = cacheMap;
		}

		// From here, new downloads carry this name, and the loader receiver treats a LOADED
		// broadcast for it as the selected map.
		currentCacheName = name;
	}

	/**
	 * Lets go of the selected map. It stays registered under name, where a save started just
	 * before still finds it.
	 */
	final void unloadCache(String name)
	{
		// Only the selected name unloads. cache becomes EMPTY rather than null, and onCreate
		// treats EMPTY like null when it decides to build a fresh map.
		if (cache != null && name != null && name.equals(currentCacheName))
		{
			cache.statusListener = null;
			cache.deleteListener = null;
			cache = AudioCacheMap.EMPTY;
			currentCacheName = "";
		}
	}

	public final CacheItem getItem(String fileName)
	{
		// The delegates return an empty item, false or "" when no map is held.
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}

	public final boolean containsItem(String fileName)
	{
		return cache != null ? cache.hasItem(fileName) : false;
	}

	public final boolean isCached(String fileName)
	{
		return cache != null ? cache.isCached(fileName) : false;
	}

	public final String getItemPath(String fileName)
	{
		return cache != null ? cache.getItemPath(fileName) : "";
	}

	public final String getItemFolder(String fileName)
	{
		return cache != null ? cache.getItemFolder(fileName) : "";
	}

	public final boolean deleteItem(final String fileName)
	{
		// Returns false without doing anything when there is no map, the name is empty, there is
		// no connection, or the item is not cached. true does not mean the file was deleted; that
		// outcome arrives later as a DELETED or ERROR broadcast. An empty stored path returns true
		// with no change.
		if (cache == null || fileName == null || fileName.length() <= 0 || !NetworkChecker.isConnected() ||
				!cache.isCached(fileName))
			return false;

		final String path = cache.getItemPath(fileName);
		if (path != null && path.length() > 0)
		{
			if (new File(path).exists())
				new AsyncFileDeleter((boolean deleted) -> {
					if (deleted)
					{
						cache.setPinned(fileName, false);
						cache.setStatus(fileName, CacheItem.CacheStatus.READY);
						broadcastDeleted(fileName, path);
					}
					else
						broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
				}).execute(path);
			else
			{
				// The file is already gone, so the entry is reset the same way, with no broadcast.
				cache.setPinned(fileName, false);
				cache.setStatus(fileName, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}

	/**
	 * Downloaded state is stored as the map's pinned flag, the same flag the DOWNLOADED receiver
	 * sets.
	 */
	public final void setDownloaded(String fileName, boolean value)
    {
        if (cache != null)
            cache.setPinned(fileName, value);
    }

	public final void setStatus(String fileName, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(fileName, status);
    }

	public final void setItemSize(String fileName, int size)
    {
        if (cache != null)
            cache.setSize(fileName, size);
    }

	public final void setItemSizeAndStatus(String fileName, int size, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setSizeAndStatus(fileName, size, status);
    }

	public final String getCacheDirectory()
	{
		if (cache == null)
			return "";
		return cache.getDirectory();
	}

	public final boolean enqueueDownload(final String fileName, boolean overwrite, boolean autoPlay, PendingIntent playIntent)
	{
		// The pending check comes first, so a second request for a name already downloading starts
		// nothing and adds no second count to activeDownloads.
		if (isPendingDownload(fileName))
			return true;

		if (cache == null || fileName == null || fileName.length() <= 0)
			return false;

		// A cached entry whose file still exists is answered at once with ALREADY_IN_CACHE. If the
		// file is missing, the entry falls through and is downloaded again, as with overwrite.
		if (!overwrite && cache.isCached(fileName))
		{
			String path = cache.getItemPath(fileName);
			if (new File(path).exists())
			{
				cache.setStatus(fileName, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fileName, path);
				return true;
			}
		}

		// Failing the connection check returns false before anything is counted, so each increment
		// below belongs to a download actually started.
		if (!NetworkChecker.isConnected())
			return false;

		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		cache.setStatus(fileName, CacheItem.CacheStatus.QUEUED);
		File directory = new File(cache.getDirectory());
		// mkdirs creates any missing parent folders; when the folder already exists it does
		// nothing.
		directory.mkdirs();

		// allocatePath chooses the file location and setPath records it. The intent below reads it
		// back through getItemPath.
		String path = cache.allocatePath(fileName);
		cache.setPath(fileName, path);

		final Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
		serviceIntent.putExtra(EXTRA_FROM_URI, fileName);
		serviceIntent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fileName));
		serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		serviceIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		// FileDownloaderReceiver compares this name with currentCacheName to spot results for a
		// map that is no longer selected, and hands those to AudioCacheUpdater.
		serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
		serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (playIntent != null)
			serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
		serviceIntent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> rejectedTypes = new ArrayList<>();
		rejectedTypes.add("text/html");
		serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, rejectedTypes);
		startService(serviceIntent);
		// Added after the downloader starts. The DOWNLOADING receiver adds the same name again,
		// and the set ignores the duplicate.
		addPendingDownload(fileName);
		return true;
	}

	public final boolean startDownload(final String fileName)
	{
		return enqueueDownload(fileName, false, false, null);
	}

	final void saveCache(String fileName)
	{
		startSaving(fileName, cache);
	}

	final void loadCache(String filename)
	{
		// Only a repeat of the load in flight is dropped; a different name replaces
		// loadingFilename.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);

		// Clearing a matching pendingLoadName keeps the saver receiver from starting the same load
		// a second time.
		if (filename.equals(pendingLoadName))
			pendingLoadName = "";
	}

	private void startSaving(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the filename before the saver starts, so the saver can look
		// it up by name. On Android O and later, startForegroundService requires the started
		// service to call startForeground promptly.
		AudioCacheService.putCacheMap(filename, cache);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	static final String ACTION_START = "com.example.audioapp.AudioCache.action.START";
	private static final String ACTION_LOAD_CACHE = "com.example.audioapp.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE = "com.example.audioapp.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_SET_ITEM = "com.example.audioapp.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.valtavel.raad.elkurdi.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.valtavel.raad.elkurdi.AudioCache.action.DELETE";

	public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADED = "com.example.audioapp.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.example.audioapp.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_STATUS_CHANGE = "com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DELETED = "com.example.audioapp.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.example.audioapp.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.example.audioapp.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCache.broadcast.CANCELLED";

	public static final String EXTRA_FROM_URI = "com.valtavel.raad.elkurdi.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.audioapp.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.valtavel.raad.elkurdi.extra.FILENAME";
	public static final String EXTRA_BROADCAST_ONLY = "com.example.audioapp.extra.BROADCAST_ONLY";
	public static final String EXTRA_AUTOPLAY = "com.valtavel.raad.elkurdi.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.valtavel.raad.elkurdi.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = "com.example.audioapp.extra.OVERWRITE";
	public static final String EXTRA_KEY = "com.example.audioapp.extra.KEY";
	public static final String EXTRA_PATH = "com.example.audioapp.extra.PATH";
	public static final String EXTRA_STATUS = "com.example.audioapp.extra.STATUS";
	public static final String EXTRA_FILE = "com.example.audioapp.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.audioapp.extra.ERROR_MESSAGE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.valtavel.raad.elkurdi.extra.MERGE_AND_DELETE";
	public static final String EXTRA_TOTAL_BYTES = "com.example.audioapp.extra.TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES = "com.example.audioapp.extra.PROGRESS_BYTES";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.example.audioapp.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_PINNED = "com.example.audioapp.extra.PINNED";
	public static final String EXTRA_SIZE = "com.example.audioapp.extra.SIZE";
	public static final String EXTRA_ACCEPT_HEADER = "com.example.audioapp.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valtavel.raad.elkurdi.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "com.valtavel.raad.elkurdi.extra.TIMESTAMP";

	private boolean isChangedSinceSave()
	{
		return (lastChangeTime > lastSaveTime);
	}

	private void saveCurrentCache()
	{
		// Runs when the last counted download ends and in onDestroy.
		if (isChangedSinceSave())
		{
			startSaving(currentCacheName, cache);
		}
	}


	/**
	 * Every outcome is acted on only when it names the save in flight, so a late result for
	 * another name leaves the current save tracked. Only SAVED advances lastSaveTime, so after a
	 * cancel or an error the map still counts as changed and is saved next time.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String filename;
			String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}

			else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}

			else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0)
					{
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	private void broadcastSaved(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * whose map is not selected. These broadcasts carry the item name in EXTRA_KEY and its file in
	 * EXTRA_PATH.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_KEY);
				if (fileName == null || fileName.length() <= 0)
					return;

				String path = intent.getStringExtra(EXTRA_PATH);

				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoPlay)
				{
					PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (playIntent != null)
					{
						try
						{
							playIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}

				// Only a download still tracked here counts down activeDownloads; any other result
				// is just rebroadcast as downloaded.
				if (isPendingDownload(fileName))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileName);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fileName, path);
					// With a count of 1 it drops to 0, which saves the map and removes the
					// notification. From 0 it would reach -1 and is clamped back to 0.
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(fileName, path);
			}

			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_KEY);
				if (fileName != null && fileName.length() > 0 && isPendingDownload(fileName))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileName);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}

			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_KEY);
				if (fileName != null && fileName.length() > 0 && isPendingDownload(fileName))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileName);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}


	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName == null || fileName.length() <= 0)
					return;

				// Merge load: the map loaded under fileName absorbs the selected map's entries and
				// becomes the selected map, registered under currentCacheName. Its file is then
				// deleted, the name is marked not found, and the name is dropped from the
				// registry.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// Merging the selected map into itself would be meaningless, so that case is
					// ignored.
					if (fileName.equals(currentCacheName))
						return;

					AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

					if (cacheMap != null)
					{
						cacheMap.deleteListener = cacheDeleteListener;
						cacheMap.statusListener = cacheStatusListener;

						if (cacheMap != cache && cache != null)
							cacheMap.mergeFrom(cache);
						cache = cacheMap;

						putCacheMap(currentCacheName, cache);
						// getFileStreamPath resolves the name inside the app's private files
						// directory.
						File file = getFileStreamPath(fileName);
						final String filepath = file.getAbsolutePath();
						if (file.exists())
							new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
							{
								@Override
								public void onResult(boolean deleted)
								{
								}
							}).execute(filepath);

						// After this, isMarkedNotFound reports true for fileName.
						markNotFound(AudioCacheService.this, fileName);

						if (cacheMaps != null)
						{
							cacheMaps.remove(fileName);
						}
					}
					else
						return;

					// Stamping a change makes the next saveCurrentCache write the merged map under
					// currentCacheName.
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
				}
				else if (fileName.equals(currentCacheName))
				{
					// mergeFrom true merges the entries of the map held until now into the newly
					// loaded one.
					selectCache(fileName, true);
					if (fileName.equals(pendingLoadName))
						pendingLoadName = "";

					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);

					// Clearing the in-flight name lets the same name be loaded again.
					loadingFilename = "";
				}
				else if (fileName.equals(loadingFilename))
				{
					// A map loaded for a name that is not selected stays registered under that name,
					// where selectCache finds it; the name may be loaded again.
					loadingFilename = "";
				}
			}

			else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFilename))
				{
					broadcastCancelled(fileName);
					loadingFilename = "";
				}
			}

			else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A merge load that finds no file only marks the name not found. It sends no error
				// broadcast and leaves loadingFilename as it is.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}

			else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are not broadcast.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) && fileName != null && fileName.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// When the broadcast's cache is not the selected one, an event still updates the
			// selected map if that map holds an item with the same name.
			final boolean isCurrentCache = cacheName != null && cacheName.equals(currentCacheName);

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileName == null || fileName.length() <= 0)
				{
					return;
				}
				// Example: a download starts under map A and the user then selects map B. If B
				// holds the same URI, its status follows the download there; otherwise the event
				// changes nothing here.
				if (isCurrentCache || cache.hasItem(fileName))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(fileName);
					broadcastDownloading(fileName, path);
				}
			}

			// This opens a new if chain, but an action equals only one string, so at most one
			// branch runs.
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileName == null || fileName.length() <= 0)
					return;

				if (isCurrentCache || cache.hasItem(fileName))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					// A finished file is recorded as pinned with status DOWNLOADED.
					cache.setPinned(fileName, true);
					cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);

					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoPlay)
					{
						PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Whether this download counts against activeDownloads must be read before the
					// name is removed from pendingDownloads below. Read afterwards, it would find
					// the name gone and be true only through isCurrentCache.
					boolean pendingDownload = isCurrentCache || isPendingDownload(fileName);
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileName);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(fileName, path);

					if (pendingDownload)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}

				if (!isCurrentCache)
				{
					// The result goes to AudioCacheUpdater with all of the original extras plus
					// the cache name, key and path, so the named map records the file. Its SAVED
					// broadcast returns to AudioCacheUpdaterReceiver. This also runs when the
					// selected map held the item.
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					if (cacheName != null && !cacheName.isEmpty() && fileName != null && !fileName.isEmpty() && path != null && !path.isEmpty())
					{
						Intent updateIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
						updateIntent.putExtra(EXTRA_KEY, fileName);
						updateIntent.putExtra(EXTRA_PATH, path);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}

			else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileName == null || fileName.length() <= 0)
					return;

				if (isCurrentCache || cache.hasItem(fileName))
				{
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String filenameOnly = "";
					if (path != null)
					{
						// "/music/a/song.mp3" becomes "song.mp3". A backslash is tried only when
						// there is no slash, and a path with neither stays whole.
						filenameOnly = path;
						int index = filenameOnly.lastIndexOf('/');
						if (index < 0)
							index = filenameOnly.lastIndexOf('\\');
						if (index >= 0)
							filenameOnly = filenameOnly.substring(index + 1);
					}
					// Byte counts are cast to int, so values above Integer.MAX_VALUE (about 2 GiB)
					// do not fit.
					Notification notification = getNotificationBuilder()
							.setContentText(filenameOnly)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Reusing the foreground notification id updates that notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileName == null || fileName.length() <= 0)
					return;

				if (isCurrentCache || cache.hasItem(fileName))
				{
					// The status is set even for an untracked download; only tracked ones count
					// down activeDownloads.
					cache.setStatus(fileName, CacheItem.CacheStatus.CANCELLED);
					if (isCurrentCache || isPendingDownload(fileName))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fileName);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileName == null || fileName.length() <= 0)
					return;

				if (isCurrentCache || cache.hasItem(fileName))
				{
					cache.setStatus(fileName, CacheItem.CacheStatus.ERROR);
					// A message sent by the downloader is passed on with the file name; without
					// one, the generic error with an empty EXTRA_FILE is sent.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
						broadcastErrorMessage(fileName, errorMessage);
                    }
                    else
						broadcastError();
					if (isCurrentCache || isPendingDownload(fileName))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fileName);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void broadcastError(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fileName, String path)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, path);
		// DOWNLOADING carries the URI and the target path, like DOWNLOADED.
		localBroadcastManager.sendBroadcast(intent);
	}

}
