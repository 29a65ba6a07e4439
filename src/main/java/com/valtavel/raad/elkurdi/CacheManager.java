package com.valtavel.raad.elkurdi;

/**
 * The download cache as the screen holds it. AudioCacheService is its implementation; the screen
 * calls that service directly, so the interface itself declares nothing.
 */
public interface CacheManager
{
}
