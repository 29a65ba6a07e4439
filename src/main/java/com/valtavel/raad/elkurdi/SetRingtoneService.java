package com.valtavel.raad.elkurdi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track is copied from the app's assets (under AUDIO_FOLDER when one is
 * given), from the download cache or from the web into the matching public folder, entered in the
 * media store and set as that default. RINGTONE_SET or ERROR is broadcast at the end.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.valtavel.raad.elkurdi.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.valtavel.raad.elkurdi.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.valtavel.raad.elkurdi.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.valtavel.raad.elkurdi.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.valtavel.raad.elkurdi.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set;
		try
		{
			set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
		}
		catch (IOException e)
		{
			set = false;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
				? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// A file set before is entered again, so it takes its new role without a duplicate entry.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
				new String[] {file.getPath()});
		Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (sound == null)
			return false;
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return true;
	}

	/**
	 * A downloaded copy is preferred to the web.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		File downloaded = AudioCacheService.getDownloadedFile("audio_cache.dat", item.uri);
		if (downloaded != null)
			return new FileInputStream(downloaded);
		return new URL(item.uri).openStream();
	}
}
