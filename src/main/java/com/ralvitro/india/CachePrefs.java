/*
 * Returns fixed cache settings: each method answers true, so every branch a caller takes on these
 * flags is the enabled one.
 */
package com.ralvitro.india;

/**
 * The cache settings. The app has no screen for them, so they are fixed.
 */
public final class CachePrefs
{
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/**
	 * Read by the screens' sync pass: true keeps a record marked downloaded only while its file is
	 * there.
	 */
	public static boolean isDeleteAfterPlayEnabled()
	{
		return true;
	}

	/**
	 * Read by the screens' sync pass: true hands QUEUED records to the cache service again.
	 */
	public static boolean isDownloadQueuedEnabled()
	{
		return true;
	}
}
