/*
 * Shows a playlist of audio tracks in a list with a player bar, and drives playback by sending
 * intents to a bound AudioService while a bound AudioCacheService keeps per-track download state.
 * onStart binds both services and registers local broadcast receivers. onStop saves an expandable
 * playlist, cancels the sync task, unbinds and unregisters. The playlist is either built at once
 * from string-array resources or loaded and expanded by Audio626793_PlaylistManager, whose results
 * come back as broadcasts. Controls act on the service only when its playlist isSameAs this
 * activity's playlist; otherwise they only move the local cursor.
 */
package com.valtavel.raad.elkurdi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons. It is also the item-click and
 * context-menu listener passed to the AudioListAdapter that refreshList creates, so list taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio626793 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * The adapter is attached lazily in refreshList, so getAdapter can return null until a
     * playlist exists; every caller here checks for that before notifying or casting.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in updatePlaybackUi and set to null in onStop, so progressUpdater and the
     * receivers check it for null before touching it.
     */
    private SeekBar seekBar;
    /**
     * Cached after the first lookup in setTitle. It is reset to null in playTrack and onStop so
     * the next setTitle finds the current view again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only from onToolbarSwatchReady when the swatch gives a colour other than -1, and used as
     * the background of the controls bar.
     */
    private int accentColor;
    /**
     * Full colour for the play, pause, previous and next buttons and the time labels, and for
     * shuffle or repeat when they are on. applyThemeColors replaces it, and tintColor is derived
     * from it as a dimmed version for the off state.
     */
    private int toolbarColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Position of this class's name in the activity_000_classes array, or -1 when it is not
     * listed; used to pick the activity title for share messages that have nothing else to say.
     */
    int activityIndex = -1;
    /**
     * The activity's own playlist. When the service already holds an equal playlist, this
     * reference is switched to the service's instance, so both then share the current index and
     * shuffle order.
     */
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Chooses between loading or expanding the playlist through the manager and building it
     * directly from resources. It is saved in the instance state and checked in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    /**
     * When false, onCreateOptionsMenu removes the refresh action; it is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The context-menu group (1, 2 or 3) and, in pendingPermissionPosition, the list position of a
     * ringtone request waiting for a permission. Both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;


    /**
     * serviceBound is true from onServiceConnected on; serviceBinding is true from each
     * bindService call until onStop. Together they stop onStart from binding twice and tell onStop
     * whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's reference in onServiceConnected and cleared in onDestroy; every use
     * checks it for null first.
     */
    private AudioService audioService;
    private View trackInfoView;
    /**
     * Last text given to setTitle, saved across recreation. Several branches compare it with the
     * no_track string to decide whether the service's now-playing text may overwrite it.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * At most one sync pass runs at a time: runSyncTask cancels the old one before starting a new
     * one, and onStop cancels it.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Set in cacheConnection and read by the context menu, the download actions and the sync task.
     * When it is null, downloads fall back to plain intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set while cacheConnection is registered, from a successful bindService to onStop, whether or
     * not the service is connected at the moment.
     */
    private boolean cacheBinding;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager cacheManager;
    /**
     * Contents of the track info dialog (dialog 2) and its scroll offset. They are written by
     * fillTrackInfo, read by onPrepareDialog, and saved and restored with the instance state so
     * the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Dialog 3 reads it in onPrepareDialog to start the fetch,
     * and it is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled when the spinner dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewUrl: a live stream whose URI equals it skips the metadata query. It is
     * saved and restored with the instance state.
     */
    volatile String lastUrl;
    /**
     * True while dialog 2 is up; both of its dismiss paths clear it. When set in a restored state,
     * onCreate loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Each of these flags gates both the context-menu entry and the matching branch in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When set and no autoPlayTrack is pending, the first track is played once both the playlist
     * and the service are present; onServiceConnected and refreshList clear it after acting.
     */
    private boolean pendingAutoRefresh;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick; the current-time label is shown when it was true before the
     * flip.
     */
    private boolean blinkState = false;
    /**
     * Created on the main thread with the activity, so the Runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the options menu is created with the refresh action. startRefreshAnimation
     * records refreshPending instead while it is null, and onCreateOptionsMenu replays that
     * request.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1. It is used once, by
     * onServiceConnected or by refreshList, whichever first has both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. Connecting reconciles the service's playlist with this one and
     * starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from a reference held by the binder, so it can be null; the checks
            // below guard every use.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // The bar is refreshed first, so the seek bar and title reflect the service before the
            // playlists are reconciled.
            updatePlaybackUi();
            // Reconnecting to a paused playback of this playlist resumes the blinking time label.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // With an empty or missing service playlist the service is given ours, with its retry
            // count reset and auto-resume off. A different playlist already in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // For an equal playlist the activity adopts the service's instance, so the
                    // adapter then shows the service's current index and shuffle order.
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                // Pending auto-play is consumed here; pendingAutoRefresh is cleared too, so
                // refreshList will not start track 0 again later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }
            // The indicators are refreshed after connecting because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops. serviceBinding stays set, so onStart does not bind again until
            // onStop has cleared both flags.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. It selects this activity's cache file, queues a merge of
     * the older cache file, and then starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on the context menu can query cache status and the download actions call
            // the service directly.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // Switch the service to this activity's cache file
            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // A loaded cache under another name is saved and unloaded before the switch. A
                // cache with no name is selected with true as second argument, and a service with
                // no loaded cache with false.
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentCacheName)) {
                        if (cacheService.currentCacheName == null || cacheService.currentCacheName.length() <= 0) {
                            cacheService.selectCache(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentCacheName);
                            cacheService.unloadCache(cacheService.currentCacheName);
                            cacheService.selectCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheFilename, false);
                }
            }
            // Merge the older per-activity cache file into the current one
            final String oldCacheFilename = "Audio626793_cache.dat";
            // The merge is skipped when isMarkedNotFound reports the old file done, or when the old
            // name is already the active cache file. MERGE_AND_DELETE is passed to the loader along
            // with the file name.
            if (oldCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, oldCacheFilename)
                    && !oldCacheFilename.equals(cacheService.currentCacheName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.valtavel.raad.elkurdi.extra.FILENAME", oldCacheFilename);
                intent.putExtra("com.valtavel.raad.elkurdi.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Starts a sync pass now that the cache service exists; refreshList also calls it, so
            // whichever of playlist and cache arrives last triggers the pass.
            runSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinding stays set, so onStop still unbinds the connection.
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Runnable handed to BlinkTimer. With blinkState false the first tick hides the current-time
     * label, the next shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not be looked up yet; then a tick does nothing and blinkState keeps
            // its value.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Moves the seek bar and time label from the service's position, then posts itself again after
     * 1000 ms only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;  // Not connected
            }
            if (seekBar != null) {
                // A position of -1 is passed to setProgress unchanged, and ProgressBar clamps it
                // to 0, matching the "0:00" label.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Without this check the loop would run forever after playback ends;
                // updatePlaybackUi restarts it when playing resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // Repeat every second
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is scanned in onCreate to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio626793.parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626793_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626793_activity_title);
        // Include controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields, because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need a listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Full class name is compared with the package name plus "." plus each entry. For example,
        // package com.valtavel.raad.elkurdi with entry Audio626793 matches this class. On a new
        // instance activityIndex is still -1 here, so the scan runs on every create.
        if (activityIndex == -1) {
            String[] classNamesArray
                    = getResources().getStringArray(R.array.activity_000_classes);
            String packagePlusClassName = this.getClass().getName();
            String packageNameWithDot = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0; i < classNamesArray.length; i++) {
                if (packagePlusClassName.equals(packageNameWithDot + classNamesArray[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        boolean trackInfoPending = false;
        // A restored state brings back the info dialog contents, the title and the menu flags. A
        // fetch still in flight counts as pending, just like a showing dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight to the title label so it does not flash "no
            // track".
            if (statusText != null) setTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // -1 when the extra is absent, which means nothing is auto-played.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoRefresh = false;
        // If the manager is already loading, nothing is started again; otherwise an expandable
        // playlist is loaded from its file and a plain one is built from resources.
        if (!Audio626793_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist file: one day. It is 0 while the track info
                // dialog is showing or pending.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The resource path needs no manager round trip: the playlist is built
                // synchronously with the stored shuffle and repeat modes, and refreshList shows it
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626793/playlist_0";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                final Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio626793_track_files),
                        res.getStringArray(R.array.Audio626793_track_titles),
                        res.getStringArray(R.array.Audio626793_track_descriptions),
                        res.getStringArray(R.array.Audio626793_track_types));
                // The mode names come from the same preference file as the indicators, so list and
                // indicators agree from the first frame.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While a load is running, expandability is worked out only on a fresh start; after
            // recreation the value restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh animation; a plain load does not.
            if (Audio626793_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
        // The rotation is read once here and kept in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to read the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Request codes 1, 2 and 3 come from requestFilePermission. They map to RingtoneManager
     * TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4). pendingPermissionPosition holds
     * the list position saved before the request. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
            int[] grantResults) {
        // Groups 1 to 3 come from requestFilePermission. Any other code goes to the base class,
        // and the pending pair is still cleared afterwards.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // An empty result array, as delivered when the prompt is interrupted, counts as
                // not granted, and nothing is set.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, (requestCode == 1
                            ? RingtoneManager.TYPE_RINGTONE : (requestCode == 2
                            ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM)));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here means a later settings-screen result cannot replay an old request.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        AnalyticsTracker.trackEvent("Audio", "Play", "Audio626793");
    }

    /**
     * Builds the share text for one track in the listening_to string. A null track or one with no
     * title and no URI gives that string around an empty text.
     */
    private String describeTrack(AudioItem track) {
        String title;
        if (track != null) {
            final String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                boolean artistSet = (artist != null && artist.length() > 0),
                        albumSet = (album != null && album.length() > 0),
                        yearSet = (year != null && year.length() > 0);
                // With a title, any of artist, album and year that are set follow in parentheses,
                // separated by commas.
                title = trackTitle;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only the album "B" it gives "Song (B)".
                if (artistSet || albumSet || yearSet) {
                    title += " (";
                    if (artistSet) {
                        title += artist;
                        if (albumSet) {
                            title += ", " + album;
                            if (yearSet) {
                                title += ", " + year;
                            }
                        } else if (yearSet) {
                            title += ", " + year;
                        }
                    } else if (albumSet) {
                        title += album;
                        if (yearSet) {
                            title += ", " + year;
                        }
                    } else {
                        if (yearSet) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A shareable URI is appended after a space.
                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            } else {
                // With no title, the URI stands in for it.
                final String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    title = track.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the list position as its item id and the action as its group id;
        // onContextItemSelected reads both back. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Group 6 opens the track info; it is only offered when the playlist returns an
                // item.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices that report no phone type.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            // Groups 11 to 19 are offered where their handlers in onContextItemSelected act.
            final AudioService service = audioService;
            if (service != null) {
                // current means the service is playing this playlist and the long-pressed row is
                // its current track. Example: a paused current track gets Resume, Stop and
                // Restart; a non-current track gets only Play.
                boolean current = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrent(position);
                // Resume for a paused current track; Play whenever the row is not the current
                // track that is playing right now.
                if (current && service.isPaused())
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                else if (!(current && service.isPlaying()))
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause needs a current track that is playing; Stop and Restart need one that is
                // not stopped.
                if (current && service.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                if (current && !service.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
            // Download entries appear only for downloadable tracks that are not live streams and
            // not already cached. With no cache service, cached state is unknown and the entries
            // are still offered.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()
                    && !(cacheService != null && cacheService.isCached(item.uri))) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel is offered while the track is queued or downloading, and Delete once it is
            // cached.
            if (item != null && cacheService != null && cacheService.cache != null) {
                CacheItem.CacheStatus status = cacheService.cache.getStatus(item.uri);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                if (cacheService.isCached(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Looks the indicator up on each call, so it is safe to call before the controls exist.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            // SEQUENTIAL restores the plain icon with the dimmed tint, SHUFFLE keeps the icon in
            // full toolbar colour, and any other mode falls back to the plain, dimmed look.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffle = getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffle);
                    colorFilter = tintColor;
                    break;
                case SHUFFLE:
                    colorFilter = toolbarColor;
                    break;
                default:
                    shuffle = getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffle);
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;  // So the standard one is not applied as well
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, then to the
     * indicator and the preference file, and shows the optional message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist playlist = null;
        // Turning shuffle on reshuffles the activity's playlist, so its shuffleOrder is fresh
        // before the service copy below.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The local variable shadows the field: it is the service's playlist, null when no service
        // is connected.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean copyIndices = false;
                // The order is copied when the service's playlist has no items or the same count.
                // For example, 10 shuffle indices and 10 service items are copied; with 12 service
                // items the service playlist shuffles itself.
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    if (playlist.items == null ||
                            playlist.items.size() == 0 ||
                            this.playlist.shuffleOrder.size() == playlist.items.size()) {
                        playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        copyIndices = true;
                    }
                }
                if (!copyIndices) {
                    playlist.shuffle();
                }
            }
        }
        // commit writes synchronously, so the next getShuffleMode reads the new value.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio items are checked from the stored modes each time the menu opens, so they follow
        // changes made with the indicator buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem menuItem = shuffleModeMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS leaves the OFF item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as a toolbar action when enabled; otherwise it is removed from the
        // menu.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed starts its animation now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private SharedPreferences getPrefs() {
        // A named file, unlike getPreferences in saveListPosition, which is private to this
        // activity class.
        final String name = "com.valtavel.raad.elkurdi.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Stored preference first; the playlist, then the service, then SEQUENTIAL are used only when
     * the preference file is unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        // loadShuffleMode returns null only when getPrefs gave no preferences, because a missing
        // key already defaults to SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;
            // OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon in full colour, and
            // ALL_TRACKS the plain icon in full colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = toolbarColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorFilter = toolbarColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;  // Don't set the standard one as well
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A stored string that names no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; then
     * the indicator, the preference file and the optional toast follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // true marks the item as handled here; the shuffle items leave it false, so the base class
        // also sees them.
        boolean showMessage = false;
        switch (item.getItemId()) {
            // The scroll position is saved first, so that refreshList, which runs when the
            // expansion arrives, scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                AnalyticsTracker.trackEvent("Audio", "Refresh", "Audio626793");
                showMessage = true;
                break;
            // Prefers the service's now-playing text and shareable URI when the service is
            // prepared; otherwise it describes the playlist's current item, and it falls back to
            // the activity title.
            case R.id.share: {
                String message = "";
                // A now-playing text equal to no_track is left out so the share does not read
                // "listening to no track".
                if (audioService != null && audioService.isPrepared()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, text);
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    message += describeTrack(playlist.getCurrentItem());
                }
                // Fallback so the shared text is never empty.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                showMessage = true;
                break;
            }
            // Stop goes to the service as an intent with its stop action rather than a direct
            // call.
            case R.id.stop:
                final AudioService service = this.audioService;
                if (service != null) {
                    final Intent stopIntent = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(stopIntent);
                }
                showMessage = true;
                break;
            // Shuffle changes are silent here, unlike the indicator button, which passes a toast
            // message.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items do nothing until a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    showMessage = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    showMessage = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    showMessage = true;
                }
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                showMessage = true;
                break;
        }
        return showMessage || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateItemContextMenu stored the list position as the item id; -1 marks items that did
        // not come from that menu.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action. Groups 1, 2, 3, 4 and 6 are handled first; groups 11 to
        // 19 are handled in the nested switch.
        int menuId = item.getGroupId();
        switch (menuId) {
            // Setting a ringtone needs two permissions in sequence: write-settings first
            // (requested through the system screen), then storage (through requestFilePermission).
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the long-pressed track's description, not the playing one.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem currentTrack = playlist.getItem(position);
                        if (currentTrack != null) {
                            String message = describeTrack(currentTrack);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the track and shows the spinner (dialog 3); onPrepareDialog starts the fetch
            // for pendingTrack.
            case 6:
                if (playlist != null) {
                    final AudioItem result = playlist.getItem(position);
                    if (result != null) {
                        pendingTrack = result;
                        showDialog(3);
                    }
                }
                break;
            default:
                switch (menuId) {
                    // Download-and-play: a PendingIntent that plays this track is handed to the
                    // cache, which can fire it once the download is done.
                    case 11:
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(position);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent takes a fresh request code; the system
                                // matches PendingIntents by request code and intent, not by
                                // extras, so a shared code would make them collapse into one.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                // The play intent carries the track index, a player type of 0, the
                                // playlist id, the manager's prefs prefix and the title if set, so
                                // the service can play without this activity.
                                Intent playIntent = new Intent("com.valtavel.raad.elkurdi.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.valtavel.raad.elkurdi.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.valtavel.raad.elkurdi.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.valtavel.raad.elkurdi.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.valtavel.raad.elkurdi.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio626793_PlaylistManager.getStatusPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.valtavel.raad.elkurdi.extra.TITLE", title);
                                }
                                // A second PendingIntent that loads the saved playlist file is
                                // nested inside, presumably so the service can rebuild the
                                // playlist first.
                                Intent loadIntent = Audio626793_PlaylistManager.createLoadIntent(this,
                                        "Audio626793_playlist.json");
                                playIntent.putExtra("com.valtavel.raad.elkurdi.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                // The cache service enqueues the download directly when bound;
                                // otherwise a DOWNLOAD intent with the autoplay flag and
                                // PendingIntent goes to AudioCacheService.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.valtavel.raad.elkurdi.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.valtavel.raad.elkurdi.extra.FROM_URI",
                                                track.uri);
                                        downloadIntent.putExtra("com.valtavel.raad.elkurdi.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.valtavel.raad.elkurdi.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    AnalyticsTracker.trackEvent("Audio", "Play", "Audio626793");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only: live streams are skipped, and the bound service starts the
                    // download directly; otherwise a DOWNLOAD intent with autoplay false is sent.
                    case 12:
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(position);
                            if (track != null && track.isDownloadable()) {
                                if (track.type.isLiveStream()) {
                                    break;
                                }
                                Intent downloadIntent = null;
                                if (cacheService == null) {
                                    downloadIntent = new Intent(
                                            "com.valtavel.raad.elkurdi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.valtavel.raad.elkurdi.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.valtavel.raad.elkurdi.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.startDownload(track.uri);
                                }
                            }
                        }
                        break;
                    // Cancel is sent to FileDownloader only if the cache still shows the track as
                    // queued or downloading at this moment; the timestamp and the current cache
                    // file name travel with it.
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            final AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String uri = track.uri;
                                if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                                    if (status == CacheItem.CacheStatus.QUEUED
                                            || status == CacheItem.CacheStatus.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.valtavel.raad.elkurdi.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(),
                                                FileDownloader.class);
                                        cancelIntent.putExtra("com.valtavel.raad.elkurdi.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.valtavel.raad.elkurdi.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.valtavel.raad.elkurdi.extra.AUDIO_CACHE_FILENAME",
                                                cacheService.currentCacheName);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Play and Resume both go through playTrack with the row's position.
                    case 14:
                    case 15:
                        playTrack(position);
                        AnalyticsTracker.trackEvent("Audio", "Play", "Audio626793");
                        break;
                    // Pause and Stop act only when the row is the current track of the playlist
                    // the service holds, with the retry count reset and auto-resume off.
                    case 16:
                        final AudioService service = this.audioService;
                        if (service != null) {
                            if (playlist != null &&
                                    playlist.isSameAs(this.audioService.getPlaylist()) &&
                                    playlist.isCurrent(position)) {
                                service.retryCount = 0;
                                service.setAutoResume(false);
                                final Intent pauseIntent = new Intent(service.getPauseAction(),
                                        null, this, service.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case 17:
                        final AudioService service2 = this.audioService;
                        if (service2 != null) {
                            if (playlist != null &&
                                    playlist.isSameAs(this.audioService.getPlaylist()) &&
                                    playlist.isCurrent(position)) {
                                service2.retryCount = 0;
                                service2.setAutoResume(false);
                                final Intent stopIntent = new Intent(service2.getStopAction(),
                                        null, this, service2.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    // Restart seeks to 0 when the row is the current track. With a cache service
                    // bound, the cached size for the row's cache key is also reset to 0. Either
                    // change redraws the list.
                    case 18: {
                        boolean needsRedraw = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                needsRedraw = true;
                            }
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getCacheKey(position), 0);
                                needsRedraw = true;
                            }
                            if (needsRedraw) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    // Deletes the cached file, directly when the cache service is bound and by a
                    // DELETE intent otherwise.
                    case 19: {
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                Intent deleteIntent = null;
                                if (cacheService == null) {
                                    deleteIntent = new Intent(
                                            "com.valtavel.raad.elkurdi.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("com.valtavel.raad.elkurdi.extra.FROM_URI",
                                            track.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteItem(track.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        // Every group handled above counts as consumed, even when its action did nothing.
        return true;
    }

    /**
     * Write-settings is a separate grant only from Android M on; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending pair, then asks the user. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there; Cancel or
     * dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.valtavel.raad.elkurdi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Code 50 comes back from the write-settings screen: if writing is now allowed and a request
     * is pending, the storage permission step follows; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingPermissionPosition != -1) {
                        requestFilePermission(pendingPermissionRequest,
                                pendingPermissionPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                }
                break;
        }
        // Runs for every code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * theme is a colour here, not a theme id. -1 means read the control colour from the toolbar
     * theme; any other value becomes toolbarColor directly.
     */
    private void applyThemeColors(int theme) {
        // If the toolbar theme resolves to 0, toolbarColor keeps its previous value.
        if (theme == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                theme = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                toolbarColor = theme;
            }
        } else {
            toolbarColor = theme;
        }
        // tintColor starts equal to toolbarColor and is dimmed against the toolbar theme when
        // there is one; shuffle and repeat start dimmed, and their update methods switch them to
        // full colour when on.
        tintColor = toolbarColor;
        final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(toolbarColor);
        TextView time = findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(toolbarColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(toolbarColor);
    }

    /**
     * All player-bar buttons share this handler and are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the service this playlist and starts from its current index, or 0 without
            // a playlist; nothing happens until the service is connected.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.valtavel.raad.elkurdi.extra.TRACK_INDEX", trackPosition);
                    startIntent.putExtra("com.valtavel.raad.elkurdi.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    AnalyticsTracker.trackEvent("Audio", "Play", "Audio626793");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                final AudioService service = this.audioService;
                if (service != null) {
                    final Intent stopIntent = new Intent(service.getStopAction(), null, this,
                            service.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list redraws, so the highlight
                // changes without playback.
                if (isCurrentPlaylistActive()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // each with a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pause is shown only while playing and only when the service's playlist is this one;
     * otherwise Play is shown.
     */
    private void updatePlayPauseButtons(boolean on) {
        boolean showPause = on;
        if (showPause && !isCurrentPlaylistActive()) {
            showPause = false;
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the bar from the service: it resets when this playlist is not the active one, and
     * otherwise shows duration, position and title and restarts the progress loop.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Inactive state: disabled bar, zeroed times, "no track" title, no blinking, and a
            // redraw so no row stays highlighted.
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();
                // Update track list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports it is prepared;
                // before that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no title yet or it
                    // says "no track", so an error message set by the receiver is not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = (duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00");
                    setTotalTime(time);
                    // Restarts the one-second progress loop, which stops by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1000);  // Repeat every second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call. Seeking goes to the service
                // only while this playlist is active, but a drag always updates the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Final button state follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it can be saved and restored later.
     */
    private void setTitle(String name) {
        statusText = name;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(name);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The label is left visible so a blink that stops halfway does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first tick on the timer's own handler and marks it running, so a second call does
     * nothing while it blinks.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            final BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Plays a list position through the service. The item is taken from the adapter, so without an
     * adapter or item nothing happens.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The local cursor moves even when the service is not connected.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter;
        AudioItem item = null;
        // The item is read from the adapter, which shows the same playlist, only to check that the
        // position exists.
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null)
            return;
        // With no service the call ends after moving the cursor; the service gets this playlist, a
        // cleared retry count, auto-resume off and a PLAY intent with the index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.valtavel.raad.elkurdi.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Forces setTitle to look the title view up again.
            titleView = null;
            // If not bound yet, the PLAY intent itself is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to expand the resource track lists into a playlist and save it under
     * Audio626793_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR and stops the
     * refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio626793_PlaylistManager.class);
        // The manager is seeded with a playlist that has this name, this class and the stored
        // modes, but no tracks; the track lists travel as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626793/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio626793_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626793_track_files);
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626793_track_titles);
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626793_track_descriptions);
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626793_track_types);
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.FILENAME", "Audio626793_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list (creating the adapter the first time), restores the scroll
     * position, starts a sync pass, and then handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        AudioListAdapter adapter;
        // The adapter is created once and later only given new playlists, so scroll state and view
        // holders survive reloads.
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll goes back to the first fully visible row saved by saveListPosition.
        restoreListPosition();
        runSyncTask();
        // Auto-play needs both a playlist and a service; otherwise the pending request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean play;
            // The track is played only if the service is stopped, or paused on another playlist.
            // For example, with the service paused on this same playlist, autoPlayTrack is dropped
            // and nothing starts.
            if (autoPlayTrack >= 0) {
                play = playlist.isSameAs(audioService.getPlaylist());
                // The same rule applies to the pendingAutoRefresh case, which starts track 0.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !play)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoRefresh) {
                // Nothing is pending, so pendingAutoRefresh stays false and nothing else runs.
                return;
            } else {
                play = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !play)) {
                    playTrack(0);
                }
            }
            pendingAutoRefresh = false;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service, carrying over the service's
     * current track when the activity's playlist had drifted from the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Called before the comparison below.
                Playlist.syncState();
                Playlist own = this.playlist;
                boolean same = true;
                // If the activity and the service share one instance, or every listed field is
                // equal, the new playlist is handed over as it is.
                if (own != current) {
                    if (own != null) {
                        if (!ObjectUtils.areEqual(current.title, own.title)
                                || !ObjectUtils.areEqual(current.id, own.id)
                                || !ObjectUtils.areEqual(current.ownerClassName, own.ownerClassName)
                                || !ObjectUtils.areEqual(current.folder, own.folder)
                                || !ObjectUtils.areEqual(current.shuffleMode, own.shuffleMode)
                                || !ObjectUtils.areEqual(current.updateMode, own.updateMode)
                                || !ObjectUtils.areEqual(current.repeatMode, own.repeatMode)
                                || !ObjectUtils.areEqual(current.timestamp, own.timestamp)
                                || !ObjectUtils.areEqual(current.items, own.items)
                                || !ObjectUtils.areEqual(current.shuffleOrder, own.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When they differ, the service keeps its own playlist unless it isSameAs the new
                // one.
                if (!same) {
                    // Different playlists: return without touching the service.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The service's current index is kept only if the item at that index is still
                    // what the service reports as current; otherwise the index is looked for again
                    // in the new list.
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                // First by item equality, then by case-insensitive URI. Example: a
                                // current item whose URI differs only in case from item 4 of the
                                // new list maps to index 4.
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Only used when the equality search found nothing.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's own
                    // current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so the list shows the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 if none), plus the playlist's player state and current
     * index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        // NO_POSITION (-1) is stored as 0 so restoreListPosition always gets a valid index.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putInt("listIndex", position);
                // playerState.name() requires a non-null player state whenever a playlist exists.
                if (playlist != null) {
                    prefsEdit.putString("playerState", playlist.playerState.name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEdit.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when a service is connected and its playlist isSameAs the activity's playlist;
     * most controls and all AudioServiceReceiver handling depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * Binds the playback service with a START action, registers the three receivers once, and
     * starts and binds the cache service; it mirrors onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Guards against binding again while a bind is still in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.valtavel.raad.elkurdi.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.valtavel.raad.elkurdi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field to null again.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.valtavel.raad.elkurdi.broadcast.STATE_CHANGED");
            filter.addAction("com.valtavel.raad.elkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valtavel.raad.elkurdi.broadcast.POSITION_CHANGED");
            filter.addAction("com.valtavel.raad.elkurdi.broadcast.TRACK_CHANGED");
            filter.addAction("com.valtavel.raad.elkurdi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.valtavel.raad.elkurdi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valtavel.raad.elkurdi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The bindService result is kept, so onStop unbinds only a connection that was really
        // registered.
        if (!cacheBinding) {
            // Started as well as bound, so a running download outlives the screen.
            startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Shows the state at once, before the service connects; without a service this is the
        // inactive state.
        updatePlaybackUi();
    }

    /**
     * Releases everything onStart acquired, in the same order, after saving an expandable playlist
     * and cancelling the sync task.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped when the manager is already saving, to avoid overlapping writes of
        // the same file.
        if (playlistExpandable &&
                !Audio626793_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding is needed even while only binding is in progress, because the connection is
        // already registered.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the next start looks them up fresh.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After the app returns from the background, an expandable playlist is refreshed according to
     * the manager's last status: EXPANDED expands again, and SAVED reloads the file with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio626793_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Only the info fetch is cancelled here; services and receivers were already released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The dialog's scroll offset is read only while the info dialog is showing; otherwise the last
     * value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change so retainingInstance stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The accent colour paints the controls bar; lightVibrantColor becomes the control colour
     * through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int accentColor, final int lightVibrantColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            final LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.accentColor);
        }
        applyThemeColors(lightVibrantColor);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the spinner shown while info is fetched;
     * onPrepareDialog fills 2 and starts the fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Both ways of closing the info dialog clear showingTrackInfo, so it is not shown
            // again after recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface
                                            dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Indeterminate spinner; cancelling it cancels the fetch.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Only acts while a fetch is running. removeDialog makes the next
                        // showDialog(3) build a fresh spinner, so onPrepareDialog starts a fetch
                        // again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it opens; dialog 3 starts the fetch
     * for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView valueTextView;
                View separatorView;
                View headingView;
                TextView labelTextView;
                // An empty title shows the track_has_no_title text instead.
                labelTextView = trackInfoView.findViewById(R.id.title_text);
                if (labelTextView != null) {
                    final String text = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    labelTextView.setText(text);
                }
                // Each optional row (heading, separator line and value) shows only when its value
                // is non-empty. fillTrackInfo sets artist, album and year to empty strings, so
                // those rows are hidden after a fresh fetch.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                separatorView = trackInfoView.findViewById(R.id.artist_line);
                valueTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoArtist);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                valueTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoAlbum);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                valueTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoYear);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoShoutcast);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                // The description row also restores the saved scroll offset.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                valueTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoDescription);
                        valueTextView.setVisibility(View.VISIBLE);
                        // Posted because the scroll view has no layout yet during prepare;
                        // scrolling right away would not move it.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending track, the spinner has nothing to wait for and is removed.
            if (pendingTrack != null) {
                final AudioItem track = pendingTrack;
                // A live stream is queried for stream metadata only when its URL differs from
                // lastUrl. Otherwise the dialog opens with the track's title and description.
                if (track.type.isLiveStream()) {
                    // Only a URI that differs from lastUrl is queried; the callback receives the
                    // result of the stream query.
                    if (isNewUrl(track.uri)) {
                        pendingTrack = track;
                        final ShoutcastInfoTask stationCheck
                                = new ShoutcastInfoTask(new StreamInfoCallback(this, track));
                        infoTask = stationCheck;
                        stationCheck.execute(track.uri);
                    } else {
                        // A repeated URL shows the item's own info without a network request.
                        handler.post(new ShowItemInfo(this, track));
                    }
                } else {
                    pendingTrack = track;
                    // Callback for both the asset and the remote fetch; it shows the result in the
                    // dialog.
                    final TrackInfoTask.Listener callback
                            = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(StreamMetadata metadata) {
                            new ShowTrackInfoCallback(Audio626793.this, track).onTrackInfo(metadata);
                        }
                    };
                    // Bundled tracks are read from the app's assets, prefixed by the playlist
                    // folder when it has one. Example: folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (track.isAsset()) {
                        final AssetTrackInfoTask assetTask
                                = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            final String uri = track.uri;
                            String assets;
                            String pathname = playlist != null ? playlist.folder : null;
                            if (pathname == null ||
                                    "".equals(pathname)) {
                                assets = uri;
                            } else {
                                assets = pathname + "/" + uri;
                            }
                            // openFd fails with IOException when the asset is missing or
                            // compressed; that case falls through to the handler below.
                            assetTask.execute(getAssets().openFd(assets));
                        } catch (IOException e) {
                            // On failure the dialog still opens, with empty metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Every other track is fetched by its URI.
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            } else {
                // Posted because a dialog cannot be removed safely from inside its own prepare
                // call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null URL counts as not new, so it never triggers a query.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastUrl);
    }

    /**
     * Callback target for the live-stream query and a missing asset. The work is posted to the
     * main handler: remove the spinner, fill the fields, reset the scroll, then show dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata metaData) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide spinner
                    removeDialog(3);
                    fillTrackInfo(track, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Callback target of the live-stream query (through StreamInfoCallback). A null result means
     * the server could not tell, so the spinner goes with a toast.
     */
    void showTrackInfo(final AudioItem track, final PlaylistResult result) {
        if (result != null) {
            showTrackInfo(track, result.metadata);
        } else {
            clearTrackInfo();
            handler.post(new ReportTrackInfoUnavailable(this));
        }
    }

    /**
     * The fetch is over: the task and the track it was for are forgotten.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * Dialog 2 is built again from the new values instead of reusing the old views.
     */
    void updateTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * New info is shown from its top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the dialog fields for a track from optional stream metadata. Without metadata only
     * the title and description are set.
     */
    private void fillTrackInfo(AudioItem track, StreamMetadata metaData) {
        String shoutcastInfo;
        // The shared empty instance is compared by reference and treated like null.
        if (metaData != null && metaData != StreamMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty current song is added after a blank line, for example "Station" + two
            // separators + "Song".
            trackInfoTitle = metaData.getCurrentSong().length() > 0
                    ? track.title + separator + separator + metaData.getCurrentSong()
                    : track.title;
            // Five lines: online or offline (status not 0 means online), current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metaData.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metaData.currentListeners,
                            metaData.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metaData.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metaData.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metaData.bitrate)).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Cleared so that info left over from an earlier track cannot show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Hands the playlist to the manager through its static slot, then asks it to write
     * Audio626793_playlist.json; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.action.SAVE",
                null,
                this,
                Audio626793_PlaylistManager.class);
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.FILENAME", "Audio626793_playlist.json");
        Audio626793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
     * expansion. The maximum age is passed through as given; onCreate and onRestart use one day,
     * or 0 while track info is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.action.LOAD",
                null,
                this,
                Audio626793_PlaylistManager.class);
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.FILENAME", "Audio626793_playlist.json");
        intent.putExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise refreshPending makes
     * onCreateOptionsMenu start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, so a late menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * type is a RingtoneManager type. The checks run in order: external storage, playlist, valid
     * item, not a live stream, phone present for TYPE_RINGTONE. Only then does SetRingtoneService
     * get the item, folder and type.
     */
    private void setRingtone(final int position, final int type) {
        // Requires writable external storage; a read-only mount counts as not mounted.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    // Live streams are refused with a message naming the sound type, for example
                    // "ringtone".
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone type may still set notification and alarm sounds.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valtavel.raad.elkurdi.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.valtavel.raad.elkurdi.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.valtavel.raad.elkurdi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives playback broadcasts from the service; all are ignored unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Without this check another playlist's playback would overwrite this screen's bar.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            // The STATE extra must name an AudioService.State constant; valueOf throws for
            // anything else, and for a missing extra.
            if ("com.valtavel.raad.elkurdi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.valtavel.raad.elkurdi.extra.STATE");
                // Preparing resets the bar and shows Pause at once, Playing rebuilds the bar,
                // Paused starts blinking, and Stopped zeroes the bar.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blink is started inline, as in startBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                // First start blinking
                                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.intervalMillis);
                                blinkTimer.running = true;
                            }
                        }
                        break;
                    // The title is cleared to empty, unless it already says "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After each state change the list redraws so row states follow playback.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.valtavel.raad.elkurdi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the label directly, without asking the
                // service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valtavel.raad.elkurdi.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.valtavel.raad.elkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String currentTitle
                        = intent.getStringExtra("com.valtavel.raad.elkurdi.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". With the service stopped and a real title
                // showing, the new text is blanked instead.
                if (currentTitle == null || currentTitle.length() == 0) {
                    currentTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        currentTitle = "";
                    }
                }
                setTitle(currentTitle);
            } else if (!"com.valtavel.raad.elkurdi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valtavel.raad.elkurdi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; updatePlaybackUi keeps it because it only
                // overwrites "no track" or an empty title.
                String message = intent.getStringExtra("com.valtavel.raad.elkurdi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone set and error broadcasts; its onReceive body is
     * empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the activity's, a
     * failed load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true if the service has none or holds an equal one.
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    serviceHasPlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }
                // The stored modes override whatever modes the loaded file carried.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newPlaylist = Audio626793_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Order matters: the service sync runs before refreshList so auto-play
                    // decisions there see the new service playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved straight back, which presumably refreshes the file's timestamp for the
                    // next maximum-age check.
                    savePlaylist();
                    // A service that had no playlist or the old one is moved to the new one
                    // explicitly, even if syncServicePlaylist left it alone.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or expired file falls back to building the playlist from resources.
                expandPlaylist();
            } else if ("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, except that it does not save (the expansion saves
                // itself) and it stops the refresh animation.
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    serviceHasPlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio626793_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String status = intent.getStringExtra("com.valtavel.raad.elkurdi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive body is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; the sync task also accepts read-only, because it only checks
     * whether files exist.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only the three RingtoneManager types used here are accepted.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * requestCode is the context-menu group (1, 2 or 3) and position is the list position. If
     * storage permission is already granted, setRingtone runs at once. Otherwise a rationale dialog
     * or the system prompt is shown, and the answer arrives in onRequestPermissionsResult with the
     * same code.
     */
    private void requestFilePermission(final int requestCode, final int position) {
        // Recorded first so that onRequestPermissionsResult and the rationale dialog can find the
        // position again.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        // With storage permission already granted, the ringtone is set at once and the pending
        // pair is cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code, so the result maps back to the
                // same sound type; Cancel or dismissal clears the pair.
                final DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio626793.this,
                                        new String[] {Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Without a rationale, the system prompt is shown directly with the group number
                // as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Group 1 maps to the ringtone, group 2 to the notification sound and group 3 to the
            // alarm sound.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts a sync pass once both the playlist and the cache service are there. A pass still
     * running is cancelled first.
     */
    private void runSyncTask() {
        if (playlist != null && cacheService != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new PlaylistSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Background pass that brings the cache's per-track records in line with the files on storage
     * and with the service's playback state. It holds a direct reference to the activity and reads
     * its fields from the worker thread.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio626793 activity;

        /**
         * Returns a Boolean that is true when any record changed; onPostExecute uses it to decide
         * on a redraw.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Both must still be present when the pass starts on the worker thread.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read-only storage is enough, since files are only checked for existence.
                final String state = Environment.getExternalStorageState();
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Read once per pass; it decides whether queued downloads are started.
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                // With a service, playback state is also written to the cache; without one, only
                // the file checks below run.
                if (activity.audioService != null) {
                    final boolean mpActive = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in, so no row
                    // matches as current.
                    AudioItem playingItem = (mpActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    final int count = activity.playlist.size();
                    String uri;
                    boolean isCurrent;
                    // The loop stops early when the task is cancelled, for example by a newer
                    // runSyncTask or by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = false;
                            // A row is current when its URI equals the playing URI after
                            // normalizeUri, ignoring case.
                            if (playingItem != null && item.uri != null && playingItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(playingItem.uri));
                            }
                            // Only tracks the cache knows are checked against storage.
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem
                                        cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unmounted, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (mounted) {
                                        if (activity.cacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            final String filepath =
                                                    activity.cacheService.getItemPath(uri);
                                            final File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the downloaded flag is settled
                                    // by the file: an existing file sets the flag, and a missing
                                    // one resets the status to NONE.
                                    boolean fileExists = false;
                                    if (mounted) {
                                        if (activity.cacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            final String filepath =
                                                    activity.cacheService.getItemPath(uri);
                                            final File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    // Both outcomes change the record, so changed is set either
                                    // way.
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Status as it was when the record was read, before the updates
                                // above.
                                final CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads start only when downloads are allowed, and only
                                // for downloadable tracks that are not live streams.
                                if (downloadEnabled &&
                                        cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        &&
                                        (!mpActive || !isCurrent)) {
                                    // A record still marked playing or streaming for a track that
                                    // is not the current one is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state its status is
                            // left as it is.
                            if (mpActive && isCurrent) {
                                CacheItem.CacheStatus cacheStatus =
                                        CacheItem.CacheStatus.NONE;
                                AudioCacheService cacheChanges = null;
                                // isStreaming chooses between the two playing statuses.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    else
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    cacheChanges = activity.cacheService;
                                } else if (activity.audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                    cacheChanges = activity.cacheService;
                                }
                                if (cacheChanges != null) {
                                    cacheChanges.setStatus(uri, cacheStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags and files are reconciled.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem
                                        = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (mounted) {
                                        if (activity.cacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            final String filepath =
                                                    activity.cacheService.getItemPath(uri);
                                            final File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (mounted) {
                                        if (activity.cacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            final String filepath =
                                                    activity.cacheService.getItemPath(uri);
                                            final File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        /**
         * Runs on the main thread; a cancelled or unchanged pass leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // The recycler view is checked because the activity may have lost its views by the
            // time the pass ends.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
