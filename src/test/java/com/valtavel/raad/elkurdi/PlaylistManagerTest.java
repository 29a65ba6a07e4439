/*
 * Exercises the playlist manager service and its JSON playlist file under Robolectric. Most tests
 * call the manager's onHandleIntent directly and then idle the main looper, so local broadcasts
 * reach a receiver that records each one as the action's last dotted segment plus its status
 * extra. The recorded list is then compared in order. One test goes through the activity instead:
 * a first start writes the file, the refresh action shows a spinner until its result arrives, and
 * a later start shows a hand-edited file. The last test saves and reloads a playlist to check that
 * every field survives JSON.
 */
package com.valtavel.raad.elkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the file the manager loads and saves here; tests also write into it directly through
     * getFileStreamPath to set up each load case.
     */
    private static final String FILE = "Audio626793_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per received broadcast, such as "PLAYLIST_NOT_LOADED STALE"; it is only filled in
     * tests that call manager(), which registers the receiver.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void firstStartExpandsAndSavesThenALaterStartListsTheSavedPlaylist() throws Exception {
        AppHost host = new AppHost();
        // setup() takes the activity through create, start and resume; host.settle then lets the
        // manager's work finish before anything is asserted.
        Audio626793 screen = Robolectric.buildActivity(Audio626793.class).setup().get();
        host.settle();
        File saved = app.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        // Five rows are expected after the first expand; ScreenTest names the same five titles.
        assertEquals(5, AppHost.rows((RecyclerView) screen.findViewById(R.id.recycler)).size());

        // The refresh action expands again with its spinner, which stops on the result.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner is checked before settling and again after it, so the test proves it appears
        // while the work runs and stops when the result comes back.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // readStatus returns the status the manager stored, which is SAVED after the refresh's
        // expand-and-save.
        assertEquals(PlaylistStatus.SAVED, Audio626793_PlaylistManager.readStatus(app));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Only the first item's title is changed, so the later screen can show "Saved title" only
        // if it read this file rather than expanding the playlist again.
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved title");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // A second activity in the same application sees the same file storage.
        Audio626793 later = Robolectric.buildActivity(Audio626793.class).setup().get();
        host.settle();
        assertEquals("Saved title", AppHost.rows((RecyclerView) later.findViewById(R.id.recycler)).get(0));
    }

    /**
     * The receiver is registered before the service is built so that no broadcast is missed. Each
     * call adds another receiver, so two calls in one test would record every broadcast twice.
     */
    private Audio626793_PlaylistManager manager() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Example: an action ending in ".PLAYLIST_NOT_LOADED" with status "STALE" becomes
                // "PLAYLIST_NOT_LOADED STALE". A missing extra concatenates as "null", as in the
                // expected "PLAYLIST_LOADED null".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(Audio626793_PlaylistManager.PARAM_STATUS));
            }
        }, filter());
        // Only create() is run, so tests call onHandleIntent themselves on the test thread instead
        // of through the service's queue.
        return Robolectric.buildIntentService(Audio626793_PlaylistManager.class).create().get();
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(Audio626793_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio626793_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio626793_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio626793_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(Audio626793_PlaylistManager.BROADCAST_ERROR);
        // Every category on an intent must appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void handle(Audio626793_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so the recorded list stays
        // empty until the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist playlist(long timestamp) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "name-1");
        expander.setTracks(new String[] {"a.wav", "http://localhost/b.wav"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"ASSET", "FILE"});
        Playlist playlist = expander.build();
        // The timestamp is set after build so the load test can place it before or after the
        // current time.
        playlist.timestamp = timestamp;
        return playlist;
    }

    /**
     * The max age is in milliseconds and is compared against the saved timestamp by the manager.
     */
    private Intent load(long maxAge) {
        Intent intent = Audio626793_PlaylistManager.createLoadIntent(app, FILE);
        intent.putExtra(Audio626793_PlaylistManager.PARAM_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    @Test
    public void loadReportsFreshStaleFutureNotFoundAndUnreadable() throws Exception {
        Audio626793_PlaylistManager manager = manager();
        // No file exists yet, so the result is NOT_FOUND; the text written next makes the
        // following load fail with ERROR_LOADING.
        handle(manager, load(1000));
        Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        handle(manager, load(1000));
        // A failed load leaves isLoading false.
        assertFalse(Audio626793_PlaylistManager.isLoading(app));
        new Playlist.PlaylistFile(playlist(System.currentTimeMillis() - 5000)).save(app, FILE);
        // The timestamp is 5000 ms old against a 1000 ms limit, which gives STALE.
        handle(manager, load(1000));
        new Playlist.PlaylistFile(playlist(System.currentTimeMillis() + 60000)).save(app, FILE);
        // The timestamp is 60000 ms in the future and is also reported STALE with a 1000 ms limit;
        // the same file loaded with max age 0 is reported as PLAYLIST_LOADED with no status extra.
        handle(manager, load(1000));
        handle(manager, load(0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null"), broadcasts);
        // The final successful load leaves the stored status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio626793_PlaylistManager.readStatus(app));
        // Other components read the status under the name the manager gives for it
        assertEquals("FRESH", app.getSharedPreferences(Audio626793_PlaylistManager.getStatusPrefsName(),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void cancelAndMissingInputsEndInTheirErrors() {
        Audio626793_PlaylistManager manager = manager();
        // With no current playlist, an expand is expected to end in ERROR_EXPANDING.
        Audio626793_PlaylistManager.setCurrentPlaylist(null);
        handle(manager, new Intent(Audio626793_PlaylistManager.ACTION_EXPAND));
        Audio626793_PlaylistManager.setCurrentPlaylist(playlist(1));
        // A bare save intent with a current playlist set is expected to end in ERROR_SAVING.
        handle(manager, new Intent(Audio626793_PlaylistManager.ACTION_SAVE));
        // The cancel goes through onStartCommand, not onHandleIntent; the load handled next is
        // expected to end in CANCELLED_LOADING rather than load the file.
        manager.onStartCommand(new Intent(Audio626793_PlaylistManager.ACTION_CANCEL), 0, 1);
        handle(manager, load(0));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING",
                "ERROR CANCELLED_LOADING"), broadcasts);
        // After the cancelled load, isLoading is false.
        assertFalse(Audio626793_PlaylistManager.isLoading(app));
    }

    @Test
    public void playlistFileKeepsEveryFieldThroughJson() throws Exception {
        Playlist playlist = playlist(1234);
        playlist.folder = "audio";
        playlist.ownerClassName = Audio626793.class.getName();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle() fills shuffleOrder, so the round trip also covers that order; the index and
        // artist are set afterwards so an optional per-item field is included.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.items.get(1).artist = "Artist";
        new Playlist.PlaylistFile(playlist).save(app, FILE);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // The Playlist is rebuilt from the loaded file and the context, as the manager would do.
        Playlist loaded = new Playlist(file, app);

        // A load that finishes leaves the file object in mode DONE.
        assertEquals(Playlist.PlaylistFile.Mode.DONE, file.mode);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(1234, loaded.timestamp);
        assertEquals("audio", loaded.folder);
        assertEquals(playlist.ownerClassName, loaded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // date was never set on the saved playlist, so it must come back null rather than as a
        // default.
        assertNull(loaded.date);
    }
}
