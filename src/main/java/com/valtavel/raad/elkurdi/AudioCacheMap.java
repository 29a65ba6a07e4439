package com.valtavel.raad.elkurdi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one CacheItem per track URI, at most maxSize of them. When a new record
 * would pass that bound, the least recently used record that is not pinned (downloaded) is
 * dropped, and the file written for it, if any, is deleted and reported to deleteListener. The
 * files live under getDirectory(); a record keeps only its file's name. Every status change is
 * reported to statusListener. The map is used from the main thread and from background tasks, so
 * each access holds its lock.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String fileName, String path, boolean deleted);
	}

	/**
	 * Holds nothing, as its bound is 0. AudioCacheService selects it while no cache is loaded.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	DeleteListener deleteListener;
	StatusListener statusListener;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * The record for key, created when missing.
	 */
	private synchronized CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : put(key, new CacheItem());
	}

	private synchronized CacheItem put(String key, CacheItem item)
	{
		items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while (items.size() > maxSize && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> eldest = iterator.next();
			if (!eldest.getValue().downloaded)
			{
				iterator.remove();
				deleteFile(eldest.getKey(), eldest.getValue());
			}
		}
		return item;
	}

	private void deleteFile(String key, CacheItem item)
	{
		if (item.filename.length() <= 0)
			return;
		File file = new File(getDirectory(), item.filename);
		if (file.exists())
		{
			boolean deleted = file.delete();
			if (deleteListener != null)
				deleteListener.onFileDeleted(key, file.getPath(), deleted);
		}
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * True for a pinned record that names its file.
	 */
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded && item.filename.length() > 0;
	}

	public synchronized CacheItem.CacheStatus getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * The full path of the record's file, or "" when it has none.
	 */
	public synchronized String getItemPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
	}

	public String getItemFolder(String key)
	{
		String path = getItemPath(key);
		return path.length() > 0 ? new File(path).getParent() : "";
	}

	/**
	 * The folder that holds the downloaded files: the app's external music folder, or its internal
	 * one while external storage is missing.
	 */
	public String getDirectory()
	{
		Context context = NetworkChecker.context;
		File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		return (directory != null ? directory : new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getPath();
	}

	/**
	 * A path for key's file: the one the record already names, else a new name in getDirectory()
	 * taken from the URI's last segment, numbered when another record or file has it.
	 */
	public synchronized String allocatePath(String key)
	{
		String path = getItemPath(key);
		if (path.length() > 0)
			return path;
		String name = Uri.parse(key).getLastPathSegment();
		name = (name != null ? name : "").replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0)
			name = "audio";
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String directory = getDirectory();
		for (int number = 1; isTaken(directory, name); number++)
			name = base + "-" + number + extension;
		return new File(directory, name).getPath();
	}

	private boolean isTaken(String directory, String name)
	{
		for (CacheItem item : items.values())
			if (name.equals(item.filename))
				return true;
		return new File(directory, name).exists();
	}

	/**
	 * Keeps the name of the file at path; the file is expected in getDirectory().
	 */
	public synchronized void setPath(String key, String path)
	{
		item(key).filename = new File(path).getName();
	}

	public synchronized void setPinned(String key, boolean pinned)
	{
		item(key).downloaded = pinned;
	}

	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status)
	{
		setSize(key, size);
		setStatus(key, status);
	}

	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = item(key);
			changed = item.status != status;
			item.status = status;
		}
		StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, status);
	}

	/**
	 * Takes in every record of other; where both hold a key, the record of other wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		for (Map.Entry<String, CacheItem> entry : entries)
			put(entry.getKey(), entry.getValue());
	}

	/**
	 * Writes the records, least recently used first: their count, then for each its key, file
	 * name, size, pinned flag and status name.
	 */
	synchronized void write(DataOutputStream out)
			throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename);
			out.writeInt(item.size);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
		}
	}

	/**
	 * Adds the records that write stored.
	 */
	synchronized void read(DataInputStream in)
			throws IOException
	{
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = item(in.readUTF());
			item.filename = in.readUTF();
			item.size = in.readInt();
			item.downloaded = in.readBoolean();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
		}
	}
}
