package com.valtavel.raad.elkurdi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands, and saves playlist files on a background thread
// Provides notifications via broadcast and/or status (SharedPreferences)

public class Audio626793_PlaylistManager extends IntentService {
	// Name for prefs file
	private static final String PREFS_NAME = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager";

	// Playlist loading intent action
	public static final String ACTION_LOAD = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.action.LOAD";
	// Playlist expanding intent action
	public static final String ACTION_EXPAND = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.action.EXPAND";
	// Playlist save intent action
	public static final String ACTION_SAVE = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.action.SAVE";
	// Playlist cancel load/expand/save intent action
	public static final String ACTION_CANCEL = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.action.CANCEL";

	// Broadcast local intents on these actions
	// Playlist loaded successfully broadcast action
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Playlist load failed
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Playlist expansion succeeded
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Playlist saved successfully
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Loading, expanding or saving failed or was cancelled
	public static final String BROADCAST_ERROR = "com.valtavel.raad.elkurdi.Audio626793.PlaylistManager.broadcast.ERROR";

	// Playlist filename for read/write
	public static final String PARAM_FILENAME = "com.valtavel.raad.elkurdi.PlaylistManager.extra.FILENAME";

	// String array resource ids used by ACTION_EXPAND
	public static final String PARAM_FILES_RES_ID = "com.valtavel.raad.elkurdi.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = "com.valtavel.raad.elkurdi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = "com.valtavel.raad.elkurdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = "com.valtavel.raad.elkurdi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Time value to allow a playlist to expire (only ACTION_LOAD)
	public static final String PARAM_MAX_AGE_MILLISECS = "com.valtavel.raad.elkurdi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Expand playlist and save ?
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.valtavel.raad.elkurdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Pass playlist ID to be expanded/loaded/saved
	public static final String PARAM_PLAYLIST_ID = "com.valtavel.raad.elkurdi.PlaylistManager.extra.PLAYLIST_ID";

	// Status extra returned on PLAYLIST_NOT_LOADED and ERROR broadcasts
	public static final String PARAM_STATUS = "com.valtavel.raad.elkurdi.PlaylistManager.extra.STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and mark them
	 * cancelled while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Kept in memory for broadcasts and onDestroy, and mirrored to SharedPreferences so readStatus
	 * can see it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	// There is A SINGLE playlist object loaded in memory at any time across all instances of this service
	private static Playlist currentPlaylist;

	// In case this thread is long-running and user requests cancellation
	private volatile boolean cancelRequested;

	public static String getStatusPrefsName()
	{
		return PREFS_NAME;
	}

	// Read playlist load/save/expand status and return it
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		// Assume UNKNOWN, then override
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences mySharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((mySharedPreferences != null) && (mySharedPreferences.contains("STATUS") == true))
		{
			// Only saveStatus writes this key, always with an enum name; valueOf throws
			// IllegalArgumentException for any other string.
			s = PlaylistStatus.valueOf(mySharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	// Returns true if playlist is expanding, false if not
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	// Returns true if playlist is loading or expanding, false if not
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus s = readStatus(ctx);
		// EXPANDING counts as loading too.
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	// Returns true if playlist is saving or expanding, false if not
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus s = readStatus(ctx);
		// EXPANDING counts as saving as well, because an expand may save afterwards.
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	// Return the current playlist instance (null if there is no playlist)
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Replace the current playlist
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	private void saveStatus(String statusName, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(statusName, value.name());
				// commit() writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				prefsEditor.commit();
			}
		}
	}

	// Construct new instance
	public Audio626793_PlaylistManager()
	{
		super("Audio626793_PlaylistManager");
	}

