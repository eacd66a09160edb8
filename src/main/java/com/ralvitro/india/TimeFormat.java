/*
 * Formats millisecond durations as minutes and seconds for display.
 */
package com.ralvitro.india;

import java.util.Locale;

public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Milliseconds as "m:ss", for example 83000 gives "1:23".
	 */
	public static String format(int millis) {
		// Division truncates, so 83999 ms also gives 1:23. Minutes do not wrap into hours: 3600000
		// gives 60:00.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
