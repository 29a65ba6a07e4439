package com.valtavel.raad.elkurdi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file on a web server, from its URL.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String>
{
	RemoteTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(final String... urls)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		return readTags(retriever, () -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
	}
}
