/*
 * Declares only the callback that is told when a cached uri's status changes.
 */
package com.ralvitro.india;

/**
 * A cache of downloaded audio, keyed by uri.
 */
public interface AudioCache
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
