package com.valtavel.raad.elkurdi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the app file named by a request's FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap under that name, one request after another. It answers with a
 * local LOADED, FILE_NOT_FOUND, ERROR or (for requests still waiting when the service is
 * destroyed) CANCELLED broadcast carrying the request's extras, so FILENAME and MERGE_AND_DELETE
 * come back as they were sent.
 */
public class AudioCacheLoader
		extends Service
{
	public static final String BROADCAST_LOADED = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";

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
		pending++;
		executor.execute(() -> {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			String result = BROADCAST_CANCELLED;
			if (!destroyed)
			{
				try
				{
					result = BROADCAST_FILE_NOT_FOUND;
					if (getFileStreamPath(filename).exists())
					{
						result = BROADCAST_ERROR;
						AudioCacheService.putCacheMap(filename, readMap(this, filename));
						result = BROADCAST_LOADED;
					}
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
			stopSelf();
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		executor.shutdown();
		super.onDestroy();
	}

	/**
	 * A new map, bounded like the service's, holding the records of the app file filename.
	 */
	static AudioCacheMap readMap(Context context, String filename)
			throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			map.read(in);
		}
		return map;
	}
}
