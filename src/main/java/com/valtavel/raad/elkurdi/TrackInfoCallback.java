package com.valtavel.raad.elkurdi;

/**
 * Receives the tags read from a track's file; null when the file could not be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
