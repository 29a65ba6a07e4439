package com.valtavel.raad.elkurdi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's connectivity service whether a network is connected. Its callers have no
 * Context at hand, so AudioCacheService keeps the application context here when it is created.
 */
final class NetworkChecker
{
	static Context context;

	static boolean isConnected()
	{
		ConnectivityManager manager = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
