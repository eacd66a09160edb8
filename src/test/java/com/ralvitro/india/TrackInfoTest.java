package com.ralvitro.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info on the three screens, each started from a row's context menu as a user
 * does. A local server plays the radio: its status page, and the playlist links of Audio299105
 * and Audio299403, which expand to a live stream (row 2) and a remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final Class<?>[] SCREENS = {Audio299105.class, Audio299391.class, Audio299403.class};
	/**
	 * The live-stream entry, which the playlists served below list first, sits at adapter position
	 * 2 on every screen.
	 */
	private static final int STREAM_ROW = 2;
	/**
	 * Expected dialog texts join their lines with the platform separator, so comparisons hold on
	 * any OS.
	 */
	private static final String NL = System.lineSeparator();

	private HttpServer server;
	/**
	 * Seven comma-separated fields in the order parse reads them: current, status, peak, max,
	 * unique, bitrate, song title.
	 */
	private volatile String statusPage = "12,1,40,100,9,128,Morning Show";
	/** While set, the server drops each connection unanswered. */
	private volatile boolean down;
	/**
	 * A count of zero lets await return at once; Job 5 swaps in a count of one to hold the
	 * status-page reply open.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Counted when a status-page request arrives, before the gate, while pagesSent counts only
	 * after the body is written; Job 5 waits on each in turn.
	 */
	private final AtomicInteger pageRequests = new AtomicInteger();
	private final AtomicInteger pagesSent = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		Host.install();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			// Closing without sending headers makes every fetch fail, which Job 4 relies on for
			// both the page and the playlist.
			if (down) {
				exchange.close();
				return;
			}
			String path = exchange.getRequestURI().getPath();
			String body = null;
			if (path.equals("/7.html")) {
				pageRequests.incrementAndGet();
				try {
					// The timeout keeps a gate that is never released from blocking the handler
					// thread for more than ten seconds.
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				body = "<html><body>" + statusPage + "</body></html>";
			} else if (path.equals("/audio299105.m3u")) {
				body = "#EXTM3U\n#EXTINF:-1,Live Radio\nhttp://localhost:8765/stream\n#EXTINF:2,Song\nhttp://localhost:8765/track.ogg\n";
			} else if (path.equals("/audio299403.pls")) {
				body = "[playlist]\nFile1=http://localhost:8765/stream\nTitle1=Live Radio\nLength1=-1\n"
						+ "File2=http://localhost:8765/track.ogg\nTitle2=Song\nLength2=2\nNumberOfEntries=2\n";
			}
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends a 404 with no body; the empty array makes the write below a
			// no-op.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
			if (path.equals("/7.html")) {
				pagesSent.incrementAndGet();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting on a one-count gate, so it finishes before the server
		// stops.
		gate.countDown();
		server.stop(0);
	}

	/** Job 1: a live stream's song title and figures, online and offline. */
	@Test
	public void liveStreamShowsSongTitleAndFigures() {
		for (int i = 0; i < SCREENS.length; i++) {
			// Even indexes give status 1 and odd ones 0, so screens 0 and 2 show online and screen
			// 1 offline.
			statusPage = "12," + (i % 2 == 0 ? 1 : 0) + ",40,100,9,128,Morning Show";
			Activity screen = open(SCREENS[i]).get();
			Dialog info = trackInfo(screen, STREAM_ROW);
			// The playlist's entry title, a blank line, then the song title read from the status
			// page.
			assertEquals("Live Radio" + NL + NL + "Morning Show", text(info, R.id.title_text));
			assertEquals((i % 2 == 0 ? "Stream is online" : "Stream is offline") + NL + "Listeners: 12 (9 unique)" + NL
					+ "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		}
	}

	/** Job 2: a status page that is not one shows no figures, and is not fetched again. */
	@Test
	public void unreadableStatusPageIsNotFetchedAgain() {
		// Not seven comma fields, so parse yields null and the figures section stays hidden.
		statusPage = "Not Found";
		for (Class<?> screenClass : SCREENS) {
			// Reset per screen, so each screen must fetch the page exactly once over its two
			// openings.
			pageRequests.set(0);
			Activity screen = open(screenClass).get();
			for (int i = 0; i < 2; i++) {
				Dialog info = trackInfo(screen, STREAM_ROW);
				assertEquals("Live Radio", text(info, R.id.title_text));
				assertEquals(null, text(info, R.id.shoutcast_text));
				close(screen, info);
			}
			assertEquals(1, pageRequests.get());
		}
	}

	/** Job 3: an asset and a remote file show the file's tags on every screen. */
	@Test
	public void filesShowTheirInfo() throws Exception {
		// Maps an asset's file descriptor to "asset@" plus its start offset, the key registered
		// for it below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String[][] assets = {{"Audio299105/playlist_781506_714223_299105/morning_tune.ogg", "Morning Tune", "A short high tone to start the day."},
				{"Audio299391/playlist_781506_714223_299391/welcome.ogg", "Welcome", "A short greeting tone."},
				{"Audio299403/playlist_781506_714223_299403/first_song.ogg", "First Song", "The first of our favourite songs."}};
		// Remote row index, entry title and description per screen: row 1 on the three-row
		// Audio299391, row 3 elsewhere.
		String[][] remotes = {{"3", "Song", "More songs from the radio's list."},
				{"1", "Song of the Day", "Today's song from the radio's web site."}, {"3", "Song", "Songs the radio picked."}};
		// The remote URL key is shared, so one registration serves all three screens.
		tags("http://localhost:8765/track.ogg");
		for (int i = 0; i < SCREENS.length; i++) {
			Activity screen = open(SCREENS[i]).get();
			tags("asset@" + screen.getAssets().openFd(assets[i][0]).getStartOffset());
			// Row 0 is the asset; the second entry is that screen's remote row.
			for (String[] file : new String[][] {{"0", assets[i][1], assets[i][2]}, remotes[i]}) {
				Dialog info = trackInfo(screen, Integer.parseInt(file[0]));
				assertEquals(file[1], text(info, R.id.title_text));
				assertEquals(file[2], text(info, R.id.description_text));
				assertEquals("Ann", text(info, R.id.artist_text));
				assertEquals("Songs", text(info, R.id.album_text));
				assertEquals("1999", text(info, R.id.year_text));
				close(screen, info);
			}
		}
	}

	/**
	 * Job 4: the server fails (it drops each connection): the progress dialog goes and a toast alone
	 * tells so, for the live stream's page and for the remote file (whose tags the reader fails to read).
	 */
	@Test
	public void failedFetchShowsToast() {
		Activity[] screens = new Activity[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++) {
			// Opened before the server goes down, since open waits for playlist rows fetched from
			// it.
			screens[i] = open(SCREENS[i]).get();
		}
		down = true;
		// The shadow reader never opens the URL, so an exception registered for it stands in for
		// the network failure.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/track.ogg"),
				new IllegalArgumentException("connection refused"));
		for (Activity screen : screens) {
			for (int row : new int[] {STREAM_ROW, screen instanceof Audio299391 ? 1 : 3}) {
				int toasts = ShadowToast.shownToastCount();
				menu(screen, row);
				// Waits for a toast beyond the count taken before the menu choice, so an earlier
				// toast cannot satisfy it.
				Host.settle(() -> ShadowToast.shownToastCount() > toasts);
				Host.settle();
				assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
				// Neither the progress dialog nor an info dialog remains after the failure.
				assertNull(shadowOf(screen).getDialogById(3));
				assertNull(shadowOf(screen).getDialogById(2));
			}
		}
	}

	/** Job 5: cancelling the progress dialog stops the fetch: no info dialog follows. */
	@Test
	public void cancellingProgressStopsFetch() {
		for (Class<?> screenClass : SCREENS) {
			Activity screen = open(screenClass).get();
			gate = new CountDownLatch(1);
			int sent = pagesSent.get();
			int requests = pageRequests.get();
			menu(screen, STREAM_ROW);
			// Once the request has arrived, the fetch is in flight and the progress dialog is
			// showing.
			Host.settle(() -> pageRequests.get() > requests);
			shadowOf(screen).getDialogById(3).cancel();
			Host.settle();
			gate.countDown();
			// Waits until the held page was fully sent, so a fetch that ignored the cancel would
			// have had time to show its dialog.
			Host.settle(() -> pagesSent.get() > sent);
			Host.settle();
			assertNull(shadowOf(screen).getDialogById(2));
			assertNull(shadowOf(screen).getDialogById(3));
		}
	}

	/** Job 6: recreated while the info shows, the screen shows it again, scrolled as it was. */
	@Test
	public void recreatedScreenShowsSameInfo() {
		for (Class<?> screenClass : SCREENS) {
			ActivityController<? extends Activity> controller = open(screenClass);
			Dialog info = trackInfo(controller.get(), STREAM_ROW);
			info.findViewById(R.id.scrollview).scrollTo(0, 30);
			// A hidden section gives null, which concatenates as "null", so which sections show is
			// compared as well as their text.
			String shown = text(info, R.id.title_text) + text(info, R.id.shoutcast_text) + text(info, R.id.description_text);
			Activity screen = controller.recreate().get();
			Host.settle();
			// The platform restores a managed dialog that showed; the host leaves it to the test.
			screen.showDialog(2);
			Host.settle();
			info = shadowOf(screen).getDialogById(2);
			assertEquals(shown, text(info, R.id.title_text) + text(info, R.id.shoutcast_text) + text(info, R.id.description_text));
			// The 30 pixels scrolled before recreation must be restored.
			assertEquals(30, info.findViewById(R.id.scrollview).getScrollY());
		}
	}

	/** The status page: every figure, a song title with commas, a page that is none. */
	@Test
	public void statusPageRules() {
		ListenerStats stats = RemoteInfoTask.parse("<html><body>12,1,40,100,9,128,Morning Show</body></html>");
		assertEquals("12 1 40 100 9 128 Morning Show", stats.currentListeners + " " + stats.streamStatus + " " + stats.peakListeners
				+ " " + stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate + " " + stats.getTitle());
		// Everything after the sixth comma is the title, commas included.
		assertEquals("Songs, Sounds, and More", RemoteInfoTask.parse("3,1,5,50,2,64,Songs, Sounds, and More").getTitle());
		assertNull(RemoteInfoTask.parse("<html><body><h1>Not Found</h1></body></html>"));
		// Seven fields that are not numbers are rejected, as is a page without the comma format.
		assertNull(RemoteInfoTask.parse("a,b,c,d,e,f,g"));
	}

	private ActivityController<? extends Activity> open(Class<?> screenClass) {
		Class<? extends Activity> cls = screenClass.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls,
				new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
		RecyclerView rows = controller.get().findViewById(R.id.recycler);
		// Audio299391 has three rows, the others four; waiting for the full count means the
		// playlist has been loaded.
		int count = screenClass == Audio299391.class ? 3 : 4;
		Host.settle(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count);
		Host.settle();
		return controller;
	}

	/** Chooses "Track info" in the row's context menu. */
	private static void menu(Activity screen, int row) {
		RecyclerView rows = screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row's own context-menu listener fills the builder, as a long press would.
		rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		// Delivering the chosen item to the activity runs the same path as a user's tap.
		screen.onContextItemSelected(item);
	}

	/** Chooses "Track info" and waits for the info dialog. */
	private static Dialog trackInfo(Activity screen, int row) {
		menu(screen, row);
		// The fetch ends when the info dialog is showing; the progress dialog must be gone by
		// then.
		Host.settle(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		return shadowOf(screen).getDialogById(2);
	}

	/**
	 * Closes the info dialog. The platform prepares a managed dialog on each showDialog, the host
	 * only on creating it: the dialog is removed so the next one is prepared as on a device.
	 */
	private static void close(Activity screen, Dialog info) {
		info.dismiss();
		screen.removeDialog(2);
	}

	/** The text of a section of the info dialog, null when the section is hidden. */
	private static String text(Dialog info, int id) {
		TextView view = info.findViewById(id);
		// Sections the screen hides read as null, which Jobs 2 and 6 compare against.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void tags(String source) {
		// The same artist, album and year for every registered source, which Job 3 expects on
		// every file.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}
}
