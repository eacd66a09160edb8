/*
 * Gives static access to player settings; the player type is fixed and the context is never read.
 */
package com.ralvitro.india;

import android.content.Context;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * STREAM is the only player the app has.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
