package com.valtavel.raad.elkurdi;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a request's FILENAME to the
 * app file of that name, one request after another, and answers with a local SAVED, ERROR or (for
 * requests still waiting when the service is destroyed) CANCELLED broadcast carrying the
 * request's extras. It is started as a foreground service and shows a notification while it works.
 */
public class AudioCacheSaver
		extends AudioCacheWorker
{
	public static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver()
	{
		super(BROADCAST_CANCELLED, BROADCAST_ERROR, R.id.audio_cache_saver_notification);
	}

	@Override
	String handle(Intent request)
			throws IOException
	{
		String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null)
			return BROADCAST_ERROR;
		writeMap(this, filename, map);
		return BROADCAST_SAVED;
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
