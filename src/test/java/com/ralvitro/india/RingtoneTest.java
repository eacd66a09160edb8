/*
 * Drives the real long-click context menu of the Audio299105 and Audio299391 screens under
 * Robolectric, and checks what happens when a row is set as ringtone, notification or alarm sound.
 * Each job is a private method, run once per screen class by a pair of @Test methods. The helpers
 * chain together: menu builds the context menu, tap picks an entry, answer replies to confirm
 * dialogs, and reply feeds in permission results. setUp registers a local receiver whose stripped
 * broadcast actions collect in results, where result() consumes them. Outcomes are read back from
 * RingtoneManager's defaults, the shadow content resolver's inserts and the toasts shown.
 */
package com.ralvitro.india;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A row's context menu sets the track as ringtone, notification or alarm sound.
 * Jobs whose screen code differs are run on Audio299105 and Audio299391.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Prefix shared by the service's broadcast actions; setUp appends RINGTONE_SET and ERROR to
	 * it, and the receiver cuts it off again.
	 */
	private static final String ACTION = "com.ralvitro.india.SetRingtoneService.";
	/**
	 * TYPES and ENTRIES run in parallel: index t gives a sound type and the menu label that sets
	 * it, e.g. t = 2 pairs TYPE_ALARM with the alarm entry.
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Service answers in arrival order, each reduced to the part after ACTION; result() takes them
	 * from the front.
	 */
	private final List<String> results = new ArrayList<>();
	/**
	 * The activity opened by open(); menu, tap and answer all act on it, so open must run first.
	 */
	private Activity screen;
	/**
	 * Set only once serve runs, which is why tearDown checks for null.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		Host.install();
		// Storage starts mounted, so every job except the unmounted refusal can write its copy.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(ACTION + "RINGTONE_SET");
		filter.addAction(ACTION + "ERROR");
		// Every category an intent carries must be in the filter, so adding DEFAULT lets
		// broadcasts sent with that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the tail after the prefix, e.g.
				// "com.ralvitro.india.SetRingtoneService.ERROR" becomes "ERROR".
				results.add(intent.getAction().substring(ACTION.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		if (server != null) {
			// Stopping with no delay frees port 8765 for the next test's serve.
			server.stop(0);
		}
	}

	/** Serves one file at path on localhost:8765, as the radio's web site does. */
	private void serve(String path, byte[] body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		// The handler answers every request under path with status 200 and the same bytes, sending
		// the exact length before the body.
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private void open(Class<? extends Activity> cls) {
		// setup() carries the activity through create, start and resume before Host.settle runs,
		// so the screen is up before menu is called.
		screen = Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
		Host.settle();
	}

	/** Long-clicks a row: the real context menu, as a list of entries. */
	private ListView menu(int row) {
		View window = screen.getWindow().getDecorView();
		// Without an exact measure and layout the RecyclerView has no child views, and
		// getChildAt(row) would find nothing to long-click; only rows that fit in 800 pixels are
		// reachable.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The context menu appears as the framework's AlertDialog, so its entries are read through
		// that class's list view, unlike the support dialog that answer handles.
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Taps the menu entry with that title; false when the menu lacks it. */
	private boolean tap(ListView menu, int title) {
		// Matches by the resolved string, so an entry is found wherever the menu places it.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (screen.getString(title).equals(menu.getAdapter().getItem(i).toString())) {
				// The view argument is null and the id equals the position; the main looper is
				// idled next so the click's work runs before tap returns.
				menu.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/** Answers the latest confirm dialog (its message checked) with a button. */
	private void answer(int message, int button) {
		// Confirm dialogs are support-library dialogs; the message check fails the test when a
		// different prompt is showing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setCanWrite(boolean allowed) {
		// MODE_ERRORED stands for no write-settings access for this uid and package, MODE_ALLOWED
		// for access.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Nothing was started for the sound, and no default is set. */
	private void assertNothingSet() {
		// No pending started service means the tap never reached the service, and null defaults
		// for all three types mean nothing was written.
		assertNull(shadowOf(app).peekNextStartedService());
		for (int type : TYPES) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	/** Runs the service until its answer and returns that answer. */
	private String result() {
		// Waits until the receiver has added an answer; removing it makes the next call wait for a
		// fresh one instead of rereading this one.
		Host.settle(() -> !results.isEmpty());
		return results.remove(0);
	}

	private byte[] asset(String path) throws Exception {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	/** Job 1: each type's default becomes a copy of the asset in that type's shared folder. */
	private void assetSounds(Class<? extends Activity> cls, String asset, String title) throws Exception {
		// With storage already granted, the menu goes straight to the service without a permission
		// request.
		shadowOf(app).grantPermissions(STORAGE);
		open(cls);
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// Parallel to TYPES: index t names the folder and the single flag column expected for that
		// type.
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		for (int t = 0; t < TYPES.length; t++) {
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			// The test expects the t-th insert to become row t + 1, e.g. t = 0 writes into
			// .../media/1, so the stream that catches the copy is registered before the tap.
			resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + (t + 1)), copy);
			assertTrue(tap(menu(0), ENTRIES[t]));
			assertEquals("RINGTONE_SET", result());
			// Inserts accumulate across the loop, so get(t) is the insert this pass caused.
			ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(t);
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
			assertEquals(Uri.withAppendedPath(insert.getUri(), "" + (t + 1)), RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[t]));
			assertEquals(dirs[t], insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals(title, insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals("audio/ogg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
			// The display name is the asset's last path segment, e.g. "morning_tune.ogg" for the
			// 105 asset.
			assertEquals(asset.substring(asset.lastIndexOf('/') + 1), insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			for (int f = 0; f < flags.length; f++) {
				// Only the current type's flag is true: for t = 1, IS_RINGTONE and IS_ALARM are
				// false and IS_NOTIFICATION is true.
				assertEquals(f == t, insert.getContentValues().getAsBoolean(flags[f]));
			}
			assertArrayEquals(asset(asset), copy.toByteArray());
		}
	}

	@Test
	public void assetSounds105() throws Exception {
		assetSounds(Audio299105.class, "Audio299105/playlist_781506_714223_299105/morning_tune.ogg", "Morning Tune");
	}

	@Test
	public void assetSounds391() throws Exception {
		assetSounds(Audio299391.class, "Audio299391/playlist_781506_714223_299391/welcome.ogg", "Welcome");
	}

	/** Job 2: Cancel, or back from settings without access, sets nothing; back with access sets it. */
	private void writeSettings(Class<? extends Activity> cls) {
		shadowOf(app).grantPermissions(STORAGE);
		// Write access is withheld, so each set request first shows the write-settings prompt.
		setCanWrite(false);
		open(cls);
		ShadowActivity shadow = shadowOf(screen);
		tap(menu(0), R.string.audio_context_menu_ringtone);
		// Cancel must not start the settings screen.
		answer(R.string.write_settings_permission_request, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadow.getNextStartedActivityForResult());
		tap(menu(0), R.string.audio_context_menu_ringtone);
		answer(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.ralvitro.india"), settings.intent.getData());
		assertEquals(50, settings.requestCode);
		// Returning while still without access must leave every default unset.
		shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNothingSet();
		tap(menu(0), R.string.audio_context_menu_alarm_sound);
		answer(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
		settings = shadow.getNextStartedActivityForResult();
		// Access is granted while the settings screen is open, and the result code stays
		// RESULT_CANCELED, so the set below depends on the access and not on that code.
		setCanWrite(true);
		shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals("RINGTONE_SET", result());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
		// The ringtone asked for earlier is not carried out once access arrives; only the latest
		// request, the alarm, is set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void writeSettings105() {
		writeSettings(Audio299105.class);
	}

	@Test
	public void writeSettings391() {
		writeSettings(Audio299391.class);
	}

	/** The system's answer to the screen's latest permission request, which must be for storage. */
	private ShadowActivity.PermissionsRequest reply(int result) {
		// Reads the latest request, so a fresh request must have been made since any previous
		// reply.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
		// The extras carry the names, and one result per name, under the framework's own keys for
		// permission results.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
		// Dispatched under the framework's permission-request marker, so the activity treats it as
		// the system answering its request rather than as an ordinary activity result.
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	/** Job 3: the storage request (after the rationale when the system wants one); denied, nothing; granted, set. */
	private void storagePermission(Class<? extends Activity> cls) {
		// Storage is not granted here, so the first tap leads to a permission request instead of
		// the service.
		open(cls);
		tap(menu(0), R.string.audio_context_menu_notification_sound);
		ShadowActivity.PermissionsRequest denied = reply(PackageManager.PERMISSION_DENIED);
		assertNothingSet();
		// From now on the system asks for a rationale, so the next tap shows the file-save prompt
		// before requesting again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		tap(menu(0), R.string.audio_context_menu_alarm_sound);
		answer(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
		// The grant is recorded before the reply, so the package reports storage as granted when
		// the result arrives.
		shadowOf(app).grantPermissions(STORAGE);
		// The reply belongs to a new request object, showing the screen asked again after the
		// rationale.
		assertFalse(denied == reply(PackageManager.PERMISSION_GRANTED));
		assertEquals("RINGTONE_SET", result());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
		// The denied notification request was dropped; only the alarm, asked for after the
		// rationale, is set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void storagePermission105() {
		storagePermission(Audio299105.class);
	}

	@Test
	public void storagePermission391() {
		storagePermission(Audio299391.class);
	}

	/** Job 4: a live stream, a ringtone without a phone radio, unmounted storage: a toast, nothing set. */
	private void refusals(Class<? extends Activity> cls, int liveRow) {
		shadowOf(app).grantPermissions(STORAGE);
		open(cls);
		// liveRow holds a live stream; the toast names the sound type in its text.
		assertTrue(tap(menu(liveRow), R.string.audio_context_menu_alarm_sound));
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		// The menu was opened while the device still reported a phone radio.
		ListView withRadio = menu(0);
		// The phone radio goes away after withRadio was built, so that stale menu still offers the
		// ringtone entry.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertTrue(tap(withRadio, R.string.audio_context_menu_ringtone));
		// Tapping that entry now gives the refusal toast instead of starting the service.
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// A menu built without a phone radio has no ringtone entry, so tap returns false.
		assertFalse(tap(menu(0), R.string.audio_context_menu_ringtone));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the notification request is refused with a toast and no service
		// starts.
		assertTrue(tap(menu(0), R.string.audio_context_menu_notification_sound));
		assertEquals("Unable to set the notification sound: storage is not available.", ShadowToast.getTextOfLatestToast());
		// One toast per refusal: live stream, no radio, no storage.
		assertEquals(3, ShadowToast.shownToastCount());
		assertNothingSet();
	}

	@Test
	public void refusals105() throws Exception {
		// The radio's list names a live stream: its entry of length -1.
		serve("/audio299105.m3u", "#EXTM3U\n#EXTINF:-1,Live Radio\nhttp://localhost:8765/stream\n".getBytes("UTF-8"));
		// Row 2 comes after the screen's two asset tracks, as ScreensTest's row list for this
		// screen shows, so it is the served live entry.
		refusals(Audio299105.class, 2);
	}

	@Test
	public void refusals391() {
		// No server is needed; this screen's own track data has its live stream, "Live Radio", at
		// row 2.
		refusals(Audio299391.class, 2);
	}

	/** Job 5: a URL track whose server is down gives ERROR and no default; with the server up, it is set. */
	@Test
	public void unreachableSound() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		open(Audio299391.class);
		// Row 1 is a URL track on port 8765; nothing listens there yet, so fetching it fails.
		tap(menu(1), R.string.audio_context_menu_notification_sound);
		assertEquals("ERROR", result());
		assertNothingSet();
		// A failed fetch leaves no media row behind.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		byte[] song = {1, 2, 3, 4};
		serve("/track.ogg", song);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// No insert happened earlier in this test, so the first insert is expected to be row 1.
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"), copy);
		tap(menu(1), R.string.audio_context_menu_notification_sound);
		assertEquals("RINGTONE_SET", result());
		// The display name is the URL's last path segment.
		assertEquals("track.ogg", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertArrayEquals(song, copy.toByteArray());
	}
}
