/*
 * Integration tests for the download cache. setUp clears the static cache registry and starts a
 * local HTTP server whose path prefixes pick a normal, slow, held or web-page response. It then
 * makes an AppHost, takes AudioCacheService from it, gives every media source a 10000 ms duration
 * and records the cache broadcasts in actions. Most tests act through numbered row menu entries,
 * then let the host settle until a status or broadcast shows up. The server thread and the test
 * share body, accept and the hold semaphore. tearDown releases the semaphore so that a held
 * response can end, then destroys the screen and every service the host made.
 */
package com.valtavel.raad.elkurdi;

import static com.valtavel.raad.elkurdi.CacheItem.CacheStatus.CANCELLED;
import static com.valtavel.raad.elkurdi.CacheItem.CacheStatus.DOWNLOADED;
import static com.valtavel.raad.elkurdi.CacheItem.CacheStatus.DOWNLOADING;
import static com.valtavel.raad.elkurdi.CacheItem.CacheStatus.ERROR;
import static com.valtavel.raad.elkurdi.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The download cache through the screen's row menu and the cache service as the app binds it,
 * against an HTTP server on localhost that the test starts; then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
		extends RowMenuTestBase
{
	/**
	 * Name the cache is saved under; tests read the saved map back from this file.
	 */
	private static final String NAME = "audio_cache.dat";
	/**
	 * Older file name: its records are merged into the current map when the cache loads. The file
	 * is then deleted and marked not found.
	 */
	private static final String OLD = "Audio626793_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();
	/**
	 * Volatile because the test thread replaces it and the server thread reads it; by default
	 * 40000 pattern bytes with seed 1.
	 */
	private volatile byte[] body = bytes(40000, 1);
	/**
	 * Accept header of the latest request, written by the server thread and read by the test.
	 */
	private volatile String accept;
	/**
	 * Starts with no permits, so a "/held" response blocks after its first chunk until the test
	 * releases one.
	 */
	private final Semaphore hold = new Semaphore(0);
	private AudioCacheService cache;

	@Before
	public void setUp()
			throws Exception
	{
		// The cache registry is static: drop what earlier tests left
		for (String name : new String[] {NAME, OLD, "x.dat"})
			AudioCacheService.putCacheMap(name, null);
		// "/slow..." sends 1000 bytes every 20 ms, "/held..." waits after its first 1000 bytes until
		// released, "....html" is a web page, anything else the body
		serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// A slow response sends 1000000 zero bytes as 1000 chunks with a 20 ms pause after
			// each, about 20 s. That is long enough to cancel the download while it runs.
			byte[] data = slow ? new byte[1000000] : body;
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// Only paths ending in .html get a text/html type, which the downloader is expected to
			// refuse.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
			// The full length is announced before the body, and the progress test expects a report
			// equal to it.
			exchange.sendResponseHeaders(200, data.length);
			// A write that fails, as when the client drops the connection, or an interrupted wait
			// ends the response quietly through the catch below.
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < data.length; i += 1000)
				{
					// Math.min trims the last chunk; a 2500-byte body would end with a 500-byte
					// write. The bodies used here are whole thousands.
					out.write(data, i, Math.min(1000, data.length - i));
					if (slow)
					{
						// Flushing before the pause lets the client see each chunk as it is sent
						// rather than at the end.
						out.flush();
						Thread.sleep(20);
					}
					// Only after the first chunk, so the download has visibly started
					// (DOWNLOADING) but cannot finish until released.
					if (i == 0 && path.startsWith("/held"))
					{
						out.flush();
						hold.acquire();
					}
				}
			}
			catch (IOException | InterruptedException e)
			{
			}
		});
		host = new AppHost();
		cache = host.service(AudioCacheService.class);
		// Every data source reports a 10000 ms duration, so any track the tests play can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Keeps the order in which the cache service's broadcasts arrive, for later contains
		// checks.
		listen(new String[] {AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED}, (context, intent) -> actions.add(intent.getAction()));
	}

	@After
	public void tearDown()
	{
		// Frees a server thread still blocked on a "/held" response, whether or not the test
		// released it.
		hold.release();
		if (controller != null)
			controller.pause().stop().destroy();
		// Each service the host created is destroyed, including any the test did not use directly.
		host.services.values().forEach(service -> service.destroy());
	}

	/**
	 * BroadcastReceiver is an abstract class and cannot be a lambda, so listen wraps this
	 * single-method interface instead.
	 */
	interface Receiver
	{
		void onReceive(Context context, Intent intent);
	}

	private void listen(String[] actions, Receiver receiver)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// With DEFAULT in the filter, broadcasts that carry that category still match; a filter
		// lacking one of an intent's categories would refuse it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				receiver.onReceive(context, intent);
			}
		}, filter);
	}

	/**
	 * Each byte is i * seed cut to 8 bits; with seed 7, i = 40 gives 280, stored as 24. Different
	 * seeds and lengths let a test tell a replaced file from the old one.
	 */
	private static byte[] bytes(int length, int seed)
	{
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte)(i * seed);
		return bytes;
	}

	/**
	 * The playlist's track at row, pointed at the test's server.
	 */
	private AudioItem served(int row, String path)
	{
		return track(row, url(path));
	}

	private CacheItem.CacheStatus status(String uri)
	{
		// Reads the status straight from the service's cache map rather than through a broadcast.
		return cache.cache.getStatus(uri);
	}

	private void download(int row, AudioItem track)
	{
		// The entry must have been offered, then the test waits for the DOWNLOADED status. The
		// last settle runs what is still queued after the status change before the caller's
		// assertions.
		assertTrue(choose(12, row));
		host.settleUntil(() -> status(track.uri) == DOWNLOADED);
		host.settle();
	}

	private int started(Class<?> service)
	{
		// Counts the start intents for that class that the shadow application still records. Tests
		// read the count right after a request and before the host settles.
		return (int)shadowOf(app).getAllStartedServices().stream()
				.filter(intent -> intent.getComponent().getClassName().equals(service.getName())).count();
	}

	@Test
	public void downloadFromRowMenuKeepsTheFileShowsProgressAndSavesTheCache()
			throws Exception
	{
		open();
		AudioItem track = served(1, "/remote.wav");
		NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> progress = new ArrayList<>();
		// On each progress broadcast, the value is read from the posted notification rather than
		// the intent. The notification must therefore be updated before the broadcast.
		listen(new String[] {FileDownloader.BROADCAST_PROGRESS}, (context, intent) -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
		});
		download(1, track);
		assertTrue(cache.isCached(track.uri));
		// The saved file must match the served body byte for byte.
		assertArrayEquals(body, Files.readAllBytes(new File(cache.getItemPath(track.uri)).toPath()));
		assertEquals("audio/*", accept);
		// The last report reaches the full 40000 bytes announced by the server.
		assertTrue(progress.contains(body.length));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Reads the map written to disk, independently of the running service.
		assertTrue(AudioCacheLoader.readMap(app, NAME).isCached(track.uri));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackWhenDone()
	{
		open();
		AudioItem track = served(1, "/remote.wav");
		AudioService player = host.service(AudioService.class);
		assertTrue(choose(11, 1));
		// Right after the choice nothing plays yet; playing starts only once the download has
		// finished.
		assertFalse(player.isPlaying());
		host.settleUntil(player::isPlaying);
		assertTrue(cache.isCached(track.uri));
		assertEquals(track.uri, player.getCurrentItem().uri);
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile()
	{
		open();
		AudioItem track = served(1, "/remote.wav");
		download(1, track);
		assertTrue(choose(14, 1));
		host.settle();
		// The player is a private field, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
		// The data source is the cached file's path, not the remote URL.
		assertEquals(DataSource.toDataSource(cache.getItemPath(track.uri)), shadowOf(player).getDataSource());
	}

	@Test
	public void aDownloadedTrackIsNotOfferedForDownloadAgain()
	{
		open();
		AudioItem track = served(1, "/remote.wav");
		download(1, track);
		// Once the track is cached, neither download entry is offered for its row.
		assertFalse(choose(11, 1));
		assertFalse(choose(12, 1));
	}

	@Test
	public void aDownloadOutlivesTheScreen()
	{
		open();
		AudioItem track = served(1, "/held.wav");
		assertTrue(choose(12, 1));
		// The held response keeps the download running while the screen is destroyed. The release
		// afterwards lets it complete without any screen.
		host.settleUntil(() -> status(track.uri) == DOWNLOADING);
		controller.pause().stop().destroy();
		host.settle();
		hold.release();
		host.settleUntil(() -> status(track.uri) == DOWNLOADED);
		open();
		assertEquals(DOWNLOADED, host.service(AudioCacheService.class).cache.getStatus(track.uri));
	}

	@Test
	public void cancelFromRowMenuStopsTheRunningDownload()
	{
		open();
		AudioItem track = served(1, "/slow.wav");
		// Before a download starts, the cancel entry is not offered.
		assertFalse(choose(13, 1));
		assertTrue(choose(12, 1));
		host.settleUntil(() -> status(track.uri) == DOWNLOADING);
		// The path is taken while downloading, to check afterwards that the partial file was
		// removed.
		String path = cache.getItemPath(track.uri);
		assertTrue(choose(13, 1));
		host.settleUntil(() -> status(track.uri) == CANCELLED);
		assertEquals(CANCELLED, status(track.uri));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(track.uri));
	}

	@Test
	public void deleteFromRowMenuRemovesTheDownloadedFile()
	{
		open();
		AudioItem track = served(1, "/remote.wav");
		// Delete is only offered for a track that has been downloaded.
		assertFalse(choose(19, 1));
		download(1, track);
		File file = new File(cache.getItemPath(track.uri));
		assertTrue(choose(19, 1));
		host.settleUntil(() -> actions.contains(AudioCacheService.BROADCAST_DELETED));
		assertFalse(file.exists());
		assertFalse(cache.isCached(track.uri));
		// After deletion the track is back to READY, not stuck as DOWNLOADED.
		assertEquals(READY, status(track.uri));
	}

	@Test
	public void rowMenuPlaysPausesResumesRestartsAndStops()
	{
		open();
		served(1, "/remote.wav");
		AudioService player = host.service(AudioService.class);
		assertTrue(choose(14, 1));
		host.settle();
		assertTrue(player.isPlaying());
		// Two seconds of play give the later restart a position to return from; afterwards the
		// position must be under 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(choose(16, 1));
		host.settle();
		assertTrue(player.isPaused());
		assertTrue(choose(15, 1));
		host.settle();
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(choose(18, 1));
		host.settle();
		assertTrue(player.getCurrentPosition() < 1000);
		assertTrue(choose(17, 1));
		host.settle();
		assertTrue(player.isStopped());
	}

	@Test
	public void cacheLoadsFromItsFileMergesTheOldFileOnceAndIsSaved()
			throws Exception
	{
		AudioCacheMap current = new AudioCacheMap(10, null);
		current.setPath("http://h/a.wav", "a.wav");
		current.setPinned("http://h/a.wav", true);
		// The current file pins a.wav; the old file has a.wav as ERROR and pins b.wav.
		AudioCacheSaver.writeMap(app, NAME, current);
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setPath("http://h/a.wav", "a.wav");
		old.setStatus("http://h/a.wav", ERROR);
		old.setPath("http://h/b.wav", "b.wav");
		old.setPinned("http://h/b.wav", true);
		AudioCacheSaver.writeMap(app, OLD, old);
		// Opening the screen makes the service load NAME and merge OLD into it.
		open();
		// Where both files hold a track, the current file's record wins
		assertTrue(cache.isCached("http://h/a.wav"));
		assertTrue(cache.isCached("http://h/b.wav"));
		assertFalse(app.getFileStreamPath(OLD).exists());
		// The old file is marked not found, so the merge is not tried again.
		assertTrue(AudioCacheService.isMarkedNotFound(app, OLD));
		// Destroying the service makes it save the merged map, which is read back below.
		host.services.remove(AudioCacheService.class).destroy();
		host.settle();
		AudioCacheMap saved = AudioCacheLoader.readMap(app, NAME);
		assertTrue(saved.isCached("http://h/a.wav"));
		assertTrue(saved.isCached("http://h/b.wav"));
	}

	@Test
	public void syncTaskClearsRecordsWhoseFilesAreGone()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		AudioItem kept = served(1, "/remote.wav");
		AudioItem gone = served(4, "/other.wav");
		download(1, kept);
		download(4, gone);
		// The file behind one record is deleted directly, leaving a record that points to nothing.
		assertTrue(new File(cache.getItemPath(gone.uri)).delete());
		// Binding the cache service again runs the sync pass
		controller.stop().start();
		host.settleUntil(() -> !cache.isCached(gone.uri));
		assertFalse(cache.isCached(gone.uri));
		// Only the record whose file is missing is cleared; the other one stays cached.
		assertTrue(cache.isCached(kept.uri));
	}

	@Test
	public void downloadRequestRules()
			throws Exception
	{
		String uri = url("/remote.wav");
		// A pending URI asked twice is downloaded once
		assertTrue(cache.startDownload(uri));
		assertTrue(cache.startDownload(uri));
		// Two requests for the same pending URI start a single downloader.
		assertEquals(1, started(FileDownloader.class));
		host.settleUntil(() -> cache.isCached(uri));
		host.settle();
		String path = cache.getItemPath(uri);
		// Already in cache: reported, not downloaded again
		assertTrue(cache.startDownload(uri));
		// No downloader starts for a URI that is already cached.
		assertEquals(0, started(FileDownloader.class));
		host.settle();
		assertEquals(READY, status(uri));
		assertTrue(actions.contains(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
		// Overwrite: downloaded again into the same file, and the service leaves the foreground
		body = bytes(5000, 7);
		assertTrue(cache.enqueueDownload(uri, true, false, null));
		host.settleUntil(() -> status(uri) == DOWNLOADED);
		host.settle();
		// The 5000 new bytes replace the 40000 old ones at the same path rather than being added
		// to them.
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// A refused MIME type ends in ERROR with no file kept
		String page = url("/page.html");
		assertTrue(cache.startDownload(page));
		host.settleUntil(() -> status(page) == ERROR);
		assertEquals(ERROR, status(page));
		// The refused page leaves no file at its item path.
		assertFalse(new File(cache.getItemPath(page)).exists());
		// No network: refused, nothing started
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the request returns false before any service start.
		assertFalse(cache.startDownload(url("/new.wav")));
		assertEquals(0, started(FileDownloader.class));
	}

	@Test
	public void saveAndLoadRules()
	{
		// A save asked for while one runs is not started twice; once it ended, a new one starts
		cache.saveCache("x.dat");
		cache.saveCache("x.dat");
		// Two calls while a save is pending start the saver once.
		assertEquals(1, started(AudioCacheSaver.class));
		host.settle();
		assertTrue(actions.contains(AudioCacheService.BROADCAST_SAVED));
		assertTrue(app.getFileStreamPath("x.dat").exists());
		cache.saveCache("x.dat");
		// Once the first save has ended, a new request starts the saver again.
		assertEquals(1, started(AudioCacheSaver.class));
		host.settle();
		// A load for a name not found reports an error and may be asked again
		cache.loadCache("missing.dat");
		cache.loadCache("missing.dat");
		// Repeated loads of a missing name while one is pending start the loader once; after the
		// ERROR broadcast a new load starts.
		assertEquals(1, started(AudioCacheLoader.class));
		host.settle();
		assertTrue(actions.contains(AudioCacheService.BROADCAST_ERROR));
		cache.loadCache("missing.dat");
		assertEquals(1, started(AudioCacheLoader.class));
		host.settle();
		// A load of a name that is not the selected cache may be asked again once it has loaded
		cache.loadCache("x.dat");
		host.settle();
		cache.loadCache("x.dat");
		assertEquals(1, started(AudioCacheLoader.class));
		host.settle();
		// A merge of a file not found only marks it, so it is not tried again, and reports nothing
		actions.clear();
		// The loader is started directly with the merge flag for a file that does not exist.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "gone.dat")
				.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
		host.settle();
		assertTrue(AudioCacheService.isMarkedNotFound(app, "gone.dat"));
		assertTrue(actions.isEmpty());
	}
}
