/*
 * A playlist screen that never plays. At start it registers for the playlist manager's broadcasts
 * and asks the manager to load the saved playlist file. A missing or stale file (NOT_LOADED), or
 * the refresh item, makes it rebuild the list from resource arrays. Choosing track info in a row's
 * context menu stores the item and shows a progress dialog; preparing that dialog starts a
 * TrackInfoLoader, and showTrackInfo later fills the info fields and opens the info dialog. The
 * info fields, the pending item and the scroll position are kept in the instance state, so a
 * recreated screen shows the same dialog again.
 */
package com.ralvitro.india;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The third audio screen: its playlist, kept by Audio299403_PlaylistManager, and each track's info
 * from the row's context menu. It has no player controls.
 */
public class Audio299403 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed showDialog/onCreateDialog pair. The activity re-shows managed dialogs
	 * after recreation, which is why the data they show lives in fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Context-menu group that marks this screen's track-info item in onContextItemSelected; the
	 * item id carries the row position.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * Private file the manager loads from in onCreate and saves into after expandPlaylist.
	 */
	private static final String PLAYLIST_FILE = "Audio299403_playlist.json";
	/**
	 * The asset folder of the playlist's tracks.
	 */
	private static final String FOLDER = "Audio299403/playlist_781506_714223_299403";

	/**
	 * Text of the info dialog's sections, filled by showTrackInfo and saved across recreation; an
	 * empty or null value hides its section.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * How far the info dialog was scrolled. It is read from the view when state is saved,
	 * reapplied in onPrepareDialog and reset to 0 for new info.
	 */
	private int infoScrollY;
	/**
	 * True while the info dialog is open; the dialog's dismiss listener clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The uri of the last live stream whose status page could not be read; it is not fetched again.
	 */
	String lastBadHtml;
	/**
	 * The track whose info is being fetched.
	 */
	private AudioItem pendingItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
	 * stop it; null when none runs.
	 */
	private TrackInfoLoader infoLoader;
	/**
	 * The info dialog's content, inflated in onCreateDialog and filled in onPrepareDialog; null
	 * until that dialog is first made.
	 */
	private View trackInfoView;

	/**
	 * The list shown, replaced by the manager's last playlist on every result other than ERROR;
	 * row positions index into it.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	/**
	 * The refresh menu item; null until the options menu is created.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether a refresh is under way, kept so that a menu built later can show it.
	 */
	private boolean refreshing;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shows the playlist the manager loaded or expanded, and expands it when no fresh file was
	 * loaded. Every result but a load ends the refresh.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// NOT_LOADED means there is no usable saved file, so the list is rebuilt. The refresh
			// stays on until a later broadcast ends it.
			if (Audio299403_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
				return;
			}
			// On ERROR the list already shown is kept unchanged.
			if (!Audio299403_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				playlist = Audio299403_PlaylistManager.getLastPlaylist();
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				// The adapter is created on the first successful result; after that it is only
				// handed the new list.
				if (adapter == null) {
					recyclerView.setAdapter(new PlaylistAdapter(Audio299403.this, Audio299403.this, Audio299403.this,
							playlist, R.layout.audio_list_row_audio299403));
				} else {
					adapter.setPlaylist(playlist);
				}
			}
			setRefreshing(false);
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio299403_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// True when R.array.activity_000_classes names a screen other than this one.
		return new NavigationHelper().isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlsColor) {
		// There are no player controls to colour.
	}

	/**
	 * Restores the track-info state, then asks the manager for the saved playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio299403_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		if (savedInstanceState != null) {
			// The keys are those of onSaveInstanceState.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
		}
		IntentFilter filter = new IntentFilter(Audio299403_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio299403_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio299403_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio299403_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		// The manager may still be expanding from before a recreation; the flag lets the menu,
		// built later, show progress.
		refreshing = Audio299403_PlaylistManager.isExpanding(this);
		// A file older than a day counts as stale: the manager answers NOT_LOADED.
		Intent intent = new Intent(Audio299403_PlaylistManager.ACTION_LOAD, null, this, Audio299403_PlaylistManager.class);
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The long literal makes the whole product a
		// long.
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
		startService(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog is open and its view exists; otherwise
		// the stored value is saved unchanged.
		if (showingTrackInfo && (trackInfoView != null)) {
			infoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", infoScrollY);
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
	}

	@Override
	protected void onDestroy() {
		// The receiver was registered in onCreate, so it is unregistered here, and any fetch still
		// running is cancelled before the screen goes away.
		broadcastManager.unregisterReceiver(playlistReceiver);
		if (infoLoader != null) {
			infoLoader.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Of the shared options menu only refresh applies, since this screen plays nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// These items come from the shared menu resource and are dropped here because nothing on
		// this screen plays. removeItem does nothing for an id that is not present.
		for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
			menu.removeItem(id);
		}
		refreshItem = menu.findItem(R.id.refresh);
		// Applies a refresh state that was set before the menu existed.
		setRefreshing(refreshing);
		// Returns the base class's true, so the menu is shown.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows or hides the refresh item's progress bar; before the menu exists, onCreateOptionsMenu
	 * applies it.
	 */
	private void setRefreshing(boolean on) {
		refreshing = on;
		if (refreshItem != null) {
			if (on) {
				MenuItemCompat.expandActionView(refreshItem);
			} else {
				MenuItemCompat.collapseActionView(refreshItem);
			}
		}
	}

	/**
	 * Has the manager build the playlist from the track arrays, fetching its playlist links, and
	 * save it.
	 */
	private void expandPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(this);
		// The class name becomes the list's id; AudioService compares ids to tell whether a PLAY
		// is about the list it holds.
		builder.id = getClass().getName();
		builder.folder = FOLDER;
		Audio299403_PlaylistManager.setLastPlaylist(builder.build());
		Intent intent = new Intent(Audio299403_PlaylistManager.ACTION_EXPAND, null, this, Audio299403_PlaylistManager.class);
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio299403_track_files);
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio299403_track_titles);
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio299403_track_descriptions);
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio299403_track_types);
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// Saving into PLAYLIST_FILE lets a later onCreate load the list within a day instead of
		// expanding it again.
		intent.putExtra(Audio299403_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The progress stays on until the receiver gets a broadcast other than NOT_LOADED.
		setRefreshing(true);
	}

	@Override
	public void onTrackSelected(int position) {
		// This screen plays nothing: a row offers its track info through its context menu.
	}

	@Override
	public void populateTrackMenu(ContextMenu menu, int position) {
		// playlist is already set whenever rows exist, because the adapter is created with it.
		menu.setHeaderTitle(playlist.getAudioItem(position).title);
		// The item id is the row position, so onContextItemSelected can find the track without any
		// other state.
		menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
	}

	/**
	 * The item id is the row's position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from any other group go to the default handling.
		if (item.getGroupId() != GROUP_TRACK_INFO) {
			return super.onContextItemSelected(item);
		}
		// Kept in a field, and in the saved state, because the fetch only starts later, when the
		// dialog is prepared.
		pendingItem = playlist.getAudioItem(item.getItemId());
		showDialog(DIALOG_GETTING_INFO);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated without a parent because the dialog holds the view. It is kept so that
				// onPrepareDialog and state saving can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				return dialog;
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch, so no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Acts only while a fetch runs. Both helpers clear the loader and the
						// pending item, and removeDialog drops the managed dialog so the next
						// request builds a fresh one.
						if (infoLoader != null) {
							infoLoader.cancel();
							removeTrackInfoProgress();
							removeTrackInfoFailureProgress();
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 3 starts the fetch of pendingItem's info; dialog 2 shows the info fields, each section
	 * only when it has text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_GETTING_INFO) {
			// Every preparation starts a new loader, including the one that re-shows the dialog
			// after recreation, which is why pendingItem is saved.
			AudioItem item = pendingItem;
			infoLoader = new TrackInfoLoader(item, new TrackLoadCallback(this, item), new TrackInfoCallback(this, item),
					new NoTrackInfoRunnable(this, item), new UnableToGetInfoRunnable(this));
			infoLoader.load(getAssets(), FOLDER, lastBadHtml);
		} else if (id == DIALOG_TRACK_INFO) {
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			// A missing title still shows a placeholder, unlike the other sections, which are
			// hidden instead.
			titleText.setText(TextUtils.isEmpty(infoTitle) ? getString(R.string.track_has_no_title) : infoTitle);
			showSection(infoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showSection(infoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showSection(infoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showSection(infoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			showSection(infoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			// Posted, so it runs once the new text is laid out.
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					scrollView.scrollTo(0, infoScrollY);
				}
			});
		}
	}

	/**
	 * Shows text in one section of the info dialog, or hides the section's heading, line and text
	 * when it has none.
	 */
	private void showSection(String text, int headingId, int lineId, int textId) {
		// Both null and empty text hide the section.
		int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Shows a live stream's info: its title with the song title under it and its figures, or no
	 * figures when stats is null or ListenerStats.empty().
	 */
	void showTrackInfo(AudioItem item, ListenerStats stats) {
		// The progress dialog is removed rather than dismissed, so it is rebuilt next time. The
		// loader and the pending item are cleared because the fetch is over.
		removeDialog(DIALOG_GETTING_INFO);
		removeTrackInfoProgress();
		removeTrackInfoFailureProgress();
		infoTitle = item.title;
		infoShoutcast = "";
		// The != test compares identity with the object that ListenerStats.empty() returns.
		if ((stats != null) && (stats != ListenerStats.empty())) {
			String newLine = System.getProperty("line.separator");
			// Example: a track titled Radio with the stream title Song becomes "Radio", a blank
			// line, then "Song".
			if (stats.getTitle().length() > 0) {
				infoTitle = item.title + newLine + newLine + stats.getTitle();
			}
			// A streamStatus of 0 reads as offline and any other value as online. Four more lines
			// follow: current with unique listeners, peak, maximum and bitrate.
			infoShoutcast = getString((stats.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, stats.bitrate);
		}
		// These sections are blanked so that they are hidden for a stream.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
		prepareTrackInfoMessage();
		// Set before showDialog; the dismiss listener clears it again.
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Drops the finished fetch, so cancelling the progress dialog no longer reaches it.
	 */
	void removeTrackInfoProgress() {
		infoLoader = null;
	}

	/**
	 * Drops the track whose info was pending, so a recreated screen does not fetch it again.
	 */
	void removeTrackInfoFailureProgress() {
		pendingItem = null;
	}

	/**
	 * Starts the new info at its top.
	 */
	void prepareTrackInfoMessage() {
		infoScrollY = 0;
	}
}
