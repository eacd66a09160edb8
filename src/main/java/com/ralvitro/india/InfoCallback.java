package com.ralvitro.india;

/**
 * Receives a file's tags from TrackInfoLoader.
 */
interface InfoCallback {

	/**
	 * @param tags an AudioItem holding the file's artist, album and year tags (null where the
	 *             file has none)
	 */
	void onInfo(AudioItem tags);
}
