package com.valtavel.raad.elkurdi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads, one after another, the FROM_URI of each request over HTTP to its TO_PATH, sending
 * its ACCEPT_HEADER and refusing a reply whose MIME type is among its UNACCEPTABLE_MIME_TYPES.
 * Each step is a local broadcast that carries the request's extras: DOWNLOADING when the download
 * begins, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). A CANCEL request stops the queued or running download of its FROM_URI; the
 * partial file of a download that does not finish is deleted.
 */
public class FileDownloader
		extends Service
{
	public static final String ACTION_CANCEL = "com.valtavel.raad.elkurdi.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.example.audioapp.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.example.audioapp.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.example.audioapp.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.example.audioapp.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.example.audioapp.FileDownloader.broadcast.ERROR";

	/**
	 * PROGRESS is sent when a download starts and ends, and at most this often in between.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The cancel flag of each URI whose download is queued or running.
	 */
	private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			AtomicBoolean cancelled = uri != null ? downloads.get(uri) : null;
			if (cancelled != null)
				cancelled.set(true);
		}
		// A URI already queued or running is downloaded once.
		else if (uri != null && !downloads.containsKey(uri))
		{
			final AtomicBoolean cancelled = new AtomicBoolean();
			downloads.put(uri, cancelled);
			executor.execute(() -> {
				download(intent, uri, cancelled);
				downloads.remove(uri);
				handler.post(this::stopWhenIdle);
			});
		}
		stopWhenIdle();
		return START_NOT_STICKY;
	}

	private void stopWhenIdle()
	{
		if (downloads.isEmpty())
			stopSelf();
	}

	@Override
	public void onDestroy()
	{
		for (AtomicBoolean cancelled : downloads.values())
			cancelled.set(true);
		executor.shutdown();
		super.onDestroy();
	}

	private void download(Intent request, String uri, AtomicBoolean cancelled)
	{
		File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		if (cancelled.get())
		{
			broadcast(BROADCAST_CANCELLED, request, null);
			return;
		}
		broadcast(BROADCAST_DOWNLOADING, request, null);
		HttpURLConnection connection = null;
		String error;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (code / 100 != 2)
				error = getString(R.string.download_http_error, code, connection.getResponseMessage());
			else if (refused != null && refused.contains(type))
				error = getString(R.string.download_refused_type, type);
			else if (copy(connection, file, request, cancelled))
			{
				broadcast(BROADCAST_DOWNLOADED, request, null);
				return;
			}
			else
			{
				file.delete();
				broadcast(BROADCAST_CANCELLED, request, null);
				return;
			}
		}
		catch (IOException e)
		{
			file.delete();
			error = e.toString();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		Intent extras = new Intent();
		extras.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
		broadcast(BROADCAST_ERROR, request, extras);
	}

	/**
	 * Writes the reply's body to file. False when cancelled first.
	 */
	private boolean copy(HttpURLConnection connection, File file, Intent request, AtomicBoolean cancelled)
			throws IOException
	{
		long total = connection.getContentLengthLong();
		long done = 0;
		long lastProgress = 0;
		file.getParentFile().mkdirs();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[16384];
			int count;
			do
			{
				long now = System.currentTimeMillis();
				if (done == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS)
				{
					broadcastProgress(request, done, total);
					lastProgress = now;
				}
				if (cancelled.get())
					return false;
				count = in.read(buffer);
				if (count > 0)
				{
					out.write(buffer, 0, count);
					done += count;
				}
			}
			while (count >= 0);
		}
		broadcastProgress(request, done, total >= 0 ? total : done);
		return true;
	}

	private void broadcastProgress(Intent request, long done, long total)
	{
		Intent extras = new Intent();
		extras.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
		extras.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
		broadcast(BROADCAST_PROGRESS, request, extras);
	}

	private void broadcast(String action, Intent request, Intent extras)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (extras != null)
			intent.putExtras(extras);
		broadcastManager.sendBroadcast(intent);
	}
}
