package com.valtavel.raad.elkurdi;

/**
 * Told by AudioCacheMap whenever the status of one of its records changes.
 */
public interface StatusListener
{
	void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
