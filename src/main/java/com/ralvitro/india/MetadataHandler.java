package com.ralvitro.india;

import android.os.Bundle;

/**
 * Receives the result of a MetadataTask on the main thread.
 */
interface MetadataHandler {

	/**
	 * @param b the values under the MetadataTask keys, or null when the fetch failed
	 */
	void onUpdate(Bundle b);
}
