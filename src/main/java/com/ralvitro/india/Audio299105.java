/*
 * Shows a fixed list of audio tracks, drives a bound playback service and keeps a bound cache
 * service's records in line with that list. The list is either built straight from resource arrays
 * or, when its tracks are expandable, loaded from or expanded into a json file by a playlist
 * manager service, which answers through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers four local receivers, and onStop undoes all of it.
 * Broadcasts from the playback service update the seek bar, the time texts, the play/pause buttons
 * and the title, while a blink controller flashes the current time during a pause. Shuffle and
 * repeat modes live in shared preferences and are applied both to this screen's list and to the
 * service's, and a per-row context menu offers track info, system sounds, sharing and cache
 * actions.
 */
package com.ralvitro.india;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitro.india.Playlist.PlaylistMode;
import com.ralvitro.india.Playlist.RepeatMode;

import java.io.File;

/**
 * Each PlaylistAdapter created in refreshList gets this activity as all three listeners. Row taps
 * therefore come back through onTrackSelected, and row context menus through populateTrackMenu and
 * onContextItemSelected.
 */
public class Audio299105 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean ready = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.NavigationHelper reachability = new AndromoActivity.NavigationHelper();

	/**
	 * Registered in onStart for the cache service's LOADED broadcast only. Each broadcast starts a
	 * fresh sync pass over the whole list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// The cache has loaded its records: they are brought in line with the list.
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reference is stored so that onStop can cancel the most recent pass.
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}
	}

	/**
	 * Handles the five playback broadcasts registered in onStart. Every one of them is dropped
	 * unless the service is playing the same list as this screen, so playback started from another
	 * list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return; // another playlist is playing
			}
			// The state travels as an enum name. valueOf throws if the extra is missing or holds a
			// name that PlayerState does not define.
			if ("com.ralvitro.india.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ralvitro.india.extra.STATE");
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// The pause button is shown as soon as preparing starts, and the seek bar and
					// current time go back to zero because the new track has no position yet.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// Any text other than the "no track" string, such as a title or an earlier
						// error, is cleared to an empty title.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlayerUi reads the duration and position again and restarts the
						// one-second progress updates.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						// Only this state starts the blinker. Every other handled state calls
						// resetTimeBlink, which stops it and leaves the time visible.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn so they can show the new state;
				// recyclerView is set in onCreate and not checked for null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralvitro.india.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0. The same value drives both the seek
					// bar and the formatted time text.
					int progress = intent.getIntExtra("com.ralvitro.india.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.ralvitro.india.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.ralvitro.india.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the "no track" string instead.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else {
					// statusText holds whatever setTrackTitle last shown, which is how an earlier
					// error message can be recognised here.
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								// Keep an error message shown after the player stopped.
								trackTitle = statusText;
							}
						}
					}
				}
				setTrackTitle(trackTitle);

			} else if ("com.ralvitro.india.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ralvitro.india.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged. Because setTrackTitle also
				// stores the message in statusText, a later NOW_PLAYING text is ignored while the
				// player stays stopped.
				String errorMessage = intent.getStringExtra("com.ralvitro.india.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralvitro.india.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ralvitro.india.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Called when a local broadcast is received about the status of the playlist

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// set to false if the player uses a different playlist than this activity
			boolean replacePlaylist = true;

			// The playlist manager keeps the loaded list in a static holder, and the broadcast
			// only announces it. replacePlaylist stays true when the service exists and has no
			// list of its own yet, and becomes false when there is no service or it holds a
			// different list.
			if ("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& (!audioService.getPlaylist().isSameList(playlist)))) {
					replacePlaylist = false;
				}
				// Modes come from preferences and override whatever was stored with the saved
				// file.
				RepeatMode modeRepeat = getRepeatMode();
				PlaylistMode modeShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio299105_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = modeRepeat;
					playlist.playlistMode = modeShuffle;
					// Runs before refreshList so that the service's current index and state are
					// already on the new list when the adapter draws it.
					mergePlaylists(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager right away, together
					// with the modes applied above.
					savePlaylist();
					// Only true when audioService is non-null, as set above, so the call cannot
					// reach a missing service.
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// refreshPlayerUi never starts the blinker, so a paused service playing this
					// list gets it started here.
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}

			} else if ("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager could not supply a saved list, so the list is rebuilt from the
				// resource arrays; the answer arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the LOADED path, with two differences: nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding, and the player
				// controls are not refreshed.
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& (!audioService.getPlaylist().isSameList(playlist)))) {
					replacePlaylist = false;
				}
				RepeatMode modeRepeat = getRepeatMode();
				PlaylistMode modeShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio299105_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = modeRepeat;
					playlist.playlistMode = modeShuffle;
					mergePlaylists(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden even when no list arrived, since expandPlaylist showed the spinner before
				// starting.
				hideRefreshSpinner();

			} else if ("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs work here, because that is the one failure that
				// leaves a spinner running. valueOf throws on a status name PlaylistStatus does
				// not define.
				String statusName = intent.getStringExtra("com.ralvitro.india.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * A raw AsyncTask. doInBackground reads the activity's playlist, cacheService and audioService
	 * fields off the UI thread and returns a Boolean telling whether any cache record was changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object parms[]) {
			boolean updated = false;
			// Without a list or a bound cache service nothing runs, and the result is false.
			if ((playlist != null) && (cacheService != null)) {
				boolean deleteIfPlayed = CachePrefs.isDeleteAfterPlayEnabled();
				boolean downloadIfQueued = CachePrefs.isDownloadQueuedEnabled();
				if (audioService != null) {
					// When the service plays another list, currentTrack is AudioItem.empty().
					// itemIsCurrentTrack is only ever used together with isThisPlaylist below.
					boolean isThisPlaylist = playlist.isSameList(audioService.getPlaylist());
					AudioItem currentTrack = isThisPlaylist ? audioService.getCurrentTrack() : AudioItem.empty();
					int numTracks = playlist.getNumTracks();
					for (int i = 0; i < numTracks; i++) {
						// Checked once per track, so onStop's cancel ends the loop early; records
						// updated before that point keep their changes.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getAudioItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean itemIsCurrentTrack = audioItem.matches(currentTrack);
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// For a pinned item, the record is marked not downloaded unless
								// delete-after-play is on and its file exists.
								if (cacheItem.pinned) {
									if (!(deleteIfPlayed && cacheFileExists(uri))) {
										cacheService.setItemDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (deleteIfPlayed && cacheFileExists(uri)) {
										cacheService.setItemDownloaded(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued items are passed to downloadFile only when the
								// preference allows it and the item is cacheable and not a live
								// stream.
								if (downloadIfQueued && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
									if (!(isThisPlaylist && itemIsCurrentTrack)) {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}
							// The current track of this list takes its status from the live
							// service, even when the cache does not track its uri: STREAMING for
							// network playback, PLAYING otherwise, and PAUSED when paused. A
							// stopped service leaves the record as it is.
							if (isThisPlaylist && itemIsCurrentTrack) {
								if (audioService.isPlaying()) {
									CacheItem.CacheStatus status = audioService.isPlayingFromNetwork() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
									cacheService.setItemStatus(uri, status);
									updated = true;

								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no playback service, only the pinned and DOWNLOADED checks run; queued
					// downloads and play-state statuses need the service.
					int numTracks = playlist.getNumTracks();
					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getAudioItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.isTracked(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(deleteIfPlayed && cacheFileExists(uri))) {
										cacheService.setItemDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (deleteIfPlayed && cacheFileExists(uri)) {
										cacheService.setItemDownloaded(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast holds because doInBackground returns a Boolean on every path. The list is
			// redrawn only when something changed and the task was not cancelled.
			Boolean updated = (Boolean) result;
			if ((!isCancelled()) && updated && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * -1 means not read yet. onCreate fills it from AppInfo, and the share text passes it to
	 * AppInfo.getShareName.
	 */
	int colorThemeId = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio299105_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle. It is saved across recreation as "StatusText" and
	 * compared with the "no track" string to decide whether a new title may replace it.
	 */
	private String statusText;

	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceReference. The null checks below cover a
			// reference that yields no service.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist playlistFromService = audioService.getPlaylist();
				if ((playlistFromService == null) || (playlistFromService.getNumTracks() == 0)) {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
				} else if (playlist.isSameList(playlistFromService)) {
					playlist = playlistFromService;
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistFromService);
					}
				}

				// Whichever comes second, the list being ready (refreshList) or the service
				// connecting (here), starts the auto-play. The track from the launch intent wins
				// over pendingReload, and both are cleared so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingReload = false;
				} else if (pendingReload) {
					playTrackAt(0);
					pendingReload = false;
				}
			}

			// Runs even without a list, since both modes are read from preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps pointing at the old service, which is
			// why playTrackAt can then ask to bind again.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCache loaderTask;
	private CacheSyncTask cacheTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service is selected and merged right away; when it finishes loading, its
			// LOADED broadcast starts a CacheSyncTask through cacheReceiver.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// selectFile is called before loadAndMerge, so the shared cache file is chosen before
			// this screen's own records are merged in.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio299105_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its old reference here, so cacheFileExists and the context menu
			// still see a non-null service after a disconnect.
			cacheBound = false;
			loaderTask = null;
		}
	};

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The request code and track index carried through the permission dialogs and the system
	 * settings screen. -1 means nothing is pending, and every outcome resets both to -1.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermItem = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start at the same fixed color, which applyThemeColors replaces in onCreate and again in
	 * onToolbarSwatchReady.
	 */
	private int normalColor = -536870913;
	private int tintColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set when a bind has been asked for but not yet connected, so onStart does not bind twice;
	 * onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean timeBlinkOn = false;
	/**
	 * Each run flips the current time between visible and hidden. Starting from false, the first
	 * run hides it. Nothing flips until currentTimeView has been found.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Feature switches. populateTrackMenu and onContextItemSelected check the first four, and
	 * onCreateOptionsMenu checks shareMenuVisible.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private final Handler uiHandler = new Handler();
	private SeekBar seekBar;
	/**
	 * Reposts itself every 1000 ms while the service is playing, and stops as soon as it is not
	 * playing or the service or seek bar is gone. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a list, the
	 * player state name and current index in this activity's private preferences. refreshList
	 * reads "listIndex" back to restore the scroll. commit writes synchronously, before onPause
	 * returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean retainingConfig;
	/**
	 * When set, the next refreshList or service connection plays track 0; onCreate clears it.
	 */
	private boolean pendingReload;
	/**
	 * Decides whether the list comes from the manager's json file, whether onStop saves it, and
	 * whether onRestart reloads it. It is computed from the resource arrays or restored from saved
	 * state.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Whether the options menu keeps its refresh item; it is set only for expandable lists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner that was asked for before the menu existed, so that onCreateOptionsMenu
	 * can start it. It is kept across recreation.
	 */
	private boolean startProgressWhenReady;

	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * The views are looked up on first use and cached. A missing view, for example when the
	 * controls stub was not inflated, makes the call do nothing.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	private TextView trackTitleView;
	/**
	 * statusText is updated even when the title view cannot be found, so the receivers still see
	 * the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Does nothing until setCurrentTimeText has found the current time view.
	 */
	private void resetTimeBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog reads them,
	 * and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle ;
	String trackInfoAlbum ;
	String trackInfoArtist ;
	String trackInfoYear ;
	String trackInfoShoutcast ;
	String trackInfoDescription ;

	/**
	 * The fetch that is running, if any; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoLoader infoLoader;

	/**
	 * The item whose info is being fetched. It is set before DIALOG_GETTING_INFO is shown and
	 * saved as "GettingTrackInfo", so that onCreate can tell a fetch was under way.
	 */
	AudioItem pendingItem;

	/**
	 * Passed into every load and saved as "LastBad7Html". volatile makes a value written on
	 * another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * May be called off the UI thread, so all view and dialog work is posted to uiHandler. With
	 * listener stats, the dialog gets the stream figures and a combined title; without them it
	 * gets the item's own title. Artist, album and year are always emptied, and the progress
	 * dialog is swapped for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		infoLoader = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					String shoutcast = "";
					// Compared by identity with the shared empty instance.
					if ((stats != null) && (stats != ListenerStats.empty())) {
						String newLine = System.getProperty("line.separator");
						// With item title "Song" and stream title "Live", the title becomes
						// "Song", two line separators, then "Live"; an empty stream title leaves
						// just "Song".
						trackInfoTitle = stats.getTitle().length() > 0
								? item.title + newLine + newLine + stats.getTitle()
								: item.title;
						StringBuilder sb = new StringBuilder();
						sb.append(getString((stats.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
						sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(newLine);
						sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
						shoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * The members the track-info helper classes (Audio299105TrackInfoCallback and the others)
	 * call; each does its step of the flow above.
	 */
	static void showTrackInfo(Audio299105 screen, AudioItem item, ListenerStats stats) {
		screen.showTrackInfo(item, stats);
	}

	/**
	 * The fetch is over, so there is nothing left to cancel.
	 */
	static void resetTrackInfoState(Audio299105 screen) {
		screen.infoLoader = null;
		screen.pendingItem = null;
	}

	/**
	 * Nothing to do: onPrepareDialog fills DIALOG_TRACK_INFO from the fields when it shows.
	 */
	static void prepareTrackInfoPanel(Audio299105 screen) {
	}

	/**
	 * New info opens scrolled to its top.
	 */
	static void refreshTrackInfoViews(Audio299105 screen) {
		screen.trackInfoScrollY = 0;
	}

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", and a URL
	 * item also gets " " plus its uri. A title with no extra fields stays bare. An item with no
	 * title uses its uri alone, and a null item gives an empty string. The result is always
	 * formatted through the listening_to string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String listening = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title == null) || (title.length() == 0)) {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					listening = audioItem.uri;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					listening = title + " (";
					if (hasAlbum) {
						listening = listening + album;
						if (hasArtist) {
							listening = listening + ", " + artist;
						}
						if (hasYear) {
							listening = listening + ", " + year;
						}
					} else if (hasArtist) {
						listening = listening + artist;
						if (hasYear) {
							listening = listening + ", " + year;
						}
					} else if (hasYear) {
						listening = listening + year;
					}
					listening = listening + ")";
				} else {
					listening = title;
				}
				if (audioItem.isUrl()) {
					if (listening.length() > 0) {
						listening = listening + " ";
					}
					listening = listening + audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listening);
	}

	private boolean isPlayingThisPlaylist() {
		// False without a service or a list. Lists are compared with isSameList, not by identity.
		return (audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()));
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListenerOkButton, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener receives both OK and Cancel and tells them apart by the button code. A
		// back-press dismissal goes to the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListenerOkButton).setNegativeButton(android.R.string.cancel, onClickListenerOkButton).setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M no special grant exists, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean cacheFileExists(String uri) {
		// False without a cache service or with a null or empty uri.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is passed through as
	 * given, and onCreate uses 0 while track info is pending.
	 */
	private void loadPlaylistFromFile(long maxAge) {
		Intent intent = new Intent("com.ralvitro.india.Audio299105.PlaylistManager.action.LOAD", null,
				this, Audio299105_PlaylistManager.class);
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", "Audio299105_playlist.json");
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Places an empty playlist, carrying folder, modes and id, in the manager before starting
	 * EXPAND. The intent passes the track resource ids and asks for a save to the json file
	 * afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralvitro.india.Audio299105.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio299105_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.folder = "Audio299105/playlist_781506_714223_299105";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio299105_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.FILES_RES_ID", R.array.Audio299105_track_files);
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio299105_track_titles);
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio299105_track_descriptions);
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio299105_track_types);
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", "Audio299105_playlist.json");
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is hidden again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
		showRefreshSpinner();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created only once; later calls hand the current list to it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio299105));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// A new list is brought in line with the records of a bound cache.
		if (cacheBound) {
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// Restores the row saved by savePlaybackState, defaulting to the top.
			int position = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play only starts when it will not cut into other playback: the service must be
			// stopped, or paused on a different list. autoPlayTrack is cleared even when nothing
			// was played.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameList(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingReload) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameList(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing is pending, so pendingReload needs no reset.
				return;
			}
			pendingReload = false;
		}
	}

	private void showRefreshSpinner() {
		boolean pending;
		// Before the menu exists there is no refreshItem; the request is remembered and
		// onCreateOptionsMenu calls this again.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private SharedPreferences getPrefs() {
		// Modes are kept in one shared preferences file, so each audio screen reads and writes the
		// same values.
		return getSharedPreferences("com.ralvitro.india.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences pref = getPrefs();
		// Defaults to OFF when nothing is stored. valueOf throws if the stored name is not a
		// RepeatMode. The fallback chain below is only reached when getPrefs returns null.
		RepeatMode value = pref != null ? RepeatMode.valueOf(pref.getString(PREF_PLAYLIST_REPEAT_MODE, RepeatMode.OFF.name())) : null;
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = RepeatMode.OFF;
			}
		}
		return value;
	}

	private PlaylistMode getShuffleMode() {
		SharedPreferences pref = getPrefs();
		// Defaults to SEQUENTIAL; the same null-only fallback applies as in getRepeatMode.
		PlaylistMode value = pref != null ? PlaylistMode.valueOf(pref.getString(PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name())) : null;
		if (value == null) {
			if (playlist != null) {
				value = playlist.playlistMode;
			} else if (audioService != null) {
				value = audioService.getPlaylistMode();
			} else {
				value = PlaylistMode.SEQUENTIAL;
			}
		}
		return value;
	}

	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageButton button = this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Sequential shows the dimmed tint and shuffle the full color. Shuffle keeps whatever
			// drawable is already set.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		// Our list is shuffled first. The service's list is then shuffled only when hasSameOrder
		// says its order differs from ours, so one list object shared by both is not shuffled
		// twice.
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !audioServicePlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode is stored so getShuffleMode and every other audio screen read it back; menu
		// callers pass a null message and get no toast.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF is dimmed, ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the
			// plain icon, both in the full color.
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// The service, our list, the indicator and the stored preference are all updated, so a
		// later getRepeatMode agrees with playback.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void requestSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermRequest = requestCode;
		pendingPermItem = trackIndex;
		// OK opens the system write-settings screen for this package, and onActivityResult picks
		// up the stored request afterwards. Cancel or dismissal clears it.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri packageUri = Uri.parse("package:com.ralvitro.india");
						intent.setData(packageUri);
						startActivityForResult(intent, REQUEST_SHOW_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermRequest = -1;
						pendingPermItem = -1;
					}
					break;
					default: {
						pendingPermRequest = -1;
						pendingPermItem = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermItem = -1;
			}
		});
	}

	private void checkStoragePermission(int requestCode, final int trackIndex) {
		// The request is stored first so that onRequestPermissionsResult or the rationale dialog
		// can continue it. Without storage permission, either a rationale dialog or the system
		// prompt is shown and the method returns; with it, the sound is set right away.
		pendingPermRequest = requestCode;
		pendingPermItem = trackIndex;
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored request code, so the result arrives in
								// onRequestPermissionsResult with the right case.
								ActivityCompat.requestPermissions(Audio299105.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermRequest = -1;
								pendingPermItem = -1;
							}
							break;
							default: {
								pendingPermRequest = -1;
								pendingPermItem = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// reset these variables whenever we finish handling a permission request:
		pendingPermRequest = -1;
		pendingPermItem = -1;
	}

	private String getSoundTypeName(int type) {
		int stringId = 0;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void setSystemSound(int trackIndex, int type) {
		// Checks run in order: mounted external storage, a list, a valid index, not a live stream,
		// and a phone radio for ringtones only. Each failure shows its own toast. Passing all of
		// them hands the item, folder and type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getAudioItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String msg = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralvitro.india.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralvitro.india.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralvitro.india.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is true and the service is playing this list.
		// When both buttons exist, exactly one is visible.
		boolean switchToPause = false;
		if (playing) {
			if (isPlayingThisPlaylist()) {
				switchToPause = true;
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (switchToPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (switchToPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the current index on our list, takes the item from the adapter, and does nothing when
	 * there is no item or no service. Otherwise the list goes to the service and a play intent
	 * with the track index is sent.
	 */
	private void playTrackAt(int currentTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentTrack);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(currentTrack);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeOnPrepare(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralvitro.india.extra.TRACK_INDEX", currentTrack);
				startService(intent);
				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				if (serviceBound) {
					refreshPlayerUi();
				} else {
					// Reached when audioService is still set but serviceBound was cleared by
					// onServiceDisconnected; the play intent itself is used for the bind.
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void refreshPlayerUi() {
		// Looked up on every call, since onStop drops the cached seek bar.
		seekBar = this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or when it plays another list, the controls are disabled and
			// reset to zero and the rows are redrawn.
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				// A title restored from the saved state stays until the service and this list are known.
				if ((statusText == null) || ((audioService != null) && (playlist != null))) {
					setTrackTitle(getString(R.string.no_track));
				}
				resetTimeBlink();

				// Notify the list view to refresh playlist state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Duration, position and title are read only from a prepared service; before that
				// the bar just shows zero.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

				} else {
					seekBar.setProgress(0);
				}
				if (audioService.isPrepared()) {
					if ((trackTitleView == null)
							|| (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getTitle());
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int len = audioService.getDuration();
					if (len != -1) {
						setTotalTimeText(TimeFormat.format(len));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progress updates only while the service is
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				// Re-attached on each call. Only user drags seek, and only when the service plays
				// this list; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ralvitro.india.Audio299105.PlaylistManager.action.SAVE", null, this,
				Audio299105_PlaylistManager.class);
		intent.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", "Audio299105_playlist.json");
		// The manager reads the list from its static holder, so it is set before the SAVE intent
		// is started.
		Audio299105_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private boolean hasPhoneRadio() {
		// Counts as having a radio when no TelephonyManager is available.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so quick repeated messages replace its text instead of queueing
			// new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int colorFromSwatch) {
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// -1 means no color was given: normalColor becomes the contrast color of the toolbar
		// theme's color, or keeps its value when there is no theme. tintColor is normalColor
		// dimmed against the toolbar color. The shuffle and repeat indicators get the tint here,
		// and their update methods later set the color by mode.
		if (colorFromSwatch == -1) {
			if (themeResId != 0) {
				int barColor = ThemeUtils.getToolbarColor(this, themeResId);
				normalColor = ThemeUtils.getContrastColor(barColor);
			}
		} else {
			normalColor = colorFromSwatch;
		}
		tintColor = normalColor;
		if (themeResId != 0) {
			int barColor = ThemeUtils.getToolbarColor(this, themeResId);
			tintColor = ThemeUtils.getDimmedColor(barColor, normalColor);
		}
		ImageView image;
		image = this.findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = this.findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
	}

	/**
	 * Ids for the activity's managed dialogs, used with showDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;

	private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Codes 1 to 3 serve as both permission request codes and action selectors in
	 * checkStoragePermission; 50 marks the return from the system settings screen.
	 */
	private static final int REQUEST_SHOW_SETTINGS = 50;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none; it is
	 * cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
	 * refills them each time they are shown. The info view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoLoader != null) {
							infoLoader.cancel();
							infoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Only filled while showingTrackInfo is set. Each section is shown only when its
				// text is non-empty, and an empty title falls back to a fixed string.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is restored from trackInfoScrollY in a posted runnable,
							// after layout has measured the text. It only happens when a
							// description is present.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			// Preparing the progress dialog is what starts the fetch, so each showDialog of
			// DIALOG_GETTING_INFO begins a new load for pendingItem.
			case DIALOG_GETTING_INFO: {
				// Every path ends in an info dialog, or in removing the dialog with a toast.
				final AudioItem item = pendingItem;
				if (item != null) {
					// The helpers show the figures, the file's tags, the info alone, or a toast.
					infoLoader = new TrackInfoLoader(item, new Audio299105TrackInfoLoadListener(this, item),
							new Audio299105TrackInfoCallback(this, item), new Audio299105ShowTrackInfoRunnable(this, item),
							new Audio299105TrackInfoErrorRunnable(this));
					// Needs a non-null playlist for its folder; the items come from it through
					// onContextItemSelected.
					infoLoader.load(getAssets(), playlist.folder, lastBadHtml);
				} else {
					if (uiHandler != null) {
						// With no item to fetch, the progress dialog is removed again and an error
						// toast shown.
						uiHandler.post(new Runnable() {

							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_INFO);
								Toast.makeText(Audio299105.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Hands the list to the service while keeping its playback position. When the service holds a
	 * different object of the same list, its current track's index is carried over: first by the
	 * service's own index, then by item match, then by uri. Example: the service's index 3 no
	 * longer holds its current track, and indexOfItem finds it at 5, so the new list's current
	 * index becomes 5. A different list returns before the service is touched.
	 */
	private void mergePlaylists(Playlist playlistToUse) {
		if ((audioService != null) && (playlistToUse != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.beginMerge();
				// Compared with the playlist field, which callers have just set to playlistToUse.
				boolean samePlaylist = oldPlaylist.isSameObject(playlist);
				if (!samePlaylist) {
					if (!oldPlaylist.isSameList(playlistToUse)) {
						return;
					}
					int currentServiceTrackIndex = oldPlaylist.getCurrentIndex();
					if ((currentServiceTrackIndex == -1)
							|| (!AudioItem.areSame(oldPlaylist.getAudioItem(currentServiceTrackIndex), audioService.getCurrentTrack()))) {
						AudioItem currentAudioItem = audioService.getCurrentTrack();
						if (currentAudioItem != null) {
							currentServiceTrackIndex = playlistToUse.indexOfItem(currentAudioItem);
							if (currentServiceTrackIndex == -1) {
								currentServiceTrackIndex = playlistToUse.indexOfUri(currentAudioItem.uri);
							}
						} else {
							currentServiceTrackIndex = -1;
						}
					}
					if (playlistToUse.isValidIndex(currentServiceTrackIndex)) {
						playlistToUse.setCurrentIndex(currentServiceTrackIndex);
					}
				}
				// The new list takes the service's player state whenever the service had a list.
				playlistToUse.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlistToUse);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding happens in onStop; here only the pending fetch and the references are dropped.
		if (infoLoader != null) {
			infoLoader.cancel(); // stops the background task immediately
			infoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the write-settings screen: a pending request continues to the storage check
		// only when write access was granted, and is cleared otherwise.
		if (requestCode == REQUEST_SHOW_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermRequest != -1) && (pendingPermItem != -1)) {
					checkStoragePermission(pendingPermRequest, pendingPermItem);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and player state each time the screen leaves the foreground;
		// retainingConfig is set again only by onRetainCustomNonConfigurationInstance.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list this screen shows. Loader broadcasts replace it, and onServiceConnected swaps in
	 * the service's instance when both hold the same list.
	 */
	private Playlist playlist;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this list to the service even if another list is playing and starts it at
			// our current index, or 0 without a list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralvitro.india.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ralvitro.india.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, prev and next go through it. Otherwise only our
			// list's current index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
			// with a toast.
			if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public final void populateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getAudioItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneRadio()) {
						menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(GROUP_SHARE_SONG, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Called when user clicks a track in tracklist.
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries with id -1 carry no track index and go to the base class.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getAudioItem(itemId);
					if (selectedItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				return true;
			case GROUP_SET_RINGTONE:
				// Each system sound first needs write-settings access and then storage permission;
				// checkStoragePermission sets the sound once both are in place.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_SET_RINGTONE, itemId);
					} else {
						requestSettingsPermission(REQUEST_SET_RINGTONE, itemId);
					}
				}
				return true;
			case GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				return true;
			case GROUP_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_SET_ALARM_SOUND, itemId);
					} else {
						requestSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				return true;
			case GROUP_SHARE_SONG:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getAudioItem(itemId);
						if (selectedItem != null) {
							String listening = buildListeningText(selectedItem);
							// buildListeningText always goes through the listening_to string, so
							// the app share name is only a fallback.
							String text = listening.length() == 0
									? getString(R.string.listening_to, AppInfo.getShareName(this, colorThemeId))
									: listening;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case GROUP_CACHE_AND_PLAY:
				// Only cacheable, non-live tracks. A PendingIntent to play this track, carrying
				// the list id, the manager prefix, the title and a PendingIntent to reload the
				// json list, is given to the cache so it can start playback after the download.
				// RequestCodes.next gives each PendingIntent its own request code so they stay
				// distinct.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getAudioItem(itemId);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.ralvitro.india.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ralvitro.india.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ralvitro.india.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ralvitro.india.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ralvitro.india.extra.PLAYLIST_MANAGER_PREFIX", Audio299105_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.ralvitro.india.extra.TITLE", title);
						}
						Intent loadIntent = Audio299105_PlaylistManager.createLoadIntent(this, "Audio299105_playlist.json");
						playIntent.putExtra("com.ralvitro.india.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache bound the download is asked for directly; otherwise a
						// DOWNLOAD intent starts the cache service with the same autoplay intent.
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.ralvitro.india.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralvitro.india.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.ralvitro.india.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ralvitro.india.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						return true;
					}
				}
				return true;
			case GROUP_CACHE_LATER:
				if (playlist != null) {
					// Queues a download with no autoplay, either through the bound cache or
					// through a DOWNLOAD intent.
					AudioItem selectedItem = playlist.getAudioItem(itemId);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.ralvitro.india.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ralvitro.india.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.ralvitro.india.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case GROUP_REFRESH_CACHE:
				// Only works with a bound cache service.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selectedItem = playlist.getAudioItem(itemId);
					if (selectedItem != null) {
						cacheService.download(selectedItem.uri, true, false, null);
						return true;
					}
				}
				return true;
			case GROUP_PLAY_NOW_FROM_CACHE:
			case GROUP_STREAM_NOW_FROM_CACHE:
				playTrackAt(itemId);
				return true;
			case GROUP_PAUSE:
				// Pause and stop only act on the service's current track of this same list.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case GROUP_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case GROUP_RESTART:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					// On the current track of this list, playback seeks to 0 and the cached
					// progress is reset. For any other track, only the cached progress is reset,
					// and only with a bound cache.
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setResumeOnPrepare(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case GROUP_DELETE_LOCAL_CACHE:
				// Deletes through the bound cache, or starts the cache service with a DELETE
				// intent.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getAudioItem(itemId);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.ralvitro.india.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ralvitro.india.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown as an action when visible. The refresh item is kept only for
		// expandable lists, and a spinner asked for before the menu existed starts here.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked shuffle and repeat entries follow the
		// stored modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat entries are handled only with a list; without one, the base class gets
				// them.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String listening = "";
				// From a prepared service the title comes from its title plus a URL uri; otherwise
				// from our list's current item. An empty result falls back to the app's share
				// name.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						listening = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentTrack();
					if ((currentTrack != null) && currentTrack.isUrl()) {
						if (listening.length() > 0) {
							listening = listening + " ";
						}
						listening = listening + currentTrack.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					listening = buildListeningText(playlist.getCurrentItem());
				}
				String text = listening.length() == 0
						? getString(R.string.listening_to, AppInfo.getShareName(this, colorThemeId))
						: listening;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off:
				// Both shuffle entries apply the mode and then still pass the item to the base
				// class.
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
		// -1 leaves the control panel background as it is. controlsColor goes to applyThemeColors,
		// where -1 means derive it from the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlPanel = findViewById(R.id.music_controls);
			if (controlPanel != null) {
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(controlsColor);
	}

	/**
	 * Saves an expandable list unless the manager is busy. It then stops the cache pass, unbinds,
	 * unregisters all four receivers, and drops cached views so onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// No save is started while the manager is still saving or expanding.
		if (this.playlistIsExpandable && (!Audio299105_PlaylistManager.isSavingOrExpanding(this))) {
			this.savePlaylist();
		}
		if (cacheTask != null) {
			// Interrupts the background pass; it checks isCancelled per track.
			cacheTask.cancel(true /* mayInterruptIfRunning*/);
			cacheTask = null;
		}
		unbindService(cacheConnection);
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		this.hideRefreshSpinner();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound once per bind cycle, while the cache service is bound on
		// every start to match onStop's unconditional unbind.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.ralvitro.india.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ralvitro.india.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.ralvitro.india.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// All receivers use LocalBroadcastManager, so only broadcasts from within this process
		// arrive. Each is registered once and cleared in onStop.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.ralvitro.india.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.ralvitro.india.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.ralvitro.india.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.ralvitro.india.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.ralvitro.india.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.ralvitro.india.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.ralvitro.india.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.ralvitro.india.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.ralvitro.india.Audio299105.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Shows the current state before the service connects; with no service the controls are
		// reset and disabled.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload. An EXPANDED status expands again; a SAVED status loads the
		// file with a one-day limit of 1000 * 60 * 60 * 24 = 86,400,000 ms. Any other status does
		// nothing.
		if (playlistIsExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio299105_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					long maxAge = 1000 * 60 * 60 * 24;
					loadPlaylistFromFile(maxAge);
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first, because onStart uses it to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio299105_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the ids from their own layout, which the
			// lookups below rely on.
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = this.findViewById(R.id.recycler);
		// The layout must contain the recycler view; it is used without a null check here and
		// elsewhere.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorThemeId == -1) {
			colorThemeId = AppInfo.getColorThemeId(this);
		}

		boolean pendingTrackInfo = false;
		// Restores the track info state, the title and the menu flags. A pending fetch counts as
		// track info in progress, just like an open info dialog.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingReload = false;
		// While the manager is busy, its broadcast will deliver the list, so only the flags are
		// set and the spinner shown.
		if (!Audio299105_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio299105_track_types, R.array.Audio299105_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Example: a plain start loads with 1000 * 60 * 60 * 24 = 86,400,000 ms, while
				// open or pending track info passes 0.
				long maxAge = (!showingTrackInfo && !pendingTrackInfo) ? 1000L * 60 * 60 * 24 : 0L;
				loadPlaylistFromFile(maxAge);
			} else {
				// Lists without expandable tracks are built directly from the resource arrays and
				// shown at once, with no file and no broadcast.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.folder = "Audio299105/playlist_781506_714223_299105";
				Playlist.Builder trackBuilder = builder.addTracksFromResources(this,
						R.array.Audio299105_track_files,
						R.array.Audio299105_track_titles,
						R.array.Audio299105_track_descriptions,
						R.array.Audio299105_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.playlistMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio299105_track_types, R.array.Audio299105_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio299105_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors are first derived from the toolbar theme; onToolbarSwatchReady may replace them
		// later.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Continues with the track index stored before the prompt, and reads only the first
		// result. The stored request is cleared on every path, including codes passed to the base
		// class.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingPermItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// reset these variables whenever we finish handling a permission request:
		pendingPermRequest = -1;
		pendingPermItem = -1;
	}

	/**
	 * Context menu group ids, which onContextItemSelected switches on; the track index travels as
	 * the item id.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE_SONG = 4;

	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_CACHE_LATER = 12;
	private static final int GROUP_REFRESH_CACHE = 13;
	private static final int GROUP_PLAY_NOW_FROM_CACHE = 14;
	private static final int GROUP_STREAM_NOW_FROM_CACHE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE_LOCAL_CACHE = 19;
}
