package com.valtavel.raad.elkurdi;

/**
 * What the track-info tasks deliver: the status a Shoutcast server gives for its live stream, or,
 * read from an audio file, only the file's tags. empty() is the one result that carries nothing,
 * and callers compare it by identity.
 */
class StreamMetadata extends TrackInfo
{
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	/**
	 * 1 while the server's source is connected, 0 while it is not.
	 */
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String currentSong = "";

	static StreamMetadata empty()
	{
		return EMPTY;
	}

	String getCurrentSong()
	{
		return currentSong;
	}

	/**
	 * Reads a server's /7.html page, whose body is "current listeners,status,peak listeners,max
	 * listeners,unique listeners,bitrate,song title" (the title may itself hold commas). Returns
	 * null for a page that is not that line.
	 */
	static StreamMetadata parse(String page)
	{
		String[] fields = page.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		StreamMetadata metadata = new StreamMetadata();
		try
		{
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		metadata.currentSong = fields[6].trim();
		return metadata;
	}
}
