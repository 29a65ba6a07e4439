package com.valtavel.raad.elkurdi;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app file named by a request's FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap under that name, one request after another. It answers with a
 * local LOADED, FILE_NOT_FOUND, ERROR or (for requests still waiting when the service is
 * destroyed) CANCELLED broadcast carrying the request's extras, so FILENAME and MERGE_AND_DELETE
 * come back as they were sent.
 */
public class AudioCacheLoader
		extends AudioCacheWorker
{
	public static final String BROADCAST_LOADED = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader()
	{
		super(BROADCAST_CANCELLED, BROADCAST_ERROR, 0);
	}

	@Override
	String handle(Intent request)
			throws IOException
	{
		String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (!getFileStreamPath(filename).exists())
			return BROADCAST_FILE_NOT_FOUND;
		AudioCacheService.putCacheMap(filename, readMap(this, filename));
		return BROADCAST_LOADED;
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
