package com.valtavel.raad.elkurdi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets. The task closes the descriptor.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	AssetTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(final AssetFileDescriptor... files)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			return readTags(retriever, () -> retriever.setDataSource(files[0].getFileDescriptor(),
					files[0].getStartOffset(), files[0].getLength()));
		}
		finally
		{
			try
			{
				files[0].close();
			}
			catch (IOException e)
			{
				// The tags are read; the descriptor is of no further use.
			}
		}
	}
}
