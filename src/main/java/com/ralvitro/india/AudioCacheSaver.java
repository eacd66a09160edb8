/*
 * Persists a registered cache map on an IntentService worker, putting the service in the
 * foreground first. It also holds two helpers the other cache services share: the foreground
 * notification and the reply broadcast that carries the request's extras. Requests are handled one
 * at a time in arrival order.
 */
package com.ralvitro.india;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file and broadcasts
 * SAVED, CANCELLED (the service was stopped meanwhile) or ERROR, with FILENAME handed back.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Set by onDestroy and read by the worker thread, which is why it is volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The cache service starts this service and AudioCacheUpdater with startForegroundService, so
	 * they must enter the foreground; they share its channel and notification id.
	 */
	static void enterForeground(Service service)
	{
		// Uses the audio_cache channel; on Android 8 and later that channel must already exist for
		// the notification to be posted.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	/**
	 * Broadcasts the result of a request with the request's extras handed back.
	 */
	static void reply(Service service, String action, Intent request)
	{
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so listeners can match each reply to what they asked
		// for.
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		enterForeground(this);
		String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		// No map registered under that name counts as an error, and nothing is written.
		if(map == null)
			result = "ERROR";
		else if(cancelled)
			result = "CANCELLED";
		else {
			try {
				// The write replaces the file with the map's current records.
				map.write(this, filename);
			} catch(Exception e) {
				result = "ERROR";
			}
		}
		AudioCacheSaver.reply(this, "com.ralvitro.india.AudioCacheSaver.broadcast." + result, intent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
