/*
 * Holds per-uri download records in a ConcurrentHashMap and stores the whole object in an
 * app-private file with java serialization. The two listeners are transient, so a map read from
 * disk has none until they are set again. Setters create a record on first use, while getters
 * return a fresh empty record for an unknown uri without adding it. Marking a uri as not
 * downloaded also deletes its file and reports the outcome.
 */
package com.ralvitro.india;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, keyed by uri. The file is a private file of the app holding the
 * map in java serialization; the listeners are not part of it.
 */
public class AudioCacheMap implements Serializable
{
	public interface DeleteListener
	{
		void onDelete(String uri, String path, boolean deleted);
	}

	/**
	 * A shared instance with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public transient DeleteListener deleteListener;
	public transient AudioCache.StatusListener statusListener;
	/**
	 * A concurrent map, so the putIfAbsent in item() adds at most one record per uri even when
	 * several threads call it.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
	{
		// try-with-resources closes the stream even when readObject fails. A missing file shows up
		// as the FileNotFoundException from openFileInput, which the loader and updater handle
		// separately.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			return (AudioCacheMap) in.readObject();
		}
	}

	void write(Context context, String filename) throws IOException
	{
		// MODE_PRIVATE replaces the file's whole content on every write.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(this);
		}
	}

	/**
	 * The record of uri, created when there is none.
	 */
	private CacheItem item(String uri)
	{
		// putIfAbsent followed by get, so an existing record is never replaced.
		items.putIfAbsent(uri, CacheItem.empty());
		return items.get(uri);
	}

	public boolean isTracked(String uri)
	{
		return items.containsKey(uri);
	}

	/**
	 * True when uri's file is downloaded (CacheItem.pinned).
	 */
	public boolean isCached(String uri)
	{
		return getItem(uri).pinned;
	}

	/**
	 * An empty record, not kept, when uri is not tracked.
	 */
	public CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}

	public void setStatus(String uri, CacheItem.CacheStatus status)
	{
		item(uri).status = status;
		if(statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	/**
	 * Marking uri not downloaded deletes its file when it is still there, and tells deleteListener.
	 */
	public void setDownloaded(String uri, boolean downloaded)
	{
		CacheItem item = item(uri);
		item.pinned = downloaded;
		File file = new File(item.filePath);
		// Marking a uri downloaded never deletes anything, and a file that is already gone is
		// neither deleted nor reported.
		if(!downloaded && file.exists()) {
			// deleted is false when File.delete fails; the listener is told in either case.
			boolean deleted = file.delete();
			if(deleteListener != null)
				deleteListener.onDelete(uri, item.filePath, deleted);
		}
	}

	public void setFilePath(String uri, String path)
	{
		item(uri).filePath = path;
	}

	/**
	 * "" when uri is not tracked.
	 */
	public String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}

	/**
	 * The app's folder for cached audio, the same as Context.getExternalFilesDir(null) +
	 * "/audio_cache" (the map has no Context to ask).
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName() + "/files/audio_cache").getPath();
	}

	/**
	 * A path in getDirectory() named from uri: its hash, so that two uris never share a file,
	 * and its file name.
	 */
	public String createFilePath(String uri)
	{
		// Example: a uri ending in song.mp3 whose hashCode is 255 gives ff_song.mp3 in the cache
		// folder. The hex hash keeps apart uris that end in the same file name.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	public void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	/**
	 * The other map's records join this one's; for a uri in both, the other's record is kept.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// putAll overwrites existing keys, and the other map's CacheItem objects are then shared
		// by both maps, not copied.
		items.putAll(other.items);
	}
}
