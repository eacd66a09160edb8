/*
 * Records a finished download. It updates the registered map for the cache file when there is one,
 * so the in-memory view changes too; otherwise it works on a map read from the file, or on a new
 * empty map. The result is then written back. Any other action returns after entering the
 * foreground, with no broadcast.
 */
package com.ralvitro.india;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file's records) and saves that file, then broadcasts
 * SAVED, CANCELLED (the service was stopped meanwhile) or ERROR, with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT) handed back.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheSaver.enterForeground(this);
		if(!"com.ralvitro.india.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.ralvitro.india.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ralvitro.india.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch(FileNotFoundException e) {
					// With no file yet, work starts from an empty map, and the write below creates
					// the file.
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, intent.getStringExtra("com.ralvitro.india.extra.PATH"));
			map.setDownloaded(key, true);
			// A registered map's status listener, if set, is told right away, even if the write
			// below later fails.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// When cancelled here, a registered map keeps the change in memory, but nothing is
			// written.
			if(cancelled)
				result = "CANCELLED";
			else
				map.write(this, filename);
		} catch(Exception e) {
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, "com.ralvitro.india.AudioCacheUpdater.broadcast." + result, intent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
