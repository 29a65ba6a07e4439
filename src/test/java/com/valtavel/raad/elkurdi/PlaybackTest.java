/*
 * Robolectric tests for audio playback, both through the Audio626793 screen and by driving
 * AudioService directly. setUp names every asset source "asset", gives each known source a 10000
 * ms duration with no preparation delay and collects the service's error broadcasts. Screen tests
 * open the activity, tap rows, buttons or menu entries and let the host settle. They then compare
 * the service state with the views' text and visibility. Rule tests give the service a three-track
 * playlist whose last track is a stream and send it start intents. They idle the main looper to
 * move the fake player's clock.
 */
package com.valtavel.raad.elkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through the screen with AudioService bound and started as AppHost does it, then the
 * service's rules: next/previous and track ends, a PLAY for a playlist it lacks, player errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * The screen's playlist points at these two sources; tapping row 1 plays REMOTE, and the next
	 * track is STREAM.
	 */
	private static final String REMOTE = "http://localhost:8765/remote.wav";
	private static final String STREAM = "http://localhost:8766/stream";
	/**
	 * Tracks of the playlists the rule tests build; index maps the current track back to its
	 * position here.
	 */
	private static final String[] URLS = {"http://localhost/a", "http://localhost/b", "http://localhost/c"};

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private ActivityController<Audio626793> controller;
	private Audio626793 activity;
	/**
	 * Messages from the service's error broadcasts, in the order received.
	 */
	private final List<String> errors = new ArrayList<>();
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		}
	};

	@Before
	public void setUp()
	{
		host = new AppHost();
		// An asset's descriptor is new at each open, so every asset is known by this one name
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Duration 10000 ms, shown as "0:10", with no preparation delay, so a track plays as soon
		// as it is chosen.
		for (String source : new String[] {"asset", REMOTE, STREAM, "http://localhost:8765/remote2.wav", URLS[0], URLS[1], URLS[2]})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
		// DEFAULT is in the filter so error broadcasts carrying that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private void idle(long millis)
	{
		// Moves the main looper's clock forward, running what falls due; player positions and the
		// screen's timers advance with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private AudioService openScreen()
	{
		// setup() takes the activity through create, start and resume; the settle that follows
		// lets the host finish its work before the service is fetched.
		controller = Robolectric.buildActivity(Audio626793.class).setup();
		activity = controller.get();
		host.settle();
		return host.service(AudioService.class);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	private void tap(int row)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		AppHost.rows(list);
		list.getChildAt(row).performClick();
		host.settle();
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tapOnRowPlaysItAndControlBarFollows()
	{
		AudioService service = openScreen();
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals("Remote file", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// After 3500 ms the time shows whole seconds, 0:03, and the seek bar's progress in ms
		// divides to 3.
		idle(3500);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(3, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress() / 1000);
	}

	@Test
	public void assetTrackPlays()
	{
		AudioService service = openScreen();
		tap(0);
		assertTrue(service.isPlaying());
		assertEquals("Asset tone", text(R.id.track_title));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		AudioService service = openScreen();
		tap(1);
		idle(2000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// While paused, the current time is hidden after 500 ms and shown again after another 500
		// ms.
		idle(500);
		assertFalse(shown(R.id.time_current));
		idle(500);
		assertTrue(shown(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying());
		// resumed where it paused, not started again
		assertEquals(2, service.getCurrentPosition() / 1000);
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void previousAndNextMoveTheServiceElseTheLocalSelection()
	{
		AudioService service = openScreen();
		tap(1);
		click(R.id.next);
		assertEquals(STREAM, service.getCurrentItem().uri);
		assertTrue(service.isStreaming());
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(REMOTE, service.getCurrentItem().uri);
		// Once the service holds another playlist, next moves the screen's own selection instead.
		// That selection goes from row 1 to row 2, while the service keeps REMOTE.
		Playlist own = service.getPlaylist();
		service.setPlaylist(playlist("other"));
		click(R.id.next);
		assertEquals(2, own.getCurrentIndex());
		assertEquals(REMOTE, service.getCurrentItem().uri);
	}

	@Test
	public void stopMenuEntryStops()
	{
		AudioService service = openScreen();
		tap(1);
		idle(2000);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		// Stopping resets the shown time to 0:00 and clears the title.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		AudioService service = openScreen();
		tap(1);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 4000 ms; the idle then runs the seek the screen
		// posts.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, service.getCurrentPosition());
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatArePersistedAndApplied()
	{
		AudioService service = openScreen();
		tap(0);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The shuffle order has one entry for each of the screen playlist's 5 tracks.
		assertEquals(5, service.getPlaylist().shuffleOrder.size());
		// Both modes are saved by name in the preferences that prefs() opens.
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
	}

	private android.content.SharedPreferences prefs()
	{
		return app.getSharedPreferences("com.valtavel.raad.elkurdi.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void shareSendsTheNowPlayingText()
	{
		openScreen();
		tap(1);
		menu(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is "Listening to", the title, then the URI.
		assertEquals("Listening to Remote file " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackTellsThereIsNone()
	{
		openScreen();
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void titleIsKeptAcrossRecreation()
	{
		openScreen();
		tap(1);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The new activity is only created from the bundle, with no start or resume, and must
		// still show the saved title.
		activity = Robolectric.buildActivity(Audio626793.class).create(state).get();
		assertEquals("Remote file", text(R.id.track_title));
	}

	private Playlist playlist(String name)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = name;
		// Titles A to C with no third values; the third track is a STREAM, which the error test
		// relies on.
		return expander.setTracks(URLS, new String[] {"A", "B", "C"}, new String[3], new String[] {"FILE", "FILE", "STREAM"}).build();
	}

	private AudioService service(Playlist playlist)
	{
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(playlist);
		return service;
	}

	private void send(AudioService service, String action, int index)
	{
		// Calls onStartCommand directly with zero flags and start id; -1 is passed where the
		// action takes no track index.
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int index(AudioService service)
	{
		// Gives -1 if the current track is not one of URLS.
		return Arrays.asList(URLS).indexOf(service.getCurrentItem().uri);
	}

	@Test
	public void nextPreviousAndTrackEndFollowRepeatAndShuffle()
	{
		Playlist playlist = playlist("rules");
		AudioService service = service(playlist);
		// OFF: next stays on the last track, which stops at its end
		send(service, AudioService.ACTION_PLAY, 2);
		send(service, AudioService.ACTION_NEXT, -1);
		assertEquals(2, index(service));
		idle(10000);
		// Ten seconds of idling reach the end of the 10000 ms track.
		assertTrue(service.isStopped());
		// ONE_TRACK: the end replays the track, next moves on
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service, AudioService.ACTION_PLAY, 1);
		// With ONE_TRACK, reaching the end restarts track 1 and keeps playing.
		idle(10000);
		assertEquals(1, index(service));
		assertTrue(service.isPlaying());
		send(service, AudioService.ACTION_NEXT, -1);
		assertEquals(2, index(service));
		// ALL_TRACKS wraps both ways and at the end
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// From track 2, next wraps to 0 and previous from 0 wraps back to 2. The end of track 2
		// then moves to 0.
		send(service, AudioService.ACTION_NEXT, -1);
		assertEquals(0, index(service));
		send(service, AudioService.ACTION_PREVIOUS, -1);
		assertEquals(2, index(service));
		idle(10000);
		assertEquals(0, index(service));
		// SHUFFLE follows the shuffle order; OFF stops at its first track
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Track 0 is in the middle of the order [2, 0, 1], so next gives 1. Two steps back give 0,
		// then 2. With repeat OFF, previous from 2, first in the order, stays there and keeps
		// playing.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		send(service, AudioService.ACTION_NEXT, -1);
		assertEquals(1, index(service));
		send(service, AudioService.ACTION_PREVIOUS, -1);
		send(service, AudioService.ACTION_PREVIOUS, -1);
		assertEquals(2, index(service));
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service, AudioService.ACTION_PREVIOUS, -1);
		assertEquals(2, index(service));
		assertTrue(service.isPlaying());
	}

	@Test
	public void playForAPlaylistTheServiceLacksLoadsItThenPlays() throws IOException
	{
		Playlist playlist = playlist("saved");
		new Playlist.PlaylistFile(playlist).save(app, "saved.json");
		AudioService service = service(null);
		Intent load = Audio626793_PlaylistManager.createLoadIntent(app, "saved.json");
		Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		// The service has no playlist with id "saved", so it stays stopped instead of playing.
		service.onStartCommand(play, 0, 0);
		assertTrue(service.isStopped());
		// A loaded playlist with another name is not taken, and the expansion of the wanted one
		// does not set it either.
		AudioService.onPlaylistLoaded(playlist("another"));
		AudioService.onPlaylistExpanded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(service.getPlaylist());
		// the load was asked for again after the expansion
		shadowOf(app).getNextStartedService();
		host.settle();
		assertTrue(service.getPlaylist().isSameAs(playlist));
		// After the load, the track index from the original PLAY intent is applied and playback
		// starts.
		assertEquals(1, index(service));
		assertTrue(service.isPlaying());
	}

	@Test
	public void playerErrorsRetryAStreamThenReport()
	{
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
		// The stream track C fails 1000 ms into playback, and setting track A as the source throws
		// an IOException.
		failing.scheduleErrorAtOffset(1000, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[2]), failing);
		ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("gone"));
		AudioService service = service(playlist("errors"));
		send(service, AudioService.ACTION_PLAY, 2);
		idle(10000);
		// The stream is retried until retryCount reaches MAX_RETRIES; then one error names C and
		// the service stops.
		assertEquals(AudioService.MAX_RETRIES, service.retryCount);
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Unable to play C"), errors);
		// Track A fails when it is set up and reports its own message as the second error.
		send(service, AudioService.ACTION_PLAY, 0);
		assertTrue(service.isStopped());
		assertEquals("Unable to play A", errors.get(1));
	}
}
