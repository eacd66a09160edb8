/*
 * Drives the two player screens as a user would. open builds a screen and waits through
 * Host.settle until its list holds at least three rows. Tests then tap views, pick menu items and
 * move the main looper's clock forward. They check the views, the saved preferences and the one
 * AudioService instance Host keeps. The media player shadow reports every source as LENGTH long,
 * so track times and track ends follow from idle. All helpers read the shared controller and
 * screen fields, which recreate refreshes.
 */
package com.ralvitro.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player jobs of Audio299105 and Audio299391, done as a user does them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * 185000 ms shows as 3:05, and idling this long plays a track to its end.
	 */
	private static final int LENGTH = 185000;
	/**
	 * Kept so recreate can rebuild the same screen. screen is reread from it after every build.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	@Before
	public void setUp() {
		Host.install();
		// Every source reports LENGTH with no prepare delay, unless a test sets its own provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
	}

	private void open(Class<? extends Activity> cls) {
		controller = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
		ready();
	}

	/** Waits for the screen's list (Audio299105's comes through its PlaylistManager). */
	private void ready() {
		screen = controller.get();
		// The first wait is for an adapter with three rows, which may arrive later from a worker.
		// The second waits for quiet so any follow-up work has run.
		Host.settle(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() >= 3);
		Host.settle();
	}

	private RecyclerView rows() {
		return screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// Laying out the window gives the recycler its row views. findViewHolderForAdapterPosition
		// returns null for a row that is not laid out.
		View window = screen.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		return rows().findViewHolderForAdapterPosition(position).itemView;
	}

	private boolean rowPlays(int position) {
		// A row counts as playing when its state icon is visible.
		return row(position).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
	}

	private void tapRow(int position) {
		row(position).performClick();
		Host.settle();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	private void menu(int id) {
		// Menu choices go straight to onOptionsItemSelected as a fake item carrying only the id,
		// so no menu is inflated.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		Host.settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioService service() {
		return Host.service(AudioService.class);
	}

	private String pref(String key) {
		// Reads the screens' preference file directly; a missing key gives null.
		return screen.getSharedPreferences("com.ralvitro.india.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	/** Whether the indicator has the bright colour of the play controls (on) rather than the dimmed one. */
	private boolean lit(int id) {
		return ((ImageView) screen.findViewById(id)).getColorFilter().equals(((ImageView) screen.findViewById(R.id.prev)).getColorFilter());
	}

	private void idle(int millis) {
		// Moves the main looper's clock forward and runs what falls due in that span; this is how
		// playback time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Host.settle lets the host's clock run on a little. */
	private void about(int expected, int actual) {
		// Example: an expected 3000 accepts values from 3000 to 3499.
		assertTrue(actual + " for " + expected, actual >= expected && actual < expected + 500);
	}

	private String shared() {
		// Takes the next activity the screen started, which must be a plain-text send. Each call
		// consumes one intent.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		open(Audio299391.class);
		assertEquals("No track", text(R.id.track_title));
		tapRow(0);
		assertTrue(service().isPlaying());
		assertEquals("Welcome", text(R.id.track_title));
		assertEquals("3:05", text(R.id.time_total));
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertTrue(rowPlays(0) && !rowPlays(1));
		// Three seconds of looper time move both the time text and the seek bar, whose progress is
		// in milliseconds.
		idle(3000);
		assertEquals("0:03", text(R.id.time_current));
		about(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void playPauseStopPreviousAndNext() {
		open(Audio299391.class);
		tap(R.id.play);
		assertEquals("nothing chosen: play starts the first track", "Welcome", text(R.id.track_title));
		assertTrue(service().isPlaying());

		idle(2000);
		tap(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertTrue(rowPlays(0));
		boolean[] seen = new boolean[2];
		// Four half-second steps while paused must see the current time both shown and hidden.
		for (int i = 0; i < 4; i++) {
			idle(500);
			seen[shows(R.id.time_current) ? 0 : 1] = true;
		}
		assertTrue("the current time blinks while paused", seen[0] && seen[1]);
		tap(R.id.play);
		assertTrue(service().isPlaying());
		assertTrue(shows(R.id.time_current) && shows(R.id.pause));
		// Playback resumes near the two seconds reached before pause, not from zero.
		about(2000, service().getCurrentPosition());

		// Two nexts from the first track reach the third, and prev returns to the second.
		tap(R.id.next);
		tap(R.id.next);
		assertEquals("Live Radio", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Song of the Day", service().getTitle());
		assertTrue(service().isPlaying() && rowPlays(1));

		menu(R.id.stop);
		assertTrue(service().isStopped());
		// Stop empties the title rather than showing a placeholder.
		assertEquals("", text(R.id.track_title));
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertTrue(!rowPlays(1));

		// Nothing plays, then another screen's list: prev and next move only this screen's selection.
		tap(R.id.next);
		assertTrue(service().isStopped());
		// A one-track list handed straight to the service stands for another screen's list.
		Playlist other = new Playlist.Builder("other", "Other").addTracks(new String[]{"http://localhost:8765/o"},
				new String[]{"O"}, new String[1], new String[]{"url"}).build();
		service().setPlaylist(other);
		tap(R.id.prev);
		// prev leaves the service's list in place and starts nothing while stopped.
		assertSame(other, service().getPlaylist());
		assertTrue(service().isStopped());
		// next then prev left this screen's selection on the second row, so play starts that track
		// from the screen's own list.
		tap(R.id.play);
		assertEquals("Song of the Day", service().getTitle());
		assertTrue(service().isPlaying());
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		open(Audio299391.class);
		tapRow(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Laying out the window gives the seek bar a real width for the touch points.
		row(0);
		long now = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// The drag goes down at a quarter of the width and up at three quarters. Progress lands
		// past half of LENGTH, and that millisecond value is the position given to the service.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y, 0));
		Host.settle();
		int progress = bar.getProgress();
		assertTrue(progress > LENGTH / 2);
		assertEquals(progress, service().getCurrentPosition());
		assertEquals(TimeFormat.format(progress), text(R.id.time_current));
	}

	@Test
	public void shuffleOnAndOff() {
		open(Audio299391.class);
		assertTrue(!lit(R.id.indicator_shuffle));
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertTrue(lit(R.id.indicator_shuffle));
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());

		// With shuffle off, the first track playing to its end advances to the second.
		menu(R.id.shuffle_mode_off);
		assertTrue(!lit(R.id.indicator_shuffle));
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		tapRow(0);
		idle(LENGTH);
		assertEquals("Song of the Day", service().getTitle());
		// From off, two taps turn shuffle on and then off again, so the latest toast reports off.
		tap(R.id.indicator_shuffle);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertTrue(lit(R.id.indicator_shuffle));
	}

	@Test
	public void repeatCyclesAndTheServiceFollowsIt() {
		open(Audio299391.class);
		// Each tap moves one step in this order. Toast, preference, service mode and indicator all
		// follow the same step.
		String[][] cycle = {{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"}, {"Repeat is off", "OFF"}};
		for (String[] step : cycle) {
			tap(R.id.indicator_repeat);
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			assertEquals(step[1], pref("REPEAT_MODE"));
			assertEquals(step[1], service().getRepeatMode().name());
			assertEquals(!"OFF".equals(step[1]), lit(R.id.indicator_repeat));
		}
		// After the cycle repeat is off, so the last track playing to its end stops the service.
		tapRow(2);
		idle(LENGTH);
		assertTrue(service().isStopped());

		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		// With repeat all, the end of the last track wraps to the first.
		tapRow(2);
		idle(LENGTH);
		assertEquals("Welcome", service().getTitle());
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		assertTrue(lit(R.id.indicator_repeat));
		// With repeat single, LENGTH plus one second restarts the same track, which has then
		// played about one second.
		idle(LENGTH + 1000);
		assertEquals("Welcome", text(R.id.track_title));
		about(1000, service().getCurrentPosition());
		menu(R.id.repeat_mode_off);
		assertEquals("OFF", pref("REPEAT_MODE"));
		assertTrue(!lit(R.id.indicator_repeat));
	}

	private void shareRow(int position) {
		// A context item in group 4 whose item id is the row position shares that row; the screen
		// must report the item handled.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(4);
		assertTrue(screen.onContextItemSelected(item));
	}

	@Test
	public void sharingOnAudio299105() {
		open(Audio299105.class);
		shareRow(1);
		assertEquals("Listening to Evening Tune", shared());
		// Before anything plays, menu share names the screen's own title; after a row plays, it
		// names the playing track.
		menu(R.id.share);
		assertEquals("Listening to India Radio", shared());
		tapRow(0);
		menu(R.id.share);
		assertEquals("Listening to Morning Tune", shared());
	}

	@Test
	public void sharingOnAudio299391() {
		open(Audio299391.class);
		shareRow(1);
		// On this screen the share text also carries the track's address.
		assertEquals("Listening to Song of the Day http://localhost:8765/track.ogg", shared());
		tapRow(2);
		menu(R.id.share);
		assertEquals("Listening to Live Radio http://localhost:8765/stream", shared());
		// After stop, share still names the last track.
		menu(R.id.stop);
		menu(R.id.share);
		assertEquals("Listening to Live Radio http://localhost:8765/stream", shared());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open(Audio299391.class);
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	private void recreate() {
		controller.recreate();
		ready();
	}

	@Test
	public void recreatingTheScreenBringsItsStateBack() {
		// Here each source takes 1000 ms to prepare, so the tapped row is still preparing when the
		// screen is rebuilt.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 1000));
		open(Audio299391.class);
		tapRow(1);
		assertEquals(AudioService.PlayerState.Preparing, service().getState());
		recreate();
		// The service finishes preparing after the rebuild, and the new screen must attach to it
		// while it plays.
		idle(1000);
		assertTrue("a track preparing is picked up playing", service().isPlaying());
		idle(2000);
		recreate();
		assertEquals("Song of the Day", text(R.id.track_title));
		assertEquals("3:05", text(R.id.time_total));
		assertTrue(shows(R.id.pause));
		assertTrue(rowPlays(1));
		about(2000, service().getCurrentPosition());

		// Opening the stream source now throws, so playing the third row fails, and the rebuilt
		// screen must still show that failure.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("offline"));
		tapRow(2);
		recreate();
		assertEquals("Unable to play Live Radio", text(R.id.track_title));
		assertTrue(shows(R.id.play));
	}

	@Test
	public void recreatingAudio299105PicksUpItsPlayer() {
		open(Audio299105.class);
		tapRow(1);
		idle(2000);
		recreate();
		assertEquals("Evening Tune", text(R.id.track_title));
		assertTrue(shows(R.id.pause));
		assertTrue(rowPlays(1));
		about(2000, service().getCurrentPosition());

		// An error is scheduled at 1 ms into playback, so idling 10 ms reaches it.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		broken.scheduleErrorAtOffset(1, 1, -1004);
		ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
		tapRow(0);
		idle(10);
		assertEquals("Unable to play Morning Tune", text(R.id.track_title));
		recreate();
		assertEquals("Unable to play Morning Tune", text(R.id.track_title));
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() {
		// The failure is registered before the screen opens, so tapping the row fails at once
		// without any idle.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/track.ogg"), new IOException("not found"));
		open(Audio299391.class);
		tapRow(1);
		assertTrue(service().isStopped());
		assertEquals("Unable to play Song of the Day", text(R.id.track_title));
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
	}
}
