/*
 * Handles one request at a time on the IntentService worker thread. The loaded map is registered
 * under its file name so that the other cache services can find it.
 */
package com.ralvitro.india;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by FILENAME, registers its map with AudioCacheService.putCacheMap and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped meanwhile) or ERROR, with
 * the request's extras (FILENAME, MERGE_AND_DELETE) handed back.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set by onDestroy and read by the worker thread, which is why it is volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = AudioCacheMap.read(this, filename);
			// A map read after the service was stopped is dropped rather than registered.
			if(cancelled)
				result = "CANCELLED";
			else
				AudioCacheService.putCacheMap(filename, map);
		} catch(FileNotFoundException e) {
			// A missing file gets its own result, separate from read and class errors.
			result = "FILE_NOT_FOUND";
		} catch(Exception e) {
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, "com.ralvitro.india.AudioCacheLoader.broadcast." + result, intent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
