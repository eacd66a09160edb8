/*
 * Holds a stream's listener counts, status, bitrate and title as final values. empty() hands out
 * one shared instance with all zeros for use before any figures are read.
 */
package com.ralvitro.india;

import java.io.Serializable;

/**
 * The figures of a live stream's status page (7.html).
 */
final class ListenerStats implements Serializable {

	/**
	 * One instance serves every caller because nothing in it can change, so callers may compare
	 * against empty() by identity.
	 */
	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/**
	 * Non-zero while the stream is online.
	 */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String title;

	/**
	 * Values are stored as given, with no range checks.
	 */
	ListenerStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The song title the stream is playing.
	 */
	String getTitle() {
		return title;
	}

	/**
	 * The one shared instance that stands for "no figures".
	 */
	static ListenerStats empty() {
		return EMPTY;
	}
}
