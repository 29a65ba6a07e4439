package com.valtavel.raad.elkurdi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads short text pages: the status page of a live stream's server, or a playlist file.
 */
final class PlaylistDownloader
{
	/**
	 * A status page or a playlist is a short text; a longer answer is not one (a server that
	 * ignores the browser agent may send the endless stream instead), so reading stops there.
	 */
	private static final int MAX_CHARS = 16 * 1024;

	/**
	 * The outcome of a download for one audio item. onPlaylistLoaded ends every download that is
	 * not cancelled: its result is null when the download failed, after onError has told why.
	 */
	interface PlaylistCallback
	{
		void onPlaylistLoaded(PlaylistResult playlistResult);

		/**
		 * errorCode is ERROR_IO or ERROR_NOT_STATUS.
		 */
		void onError(String lastUrl, int errorCode);
	}

	/**
	 * The server could not be reached, or answered with an HTTP error.
	 */
	static final int ERROR_IO = -1;
	/**
	 * The server answered with a page that is not its stream status.
	 */
	static final int ERROR_NOT_STATUS = -3;

	private PlaylistDownloader()
	{
	}

	static String download(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Shoutcast servers send their pages only to clients that look like a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try
		{
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] buffer = new char[MAX_CHARS];
			int length = 0;
			int count;
			while (length < MAX_CHARS && (count = reader.read(buffer, length, MAX_CHARS - length)) != -1)
				length += count;
			return new String(buffer, 0, length);
		}
		finally
		{
			connection.disconnect();
		}
	}
}
