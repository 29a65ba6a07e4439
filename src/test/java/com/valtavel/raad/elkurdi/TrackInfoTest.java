/*
 * Tests the row menu's track info entry (group 6) and share entry (group 4) against a local server
 * whose reply page each test sets. The handler counts requests and passes through a one-permit
 * semaphore, so a test can drain the permit to hold replies until it releases one. The info dialog
 * has id 2; view and text look inside it, and tests wait for screen.showingTrackInfo. recreate
 * also reshows managed dialogs so the tests can check that the info survives a configuration
 * change.
 */
package com.valtavel.raad.elkurdi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The row menu's track info and share entries.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends RowMenuTestBase
{
	/**
	 * The server threads read this field, so it is volatile so they see the value the test set.
	 */
	private volatile String page;
	/**
	 * The number of requests the server has received; one test compares it before and after to
	 * show that no new query was made.
	 */
	private volatile int requests;
	private final Semaphore reply = new Semaphore(1);

	@Before
	public void start() throws Exception
	{
		start(exchange -> {
			requests++;
			// Acquiring and then releasing at once lets requests through while a permit exists;
			// after drainPermits the handler waits until the test releases one.
			reply.acquireUninterruptibly();
			reply.release();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@Test
	public void trackInfoComesFromTheStreamsServerAndSurvivesRecreation()
	{
		// Traced against the expected text: 5 listeners, 1 goes with "Server is online", peak 9,
		// maximum 100, 4 unique, 128 kbps; everything after the sixth comma is the title, keeping
		// its own comma.
		page = "<html><head></head><body>5,1,9,100,4,128,Artist - Song, live</body></html>";
		track(2, url("/stream"));
		assertTrue(choose(6, 2));
		// A progress dialog shows while the query runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		await(() -> screen.showingTrackInfo);

		assertEquals("Live stream\n\nArtist - Song, live", text(R.id.title_text));
		assertEquals("Server is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\n"
				+ "Bitrate: 128 kbps", text(R.id.shoutcast_text));
		// The artist heading is hidden for a stream.
		assertEquals(View.GONE, view(R.id.artist_heading).getVisibility());

		recreate();
		host.settle();
		// The new screen shows dialog 2 again with the same text, without another wait.
		assertTrue(shadowOf(screen).getDialogById(2).isShowing());
		assertEquals("Live stream\n\nArtist - Song, live", text(R.id.title_text));
		cancelDialog();

		// Recreated while an asset's spinner shows, before the new screen has its playlist
		assertTrue(choose(6, 0));
		// The screen is recreated at once, while the spinner for row 0 is still up.
		recreate();
		await(() -> screen.showingTrackInfo);
		assertTrue(shadowOf(screen).getDialogById(2).isShowing());
		assertEquals("Asset tone", text(R.id.title_text));
	}

	/**
	 * Recreates the screen and does Android's part that Robolectric leaves out: each managed dialog
	 * that was showing is created, prepared and shown again by the new screen.
	 */
	private void recreate()
	{
		List<Integer> showing = new ArrayList<>();
		// The map belongs to the old screen's shadow, so the ids that are showing are collected
		// before recreate replaces the screen.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(screen), "dialogForId");
		dialogs.forEach((id, dialog) -> {
			if (dialog.isShowing())
				showing.add(id);
		});
		controller.recreate();
		screen = controller.get();
		// showDialog on the new screen creates, prepares and shows each dialog again.
		showing.forEach(screen::showDialog);
	}

	@Test
	public void fileInfoShowsTheFileTags()
	{
		AudioItem file = track(1, url("/remote.wav"));
		// The shadow retriever matches tags by the same URI string the track uses.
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
		// A file has no stream status, so that section is hidden.
		assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
		cancelDialog();

		// An asset without tags shows its title and description alone.
		assertTrue(choose(6, 0));
		await(() -> screen.showingTrackInfo);
		assertEquals("Asset tone", text(R.id.title_text));
		// Empty tags hide their fields instead of showing blanks.
		assertEquals(View.GONE, view(R.id.artist_text).getVisibility());
		assertEquals("A short tone shipped with the app", text(R.id.description_text));
	}

	@Test
	public void aStreamWhoseInfoFailedIsNotAskedAgain() throws Exception
	{
				AudioItem stream = track(2, url("/other"));
		page = "<html><body>0,1,0,32,0,64,</body></html>";
		// Cancelling the spinner cancels the query: nothing is shown and nothing is remembered.
		reply.drainPermits();
		assertTrue(choose(6, 2));
		cancelDialog();
		reply.release();
		host.settle();
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.infoTask);
		// A cancelled query leaves no task, no shown dialog and no remembered URL.
		assertNull(screen.lastUrl);

		// A 7.html that is not the status line.
		page = "<html><body>Welcome to the radio</body></html>";
		stream.uri = url("/stream");
		assertTrue(choose(6, 2));
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// A failed query stores its URL in lastUrl and clears pendingTrack.
		assertEquals(stream.uri, screen.lastUrl);
		assertNull(screen.pendingTrack);
		int asked = requests;

		// Asked no more: the dialog opens with the title and description alone.
		assertTrue(choose(6, 2));
		await(() -> screen.showingTrackInfo);
		// The request count is unchanged, so a URL that failed before is not asked again.
		assertEquals(asked, requests);
		assertEquals("Live stream", text(R.id.title_text));
		assertEquals("A Shoutcast radio stream", text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
		cancelDialog();

		// A server that refuses the connection.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		stream.uri = "http://localhost:" + socket.getLocalPort() + "/";
		// The toast is reset so the wait below sees the new toast, not the one left from the
		// earlier failure.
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
		// The share text joins the title, the artist in parentheses, and the URI.
		assertEquals("Listening to Remote file (A) http://localhost/remote.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void describeTrackJoinsWhatTheTrackHas()
	{
		// Traced cases: non-empty artist, album and year are joined with ", " in parentheses; an
		// empty title falls back to the URI "tone.wav"; a null track or a null URI with empty text
		// gives "Listening to ".
		assertEquals("Listening to Song", describe("Song", null, "", null));
		assertEquals("Listening to Song (A, B, 1999)", describe("Song", "A", "B", "1999"));
		assertEquals("Listening to Song (A, 1999)", describe("Song", "A", "", "1999"));
		assertEquals("Listening to Song (A)", describe("Song", "A", null, ""));
		assertEquals("Listening to Song (B, 1999)", describe("Song", null, "B", "1999"));
		assertEquals("Listening to Song (B)", describe("Song", "", "B", null));
		assertEquals("Listening to Song (1999)", describe("Song", null, null, "1999"));
		assertEquals("Listening to tone.wav", describe("", "A", "B", "1999"));
		assertEquals("Listening to ", describe(new AudioItem(null, "", "", AudioItem.Type.ASSET)));
		assertEquals("Listening to ", describe(null));
	}

	private String describe(String title, String artist, String album, String year)
	{
		AudioItem track = new AudioItem("tone.wav", title, "", AudioItem.Type.ASSET);
		track.artist = artist;
		track.album = album;
		track.year = year;
		return describe(track);
	}

	private String describe(AudioItem track)
	{
		// describeTrack is called through reflection on the current screen.
		return ReflectionHelpers.callInstanceMethod(screen, "describeTrack", ClassParameter.from(AudioItem.class, track));
	}

	private void cancelDialog()
	{
		ShadowDialog.getLatestDialog().cancel();
		// Idling lets the dialog's cancel listener run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id)
	{
		// Track info is dialog id 2 on the current screen.
		return shadowOf(screen).getDialogById(2).findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}
}
