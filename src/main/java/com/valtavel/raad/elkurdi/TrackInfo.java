package com.valtavel.raad.elkurdi;

/**
 * The tags of an audio file, as the track-info dialog shows them. A null or empty field has no
 * row in the dialog.
 */
class TrackInfo
{
	String artist;
	String album;
	String year;
}
