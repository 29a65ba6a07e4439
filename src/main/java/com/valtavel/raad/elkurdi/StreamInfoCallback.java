package com.valtavel.raad.elkurdi;

// Callback for the playlist download started for an audio item

final class StreamInfoCallback implements PlaylistDownloader.PlaylistCallback {
	final Audio626793 owner;
	final AudioItem item;

	StreamInfoCallback(Audio626793 owner, AudioItem itemParam)
	{
		this.owner = owner;
		item = itemParam;
	}

	// Playlist download callback delegate
	@Override
	public final void onPlaylistLoaded(PlaylistResult playlistResult)
	{
		owner.showTrackInfo(item, playlistResult);
	}

	@Override
	public final void onError(String lastUrl, int errorCode)
	{
		// Only ERROR_NOT_STATUS and ERROR_IO store lastUrl on the owner; other errors are ignored here.
		if ((errorCode == PlaylistDownloader.ERROR_NOT_STATUS) || (errorCode == PlaylistDownloader.ERROR_IO))
		{
			owner.lastUrl = lastUrl;
		}
	}
}
