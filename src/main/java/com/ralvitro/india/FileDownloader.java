/*
 * Runs queued download requests on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each broadcast carries
 * the request intent's extras plus its own fields. CANCEL intents are caught in onStartCommand on
 * the main thread. There they are matched against the fromUri and timestamp of the current
 * request, and the cancelled flags on the service and the active ProgressListener are raised. The
 * download loop learns of the cancellation through the value reportProgress returns, and
 * onHandleIntent checks the service flag once the download ends.
 */
package com.ralvitro.india;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread, so
	 * it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Together with timestamp, this is set by onHandleIntent for the request in progress and read
	 * by onStartCommand to decide whether a CANCEL applies to it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * A new listener is made for each download; it is the object whose flag onStartCommand and
	 * onDestroy raise to stop the transfer.
	 */
	ProgressListener progressListener;

	/**
	 * A progress listener to post updates to the broadcastManager.
	 */
	private final class ProgressListener implements DownloadUtils.DownloadListener {
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * With totalBytes at 100 MB, 5% is 5 MB, which beats 0x200000 (2 MB). With a 10 MB file,
		 * 5% is 0.5 MB, so 2 MB is used. Before setTotalBytes is called, totalBytes is 0 and the
		 * threshold is 2 MB.
		 */
		@Override
		public final int getUpdateThreshold() {
			// Only update the listener if the total amount downloaded since
			// the last update is greater than the larger of 5% of the file
			// size, or 2MB.
			return Math.max((int) (totalBytes * 0.05), 0x200000);
		}

		@Override
		public final boolean reportProgress(long progress) {
			if (!cancelled) {
				broadcastProgress(fromUri, progress, totalBytes, originalIntent);
			}
			// The flag is returned whether or not progress was broadcast, so the caller sees true
			// once a cancel has landed.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or an existing file when overwrite is false. Returns
	 * null when a parameter is missing or an IOException occurs; for an IOException an ERROR
	 * broadcast is sent first.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
	                          Collection<String> unacceptableMimeTypes, boolean overwrite,
	                          Intent originalIntent) {
		// Validate parameters
		if (fromUri == null || toPath == null) {
			return null;
		}

		// See if toPath is really a path or just a directory
		File toPathFileObj = new File(toPath);
		// A directory target gets a file name guessed from the URI; if no name can be guessed, an
		// exception escapes the service call instead of a broadcast.
		if (toPathFileObj.isDirectory()) {
			String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toPathFileObj = new File(toPathFileObj, guessedFilename);
		}

		// If the target file already exists and we're not overwriting it,
		// then simply return immediately
		if ((!overwrite) && toPathFileObj.exists()) {
			return toPathFileObj;
		}

		// Get a wifi lock
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Andromo-FileDownloader");

		try {
			if (lock != null) {
				// Without reference counting, one release frees the lock however many acquires
				// happened.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException uoex) {
					// A failed acquire is only logged, and the download goes on without the lock.
					uoex.printStackTrace();
				}
			}

			// Do the download
			String toPathString = toPathFileObj.getAbsolutePath();
			broadcastDownloading(fromUri, toPathString, originalIntent);
			progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
			DownloadUtils.download(fromUri, toPathFileObj, acceptHeader, unacceptableMimeTypes,
					progressListener);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			broadcastError(fromUri, ioex.getMessage(), originalIntent);
			return null;
		} finally {
			// The finally block runs after success, after an IOException and after any runtime
			// exception, so the lock is not left held.
			if ((lock != null) && lock.isHeld()) {
				lock.release();
			}
		}

		return toPathFileObj;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.ralvitro.india.FileDownloader.broadcast.CANCELLED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			newIntent.putExtras(originalIntent);
		}
		newIntent.putExtra("com.ralvitro.india.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath,
	                                  Intent originalIntent) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.ralvitro.india.FileDownloader.broadcast.DOWNLOADING");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			newIntent.putExtras(originalIntent.getExtras());
		}
		newIntent.putExtra("com.ralvitro.india.extra.FROM_URI", fromUri);
		newIntent.putExtra("com.ralvitro.india.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void broadcastError(String fromUri, String errorMessage,
	                            Intent originalIntent) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.ralvitro.india.FileDownloader.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			newIntent.putExtras(originalIntent.getExtras());
		}
		newIntent.putExtra("com.ralvitro.india.extra.FROM_URI", fromUri);
		newIntent.putExtra("com.ralvitro.india.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes,
	                               long totalBytes, Intent originalIntent) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.ralvitro.india.FileDownloader.broadcast.PROGRESS");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			newIntent.putExtras(originalIntent.getExtras());
		}
		newIntent.putExtra("com.ralvitro.india.extra.FROM_URI", fromUri);
		newIntent.putExtra("com.ralvitro.india.extra.PROGRESS_BYTES", progressBytes);
		newIntent.putExtra("com.ralvitro.india.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(newIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raising both flags lets a download still in progress stop at its next progress report.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; here it would only be an invalid download.
		if ("com.ralvitro.india.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.ralvitro.india.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.ralvitro.india.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.ralvitro.india.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.ralvitro.india.extra.UNACCEPTABLE_MIME_TYPES");
		// If the extra is absent, overwrite defaults to true, so an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.ralvitro.india.extra.OVERWRITE", true);
		if ((fromUri == null) || (toPath == null)) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File resultFile = downloadFile(fromUri, toPath, acceptHeader,
				unacceptableMimeTypes, overwrite, intent);

		// The cancel check comes before the result check, so a cancelled download broadcasts
		// CANCELLED rather than DOWNLOADED, even if a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null result sends no DOWNLOADED broadcast; an IOException has already reported its
		// error.
		if (resultFile != null) {
			broadcastDownloaded(fromUri, resultFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null)
					&&
					action.equals("com.ralvitro.india.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.ralvitro.india.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.ralvitro.india.extra.TIMESTAMP", 0L);
				boolean timestampOk = true;
				// A cancel is skipped only when both timestamps are non-zero and the cancel is
				// older. For example, a cancel stamped 100 is ignored for a request stamped 200,
				// while a timestamp of 0 on either side turns the check off.
				if ((cancelTimestamp != 0L) && (timestamp != 0L)
						&& (cancelTimestamp < timestamp)) {
					timestampOk = false;
				}
				// A null URI cancels whatever is running. An empty URI never matches, and any
				// other URI must equal the current one.
				if ((cancelUri == null)
						||
						((cancelUri.length() > 0) && (cancelUri.equals(fromUri)) && (timestampOk))) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloaded(String fromUri, String toPath,
	                                 Intent originalIntent) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.ralvitro.india.FileDownloader.broadcast.DOWNLOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			newIntent.putExtras(originalIntent.getExtras());
		}
		newIntent.putExtra("com.ralvitro.india.extra.FROM_URI", fromUri);
		newIntent.putExtra("com.ralvitro.india.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(newIntent);
	}
}
