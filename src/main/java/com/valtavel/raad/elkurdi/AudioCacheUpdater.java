package com.valtavel.raad.elkurdi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a download that finished for a cache other than the selected one: the record KEY of the
 * cache named AUDIO_CACHE_FILENAME (its registered map, else its app file, else a new map) is
 * given the file at PATH, pinned and marked DOWNLOADED, and the map is saved to that file. Each
 * request is answered with a local SAVED, ERROR or (when still waiting as the service is
 * destroyed) CANCELLED broadcast carrying its extras. It is started as a foreground service and
 * shows a notification while it works.
 */
public class AudioCacheUpdater
		extends Service
{
	public static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int pending;
	private volatile boolean destroyed;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		pending++;
		executor.execute(() -> {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
			String result = BROADCAST_CANCELLED;
			if (!destroyed)
			{
				try
				{
					result = BROADCAST_ERROR;
					AudioCacheMap map = AudioCacheService.getCacheMap(filename);
					if (map == null)
						map = getFileStreamPath(filename).exists() ? AudioCacheLoader.readMap(this, filename)
								: new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
					map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
					map.setPinned(key, true);
					map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
					AudioCacheSaver.writeMap(this, filename, map);
					result = BROADCAST_SAVED;
				}
				catch (IOException | IllegalArgumentException e)
				{
				}
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			handler.post(this::finishRequest);
		});
		return START_NOT_STICKY;
	}

	private void finishRequest()
	{
		if (--pending == 0 && !destroyed)
		{
			stopForeground(true);
			stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		executor.shutdown();
		super.onDestroy();
	}
}
