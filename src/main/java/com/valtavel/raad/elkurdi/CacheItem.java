package com.valtavel.raad.elkurdi;

/**
 * One record of the download cache, kept by AudioCacheMap under the track's URI: the name of the
 * file the track was saved to (inside the map's directory), its size, whether the download is kept
 * (downloaded, also called pinned) and what is happening to the track.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public String filename = "";
	public int size;
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;

	/**
	 * A new record that belongs to no map, returned for keys a map does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
