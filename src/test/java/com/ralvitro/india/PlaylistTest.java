/*
 * Checks Playlist and the three per-screen playlist managers directly, without screens. Navigation
 * is driven on Playlist objects built from the Audio299391 resource arrays, and saving goes
 * through PlaylistLoader. Loading, expanding and cancelling are explicit service starts that
 * Host.settle delivers to the managers. Each manager answers with local broadcasts, which listen
 * records into heard as the action's last part plus any status. The expansion tests serve lists
 * from a JDK HttpServer on the loopback address, kept in server and link, and tearDown stops it.
 */
package com.ralvitro.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist rules: navigation with repeat and shuffle, saving and loading within the age
 * limit, expanding links from a local server, and cancelling an expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Every extra name is this prefix plus a key, for all three managers alike.
	 */
	private static final String EXTRA = "com.ralvitro.india.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by listen's receiver. Tests wait on its size through Host.settle
	 * and clear it between rounds.
	 */
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;
	private String link;

	@Before
	public void setUp() {
		Host.install();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void navigationFollowsRepeatAndShuffle() {
		Playlist list = new Playlist.Builder(app).addTracksFromResources(app, R.array.Audio299391_track_files,
				R.array.Audio299391_track_titles, R.array.Audio299391_track_descriptions, R.array.Audio299391_track_types).build();
		// With no current track, the first manual next selects index 0. With repeat off, an
		// automatic next from the last track fails and leaves the index at 2.
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL) && list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertFalse(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		// ONE_TRACK keeps the index on an automatic advance, but a manual next from the last track
		// still fails.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		// ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToPrevious());
		assertEquals(2, list.getCurrentIndex());
		// With repeat off, previous from the first track fails and keeps the index.
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		assertFalse(list.moveToPrevious());
		assertEquals(0, list.getCurrentIndex());

		// Shuffled, play starts from the current track and reaches each other track once.
		Playlist unshuffled = new Playlist.Builder(app).addTracksFromResources(app, R.array.Audio299391_track_files,
				R.array.Audio299391_track_titles, R.array.Audio299391_track_descriptions, R.array.Audio299391_track_types).build();
		// Moving around does not change order, so the list still matches a freshly built one until
		// it is shuffled.
		assertTrue(list.hasSameOrder(unshuffled));
		// Shuffled from index 1, that track counts as played. The next two advances reach the
		// other two without repeats and a third fails. With ALL_TRACKS the order then wraps back
		// to index 1.
		list.setCurrentIndex(1);
		list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		list.shuffle();
		assertFalse(list.hasSameOrder(unshuffled));
		Set<Integer> played = new HashSet<>(Arrays.asList(1));
		for (int i = 0; i < 2; i++) {
			assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertFalse(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
	}

	/** Instrumented, the app reads the clock that idleFor moves. */
	@Test
	@Config(instrumentedPackages = "com.ralvitro.india")
	public void savedListLoadsWithinTheAgeLimit() throws Exception {
		Playlist.Builder builder = new Playlist.Builder("list", "List");
		builder.folder = "Folder";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = builder.addTracks(new String[]{"a.ogg", "http://127.0.0.1:8765/live"}, new String[]{"A", "Live"},
				new String[]{"First", "Second"}, new String[]{"file", "stream"}).build();
		// readHeader runs before readPlaylist. The round trip must keep id, title, folder, repeat
		// mode and each track's title, uri and type.
		new Playlist.PlaylistLoader(saved).save(app, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readHeader(app, "list.json");
		Playlist read = loader.readPlaylist(app);
		assertEquals(Arrays.asList("list", "List", "Folder", Playlist.RepeatMode.ALL_TRACKS), Arrays.asList(read.id, read.title, read.folder, read.repeatMode));
		assertEquals(tracks(saved), tracks(read));

		// Each manager loads a file a day old under a one-day limit, not under one a millisecond
		// shorter; a limit of 0 takes any age, and a missing file is NOT_FOUND.
		for (String screen : new String[]{"Audio299105", "Audio299391", "Audio299403"}) {
			// The file is saved again for each manager, so every manager reads a copy written at
			// the same point.
			new Playlist.PlaylistLoader(saved).save(app, "list.json");
			Class<?> manager = Class.forName("com.ralvitro.india." + screen + "_PlaylistManager");
			String prefix = "com.ralvitro.india." + screen + ".PlaylistManager.";
			heard.clear();
			listen(prefix);
			// One day of clock after the save makes the file's age exactly 86400000 ms. That age
			// passes a limit of that size and fails one a millisecond shorter.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
			// Each wait ends once one more broadcast arrives, so heard lines up with these cases
			// in order.
			for (Object[] load : new Object[][]{{"list.json", 86400000L}, {"list.json", 86399999L}, {"list.json", 0L}, {"none.json", 0L}}) {
				int before = heard.size();
				app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
						.putExtra(EXTRA + "FILENAME", (String) load[0]).putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) load[1]));
				Host.settle(() -> heard.size() > before);
			}
			assertEquals(screen, Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
					"PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
		}
	}

	@Test
	public void expansionTurnsLinksIntoTheirTracks() throws IOException {
		// Port 0 lets the system pick a free port, and link then holds the real one.
		start(0);
		// The m3u gives titled entries, one relative path resolved against the list's address, one
		// entry with length -1, and an untitled entry.
		serve("/list.m3u", "#EXTM3U\r\n#EXTINF:5,Song A\r\nsongs/a.ogg\r\n#EXTINF:-1,Live\r\n" + link + "live\r\nplain.ogg\r\n");
		// The pls lists File2 before File1 and gives a root-relative File1 with length -1; entries
		// come out in numbered order.
		serve("/list.pls", "[playlist]\nNumberOfEntries=2\nFile2=" + link + "b.ogg\nLength1=-1\nTitle1=Radio\nFile1=/radio\nLength2=30\n");
		serve("/empty.m3u", "#EXTM3U\n");
		Playlist list = new Playlist.Builder("x", "X").addTracks(
				new String[]{"intro.ogg", link + "list.m3u", link + "list.pls", link + "missing.m3u", link + "empty.m3u"},
				new String[]{"Intro", "M3U", "PLS", "Missing", "Empty"}, new String[]{"", "", "", "", ""},
				new String[]{"file", "playlist", "playlist", "playlist", "playlist"}).build();
		// A file track stays as it is and each list is replaced in place by its entries. A length
		// of -1 gives STREAM, and an untitled entry takes the list's title. A missing or empty
		// list stays one URL track under its own title.
		assertEquals(Arrays.asList("Intro intro.ogg FILE", "Song A " + link + "songs/a.ogg URL", "Live " + link + "live STREAM",
				"M3U " + link + "plain.ogg URL", "Radio " + link + "radio STREAM", "PLS " + link + "b.ogg URL",
				"Missing " + link + "missing.m3u URL", "Empty " + link + "empty.m3u URL"), tracks(list));
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		// asked signals that the request reached the server, and answer holds the reply back until
		// cancel has been sent.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		start(8765);
		server.createContext("/audio299105.m3u", exchange -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reply(exchange, "#EXTM3U\n" + link + "a.ogg\n");
		});
		String prefix = "com.ralvitro.india.Audio299105.PlaylistManager.";
		listen(prefix);
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = Audio299105.class.getName();
		Playlist source = builder.build();
		// The manager starts from a known list so the test can check that cancel leaves it in
		// place.
		Audio299105_PlaylistManager.setLoadedPlaylist(source);
		app.startService(new Intent(prefix + "action.EXPAND", null, app, Audio299105_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio299105_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio299105_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio299105_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio299105_track_types)
				.putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// The steps run in order: wait until expansion is blocked in the request, deliver cancel,
		// then release the reply.
		Host.settle(() -> asked.getCount() == 0);
		app.startService(new Intent(prefix + "action.CANCEL", null, app, Audio299105_PlaylistManager.class));
		Host.settle();
		answer.countDown();
		Host.settle(() -> !heard.isEmpty());
		Host.settle();
		// The only broadcast is the cancel error. Nothing is saved even though
		// SAVE_AFTER_EXPANDING was set.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
		assertSame(source, Audio299105_PlaylistManager.getLoadedPlaylist());
		assertFalse(new File(app.getFilesDir(), "list.json").exists());
	}

	/** A player that holds a track of a screen's list plays on from the list its manager expands. */
	@Test
	public void managersHandTheExpandedListToThePlayer() throws Exception {
		// Each manager has its own setter and getter names, passed here as they stand.
		handsOnTheExpandedList("Audio299105", Audio299105_PlaylistManager::setLoadedPlaylist, Audio299105_PlaylistManager::getLoadedPlaylist);
		handsOnTheExpandedList("Audio299391", Audio299391_PlaylistManager::setCurrentPlaylist, Audio299391_PlaylistManager::getCurrentPlaylist);
		handsOnTheExpandedList("Audio299403", Audio299403_PlaylistManager::setLastPlaylist, Audio299403_PlaylistManager::getLastPlaylist);
	}

	private void handsOnTheExpandedList(String screen, Consumer<Playlist> setList, Supplier<Playlist> list) throws Exception {
		String prefix = "com.ralvitro.india." + screen + ".PlaylistManager.";
		Intent expand = new Intent(prefix + "action.EXPAND", null, app, Class.forName("com.ralvitro.india." + screen + "_PlaylistManager"));
		int[] arrays = new int[4];
		String[] names = {"files", "titles", "descriptions", "types"};
		String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		for (int i = 0; i < 4; i++) {
			// Ids are found by name from the screen name, so each screen needs these four arrays.
			// The same ids feed both the EXPAND intent and the raw list.
			arrays[i] = app.getResources().getIdentifier(screen + "_track_" + names[i], "array", app.getPackageName());
			expand.putExtra(EXTRA + extras[i] + "_RES_ID", arrays[i]);
		}
		Playlist.Builder builder = new Playlist.Builder(app).addTracksFromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]);
		builder.id = screen;
		Playlist raw = builder.build();
		// The raw list becomes both the manager's list and the player's, and playback starts from
		// it before expansion begins.
		setList.accept(raw);
		AudioService player = Host.service(AudioService.class);
		player.setPlaylist(raw);
		app.startService(new Intent("com.ralvitro.india.audio.action.PLAY", null, app, AudioService.class));
		Host.settle(() -> player.getCurrentTrack() != null);
		heard.clear();
		listen(prefix);
		app.startService(expand);
		Host.settle(() -> heard.contains("PLAYLIST_EXPANDED"));
		// After expansion, manager and player must hold the very same new list, not the raw one.
		assertSame(screen, list.get(), player.getPlaylist());
		assertNotSame(raw, list.get());
	}

	private static List<String> tracks(Playlist list) {
		List<String> tracks = new ArrayList<>();
		// Each track becomes its title, uri and type joined by spaces, so lists compare by value.
		for (int i = 0; i < list.getNumTracks(); i++) {
			AudioItem item = list.getAudioItem(i);
			tracks.add(item.title + " " + item.uri + " " + item.trackType);
		}
		return tracks;
	}

	/** Records each broadcast of a manager, with the status it gives. */
	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// The default category is added so broadcasts carrying it still match, since a filter
		// without a category rejects any intent that has one.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers on the manager instance Host.install recreated for this test. Receivers are
		// never unregistered here.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Cutting the prefix and the ten characters of "broadcast." leaves the name.
				// Example: a stale load is heard as "PLAYLIST_NOT_LOADED STALE".
				heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private void start(int port) throws IOException {
		// Listens on the loopback address only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.start();
		link = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void serve(String path, String body) {
		server.createContext(path, exchange -> reply(exchange, body));
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
		// The content length is the UTF-8 byte count, not the string length, and closing the body
		// ends the exchange.
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
