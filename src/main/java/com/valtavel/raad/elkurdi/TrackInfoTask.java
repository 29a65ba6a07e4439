package com.valtavel.raad.elkurdi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info for the track-info dialog in the background. A
 * cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata>
{
	interface Listener
	{
		void onTrackInfoLoaded(StreamMetadata metadata);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		listener.onTrackInfoLoaded(metadata);
	}

	/**
	 * The tags of the file the retriever was pointed at, or null when it could not read the file.
	 * The retriever is released.
	 */
	static StreamMetadata readTags(MediaMetadataRetriever retriever, Runnable setDataSource)
	{
		try
		{
			setDataSource.run();
			StreamMetadata tags = new StreamMetadata();
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return tags;
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to free.
			}
		}
	}
}
