/*
 * Opens each screen and reads its laid-out row titles, while a loopback HTTP server on port 8765
 * serves the remote playlist that the screen's manager expands and saves to its files directory. A
 * second open, after the server stops, must rebuild the same rows from that saved file.
 * Audio299391's manager is also driven directly with EXPAND, SAVE and LOAD intents, and each
 * answer is caught by a local receiver into heard. Further tests check the launcher entries, the
 * Glide module named in the manifest and how DetachingRecyclerView releases its adapter. setUp
 * runs Host.install and fixes the shadow media info before any screen opens.
 */
package com.ralvitro.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen opens with its playlist's rows; Glide takes its module from the manifest; the
 * screens' list view lets go of its adapter when detached.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Prefix of the manager's extra keys; each key is built by appending a name.
	 */
	private static final String EXTRA = "com.ralvitro.india.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast names in arrival order, with the prefix and "broadcast." removed; send waits for
	 * this list to grow.
	 */
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() {
		Host.install();
		// Every media source reports a 180000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void audio299105ExpandsSavesThenLoadsItsPlaylist() throws IOException {
		// Two entries, one with an absolute URL and one with a bare path, "/two.ogg"; the expected
		// rows place them after the screen's two own tracks.
		serve("/audio299105.m3u", "#EXTM3U\n#EXTINF:2,Radio One\nhttp://localhost:8765/one.ogg\n#EXTINF:2,Radio Two\n/two.ogg\n");
		opensThroughItsManager(Audio299105.class, "Audio299105_playlist.json", "Morning Tune", "Evening Tune", "Radio One", "Radio Two");
	}

	@Test
	public void audio299403ExpandsSavesThenLoadsItsPlaylist() throws IOException {
		// The same kind of list in PLS form; NumberOfEntries=2 matches File1 and File2.
		serve("/audio299403.pls", "[playlist]\nFile1=http://localhost:8765/one.ogg\nTitle1=Pick One\nLength1=2\n"
				+ "File2=/two.ogg\nTitle2=Pick Two\nLength2=2\nNumberOfEntries=2\n");
		opensThroughItsManager(Audio299403.class, "Audio299403_playlist.json", "First Song", "Second Song", "Pick One", "Pick Two");
	}

	/**
	 * The first open finds no saved file, so the manager expands the link and saves the result;
	 * a second open within the day loads that file, with the server gone.
	 */
	private void opensThroughItsManager(Class<? extends Activity> screen, String fileName, String... rows) {
		File saved = new File(app.getFilesDir(), fileName);
		ActivityController<? extends Activity> first = open(screen);
		// Both must hold: the file on disk for the second open, and rows on screen for the check
		// below.
		Host.settle(() -> saved.exists() && !rows(first.get()).isEmpty());
		assertEquals(Arrays.asList(rows), rows(first.get()));
		// The first screen is torn down completely before the second opens.
		first.pause().stop().destroy();
		// With the server gone, the second open's rows can only come from the saved file.
		server.stop(0);
		Activity second = open(screen).get();
		Host.settle(() -> !rows(second).isEmpty());
		assertEquals(Arrays.asList(rows), rows(second));
	}

	@Test
	public void audio299391ShowsItsTracksAndItsManagerExpandsSavesAndLoads() {
		List<String> titles = Arrays.asList("Welcome", "Song of the Day", "Live Radio");
		// These rows come from the screen's own track arrays, with no server involved.
		assertEquals(titles, rows(open(Audio299391.class).get()));

		String prefix = "com.ralvitro.india.Audio299391.PlaylistManager.";
		listen(prefix);
		Playlist.Builder builder = new Playlist.Builder(app);
		// The id is the screen's class name, checked again after the load.
		builder.id = Audio299391.class.getName();
		// EXPAND is sent while the current playlist is one built with only an id.
		Audio299391_PlaylistManager.setCurrentPlaylist(builder.build());
		send(new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio299391_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio299391_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio299391_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio299391_track_types));
		send(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertTrue(new File(app.getFilesDir(), "saved.json").exists());
		// Clearing the current playlist means the one read afterwards can only come from
		// saved.json.
		Audio299391_PlaylistManager.setCurrentPlaylist(null);
		send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		// One answer per send, in order; an error answer would show up here instead.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
		Playlist loaded = Audio299391_PlaylistManager.getCurrentPlaylist();
		assertEquals(builder.id, loaded.id);
		assertEquals(3, loaded.getNumTracks());
		assertEquals("Live Radio", loaded.getAudioItem(2).title);
		// The third track is the live stream.
		assertTrue(loaded.getAudioItem(2).trackType.isLiveStream());
	}

	/** Each of the three screens is a launcher entry. */
	@Test
	public void launcherOpensEachScreen() {
		// Limited to this package, the query lists only its own launcher activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<String> screens = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			screens.add(info.activityInfo.name);
		}
		// The order checked is the order in which the package manager returns them.
		assertEquals(Arrays.asList(Audio299105.class.getName(), Audio299391.class.getName(), Audio299403.class.getName()), screens);
	}

	@Test
	public void glideAppliesTheModuleTheManifestNames() throws Exception {
		// Parsing reads the modules named in the manifest's metadata; exactly one,
		// GlideConfiguration, must be found.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		// Glide's own default is PREFER_RGB_565; Glide.get reads the manifest and applies the module.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		// Glide.get builds the instance and applies the module, so ARGB_8888 here shows that the
		// module's setting took effect.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		activity.setContentView(list);
		PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio299403);
		list.setAdapter(adapter);
		// Setting the list as content view attached it to a window, which the detach check needs.
		assertTrue(list.isAttachedToWindow());
		assertSame(adapter, list.getAdapter());
		((ViewGroup) list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}

	/**
	 * The controller is returned so a caller can drive the later lifecycle steps, as
	 * opensThroughItsManager does.
	 */
	private static ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
				new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
		Host.settle();
		return controller;
	}

	/** The row titles the screen shows, laid out at 480x800. */
	private static List<String> rows(Activity screen) {
		// An exact 480x800 layout creates only the rows that fit, so a longer list would be cut
		// short here.
		View window = screen.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		RecyclerView list = screen.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/** Sends an intent to the manager as the screen does, and waits for its answer. */
	private void send(Intent intent) {
		// Counted first, so the wait ends on this send's answer and not on an earlier one.
		int before = heard.size();
		// setClass aims the intent at Audio299391_PlaylistManager explicitly, whatever its action.
		app.startService(intent.setClass(app, Audio299391_PlaylistManager.class));
		Host.settle(() -> heard.size() > before);
	}

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		// NOT_LOADED and ERROR are registered too, so a failure answer is recorded as well.
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cuts the prefix plus the 10 characters of "broadcast.", e.g.
				// "...PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
				heard.add(intent.getAction().substring(prefix.length() + 10));
			}
		}, filter);
	}

	/** Serves one playlist file on the port the track arrays name. */
	private void serve(String path, String body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			// The header length is the UTF-8 byte count, which can differ from the string's
			// character count.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}
}
