/*
 * Holds one uri's cache record: its status, whether the downloaded file is whole, where the file
 * lives and a playback position. It implements Serializable, so Java serialization can write it as
 * one object.
 */
package com.ralvitro.india;

import java.io.Serializable;

/**
 * What AudioCacheMap keeps for one uri.
 */
public class CacheItem implements Serializable
{
	public enum CacheStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	/**
	 * True while the file at filePath holds the whole download (AudioCacheMap.isCached).
	 */
	public boolean pinned;
	/**
	 * Empty, not null, until a file is known.
	 */
	String filePath = "";
	/**
	 * The playback position set through AudioCacheService.setItemProgress.
	 */
	int progress;

	/**
	 * A new record: NONE, not downloaded, no file.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
