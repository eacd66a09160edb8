/*
 * Chooses one of three metadata tasks by the kind of track and keeps it in task, so cancel can
 * stop it. Task results arrive through onUpdate. The outcomes decided without a task, no info and
 * an asset that cannot be opened, are posted on a main-thread Handler instead. Posting them lets
 * load return before any callback fires, just as it does when a task runs.
 */
package com.ralvitro.india;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Fetches one track's info with the metadata tasks and hands the result, on the main thread, to
 * the screen's callbacks: a live stream's figures to the LoadCallback, a file's tags to the
 * InfoCallback, noInfo for a stream whose status page is known to be unreadable, failure when the
 * fetch fails.
 */
final class TrackInfoLoader implements MetadataHandler {

	/**
	 * Receives a live stream's figures.
	 */
	interface LoadCallback {

		/**
		 * @param stats the figures, or null when the status page was not one
		 */
		void onLoaded(ListenerStats stats);

		/**
		 * The status page of the stream at uri could not be read as one (code -1); called before
		 * onLoaded.
		 */
		void onError(String uri, int code);
	}

	/**
	 * Bound to the main looper, so posted callbacks run on the main thread whichever thread calls
	 * load.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AudioItem item;
	private final LoadCallback loadCallback;
	private final InfoCallback infoCallback;
	private final Runnable noInfo;
	private final Runnable failure;
	private AsyncTask<?, Void, Bundle> task;

	TrackInfoLoader(AudioItem item, LoadCallback loadCallback, InfoCallback infoCallback, Runnable noInfo,
			Runnable failure) {
		this.item = item;
		this.loadCallback = loadCallback;
		this.infoCallback = infoCallback;
		this.noInfo = noInfo;
		this.failure = failure;
	}

	/**
	 * Starts the fetch. An asset is read from folder (the playlist's asset folder); a live stream
	 * whose uri is lastBadHtml is not fetched again.
	 */
	void load(AssetManager assets, String folder, String lastBadHtml) {
		if (item.trackType.isLiveStream()) {
			// A stream with no uri, or one whose status page already proved unreadable, gets
			// noInfo without a request.
			if ((item.uri == null) || item.uri.equals(lastBadHtml)) {
				handler.post(noInfo);
			} else {
				task = new RemoteInfoTask(this).execute(item.uri);
			}
		} else if (item.isAsset()) {
			try {
				// Same folder join as for playback: morning_tune.ogg in folder F opens
				// F/morning_tune.ogg.
				String path = (folder != null) && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
				task = new AssetMetadataTask(this).execute(assets.openFd(path));
			} catch (IOException e) {
				handler.post(failure);
			}
		} else {
			task = new MetadataFetchTask(this).execute(item.uri);
		}
	}

	/**
	 * Stops the fetch: no callback follows.
	 */
	void cancel() {
		// Removes any posted noInfo or failure runnable that has not run yet.
		handler.removeCallbacksAndMessages(null);
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	public void onUpdate(Bundle b) {
		// RemoteInfoTask returns null when the server cannot be reached, and that ends here as
		// failure.
		if (b == null) {
			failure.run();
		} else if (item.trackType.isLiveStream()) {
			// For an invalid page the bundle holds no stats, so onError is followed by
			// onLoaded(null).
			if (b.getBoolean(MetadataTask.NEW_HTML_INVALID)) {
				loadCallback.onError(item.uri, -1);
			}
			loadCallback.onLoaded((ListenerStats) b.getSerializable(MetadataTask.NEW_LISTENER_STATS));
		} else {
			infoCallback.onInfo((AudioItem) b.getParcelable(MetadataTask.NEW_TAGS));
		}
	}
}
