/*
 * Runs the download cache end to end under Robolectric. An HttpServer on a free local port serves
 * audio bodies whose size, content type and status depend on the path. The services are driven by
 * start intents or by opening screens, and each local broadcast is recorded in seen so tests can
 * wait on it with Host.settle. Static state outlives a test, so setUp clears every registered
 * cache map and tearDown unregisters the receiver and destroys the services. The last tests call
 * DownloadUtils and AudioCacheMap directly.
 */
package com.ralvitro.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache's jobs, started by intents to AudioCacheService / FileDownloader or
 * by opening a screen, with audio served from a server of the test; then DownloadUtils' rules and
 * AudioCacheMap's merge.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	private static final String EXTRA = "com.ralvitro.india.extra.";
	/**
	 * Every cache file a test touches; setUp forgets each one's registered map so no test sees
	 * another's records.
	 */
	private static final String[] FILES = {"audio_cache.dat", "Audio299391_cache.dat", "Audio299105_cache.dat", "other.dat"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts requests per path. Server threads write it, hence the concurrent map; a second
	 * download answered from the cache leaves the count at 1.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	/**
	 * Holds the /slow response halfway until a test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/** Local broadcasts seen, as "ACTION extra" lines (the STATUS, FILE, FROM_URI or FILENAME extra). */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Screens opened by open(), taken down in tearDown.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * volatile because a server thread writes it and the test thread reads it.
	 */
	private volatile String acceptHeader;
	/**
	 * Text of the download notification at the latest PROGRESS broadcast.
	 */
	private CharSequence progressText;
	private HttpServer server;
	private ExecutorService pool;
	private AudioCacheService cache;
	private BroadcastReceiver receiver;

	@Before
	public void setUp() throws IOException {
		Host.install();
		for (String name : FILES) {
			AudioCacheService.putCacheMap(name, null);
		}
		cache = Host.service(AudioCacheService.class);
		pool = Executors.newCachedThreadPool();
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			// /big is 3 << 20 = 3145728 bytes, /slow is 6 << 20 = 6291456 bytes and anything else
			// is 300000 bytes. Each size divides by 12 exactly, so twelve chunks give the
			// announced length.
			int size = path.startsWith("/big") ? 3 << 20 : path.startsWith("/slow") ? 6 << 20 : 300000;
			// /page paths claim text/html, the type the downloads refuse.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/ogg");
			// A /missing path answers 404 with -1, meaning no body, and the loop below writes
			// nothing for it.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : size);
			try (OutputStream out = exchange.getResponseBody()) {
				byte[] chunk = new byte[size / 12];
				for (int i = 0; i < 12 && !path.startsWith("/missing"); i++) {
					// The slow file waits after half its body until the test lets it go on.
					if (path.startsWith("/slow") && i == 6) {
						out.flush();
						release.await(10, TimeUnit.SECONDS);
					}
					out.write(chunk);
				}
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String extra = null;
				// Takes the first of these extras that is present, so a broadcast carrying both
				// STATUS and FROM_URI is recorded with its STATUS.
				for (String key : new String[]{"STATUS", "FILE", "FROM_URI", "FILENAME"}) {
					extra = extra != null ? extra : intent.getStringExtra(EXTRA + key);
				}
				// Keeps the action's last segment, so ...AudioCache.broadcast.DOWNLOADED with
				// FROM_URI u becomes "DOWNLOADED u".
				seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + extra);
				if (action.endsWith("PROGRESS")) {
					// Reads the download notification as it stands when progress is reported.
					Notification n = shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
					progressText = n.extras.getCharSequence(Notification.EXTRA_TEXT);
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.ralvitro.india.FileDownloader.broadcast.PROGRESS");
		for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "CANCELLED"}) {
			filter.addAction("com.ralvitro.india.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Released first, so a /slow handler waiting on the latch returns before the server stops.
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
		for (ActivityController<?> screen : screens) {
			// Each opened screen is taken through pause, stop and destroy.
			screen.pause().stop().destroy();
		}
		// The broadcast manager outlives the test: its receivers must stop listening.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Uses the field because savedMapLoadsTheSameInANewService may have replaced the service
		// instance; the others come from Host.service.
		cache.onDestroy();
		Host.service(FileDownloader.class).onDestroy();
		Host.service(AudioCacheLoader.class).onDestroy();
		Host.service(AudioCacheSaver.class).onDestroy();
		Host.service(AudioCacheUpdater.class).onDestroy();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action, String uri) {
		return new Intent("com.ralvitro.india.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri);
	}

	/** Asks the cache service to download uri and waits for the named broadcast about it. */
	private void download(String uri, String until) {
		app.startService(cacheIntent("DOWNLOAD", uri));
		// Waits for the broadcast recorded as until followed by the uri, such as "DOWNLOADED" plus
		// the uri.
		Host.settle(() -> seen.contains(until + " " + uri));
	}

	@Test
	public void downloadFetchesIntoTheCacheSavesTheMapAndAutoplays() throws Exception {
		cache.selectFile("audio_cache.dat");
		String uri = url("/big.ogg");
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// With AUTOPLAY and a PendingIntent, the finished download fires the intent; the test.PLAY
		// check below confirms it.
		app.startService(cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		// Waiting for SAVED rather than DOWNLOADED makes sure the map file has been written before
		// it is read back.
		Host.settle(() -> seen.contains("SAVED audio_cache.dat"));
		File file = new File(cache.getFilePath(uri));
		assertEquals(cache.audioCache.getDirectory(), file.getParent());
		// The whole body of /big arrived.
		assertEquals(3 << 20, file.length());
		assertEquals("audio/*", acceptHeader);
		assertTrue(seen.containsAll(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + uri)));
		assertTrue(seen.indexOf("STATUS_CHANGE QUEUED") < seen.indexOf("STATUS_CHANGE DOWNLOADING"));
		assertTrue(seen.indexOf("STATUS_CHANGE DOWNLOADING") < seen.indexOf("STATUS_CHANGE DOWNLOADED"));
		// The notification's text names the file being fetched.
		assertEquals(file.getName(), String.valueOf(progressText));
		// The service left the foreground once its work was done.
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
		AudioCacheMap saved = AudioCacheMap.read(app, "audio_cache.dat");
		assertTrue(saved.isCached(uri));
		assertEquals(file.getPath(), saved.getFilePath(uri));
	}

	@Test
	public void downloadOfACachedTrackFetchesNothing() {
		String uri = url("/small.ogg");
		download(uri, "DOWNLOADED");
		download(uri, "ALREADY_IN_CACHE");
		Host.settle();
		// Only one request reached the server; the second DOWNLOAD was answered from the cache
		// with ALREADY_IN_CACHE.
		assertEquals(1, (int) hits.get("/small.ogg"));
		assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
		assertTrue(new File(cache.getFilePath(uri)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void failedDownloadIsAnErrorAndLeavesNoFile() {
		for (String path : new String[]{"/missing.ogg", "/page.ogg"}) {
			String uri = url(path);
			app.startService(cacheIntent("DOWNLOAD", uri));
			// Waits for the ERROR status, then settles again so any cleanup of the partial file
			// has run before the checks.
			Host.settle(() -> cache.getItem(uri).status == CacheItem.CacheStatus.ERROR);
			Host.settle();
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertFalse(cache.isCached(uri));
		}
		// The error broadcasts carry the cause: the 404 status for /missing and the refused type
		// for /page.
		assertTrue(seen.stream().anyMatch(s -> s.startsWith("ERROR") && s.contains("404")));
		assertTrue(seen.stream().anyMatch(s -> s.startsWith("ERROR") && s.contains("text/html")));
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		String uri = url("/slow.ogg");
		// Returns once bytes are flowing; the server then holds the rest of /slow until release.
		download(uri, "PROGRESS");
		File file = new File(cache.getFilePath(uri));
		Intent cancel = new Intent("com.ralvitro.india.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", uri);
		// A cancel older than the running request is not for it.
		app.startService(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1L));
		Host.settle();
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem(uri).status);
		// A cancel stamped now is newer than the request, so it stops the download.
		app.startService(cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		Host.settle(() -> cache.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
		// Lets the server finish its response so the download's thread can end and remove the
		// partial file.
		release.countDown();
		Host.settle(() -> !file.exists());
		Host.settle();
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
		// A cancelled download never reports DOWNLOADED.
		assertFalse(seen.contains("DOWNLOADED " + uri));
		// A cancel with no extras at all is for whatever runs.
		app.startService(new Intent(cancel.getAction(), null, app, FileDownloader.class));
		// Nothing runs now, and the cancel without extras is handled without error.
		Host.settle();
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String uri = url("/small.ogg");
		download(uri, "DOWNLOADED");
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		app.startService(cacheIntent("DELETE", uri));
		Host.settle(() -> seen.contains("DELETED " + uri));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// Deleting removes the file and the cached flag; the record's status reads READY.
		assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
	}

	@Test
	public void savedMapLoadsTheSameInANewService() {
		cache.selectFile("audio_cache.dat");
		Host.settle();
		// Records set without any download: a paused one with progress 42000 and a queued one.
		cache.setItemStatus("http://localhost:8765/a.ogg", CacheItem.CacheStatus.PAUSED);
		cache.setItemProgress("http://localhost:8765/a.ogg", 42000);
		cache.setItemStatus("http://localhost:8765/b.ogg", CacheItem.CacheStatus.QUEUED);
		app.startService(new Intent("com.ralvitro.india.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		Host.settle(() -> seen.contains("SAVED audio_cache.dat"));
		// A new process: no registered maps, new services.
		cache.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		Host.install();
		cache = Host.service(AudioCacheService.class);
		app.startService(new Intent("com.ralvitro.india.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
		// LOAD_CACHE runs in another service, so the test waits until the map is registered before
		// selecting it.
		Host.settle(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
		cache.selectFile("audio_cache.dat");
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItem("http://localhost:8765/a.ogg").status);
		assertEquals(42000, cache.getItem("http://localhost:8765/a.ogg").progress);
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem("http://localhost:8765/b.ogg").status);
	}

	@Test
	public void screenMergesItsCacheFile() throws Exception {
		writeMap("audio_cache.dat", "http://localhost:8765/track.ogg");
		writeMap("Audio299391_cache.dat", "http://localhost:8765/old.ogg");
		open(Audio299391.class);
		File own = app.getFileStreamPath("Audio299391_cache.dat");
		// Opening the screen merges its own cache file into the shared map and deletes that file;
		// the shared map keeps its own record as well.
		Host.settle(() -> cache.isTracked("http://localhost:8765/old.ogg") && !own.exists());
		assertTrue(cache.isTracked("http://localhost:8765/track.ogg"));
		// Opened again: the merged file is not tried again.
		writeMap("Audio299391_cache.dat", "http://localhost:8765/new.ogg");
		open(Audio299391.class);
		Host.settle();
		assertFalse(cache.isTracked("http://localhost:8765/new.ogg"));
		assertTrue(own.exists());
		// The other screen merges its own file too.
		writeMap("Audio299105_cache.dat", "http://localhost:8765/older.ogg");
		open(Audio299105.class);
		Host.settle(() -> cache.isTracked("http://localhost:8765/older.ogg") && !app.getFileStreamPath("Audio299105_cache.dat").exists());
	}

	/** On a cold start each screen's sync pass runs once the cache has loaded its records. */
	@Test
	public void screensResetDownloadsWhoseFileIsGoneOnAColdStart() throws Exception {
		File kept = new File(app.getFilesDir(), "kept.ogg");
		assertTrue(kept.createNewFile());
		// Per screen, a track whose file is there and one whose file is gone.
		String[][] tracks = {{"morning_tune.ogg", "evening_tune.ogg"}, {"welcome.ogg", "http://localhost:8765/track.ogg"}};
		AudioCacheMap shared = new AudioCacheMap(null);
		for (String[] pair : tracks) {
			shared.setFilePath(pair[0], kept.getPath());
			// gone.ogg is never created, so the second track of each pair points at a missing
			// file.
			shared.setFilePath(pair[1], new File(app.getFilesDir(), "gone.ogg").getPath());
			for (String track : pair) {
				shared.setDownloaded(track, true);
				shared.setStatus(track, CacheItem.CacheStatus.DOWNLOADED);
			}
		}
		shared.write(app, "audio_cache.dat");
		open(Audio299105.class);
		open(Audio299391.class);
		// Both tracks whose file is missing must stay tracked but lose their cached flag.
		Host.settle(() -> cache.isTracked(tracks[0][1]) && !cache.isCached(tracks[0][1])
				&& cache.isTracked(tracks[1][1]) && !cache.isCached(tracks[1][1]));
		Host.settle();
		// The tracks whose file exists stay cached, and the sync pass leaves their file on disk.
		assertTrue(cache.isCached(tracks[0][0]) && cache.isCached(tracks[1][0]) && kept.exists());
	}

	private void open(Class<? extends Activity> screen) {
		// setup() runs the screen through create, start, resume and visible.
		screens.add(Robolectric.buildActivity(screen, new Intent(app, screen)).setup());
	}

	private void writeMap(String name, String uri) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		// A CANCELLED record makes the uri tracked without making it cached.
		map.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
		map.write(app, name);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		writeMap("other.dat", "http://localhost:8765/kept.ogg");
		String uri = url("/small.ogg");
		File target = new File(app.getFilesDir(), "small.ogg");
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// FileDownloader is started directly, with its own target path and cache file name,
		// without going through AudioCacheService.
		app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TO_PATH", target.getPath()).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		Host.settle(() -> seen.contains("DOWNLOADED " + uri));
		AudioCacheMap other = AudioCacheMap.read(app, "other.dat");
		assertTrue(other.isCached(uri));
		assertEquals(target.getPath(), other.getFilePath(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(uri));
		// The record already in other.dat survives the write of the new one.
		assertTrue(other.isTracked("http://localhost:8765/kept.ogg"));
		// The cache service does not track the uri.
		assertFalse(cache.isTracked(uri));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
	}

	/** A listener that reports each step and cancels at the given one (0: never). */
	private static final class Steps implements DownloadUtils.DownloadListener {
		/**
		 * Bytes reported at each step, in order.
		 */
		final List<Long> steps = new ArrayList<>();
		final int cancelAt;
		/**
		 * The length the download announced, set through setTotalBytes.
		 */
		long total;

		Steps(int cancelAt) {
			this.cancelAt = cancelAt;
		}

		@Override
		public int getUpdateThreshold() {
			return 50000;
		}

		@Override
		public boolean reportProgress(long progress) {
			steps.add(progress);
			// Returning true cancels: with cancelAt 2 the second report stops the download. With 0
			// it never matches, since the size is at least 1 after an add.
			return steps.size() == cancelAt;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			total = totalBytes;
		}
	}

	@Test
	public void downloadUtilsReportsStepsRefusesTypesAndCancels() throws Exception {
		File file = new File(app.getFilesDir(), "t.ogg");
		Steps listener = new Steps(0);
		DownloadUtils.download(url("/t.ogg"), file, "audio/*", List.of("text/html"), listener);
		assertEquals(300000, listener.total);
		assertEquals(300000, file.length());
		// 300000 bytes in steps of at least 50000 allow at most six reports, and the test asks for
		// at least four.
		assertTrue(listener.steps.size() >= 4);
		for (int i = 0; i < listener.steps.size(); i++) {
			assertTrue(listener.steps.get(i) - (i == 0 ? 0 : listener.steps.get(i - 1)) >= 50000);
		}
		// The last report falls less than 58192 bytes short of the full length.
		assertTrue(300000 - listener.steps.get(listener.steps.size() - 1) < 50000 + 8192);
		// A cancel stops at that step and takes the partial file away.
		Steps cancelling = new Steps(2);
		// Passes null for the type and the refused list; the download must still run until the
		// cancel at step two.
		DownloadUtils.download(url("/c.ogg"), file, null, null, cancelling);
		assertEquals(2, cancelling.steps.size());
		assertFalse(file.exists());
		try {
			// /page answers 200 but claims text/html, which is in the refused list.
			DownloadUtils.download(url("/page.ogg"), file, "audio/*", List.of("text/html"), new Steps(0));
			fail("an HTML page was taken for audio");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("text/html"));
		}
		assertFalse(file.exists());
	}

	@Test
	public void mergeKeepsBothMapsRecordsAndTheOthersWhereBothHaveOne() {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setDownloaded("u1", true);
		map.setStatus("u2", CacheItem.CacheStatus.QUEUED);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("u2", CacheItem.CacheStatus.CANCELLED);
		other.setStatus("u3", CacheItem.CacheStatus.ERROR);
		// mergeFrom copies other's records into map. For u2, held by both, other's CANCELLED
		// replaces QUEUED, and other itself gains no record.
		map.mergeFrom(other);
		assertTrue(map.isCached("u1"));
		assertEquals(CacheItem.CacheStatus.CANCELLED, map.getStatus("u2"));
		assertEquals(CacheItem.CacheStatus.ERROR, map.getStatus("u3"));
		assertFalse(other.isTracked("u1"));
	}
}
