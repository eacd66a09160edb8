/*
 * Runs readTags on the background thread for the first uri passed to execute, with no asset, so
 * the remote uri is the source.
 */
package com.ralvitro.india;

import android.os.Bundle;

/**
 * Reads the tags of a remote audio file: execute(uri).
 */
final class MetadataFetchTask extends MetadataTask<String> {

	MetadataFetchTask(MetadataHandler handler) {
		super(handler);
	}

	@Override
	protected Bundle doInBackground(String... uris) {
		return readTags(uris[0], null);
	}
}
