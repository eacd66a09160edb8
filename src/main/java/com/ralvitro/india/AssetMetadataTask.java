/*
 * A MetadataTask whose background work reads the tags of an asset from the first descriptor passed
 * to execute; any further descriptors are ignored.
 */
package com.ralvitro.india;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

/**
 * Reads the tags of an asset audio file: execute(assetFileDescriptor), which it closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	AssetMetadataTask(MetadataHandler handler) {
		super(handler);
	}

	@Override
	protected Bundle doInBackground(AssetFileDescriptor... afds) {
		return readTags(null, afds[0]);
	}
}
