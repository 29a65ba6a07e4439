package com.valtavel.raad.elkurdi;

/**
 * Whether downloads may start now; they need only a connected network.
 */
final class NetworkUtils
{
	static boolean isDownloadAllowed()
	{
		return NetworkChecker.isConnected();
	}
}
