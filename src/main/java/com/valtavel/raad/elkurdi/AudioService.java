package com.valtavel.raad.elkurdi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays the tracks of one Playlist with MediaPlayer. Clients bind
 * through LocalBinder, send the actions below with startService and follow the local broadcasts.
 * Asset tracks are named relative to the playlist's folder; other tracks are URLs.
 */
public class AudioService
		extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	public static final String ACTION_START = "com.valtavel.raad.elkurdi.audio.action.START";
	public static final String ACTION_PLAY = "com.valtavel.raad.elkurdi.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.valtavel.raad.elkurdi.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.valtavel.raad.elkurdi.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.valtavel.raad.elkurdi.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.valtavel.raad.elkurdi.audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = "com.valtavel.raad.elkurdi.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.valtavel.raad.elkurdi.extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = "com.valtavel.raad.elkurdi.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = "com.valtavel.raad.elkurdi.extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valtavel.raad.elkurdi.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.valtavel.raad.elkurdi.extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.valtavel.raad.elkurdi.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.valtavel.raad.elkurdi.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.valtavel.raad.elkurdi.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.valtavel.raad.elkurdi.broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valtavel.raad.elkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.valtavel.raad.elkurdi.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.valtavel.raad.elkurdi.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.valtavel.raad.elkurdi.broadcast.ERROR";

	// A live stream that fails is prepared again up to this many times
	static final int MAX_RETRIES = 3;

	// The instance that is running, for the playlist manager's calls
	private static volatile AudioService running;

	// Retries spent on the current stream; clients reset it on every command of the user
	public int retryCount;

	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText;
	private int playerType;
	// Set when a transient loss of audio focus paused playback, so that regaining focus resumes it
	private boolean autoResume;

	// A PLAY for a playlist this service did not hold waits here until the manager loads it
	private String waitingPlaylistId;
	private int waitingTrackIndex;
	private PendingIntent waitingLoadIntent;

	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		running = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		if (running == this)
			running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			if (ACTION_PLAY.equals(action))
			{
				handlePlay(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				autoResume = false;
				pause();
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				if (playlist != null && playlist.movePrevious())
					playCurrent();
			}
			else if (ACTION_NEXT.equals(action))
			{
				if (playlist != null && playlist.moveNext(Playlist.Advance.MANUAL))
					playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	// Called by the playlist manager on its worker thread once a playlist file is loaded
	static void onPlaylistLoaded(final Playlist loaded)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				final AudioService service = running;
				if (service != null && loaded != null && loaded.id != null
						&& loaded.id.equals(service.waitingPlaylistId))
				{
					service.waitingPlaylistId = null;
					service.waitingLoadIntent = null;
					service.setPlaylist(loaded);
					service.play(service.waitingTrackIndex);
				}
			}
		});
	}

	// Called by the playlist manager on its worker thread with the source of a new expansion. A
	// service waiting for that playlist asks for it once more: the manager saves the expansion and
	// then runs the queued load, whose result reaches onPlaylistLoaded.
	static void onPlaylistExpanded(final Playlist source)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				final AudioService service = running;
				if (service != null && source != null && source.id != null
						&& source.id.equals(service.waitingPlaylistId))
				{
					service.requestPlaylist();
					service.waitingLoadIntent = null;
				}
			}
		});
	}

	private void handlePlay(Intent intent)
	{
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			waitingPlaylistId = playlistId;
			waitingTrackIndex = index;
			waitingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			requestPlaylist();
			return;
		}

		waitingPlaylistId = null;
		play(index);
	}

	private void requestPlaylist()
	{
		if (waitingLoadIntent != null)
		{
			try
			{
				waitingLoadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				waitingLoadIntent = null;
			}
		}
	}

	// Plays the track at index, or the playlist's current track for -1. PLAY on the paused track
	// resumes it.
	private void play(int index)
	{
		if (playlist == null)
			return;

		if (index < 0)
			index = playlist.getCurrentIndex();

		if (state == State.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.same(currentItem, playlist.getCurrentItem()))
		{
			start();
			return;
		}

		if (!playlist.isValidIndex(index))
			index = 0;

		if (playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	private void playCurrent()
	{
		releasePlayer();
		currentItem = playlist.getCurrentItem();

		if (currentItem == null)
		{
			stop();
			return;
		}

		final String title = currentItem.title;
		setNowPlayingText(title != null && title.length() > 0 ? title : currentItem.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try
		{
			if (currentItem.isAsset())
			{
				final String folder = playlist.folder;
				final String path = (folder == null || folder.length() == 0) ? currentItem.uri : folder + "/" + currentItem.uri;
				final AssetFileDescriptor afd = getAssets().openFd(path);

				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				// A downloaded track plays from its file in the download cache, else from its URL.
				final File downloaded = AudioCacheService.getDownloadedFile("audio_cache.dat", currentItem.uri);
				player.setDataSource(downloaded != null ? downloaded.getPath() : currentItem.uri);
			}

			setState(State.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void start()
	{
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(State.Playing);
	}

	private void pause()
	{
		if (state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		autoResume = false;
		waitingPlaylistId = null;
		audioManager.abandonAudioFocus(this);
		setState(State.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp == player)
		{
			prepared = true;
			start();
		}
	}

	// At a track's end the playlist's repeat and shuffle modes pick the next track, if any
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player)
			return;

		if (playlist != null && playlist.moveNext(Playlist.Advance.AUTOMATIC))
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp != player)
			return true;

		releasePlayer();

		if (currentItem.type.isLiveStream() && retryCount < MAX_RETRIES)
		{
			retryCount++;
			playCurrent();
			return true;
		}

		final String message = getString(R.string.playback_error, nowPlayingText);
		stop();
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (state == State.Playing)
				{
					pause();
					autoResume = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				autoResume = false;
				pause();
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				if (autoResume && state == State.Paused)
					start();
				autoResume = false;
				break;
			default:
				break;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;

		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public State getState()
	{
		return state;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	// Live streams are streaming; asset and remote files are not
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isLiveStream();
	}

	// Milliseconds into the track, or -1 when no track is prepared
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	// Length of the track in milliseconds, or -1 when it is unknown, as for a live stream
	public int getDuration()
	{
		if (!prepared || isStreaming())
			return -1;
		final int duration = player.getDuration();
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	// The track being played, paused or last played
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return (nowPlayingText == null || nowPlayingText.length() == 0) ? getString(R.string.no_track) : nowPlayingText;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
