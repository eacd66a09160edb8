/*
 * Drives AudioService under Robolectric the way the screens do, with start intents, and checks its
 * state and the local broadcasts it sends. ShadowMediaPlayer gives every source a length of 60000
 * ms and no preparation delay, so idling the main looper for LENGTH plays a track to its end. Each
 * broadcast is kept in heard, and the helpers read back the latest value of an extra from that
 * list.
 */
package com.ralvitro.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService's rules, driven by the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final int LENGTH = 60000;
	private static final String URL = "http://localhost:8765/";
	private static final String EXTRA = "com.ralvitro.india.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> heard = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		Host.install();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		service = Host.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		// The filter names each action the service broadcasts plus the DEFAULT category; a
		// broadcast whose action or category the filter lacks is not recorded.
		for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.ralvitro.india.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/** Two asset tracks of screen 105's folder, then URL tracks u2 ... */
	private Playlist list(String id, int size) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			// Tracks 0 and 1 are asset names and the rest are URL tracks, URL plus u2, u3 and so
			// on; the titles run T0, T1 and onward.
			files[i] = i == 0 ? "morning_tune.ogg" : i == 1 ? "evening_tune.ogg" : URL + "u" + i;
			titles[i] = "T" + i;
			types[i] = i < 2 ? "file" : "url";
		}
		Playlist.Builder builder = new Playlist.Builder(id, id).addTracks(files, titles, new String[size], types);
		builder.folder = "Audio299105/playlist_781506_714223_299105";
		return builder.build();
	}

	private void send(String action, int index) {
		app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
		// Host.settle lets the service handle the start intent before the test reads its state.
		Host.settle();
	}

	private void play(Playlist playlist, int index) {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), index);
	}

	private void idle(int millis) {
		// Advances the main looper's clock, running the track completions and position updates
		// that fall due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String last(String action, String extra) {
		String value = null;
		for (Intent intent : heard) {
			// Later broadcasts overwrite earlier ones, so the value is the latest; it is null when
			// none matched.
			if (intent.getAction().endsWith(action)) {
				value = intent.getStringExtra(EXTRA + extra);
			}
		}
		return value;
	}

	/** The host's clock may run on a few ms while the looper settles. */
	private void about(int expected) {
		int actual = service.getCurrentPosition();
		// Accepts any value from expected up to expected + 499, so for 1000 any reading from 1000
		// to 1499 passes.
		assertTrue(actual + " for " + expected, actual >= expected && actual < expected + 500);
	}

	private int position() {
		int value = -1;
		for (Intent intent : heard) {
			if (intent.getAction().endsWith("POSITION_CHANGED")) {
				// -1 means no POSITION_CHANGED was heard; -2 means one was heard without a
				// SEEK_POSITION extra.
				value = intent.getIntExtra(EXTRA + "SEEK_POSITION", -2);
			}
		}
		return value;
	}

	@Test
	public void movesOnAtTheEndOfATrackAsTheRepeatAndShuffleModesSay() {
		Playlist playlist = list("a", 3);
		play(playlist, 0);
		assertTrue(service.isPlaying());
		assertEquals("T0", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		// Each LENGTH of idling ends one track, so after three the list of three is done with
		// repeat off.
		idle(LENGTH);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("T1", service.getTitle());
		idle(LENGTH);
		assertEquals("T2", service.getTitle());
		assertTrue(service.isPlaying());
		idle(LENGTH);
		assertTrue("repeat off stops after the last track", service.isStopped());
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// One second into the second pass of track 1 under ONE_TRACK: still T1, at about 1000 ms.
		idle(LENGTH + 1000);
		assertEquals("T1", service.getTitle());
		assertTrue(service.isPlaying());
		about(1000);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// From the last track, ALL_TRACKS wraps round to track 0.
		idle(LENGTH);
		assertEquals("T0", service.getTitle());
		assertTrue(service.isPlaying());

		// Under shuffle the service follows the list's shuffled order, then round again.
		Playlist shuffled = list("s", 6);
		shuffled.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		shuffled.setCurrentIndex(3);
		shuffled.shuffle();
		List<Integer> order = new ArrayList<>();
		// Stepping the list by hand records the shuffled order starting at index 3. order.get(i %
		// 6) then expects the sixth track end to bring back that first entry.
		for (int i = 0; i < 6; i++) {
			order.add(shuffled.getCurrentIndex());
			shuffled.moveToNext(Playlist.AdvanceReason.MANUAL);
		}
		play(shuffled, 3);
		for (int i = 1; i <= 6; i++) {
			idle(LENGTH);
			assertEquals(order.get(i % 6).intValue(), shuffled.getCurrentIndex());
		}
		assertTrue(service.isPlaying());
	}

	@Test
	public void anUnplayableSourceStopsAndSaysSo() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		// The URL track u3 fails one millisecond into playback, and u2 fails when its source is
		// set.
		broken.scheduleErrorAtOffset(1, 1, -1004);
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(URL + "u3"))
				? broken : new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "u2"), new IOException("no such file"));
		Playlist playlist = list("a", 4);
		// With the folder set to one that does not exist, asset track 0 cannot be opened either.
		playlist.folder = "nowhere";
		for (int index : new int[]{0, 2, 3}) {
			heard.clear();
			play(playlist, index);
			idle(LENGTH);
			assertTrue(service.isStopped());
			assertEquals("Unable to play T" + index, last("ERROR", "ERROR_MESSAGE"));
			// A failure stops the service on the failing track rather than moving on to the next.
			assertEquals(index, playlist.getCurrentIndex());
		}
	}

	@Test
	public void seekingMovesThePreparedTrackOnly() {
		// A seek made with nothing loaded sends no position.
		service.seekTo(5000);
		Playlist playlist = list("a", 3);
		play(playlist, 0);
		// Starting a track sends no POSITION_CHANGED of its own.
		assertEquals(-1, position());
		service.seekTo(30000);
		idle(0);
		about(30000);
		assertEquals(30000, position());
		// The remaining 30000 ms end the track, and T1 starts from 0.
		idle(LENGTH - 30000);
		assertEquals("T1", service.getTitle());
		about(0);

		send(service.getPauseAction(), 0);
		service.seekTo(10000);
		idle(5000);
		assertTrue(service.isPaused());
		// While paused the position stays exactly at the seek target, although five seconds pass.
		assertEquals(10000, service.getCurrentPosition());

		send(service.getStopAction(), 0);
		heard.clear();
		service.seekTo(20000);
		idle(0);
		assertEquals(-1, position());
		// While stopped a seek is dropped, and the position reads -1.
		assertEquals(-1, service.getCurrentPosition());

		// startPosition makes the next PLAY start 20000 ms into track 2.
		service.startPosition = 20000;
		send(service.getPlayAction(), 2);
		about(20000);
	}

	@Test
	public void playNamingAListTheServiceDoesNotHoldLoadsItAndPlaysFromTheIndex() throws IOException {
		Playlist saved = list("com.ralvitro.india.Audio299391", 3);
		// The list exists only in a file, so the service can get it only by firing the load
		// intent.
		new Playlist.PlaylistLoader(saved).save(app, "Audio299391_playlist.json");
		Playlist held = list("other", 2);
		play(held, 0);
		Intent load = Audio299391_PlaylistManager.createLoadIntent(app, "Audio299391_playlist.json");
		// The PLAY names a list id the service does not hold and carries a PendingIntent to the
		// manager's load service. The service plays index 2 once that list has loaded.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", saved.id)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		// Loading runs through another service, so the test waits until the loaded list is current
		// and playing.
		Host.settle(() -> saved.id.equals(service.getPlaylist().id) && service.isPlaying());
		assertEquals("T2", service.getTitle());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		// The list the service held before is left Stopped.
		assertEquals(AudioService.PlayerState.Stopped, held.playerState);

		// A PLAY that names the list it holds plays at once.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", saved.id));
		Host.settle();
		assertEquals("T0", service.getTitle());
	}
}
