/*
 * Runs the service side of an audio download cache, in which one AudioCacheMap is the current
 * cache, chosen by file name. A static name-to-map table lets the saver be started with only a
 * file name, and lets the loader handlers look up loaded maps by name. Requests arrive through
 * onStartCommand or the public methods and start FileDownloader, AudioCacheLoader, AudioCacheSaver
 * or AudioCacheUpdater; their results come back as local broadcasts to four inner receivers, which
 * update the map, the pending-download set and the counter, then rebroadcast AudioCache events. A
 * status change stamps lastChangeTime and a finished save stamps lastSaveTime, so isChanged
 * decides whether saveCurrent writes anything. onCreate must run before the rest, as it creates
 * the broadcast and notification managers the other methods use.
 */
package com.ralvitro.india;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Static table from cache file name to map, created on the first put; an entry outlives this
	 * service instance, and the LOADED handlers read loaded maps from it by name.
	 */
	private static Map<String, AudioCacheMap> cacheMap = null;
	/**
	 * Registers value under key, or removes the entry when value is null; a null or empty key is
	 * ignored, so putCacheMap("", m) stores nothing.
	 */
	public static void putCacheMap(String key, AudioCacheMap value)
	{
		if(key == null || key.length() == 0) return;
		if(cacheMap == null)
			cacheMap = new ConcurrentHashMap<>();
		if(cacheMap != null)
		{
			if(value != null)
				cacheMap.put(key,value);
			else
				cacheMap.remove(key);
		}
	}

	/**
	 * Returns null for an empty key, or when nothing was ever stored.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		if(key == null || key.length() == 0 || cacheMap == null)
			return null;
		else
			return cacheMap.get(key);
	}
	/**
	 * Name of the file the current map belongs to; it is empty until a file is selected, and while
	 * it is empty saveCurrent and startSaver do nothing.
	 */
	private String currentFileName = "";
	/**
	 * A file waiting to load once the running save ends; each saver outcome starts the loader for
	 * it, and startLoader clears it when it loads the same name.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight; startSaver refuses a second save of that name until a saver
	 * broadcast for it resets this to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the plain load in flight; startLoader skips a repeat of that name, and the loader
	 * receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR for this name.
	 */
	private String loadingFileName;
	/**
	 * Wall-clock stamps compared by isChanged: a change at 1000 after a save at 900 makes the map
	 * count as changed, while both at 0 count as unchanged.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads counted by download(); each finish, cancel or error for a counted uri decrements
	 * it, and it is clamped at zero. Reaching zero saves the map and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in progress, created lazily and set back to null when emptied, so a
	 * null set means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private StatusListener listener;
	/**
	 * Reports deletions done by the map, either as DELETED or as an ERROR broadcast carrying the
	 * localised unable-to-delete message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean deleted)
        {
            if(deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
	/**
	 * The map in use; onCreate attaches statusListener to it, and setCurrentFile and the merge
	 * handler swap in the map for the selected file.
	 */
	AudioCacheMap audioCache = new AudioCacheMap(deleteListener);
	/**
	 * Every status change in the current map lands here: it stamps lastChangeTime so the next
	 * saveCurrent writes the map, rebroadcasts the change, then forwards it to listener if one is
	 * set.
	 */
	private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(listener != null)
                listener.onStatusChanged(key, status);
        }
    };
	LocalBroadcastManager broadcastManager;

	/**
	 * Writes the current map only if a status changed since the last completed save; saveFile
	 * saves without that check.
	 */
	private void saveCurrent()
	{
		if(isChanged()) {
			startSaver(currentFileName, audioCache);
		}
	}

	/**
	 * Sets a flag in the private "AudioCacheService" preferences that loadAndMerge reads before
	 * asking the loader for this file; no code here clears it, so a marked name stays skipped.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Publishes dict in the static table under fileName, because the saver intent carries only the
	 * name, then starts the saver as a foreground service. A save already running for the same
	 * name makes this a no-op.
	 */
	private void startSaver(String fileName, AudioCacheMap dict)
	{
		if(fileName == null || fileName.length() == 0 || dict == null || fileName.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(fileName, dict);
		intent.putExtra("com.ralvitro.india.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}


	/**
	 * Tells local listeners that the item under key moved to status, sending the enum name as
	 * text.
	 */
	void broadcastStatusChange(String key, CacheItem.CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.STATUS", status.name());
		intent.putExtra("com.ralvitro.india.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes filename current. With no map in the table for it, the previous map is replaced
	 * without merging: an empty map is registered and the loader started, and the LOADED handler
	 * later calls back here with merge set. With a map present, the listeners move to it and, when
	 * merge is set and it is a different object, the old map's entries are merged in first.
	 */
	private void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap dict = getCacheMap(filename);
		if(dict == null) {
			audioCache = new AudioCacheMap(deleteListener);
			audioCache.statusListener = statusListener;
			// Registering now means a second setCurrentFile for the same name finds this map
			// instead of starting another load.
			putCacheMap(filename, audioCache);
			startLoader(filename);
		} else {
			dict.deleteListener = deleteListener;
			dict.statusListener = statusListener;
			if(merge && audioCache != null && dict != audioCache)
				dict.mergeFrom(audioCache);
			audioCache = dict;
		}
		currentFileName = filename;
	}

	private boolean isChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so PROGRESS updates and startForeground share one notification on the
	 * audio_cache channel; setOnlyAlertOnce keeps repeated updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveFile(String fileName)
	{
		startSaver(fileName, audioCache);
	}

	/**
	 * A set, so repeated DOWNLOADING broadcasts for one uri add it only once.
	 */
	private void addPendingDownload(String uri)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Handles AudioCacheLoader results. Plain loads only matter for the current file, while merge
	 * loads (MERGE_AND_DELETE) fold another file's entries into the current map and then remove
	 * that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ralvitro.india.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean mergeAudioCache = intent.getBooleanExtra("com.ralvitro.india.extra.MERGE_AND_DELETE", false);
					// The loaded map for filename absorbs the current map's entries and becomes
					// the current map, stored under currentFileName. The loaded file is then
					// deleted, marked not found and dropped from the table, so loadAndMerge will
					// not ask for it again.
					if(mergeAudioCache) {
						boolean updated = false;
						if(filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							AudioCacheMap dict = getCacheMap(filename);
							if (dict != null) {
								dict.deleteListener = deleteListener;
								dict.statusListener = statusListener;
								// Comparing the maps first keeps a map from being merged into
								// itself.
								if (dict != audioCache && audioCache != null)
									dict.mergeFrom(audioCache);
								audioCache = dict;
								// When no file is current yet, the name is empty and putCacheMap
								// stores nothing.
								putCacheMap(currentFileName, audioCache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists()) {
									FileDeleteTask dt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean deleted) {
											// result is not used
										}
									});
									// The delete runs in the background and its result is ignored;
									// the not-found mark below is set whether or not it succeeds.
									dt.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && cacheMap != null)
									cacheMap.remove(filename);
								updated = true;
							}
						}
						if(updated) {
							// Stamping a change makes isChanged true, so the next saveCurrent
							// writes the merged map under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename != null && filename.equals(currentFileName))
					{
						// setCurrentFile takes the table's map for filename; if that is no longer
						// the placeholder made at selection, the placeholder's entries, recorded
						// while loading, are merged into it.
						setCurrentFile(filename, true);
						if(filename.equals(pendingFileName))
							pendingFileName = "";
						// A load counts as a change, so a later saveCurrent writes the merged
						// result.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if("com.ralvitro.india.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
				// Only the load this service tracks is reported; merge loads never set
				// loadingFileName.
				if(filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if("com.ralvitro.india.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
				boolean mergeAudioCache = intent.getBooleanExtra("com.ralvitro.india.extra.MERGE_AND_DELETE", false);
				// A missing merge source is marked so that loadAndMerge skips it from now on;
				// nothing is broadcast.
				if(mergeAudioCache) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if("com.ralvitro.india.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
				boolean mergeAudioCache = intent.getBooleanExtra("com.ralvitro.india.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if(!mergeAudioCache) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the name in savingFileName and ignores other names. Each
	 * outcome clears the guard and starts any load that was waiting behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ralvitro.india.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
					// isChanged stays true and the map is saved again later.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.ralvitro.india.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.ralvitro.india.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results. Only a uri still pending here moves the counter; any
	 * other uri is just rebroadcast as downloaded.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ralvitro.india.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.KEY");
				if(uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra("com.ralvitro.india.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ralvitro.india.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.ralvitro.india.extra.AUTOPLAY_INTENT");
						// A cancelled PendingIntent is ignored, and the download is still
						// reported.
						try { if(pendingIntent != null) pendingIntent.send(); } catch(PendingIntent.CanceledException ce) { }
					}
					if(isPendingDownload(uri))
					{
						if(pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						activeDownloads--;
						// The last counted download to end saves the map once and removes the
						// notification. Example: two downloads leave the counter at 2; the first
						// SAVED takes it to 1, and the second takes it to 0 and triggers the save.
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(uri, path);
					}
				}
			}
			else if("com.ralvitro.india.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.KEY");
				if(uri != null && uri.length() > 0 && isPendingDownload(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
			else if("com.ralvitro.india.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.KEY");
				if(uri != null && uri.length() > 0 && isPendingDownload(uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast belongs here when it names the current cache
	 * file or its uri is tracked in the current map; DOWNLOADED for another file is also forwarded
	 * to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ralvitro.india.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast names the current cache file, which is the name download()
			// and cancelDownload() put into their requests.
			boolean fileMatches = (filename != null && filename.equals(currentFileName));
			if("com.ralvitro.india.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (fileMatches || audioCache.isTracked(uri)))
				{
					String path = intent.getStringExtra("com.ralvitro.india.extra.TO_PATH");
					audioCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
					// A uri pending here is treated as counted when it ends, even if download()
					// did not count it; the clamp at zero keeps the counter from going negative.
					addPendingDownload(uri);
					broadcastDownloading(uri, path);
				}
			}
			if("com.ralvitro.india.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					if(fileMatches||audioCache.isTracked(uri)) {
						String path = intent.getStringExtra("com.ralvitro.india.extra.TO_PATH");
						audioCache.setDownloaded(uri, true);
						audioCache.setStatus(uri,CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.ralvitro.india.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.ralvitro.india.extra.AUTOPLAY_INTENT");
							try {
								if (pendingIntent != null) pendingIntent.send();
							} catch (PendingIntent.CanceledException ce) {
							}
						}
						// Decided before the uri leaves the pending set below, because after
						// removal isPendingDownload would return false.
						boolean counted = (fileMatches || isPendingDownload(uri));
						// Once the uri is removed, a later updater SAVED for it takes the
						// non-counting branch.
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						if (counted) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// Also runs when the map above was updated because the uri is tracked here, so
					// the other cache file records the download too.
					if(!fileMatches) {
						// the download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.ralvitro.india.extra.TO_PATH");
						// A download is forwarded only with a file name, uri and path all
						// non-empty; otherwise the other file is not updated.
						if (filename != null && filename.length() > 0
								&& uri != null && uri.length() > 0
								&& path != null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.ralvitro.india.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All original extras travel along, including AUTOPLAY and its
							// PendingIntent; the puts after it set the file name, KEY and PATH.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.ralvitro.india.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.ralvitro.india.extra.KEY", uri);
							updaterIntent.putExtra("com.ralvitro.india.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.ralvitro.india.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (fileMatches || audioCache.isTracked(uri)))
				{
					long progress = intent.getLongExtra("com.ralvitro.india.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.ralvitro.india.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.ralvitro.india.extra.TO_PATH");
					// Only the last path segment is shown: TO_PATH "/cache/audio/a1.mp3" shows
					// "a1.mp3", and a path with no slash is split on its last backslash.
					String name = "";
					if(path != null) {
						name = path;
						int slash = path.lastIndexOf('/');
						if (slash < 0) slash = path.lastIndexOf('\\');
						if (slash >= 0) {
							name = path.substring(slash + 1);
						}
					}
					// Byte counts are cast to int, so counts above 2147483647 wrap; when both
					// extras are absent they default to 0, and setProgress(0, 0, false) shows no
					// bar.
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int)total, (int)progress, false)
							.build();
					// Uses the same id as startForeground in download(), so this updates the
					// foreground notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.ralvitro.india.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (fileMatches || audioCache.isTracked(uri)))
				{
					audioCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
					// The counter only moves for this file's downloads or for pending uris; a
					// tracked uri from another file only gets its status.
					if(fileMatches || isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.ralvitro.india.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (fileMatches || audioCache.isTracked(uri)))
				{
					audioCache.setStatus(uri, CacheItem.CacheStatus.ERROR);
					String error = intent.getStringExtra("com.ralvitro.india.extra.ERROR_MESSAGE");
					if(error != null && error.length() > 0) {
						// The downloader's message goes in the FILE extra, where broadcastError
						// sends an empty string; broadcastErrorMessage uses ERROR_MESSAGE instead.
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.ralvitro.india.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.ralvitro.india.extra.FILE", error);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();
					if(fileMatches || isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The broadcast helpers below send local broadcasts in the DEFAULT category, so only receivers
	 * registered through LocalBroadcastManager in this process see them.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error: FILE is empty, so listeners cannot tell which file failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String err)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.ERROR_MESSAGE", err);
		intent.putExtra("com.ralvitro.india.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts a plain load. A repeat for the name already loading is skipped, and a pending wait
	 * for the same name counts as served.
	 */
	final void startLoader(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralvitro.india.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if(filename.equals(pendingFileName))
				pendingFileName = "";

		}
	}

	/**
	 * Switches the current cache to filename, which must not be null. With no file current yet, it
	 * merges the current map into filename's map if the table holds one. Otherwise the current map
	 * is published and saved under its old name, and the new file's map is used or loaded without
	 * merging.
	 */
	public final void selectFile(String filename)
	{
		if(filename.length() > 0) {
			// if we already have something loaded - and it's a different file name
			if(audioCache != null)
			{
				if(filename.equals(currentFileName)) // already loaded
					return;
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					setCurrentFile(filename, true);
					return;
				}
				putCacheMap(currentFileName, audioCache);
				saveFile(currentFileName);
			}
			setCurrentFile(filename, false);
		}
	}

	final void broadcastDownloading(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FROM_URI", uri);
		intent.putExtra("com.ralvitro.india.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FROM_URI", uri);
		intent.putExtra("com.ralvitro.india.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FROM_URI", uri);
		intent.putExtra("com.ralvitro.india.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * False for a null uri or when nothing is pending.
	 */
	final boolean isPendingDownload(String uri)
	{
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id matches the builder's "audio_cache". Channels exist only from Android O,
		// and low importance with no lights, vibration or badge keeps download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Swaps out the shared EMPTY map so that the listener below is attached to a map owned by
		// this service.
		if(audioCache == null || audioCache == AudioCacheMap.EMPTY)
			audioCache = new AudioCacheMap(deleteListener);
		audioCache.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvitro.india.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ralvitro.india.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ralvitro.india.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ralvitro.india.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvitro.india.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvitro.india.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ralvitro.india.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvitro.india.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Reset at registration so a stale name cannot block the next save; the same is
				// done for loadingFileName below.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvitro.india.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ralvitro.india.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ralvitro.india.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvitro.india.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvitro.india.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ralvitro.india.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvitro.india.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first, so the save started by saveCurrent below does not report back to
		// this instance. saveCurrent must run before audioCache is cleared, since startSaver
		// ignores a null map.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if(audioCache != null) {
			audioCache.statusListener = null;
			audioCache.deleteListener = null;
		}
		audioCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The action must be non-null. START and SET_ITEM do nothing beyond starting the service,
		// and SAVE_CACHE and LOAD_CACHE fall back to the current file name when FILENAME is
		// missing.
		String action = intent.getAction();
		if(action.equals("com.ralvitro.india.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if(action.equals("com.ralvitro.india.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
			if(filename == null || filename.length() == 0)
				filename = currentFileName;
			if(filename != null && filename.length() > 0)
			{
				// With ONLY_IF_CHANGED the save is skipped unless a status changed since the last
				// completed save.
				boolean onlyIfChanged = intent.getBooleanExtra("com.ralvitro.india.extra.ONLY_IF_CHANGED", false);
				if(!onlyIfChanged || isChanged())
					saveFile(filename);
			}
		}
		else if(action.equals("com.ralvitro.india.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if(action.equals("com.ralvitro.india.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
			if(filename == null || filename.length() == 0)
				filename = currentFileName;
			if(filename != null && filename.length() > 0)
				startLoader(filename);
		}
		else if(action.equals("com.ralvitro.india.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ralvitro.india.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ralvitro.india.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.ralvitro.india.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, pendingIntent);
		}
		else if(action.equals("com.ralvitro.india.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// if killed, do not restart
		return START_NOT_STICKY;
	}

	public final void setItemDownloaded(String key, boolean downloaded)
	{
		if(audioCache != null)
			audioCache.setDownloaded(key, downloaded);
	}

	/**
	 * Asks the loader to merge another cache file into the current map and then delete it, unless
	 * that file was marked not found or is the current file. loadingFileName is not set, so this
	 * load bypasses the plain-load guards; filename must not be null.
	 */
	public final void loadAndMerge(String filename)
	{
		if(filename.length() > 0) {
			boolean notfound = false;
			if(filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (settings != null)
					notfound = settings.getBoolean("notfound_" + filename, false);
			}
			if(!notfound && !filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ralvitro.india.extra.FILENAME", filename);
				intent.putExtra("com.ralvitro.india.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	public final void setItemProgress(String key, int progress)
	{
		if(audioCache != null)
			audioCache.setProgress(key, progress);
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if(audioCache != null)
			audioCache.setStatus(key, status);
	}

	public final boolean downloadFile(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * Returns true when the uri is already pending, is already cached on disk, or a new download
	 * starts. Returns false when there is no map, the uri is empty, or CachePrefs has caching
	 * disabled.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		// Returns before any counting, so repeated requests for a pending uri do not raise
		// activeDownloads.
		if(isPendingDownload(uri))
			return true;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		if(audioCache != null) {
			if(uri != null && uri.length() > 0) {
				// A cached entry whose file has vanished falls through and is downloaded again.
				if(!overwrite && audioCache.isCached(uri))
				{
					// do not redownload if it is already cached
					String path = audioCache.getFilePath(uri);
					File f = new File(path);
					if(f.exists()) {
						audioCache.setStatus(uri, CacheItem.CacheStatus.READY);
						broadcastAlreadyInCache(uri, path);
						return true;
					}
				}
				if (CachePrefs.isCacheEnabled()) {
					audioCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
					File dir = new File(audioCache.getDirectory());
					dir.mkdirs();
					// The path is stored in the map before the request is built, and TO_PATH reads
					// it back from the map.
					String path = audioCache.createFilePath(uri);
					audioCache.setFilePath(uri, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.ralvitro.india.extra.FROM_URI", uri);
					intent.putExtra("com.ralvitro.india.extra.TO_PATH", audioCache.getFilePath(uri));
					intent.putExtra("com.ralvitro.india.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.ralvitro.india.extra.AUTOPLAY", autoplay);
					// Tags the request with the current file so FileDownloaderReceiver can match
					// the results, even after another file is selected.
					intent.putExtra("com.ralvitro.india.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.ralvitro.india.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null) {
						intent.putExtra("com.ralvitro.india.extra.AUTOPLAY_INTENT", pendingIntent);
					}
					intent.putExtra("com.ralvitro.india.extra.OVERWRITE", overwrite);
					ArrayList<String> list = new ArrayList<>();
					list.add("text/html");
					intent.putStringArrayListExtra("com.ralvitro.india.extra.UNACCEPTABLE_MIME_TYPES", list);
					// Only a download that starts is counted and holds the service in the
					// foreground; uris already pending returned above without counting.
					activeDownloads++;
					// Each counted start reposts the same notification id; the service only leaves
					// the foreground when the counter returns to zero.
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					addPendingDownload(uri);
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isCached(String uri)
	{
		if(audioCache != null)
			return  audioCache.isCached(uri);
		else
			return false;
	}

	public final boolean isTracked(String uri)
	{
		if(audioCache != null)
			return  audioCache.isTracked(uri);
		else
			return false;
	}

	public final CacheItem getItem(String uri)
	{
		if(audioCache != null)
			return  audioCache.getItem(uri);
		else
			return CacheItem.empty();
	}

	public final String getFilePath(String uri)
	{
		if(audioCache != null)
			return  audioCache.getFilePath(uri);
		else
			return "";
	}

	/**
	 * Returns true whenever the uri is cached and caching is enabled, even before the background
	 * delete ends or when no path is stored, and false otherwise. true means the request was
	 * accepted, not that a file was removed.
	 */
	public final boolean deleteCachedFile(String uri)
	{
		if(audioCache != null && uri != null && uri.length() > 0 && CachePrefs.isCacheEnabled() && audioCache.isCached(uri))
		{
			final String path = audioCache.getFilePath(uri);
			if(path != null && path.length() > 0) {
				File f = new File(path);
				if(f.exists()) {
					// The map is held here, as onDestroy may clear the field before the delete ends.
					final AudioCacheMap map = audioCache;
					FileDeleteTask dt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean deleted) {
							if (deleted) {
								map.setDownloaded(uri,false);
								map.setStatus(uri, CacheItem.CacheStatus.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					dt.execute(path);
					return true;
				} else {
					// A cached entry whose file is gone is simply reset to not downloaded and
					// READY.
					audioCache.setDownloaded(uri,false);
					audioCache.setStatus(uri, CacheItem.CacheStatus.READY);
					return true;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The counter and the pending set only change
	 * once the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri)
	{
		if(audioCache != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.CacheStatus status = audioCache.getStatus(uri);
				if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
				{
					Intent intent = new Intent("com.ralvitro.india.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.ralvitro.india.extra.FROM_URI", uri);
					intent.putExtra("com.ralvitro.india.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.ralvitro.india.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Sent instead of starting a download when download() finds the cached file still on disk.
	 */
	protected final void broadcastAlreadyInCache(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.india.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.india.extra.FROM_URI", uri);
		intent.putExtra("com.ralvitro.india.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

}
