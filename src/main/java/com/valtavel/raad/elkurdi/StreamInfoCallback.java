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
		// Only error codes -3 and -1 store lastUrl on the owner; other errors are ignored here.
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.lastUrl = lastUrl;
		}
	}
}