	// Set playlist status within service
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", value);
	}

	// Broadcast local notice that playlist has been saved (so local receivers can receive)
	private void broadcastPlaylistSaved(String saveFilename)
	{
		Intent localIntent = new Intent();

		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Audio626793_PlaylistManager.PARAM_FILENAME, saveFilename);

		broadcastManager.sendBroadcast(localIntent);
	}

	// Broadcast local expansion/load error notification (so local receivers can receive)
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent localIntent = new Intent();

		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is now, so callers must call setStatus before broadcastError.
		localIntent.putExtra(Audio626793_PlaylistManager.PARAM_STATUS, status.name());

		if (playlistFilename != null)
		{
			localIntent.putExtra(Audio626793_PlaylistManager.PARAM_FILENAME, playlistFilename);
		}

		if (playlistId != null)
		{
			localIntent.putExtra(Audio626793_PlaylistManager.PARAM_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	// Helper method for loading
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			PlaylistStatus errorStatus;

			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();

				playlistFile.load(this, fileName);

				if (!playlistFile.isCancelled() && (playlistFile.mode != Playlist.PlaylistFile.Mode.FAILED))
				{
					long ageMillis = currentTimeMillis - playlistFile.timestamp;

					// A max age of 0 or less never expires; a timestamp in the future counts as stale
					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						// No broadcast is sent here; onHandleIntent reports STALE through
						// PLAYLIST_NOT_LOADED.
						return result;
					}

					result = new Playlist(playlistFile, this); // Convert PlaylistFile object to Playlist
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}

				// A cancelled load returns null and leaves the status as it was; a FAILED one (a file
				// that is not a playlist) reports ERROR_LOADING.
				if (playlistFile.mode == Playlist.PlaylistFile.Mode.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay above IOException, because FileNotFoundException is a
				// subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(errorStatus);
		}

		return result;
	}

	// Helper method for saving
	private void savePlaylist(Playlist playlistInstance, String fileName)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if ((playlistInstance != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlistInstance);

			if (playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Report error saving playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	// Construct intent to be used with startService() to load a known playlist
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent startIntent = new Intent(Audio626793_PlaylistManager.ACTION_LOAD, null, context, Audio626793_PlaylistManager.class);

		startIntent.putExtra(Audio626793_PlaylistManager.PARAM_FILENAME, fileName);
		// A max age of 0 means a playlist loaded through this intent never goes stale.
		startIntent.putExtra(Audio626793_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L);

		return startIntent;
	}

	@Override
	public void onCreate()
	{
		// Initialize local broadcast manager
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If not currently writing a file, cancel an unfinished read
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.mode == Playlist.PlaylistFile.Mode.PENDING) || (playlistFile.mode == Playlist.PlaylistFile.Mode.RUNNING)))
		{
			playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
		}

		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.PENDING) || (expander.state == Playlist.PlaylistExpander.State.RUNNING)))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	// Runs on the service's worker thread
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();

			// Load, expand, or save requested ?
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String fileName = workIntent.getStringExtra(PARAM_FILENAME);
				final long maxAgeMillis = workIntent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((fileName != null) && !"".equals(fileName))
				{
					Playlist playlistInstance = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked first, so it wins even if a playlist was loaded.
					if ((cancelRequested == true) || ((playlistFile != null) && (playlistFile.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true)))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlistInstance != null)
					{
						Intent localIntent = new Intent();

						localIntent.setAction(Audio626793_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful load.
						Audio626793_PlaylistManager.currentPlaylist = playlistInstance;
						localIntent.putExtra(Audio626793_PlaylistManager.PARAM_FILENAME, fileName);
						localIntent.putExtra(Audio626793_PlaylistManager.PARAM_PLAYLIST_ID, playlistInstance.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					else
					{
						// Report error loading/expanding playlist
						Intent localIntent = new Intent();

						localIntent.setAction(Audio626793_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(Audio626793_PlaylistManager.PARAM_STATUS, status.name());
						localIntent.putExtra(Audio626793_PlaylistManager.PARAM_FILENAME, fileName);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = Audio626793_PlaylistManager.currentPlaylist;

				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					Playlist expandResult = null;

					// A missing id stays 0, which is not a valid resource id, so getStringArray
					// throws Resources.NotFoundException.
					final int filesRes = workIntent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesRes = workIntent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsRes = workIntent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = workIntent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = workIntent.getStringExtra(PARAM_FILENAME);
					// A null filename passes the empty check, so saveAfter can be true and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = ("".equals(saveFilename) == false) && workIntent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null)
							{
								String[] playlistFiles = res.getStringArray(filesRes);
								String[] playlistTitles = res.getStringArray(titlesRes);
								String[] playlistDescriptions = res.getStringArray(descriptionsRes);
								String[] playlistTrackTypes = res.getStringArray(trackTypesRes);

								expander.date = sourcePlaylist.date;
								expander.description = sourcePlaylist.description;
								expander.creator = sourcePlaylist.creator;
								expander.header = sourcePlaylist.header;

								// Expand playlist from the given resource arrays
								expandResult = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// Check for cancellation of expansion
					if ((expander != null) && (expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandResult != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						Intent localIntent = new Intent();

						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio626793_PlaylistManager.currentPlaylist = expandResult;
						localIntent.putExtra(Audio626793_PlaylistManager.PARAM_PLAYLIST_ID, expandResult.id);
						broadcastManager.sendBroadcast(localIntent);

						if (saveAfter == true)
						{
							// Switch to saving state
							savePlaylist(expandResult, saveFilename);
						}
					}
					else
					{
						// Report error loading/expanding playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio626793_PlaylistManager.currentPlaylist, workIntent.getStringExtra(PARAM_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued. IntentService handles one
		// intent at a time, so a queued CANCEL could not reach work that is already running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel local variable set so that the worker thread is notified
			cancelRequested = true;

			if (playlistFile != null)
			{
				playlistFile.mode = Playlist.PlaylistFile.Mode.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Called without a start id, stopSelf() stops the service even with intents still
			// queued; onDestroy then cancels unfinished work.
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
