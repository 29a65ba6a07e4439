/*
 * Tests the row menu's entries that copy a track to public storage and make it the ringtone,
 * notification sound or alarm sound. Menu groups 1, 2 and 3 lead to the ringtone, notification and
 * alarm cases, going by the toasts and folders the tests expect. start() serves the same seven
 * bytes on every path of a local server, registers MediaStoreProvider under the "media" authority,
 * mounts external storage and records the action of each SetRingtoneService broadcast. The tests
 * answer the settings and storage permission steps, wait for a broadcast, and then check the
 * copied file, the values inserted into the provider and the default sound URI.
 */
package com.valtavel.raad.elkurdi;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm sound from the row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends RowMenuTestBase
{
	// The system media store, as far as setting a default sound uses it.
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * Holds the values of the most recent insert. It is static so a test can read it without a
		 * reference to the instance Robolectric creates, and it is not cleared between tests.
		 */
		static ContentValues inserted;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			inserted = values;
			// The returned URI always ends in id 1, which is why the expected default notification
			// URI ends in "/media/1".
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public String getType(Uri uri)
		{
			// The same wav type is returned for every URI.
			return "audio/x-wav";
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/**
	 * The body the server returns for every request; the copied files are compared against it byte
	 * for byte.
	 */
	private final byte[] remoteFile = {'R', 'I', 'F', 'F', 1, 2, 3};
	private final List<String> broadcasts = new ArrayList<>();
	private Application app;

	@Before
	public void start() throws Exception
	{
		start(exchange -> {
			// The exact body length is sent, so the client receives a fixed-length response rather
			// than a chunked one.
			exchange.sendResponseHeaders(200, remoteFile.length);
			exchange.getResponseBody().write(remoteFile);
			exchange.close();
		});
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		app = RuntimeEnvironment.getApplication();
		// Storage is mounted by default; one test unmounts it to reach the no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only the action is recorded; the order of the list is the order of completion.
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void notificationSoundIsSetAfterBothPermissions() throws Exception
	{
		track(1, url("/remote.wav"));
		writeSettings(AppOpsManager.MODE_ERRORED);
		// Group 2, row 1 is the notification entry for the remote track. With the write-settings
		// op refused, the screen first shows an explanation dialog.
		assertTrue(choose(2, 1));
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE, "To set a sound, allow this app to modify system settings.");
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for result with request code 50; its result below resumes
		// the same request.
		assertEquals(50, settings.requestCode);

		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// The storage permission request uses the group number as its code: 2 here, and 3 in the
		// alarm case below.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The copy and the provider insert happen off the main thread, so the test waits for the
		// first broadcast.
		await(() -> !broadcasts.isEmpty());

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
		assertArrayEquals(remoteFile, read(Environment.DIRECTORY_NOTIFICATIONS, "remote.wav"));
		assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The default notification sound becomes the provider's returned URI: the external audio
		// content URI plus id 1.
		assertEquals("content://media/external/audio/media/1",
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	@Test
	public void soundComesFromTheAssetsTheCacheOrTheWeb() throws Exception
	{
		// Storage is granted in advance, so no dialog appears and row 0's asset is copied straight
		// away.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		assertTrue(choose(3, 0));
		await(() -> broadcasts.size() == 1);
		assertArrayEquals(app.getAssets().open("tone.wav").readAllBytes(), read(Environment.DIRECTORY_ALARMS, "tone.wav"));

		// A downloaded copy is taken although its server is gone.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		AudioItem file = track(1, "http://localhost:" + socket.getLocalPort() + "/cached.wav");
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// The cache entry is allocated and pinned for the track's URI, then the file is written at
		// that path, so the service can find a local copy.
		cache.setPath(file.uri, cache.allocatePath(file.uri));
		cache.setPinned(file.uri, true);
		File copy = new File(cache.getItemPath(file.uri));
		copy.getParentFile().mkdirs();
		Files.write(copy.toPath(), remoteFile);
		assertTrue(choose(3, 1));
		await(() -> broadcasts.size() == 2);
		// The cached bytes are copied even though the server cannot be reached.
		assertArrayEquals(remoteFile, read(Environment.DIRECTORY_ALARMS, "cached.wav"));

		// Without one, the server is asked, and its absence is reported.
		file.uri = "http://localhost:" + socket.getLocalPort() + "/other.wav";
		assertTrue(choose(3, 1));
		await(() -> broadcasts.size() == 3);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(2));
	}

	@Test
	public void refusedPermissionsAndTracksStartNothing()
	{
		// Declining to open the system settings drops the request.
		writeSettings(AppOpsManager.MODE_ERRORED);
		assertTrue(choose(3, 0));
		clickLatestDialog(DialogInterface.BUTTON_NEGATIVE, "To set a sound, allow this app to modify system settings.");
		// No settings activity is started after the negative button.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		writeSettings(AppOpsManager.MODE_ALLOWED);

		// Storage: the rationale first, then the prompt; a refusal sets nothing.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		assertTrue(choose(3, 0));
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE, "To set a sound, allow this app to save the file to storage.");
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[] {WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});

		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Row 2 is the live stream, which has no file to copy.
		assertTrue(choose(2, 2));
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		// pick adds an item with id 99 that no row has, so the screen cannot find the track.
		assertTrue(pick(2, 99));
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// On a device without phone service, the menu offers no group 1 entry, so choose finds
		// nothing; pick then forces the selection.
		assertFalse(choose(1, 0));
		assertTrue(pick(1, 0));
		assertEquals("A device without phone service has no ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(choose(2, 0));
		assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screen's playlist field is cleared through reflection to reach the no-playlist
		// toast.
		ReflectionHelpers.setField(screen, "playlist", null);
		assertTrue(pick(2, 0));
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

		host.settle();
		// None of the refused or failed cases may start the service.
		assertTrue(broadcasts.isEmpty());
	}

	private void writeSettings(int mode)
	{
		// MODE_ERRORED makes the screen ask for the write-settings permission first; MODE_ALLOWED
		// lets it go on to storage.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	private void clickLatestDialog(int button, String message)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is checked before the click, so a different dialog fails the test instead of
		// being answered.
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		// Idling runs whatever the button's listener posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] read(String folder, String name) throws IOException
	{
		// Reads from the same public folder that Environment reports, which the copy is expected
		// to land in.
		return Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(folder), name).toPath());
	}
}
