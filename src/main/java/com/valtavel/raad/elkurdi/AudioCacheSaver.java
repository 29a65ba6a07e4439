package com.valtavel.raad.elkurdi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a request's FILENAME to the
 * app file of that name, one request after another, and answers with a local SAVED, ERROR or (for
 * requests still waiting when the service is destroyed) CANCELLED broadcast carrying the
 * request's extras. It is started as a foreground service and shows a notification while it works.
 */
public class AudioCacheSaver
		extends Service
{
	public static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";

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
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		pending++;
		executor.execute(() -> {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			String result = BROADCAST_CANCELLED;
			if (!destroyed)
			{
				try
				{
					result = BROADCAST_ERROR;
					if (map != null)
					{
						writeMap(this, filename, map);
						result = BROADCAST_SAVED;
					}
				}
				catch (IOException e)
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

	/**
	 * Replaces the app file filename with map's records.
	 */
	static void writeMap(Context context, String filename, AudioCacheMap map)
			throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			map.write(out);
		}
	}
}
