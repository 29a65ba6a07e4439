package com.valtavel.raad.elkurdi;

import java.io.IOException;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for the stream's status: the server's /7.html page.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String>
{
	private final PlaylistDownloader.PlaylistCallback callback;
	private String address;
	private int errorCode;

	ShoutcastInfoTask(PlaylistDownloader.PlaylistCallback callback)
	{
		// The answer, and why there is none, go to the callback rather than to a listener.
		super(null);
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... addresses)
	{
		address = addresses[0];
		try
		{
			StreamMetadata metadata = StreamMetadata.parse(PlaylistDownloader.download(new URL(new URL(address), "/7.html")));
			if (metadata == null)
				errorCode = PlaylistDownloader.ERROR_NOT_STATUS;
			return metadata;
		}
		catch (IOException e)
		{
			errorCode = PlaylistDownloader.ERROR_IO;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		if (metadata == null)
			callback.onError(address, errorCode);
		callback.onPlaylistLoaded(metadata != null ? new PlaylistResult(metadata) : null);
	}
}
