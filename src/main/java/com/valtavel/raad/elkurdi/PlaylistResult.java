package com.valtavel.raad.elkurdi;

/**
 * What a live stream's server said about the stream.
 */
final class PlaylistResult
{
	final StreamMetadata metadata;

	PlaylistResult(StreamMetadata metadata)
	{
		this.metadata = metadata;
	}
}
