/*
 * Hands out request codes from one process-wide counter. The first call returns 1, and the
 * increment is atomic across threads.
 */
package com.ralvitro.india;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents; each call gives a new one, so no two intents share a code.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
