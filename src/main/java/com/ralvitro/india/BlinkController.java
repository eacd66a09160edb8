/*
 * Runs a caller's runnable on the main thread in a self-renewing chain: each run of tick posts
 * tick again 500 ms later, so the cycle lasts until stop() removes the pending post.
 */
package com.ralvitro.india;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms from start() until stop().
 */
public class BlinkController {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkController(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Reposting after the runnable keeps the chain alive, and there is only ever one
				// pending post for stop() to remove.
				handler.postDelayed(this, 500);
			}
		};
	}

	/**
	 * Starting again while running restarts the cycle instead of adding a second one.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
