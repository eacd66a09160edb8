/*
 * Shares result delivery among the metadata tasks: a subclass builds a Bundle in doInBackground,
 * and onPostExecute forwards it, possibly null, to the handler on the main thread. readTags is the
 * shared helper that reads artist, album and year through MediaMetadataRetriever, either from an
 * asset descriptor or from a remote uri. It always releases the retriever.
 */
package com.ralvitro.india;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the fetch tasks: hands the Bundle a task made (null when the fetch failed) to its
 * MetadataHandler on the main thread. A cancelled task hands on nothing.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Bundle> {

	/**
	 * A ListenerStats: the live stream's figures.
	 */
	public static final String NEW_LISTENER_STATS = "NEW_LISTENER_STATS";
	/**
	 * True when the stream's status page could not be read as one.
	 */
	public static final String NEW_HTML_INVALID = "NEW_HTML_INVALID";
	/**
	 * An AudioItem holding the file's artist, album and year tags.
	 */
	public static final String NEW_TAGS = "NEW_TAGS";

	private final MetadataHandler handler;

	MetadataTask(MetadataHandler handler) {
		this.handler = handler;
	}

	@Override
	protected void onPostExecute(Bundle b) {
		handler.onUpdate(b);
	}

	/**
	 * Reads the tags of an asset (afd) or else of a remote file (uri) under NEW_TAGS; null when
	 * the file cannot be read. Closes afd.
	 */
	static Bundle readTags(String uri, AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (afd != null) {
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				// The empty header map sends the request with no extra headers.
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			// The four nulls leave title, uri, description and type unset; only the three tags
			// below are filled in, each null where the file lacks it.
			AudioItem tags = new AudioItem(null, null, null, null);
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			Bundle b = new Bundle();
			b.putParcelable(NEW_TAGS, tags);
			return b;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs on every path, including the null return; afd is closed here as well, so
				// the caller must not use it afterwards.
				retriever.release();
				if (afd != null) {
					afd.close();
				}
			} catch (IOException e) {
				// nothing is left to free
			}
		}
	}
}
