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
 * Base of the services that read and write cache files for AudioCacheService: requests are handled
 * one after another on a background thread, and each is answered with a local broadcast carrying
 * the request's extras. A request that fails is answered with the error action, and one still
 * waiting when the service is destroyed with the cancelled action. A worker given a notification
 * id runs in the foreground while it has requests, as one started with startForegroundService
 * must.
 */
abstract class AudioCacheWorker
		extends Service
{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String cancelledAction;
	private final String errorAction;
	private final int notificationId;
	private int pending;
	private volatile boolean destroyed;

	AudioCacheWorker(String cancelledAction, String errorAction, int notificationId)
	{
		this.cancelledAction = cancelledAction;
		this.errorAction = errorAction;
		this.notificationId = notificationId;
	}

	/**
	 * Does the work of one request on the background thread and returns the action to answer
	 * with.
	 */
	abstract String handle(Intent request)
			throws IOException;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (notificationId != 0)
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.saving_audio_cache))
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.build());
		pending++;
		executor.execute(() -> {
			String result = cancelledAction;
			if (!destroyed)
			{
				try
				{
					result = handle(intent);
				}
				catch (IOException | IllegalArgumentException e)
				{
					result = errorAction;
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
			if (notificationId != 0)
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
