/*
 * Receives the track info for one audio item and copies it into the owner's track-info fields,
 * taking title and description from the item itself. It then updates and refreshes the owner's
 * views, marks track info as showing, and swaps dialog 3 for dialog 2.
 */
package com.valtavel.raad.elkurdi;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Audio626793 owner;
	final AudioItem item;

	ShowTrackInfoCallback(Audio626793 owner, AudioItem itemParam)
	{
		this.owner = owner;
		item = itemParam;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfoResult)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;

		if (trackInfoResult != null)
		{
			owner.trackInfoArtist = trackInfoResult.artist;
			owner.trackInfoAlbum = trackInfoResult.album;
			owner.trackInfoYear = trackInfoResult.year;
		}
		else
		{
			// A null result sets artist, album and year to empty strings, while title and
			// description still come from the item.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.refreshTrackInfo();

		owner.showDialog(2);
	}
}
