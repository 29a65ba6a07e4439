package com.valtavel.raad.elkurdi;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that finished for a cache other than the selected one: the record KEY of the
 * cache named AUDIO_CACHE_FILENAME (its registered map, else its app file, else a new map) is
 * given the file at PATH, pinned and marked DOWNLOADED, and the map is saved to that file. Each
 * request is answered with a local SAVED, ERROR or (when still waiting as the service is
 * destroyed) CANCELLED broadcast carrying its extras. It is started as a foreground service and
 * shows a notification while it works.
 */
public class AudioCacheUpdater
		extends AudioCacheWorker
{
	public static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater()
	{
		super(BROADCAST_CANCELLED, BROADCAST_ERROR, R.id.audio_cache_updater_notification);
	}

	@Override
	String handle(Intent request)
			throws IOException
	{
		String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null)
			map = getFileStreamPath(filename).exists() ? AudioCacheLoader.readMap(this, filename)
					: new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		map.setPath(key, request.getStringExtra(AudioCacheService.EXTRA_PATH));
		map.setPinned(key, true);
		map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		AudioCacheSaver.writeMap(this, filename, map);
		return BROADCAST_SAVED;
	}
}
