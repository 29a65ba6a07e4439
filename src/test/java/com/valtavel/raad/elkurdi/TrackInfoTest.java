package com.valtavel.raad.elkurdi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * The row menu's track info and share entries.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private AppHost host;
	private HttpServer server;
	private volatile String page;
	private volatile int requests;
	private ActivityController<Audio626793> controller;
	private Audio626793 screen;

	@Before
	public void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		host = new AppHost();
		controller = Robolectric.buildActivity(Audio626793.class).setup();
		screen = controller.get();
		host.settle();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	@Test
	public void liveStreamInfoComesFromItsServerAndSurvivesRecreation()
	{
		page = "<html><head></head><body>5,1,9,100,4,128,Artist - Song, live</body></html>";
		track(2, "http://localhost:" + server.getAddress().getPort() + "/stream");
		assertTrue(choose(6, 2));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		await(() -> screen.showingTrackInfo);

		assertEquals("Live stream\n\nArtist - Song, live", text(R.id.title_text));
		assertEquals("Server is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\n"
				+ "Bitrate: 128 kbps", text(R.id.shoutcast_text));
		assertEquals(View.GONE, view(R.id.artist_heading).getVisibility());

		controller.recreate();
		screen = controller.get();
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Live stream\n\nArtist - Song, live", text(R.id.title_text));
	}

	@Test
	public void fileInfoShowsTheFileTags()
	{
		AudioItem file = track(1, "http://localhost:" + server.getAddress().getPort() + "/remote.wav");
		ShadowMediaMetadataRetriever.addMetadata(file.uri, METADATA_KEY_ARTIST, "Someone");
		ShadowMediaMetadataRetriever.addMetadata(file.uri, METADATA_KEY_ALBUM, "An album");
		ShadowMediaMetadataRetriever.addMetadata(file.uri, METADATA_KEY_YEAR, "1999");
		assertTrue(choose(6, 1));
		await(() -> screen.showingTrackInfo);
		assertEquals("Remote file", text(R.id.title_text));
		assertEquals("Someone", text(R.id.artist_text));
		assertEquals("An album", text(R.id.album_text));
		assertEquals("1999", text(R.id.year_text));
		assertEquals("A file on a web server", text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
		cancelDialog();

		// An asset without tags shows its title and description alone.
		assertTrue(choose(6, 0));
		await(() -> screen.showingTrackInfo);
		assertEquals("Asset tone", text(R.id.title_text));
		assertEquals(View.GONE, view(R.id.artist_text).getVisibility());
		assertEquals("A short tone shipped with the app", text(R.id.description_text));
	}

	@Test
	public void aStreamWhoseInfoFailedIsNotAskedAgain() throws Exception
	{
		String base = "http://localhost:" + server.getAddress().getPort();
		AudioItem stream = track(2, base + "/other");
		page = "<html><body>0,1,0,32,0,64,</body></html>";
		// Cancelling the spinner cancels the query: nothing is shown and nothing is remembered.
		assertTrue(choose(6, 2));
		cancelDialog();
		host.settle();
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.infoTask);
		assertNull(screen.lastUrl);

		// A 7.html that is not the status line.
		page = "<html><body>Welcome to the radio</body></html>";
		stream.uri = base + "/stream";
		assertTrue(choose(6, 2));
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(stream.uri, screen.lastUrl);
		assertNull(screen.pendingTrack);
		int asked = requests;

		// Asked no more: the dialog opens with the title and description alone.
		assertTrue(choose(6, 2));
		await(() -> screen.showingTrackInfo);
		assertEquals(asked, requests);
		assertEquals("Live stream", text(R.id.title_text));
		assertEquals("A Shoutcast radio stream", text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
		cancelDialog();

		// A server that refuses the connection.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		stream.uri = "http://localhost:" + socket.getLocalPort() + "/";
		ShadowToast.reset();
		assertTrue(choose(6, 2));
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(stream.uri, screen.lastUrl);
	}

	@Test
	public void rowMenuSharesTheTrack()
	{
		AudioItem file = track(1, "http://localhost/remote.wav");
		file.artist = "A";
		assertTrue(choose(4, 1));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote file (A) http://localhost/remote.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void describeTrackJoinsWhatTheTrackHas()
	{
		AudioItem track = new AudioItem("tone.wav", "Song", "", AudioItem.Type.ASSET);
		assertEquals("Listening to Song", describe(track));
		track.artist = "A";
		track.album = "B";
		track.year = "1999";
		assertEquals("Listening to Song (A, B, 1999)", describe(track));
		track.album = "";
		assertEquals("Listening to Song (A, 1999)", describe(track));
		track.year = null;
		assertEquals("Listening to Song (A)", describe(track));
		track.artist = null;
		track.album = "B";
		track.year = "1999";
		assertEquals("Listening to Song (B, 1999)", describe(track));
		track.year = "";
		assertEquals("Listening to Song (B)", describe(track));
		track.album = null;
		track.year = "1999";
		assertEquals("Listening to Song (1999)", describe(track));
		track.title = "";
		assertEquals("Listening to tone.wav", describe(track));
		track.uri = null;
		assertEquals("Listening to ", describe(track));
		assertEquals("Listening to ", describe(null));
	}

	private String describe(AudioItem track)
	{
		return ReflectionHelpers.callInstanceMethod(screen, "describeTrack", ClassParameter.from(AudioItem.class, track));
	}

	/**
	 * Runs the app until done, the network and the services' threads included.
	 */
	private void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			host.settleUntil(done);
	}

	private AudioItem track(int row, String uri)
	{
		AudioItem track = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
		track.uri = uri;
		return track;
	}

	/**
	 * Picks the entry of group from the row's context menu, as the screen offers it.
	 */
	private boolean choose(int group, int row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return screen.onContextItemSelected(menu.getItem(i));
		return false;
	}

	private void cancelDialog()
	{
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id)
	{
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}
}
