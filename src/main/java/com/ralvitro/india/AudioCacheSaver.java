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
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		enterForeground(this);
		String filename = intent.getStringExtra("com.ralvitro.india.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if(map == null)
			result = "ERROR";
		else if(cancelled)
			result = "CANCELLED";
		else {
			try {
				map.write(this, filename);
			} catch(Exception e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.ralvitro.india.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
