/*
 * Drives an audio playlist screen. It builds the playlist from resource arrays, or has
 * Audio299391_PlaylistManager load or expand it, and shows it in a RecyclerView with transport
 * controls and a seek bar. Playback goes through a bound AudioService and downloads through a
 * bound AudioCacheService, both driven by intents started from here. Local broadcasts carry
 * results back: player state, position and text from the audio service; a cache-loaded notice that
 * starts CacheSyncTask; and load or expand results that replace the shown playlist and hand it to
 * the service through mergePlaylists. Shuffle and repeat modes live in a private SharedPreferences
 * file and are pushed to both the local and the service playlist. Binding and receiver
 * registration happen in onStart and are undone in onStop.
 */
package com.ralvitro.india;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.format.DateUtils;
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

import java.io.File;

/**
 * Handles three kinds of input: transport button clicks arrive through onClick, row taps through
 * onTrackSelected, and row long-presses through populateTrackMenu followed by
 * onContextItemSelected.
 */
public class Audio299391 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance shares one helper; isParentReachable is its only user here.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Root of the view inflated for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position while the dialog shows.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is saved in onSaveInstanceState, restored in onCreate
	 * and applied by a posted scrollTo in onPrepareDialog. It is reset to 0 whenever new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open. showTrackInfo sets it and the dialog's OK and cancel
	 * handlers clear it. It survives recreation, and in onCreate it turns the day-old playlist
	 * reload into a zero-age request.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Texts shown by the info dialog. fillTrackInfo writes them, onPrepareDialog reads them, and
	 * they are carried across recreation in the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While it is non-null, preparing the progress dialog
	 * starts a loader for it. It is saved as a parcelable so a fetch interrupted by recreation
	 * starts again.
	 */
	AudioItem pendingItem;
	/**
	 * Loader that is currently running. It is cancelled and dropped when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoLoader infoLoader;
	
	/**
	 * Passed to TrackInfoLoader.load and kept across recreation under "LastBad7Html". It is
	 * volatile, so a write from any thread is visible to the main thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track arrays hold expandable tracks. It selects the load-or-expand path in
	 * onCreate, onRestart and onStop, instead of the list built from resources.
	 */
	private boolean playlistExpandable;
	
	private boolean retainedForConfigChange;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When set and no auto-play track is pending, the service connection or refreshPlaylistView
	 * starts track 0 and then clears it.
	 */
	private boolean refreshPending;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once,
	 * either by the service connection or by refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Remembers a request for refresh progress that came before the options menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. Only the expandable-playlist paths in onCreate
	 * set it to true.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Tint for the transport controls and time texts. The initial value stays only until
	 * applyThemeColors finds a theme colour or is handed one.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	/**
	 * -1 until onCreate resolves it from AppInfo; the share fallbacks pass it to
	 * AppInfo.getShareName.
	 */
	int colorThemeId = -1;
	
	/**
	 * serviceStartRequested stops onStart from issuing a second bind before the connection
	 * callback arrives. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	
	/**
	 * Last text written through setTrackTitle. It is saved and restored so the title survives
	 * recreation. Several checks compare it with the no_track string to decide whether a real
	 * title is showing.
	 */
	private String statusText;

	/**
	 * Seed for the four context-menu feature flags below; each flag starts from this value.
	 */
	private static boolean enabledByDefault = true;
	
	private boolean ringtoneEnabled = enabledByDefault; 
	private boolean notificationEnabled = enabledByDefault;
	private boolean alarmEnabled = enabledByDefault;
	private boolean shareEnabled = enabledByDefault;
	/**
	 * When false, onCreateOptionsMenu removes the share item; otherwise share is forced to show as
	 * an action.
	 */
	private boolean showShareAction = true;

	/**
	 * Visibility that the blink runnable applies on its next tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread; it is
	 * used to open and remove dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The pending set-sound request. The code is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and it also serves as the storage-permission request code. The track index is stored
	 * beside it. -1 in either means none, and every outcome path resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
    
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences in each onStart; the intents built here pass player type 0
	 * directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * A single toast reused by showToast, so a new message updates the same toast instead of
	 * creating another.
	 */
	private Toast toast = null;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Reconciles the cache service's per-track records with the current playlist and player on a
	 * background thread. doInBackground returns a Boolean telling whether any record changed, and
	 * onPostExecute then refreshes the list rows. owner must be set before execute, because every
	 * step reads the activity's fields through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio299391 owner;
		
		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = owner.playlist;
			boolean dirty = false;
			
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if ((currentPlaylist != null) && (owner.audioCacheService != null)) {
				boolean deleteIfPlayed = CachePrefs.isDeleteAfterPlayEnabled();
				boolean downloadIfQueued = CachePrefs.isDownloadQueuedEnabled();

				if (owner.audioService != null) {
					// The service's current track counts only when the service plays this same
					// list; otherwise AudioItem.empty() stands in, so isCurrentItem is false for
					// every row.
					boolean playlistSame = owner.playlist.isSameList(owner.audioService.getPlaylist());
					AudioItem currentTrack = playlistSame ? owner.audioService.getCurrentTrack() : AudioItem.empty();
					int count = owner.playlist.getNumTracks();
					// isCancelled is checked on each pass, so the cancel(true) in onStop ends the
					// loop at the next track.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getAudioItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentTrack);
	
							if (owner.audioCacheService.isTracked(url)) {
								CacheItem item = owner.audioCacheService.getItem(url);
	
								if (item.pinned) {
									// pinned items that aren't downloaded anymore get unpinned
									boolean available = deleteIfPlayed && owner.isCachedFile(url);
									if (!available) {
										owner.audioCacheService.setItemDownloaded(url, false);
										dirty = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// downloaded items that aren't downloaded anymore are reset to none
									boolean available = deleteIfPlayed && owner.isCachedFile(url);
									if (available) {
										owner.audioCacheService.setItemDownloaded(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
									dirty = true;
								}
								
								// status is read from the CacheItem fetched before the updates
								// above.
								CacheItem.CacheStatus status = item.status;
								
								// When the queued-download preference is on, queued tracks start
								// downloading here. Tracks that can't be cached and live streams
								// are left queued.
								if (downloadIfQueued && (status == CacheItem.CacheStatus.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										owner.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									// make sure only the current item is marked as playing or streaming - others get reset to stopped
									if (!playlistSame || !isCurrentItem) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
										dirty = true;
									}
								}
							}
	
							// Runs whether or not the cache tracks the url. The current track
							// becomes STREAMING or PLAYING while playing, depending on whether it
							// comes from the network, and PAUSED while paused. If it is neither,
							// continue skips it and dirty stays as it was.
							if (playlistSame && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isPlayingFromNetwork()) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
								}
								dirty = true;
							}
						}
					}
				} else {
					// With no player bound, only the download-state checks run, so no track gets a
					// playing, streaming or paused status here.
					int count = owner.playlist.getNumTracks();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getAudioItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
	
							if (owner.audioCacheService.isTracked(url)) {
								CacheItem item = owner.audioCacheService.getItem(url);
	
								if (item.pinned) {
									// pinned items that aren't downloaded anymore get unpinned
									boolean available = deleteIfPlayed && owner.isCachedFile(url);
									if (available) {
										continue;
									}
									owner.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									// downloaded items that aren't downloaded anymore are reset to none
									boolean available = deleteIfPlayed && owner.isCachedFile(url);
									if (available) {
										owner.audioCacheService.setItemDownloaded(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(dirty);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread. The rows are rebuilt only when a record changed and the
			// task was not cancelled, so a pass that changed nothing costs no redraw.
			Boolean dirty = (Boolean) result;
			
			if (!isCancelled() && dirty && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The most recent sync task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private AudioCache cacheRefresher;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect it takes the service from the binder's reference and marks it bound. It then
	 * selects "audio_cache.dat" before merging this screen's own "Audio299391_cache.dat" into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio299391_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRefresher = null;
		}
		
	};

	/**
	 * False with no cache service or a null or empty uri. Otherwise it checks whether the file
	 * the cache service maps the uri to exists.
	 */
	private boolean isCachedFile(String uri) {
		return (audioCacheService != null)
			&& (uri != null)
			&& (uri.length() > 0)
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the getters and setters
	 * for both modes go through it.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ralvitro.india.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored name is read with OFF as the default, and Enum.valueOf never returns null, so the
	 * fallback chain below runs only when getSharedPreferences returns null. A stored string that
	 * names no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				// use playlist setting
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				// use service setting
				repeatMode = audioService.getRepeatMode();
			} else {
				// last ditch default
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default. The playlist and service
	 * fallbacks are reached only when no preferences object is available.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode playlistMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(value);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				// use playlist setting
				playlistMode = playlist.playlistMode;
			} else if (audioService != null) {
				// use service setting
				playlistMode = audioService.getPlaylistMode();
			} else {
				// last ditch default
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * SHUFFLE gets the primary tint and SEQUENTIAL the secondary one. Only SEQUENTIAL and the
	 * default branch reset the drawable; SHUFFLE keeps the current one.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (playlistMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon with the primary tint. OFF and ALL_TRACKS share the plain
	 * repeat icon and differ only in tint: secondary for OFF, primary for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator,
	 * and the preferences via a synchronous commit. A toast follows only when feedback is
	 * non-empty; the menu paths pass null so they stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}

	/**
	 * Sets the mode on the local list and reshuffles it when switching to SHUFFLE, then does the
	 * same for the service's list. The indicator and the stored preference are updated last.
	 * Switching to SEQUENTIAL only changes the mode field; no list is reordered here.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String feedback) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;
			// don't shuffle the service's list a second time if it's the one shown here
			if ((playlistMode == Playlist.PlaylistMode.SHUFFLE)
				&& ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(playlistMode);
			
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {		
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
			
		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
	 * bound, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);
	}
	
	@Override
	public void populateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			// list is empty or index is not valid
			return;
		}
		
		AudioItem item = playlist.getAudioItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio299391_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other type
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// returning from the system's write settings screen
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setSoundWithPermissionCheck(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
    
	/**
	 * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio. The result hides the ringtone menu item
	 * and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
			return true;
		}
    	
		// can't get telephony manager: assume it has telephony
		return true;
	}
    
	/**
	 * First gate for setting a sound. The type and track are stored so onActivityResult can resume
	 * once the user returns from the system screen for this package. Cancel, back or any
	 * non-positive button clears the stored request.
	 */
	private void requestSettingsPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					myIntent.setData(Uri.parse("package:com.ralvitro.india"));
					startActivityForResult(myIntent, 50);
					break;
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	        
	/**
	 * Second gate: storage write permission. If it is missing, the request goes to the system,
	 * after a rationale dialog when the system asks for one. The type (1 to 3) is used as the
	 * request code so onRequestPermissionsResult can map the answer back. If it is already
	 * granted, the sound is set at once and the pending request is cleared.
	 */
	private void setSoundWithPermissionCheck(final int type, final int trackIndex) {
		// The request code is used by the requestPermissions() callback 
		// to identify the request.
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
    	
		int permissionCode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
		if (permissionCode != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio299391.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
            
		} else {
			// Permission has already been granted
			int ringtoneType;
    		
			// A type outside 1 to 3 starts nothing but still falls through to clear the pending
			// request.
			switch (type) {
			default:
				break;
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				startSetRingtoneService(trackIndex, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtoneService(trackIndex, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				startSetRingtoneService(trackIndex, ringtoneType);
				break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int menuItemIndex = item.getItemId();
		
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		switch (groupId) {
		default:
			return super.onContextItemSelected(item);
			
		// Groups 1 to 3 run the write-settings gate and then the storage gate. Each gate may
		// finish asynchronously, carrying the type number 1, 2 or 3 through both callbacks.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermissionCheck(1, menuItemIndex);
				} else {
					requestSettingsPermission(1, menuItemIndex);
				}
			}
			break;
			
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermissionCheck(2, menuItemIndex);
				} else {
					requestSettingsPermission(2, menuItemIndex);
				}
			}
			break;
			
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermissionCheck(3, menuItemIndex);
				} else {
					requestSettingsPermission(3, menuItemIndex);
				}
			}
			break;
			
		// Shares the tapped track's now-playing text as plain text through the system chooser. A
		// missing playlist or item shows an error toast instead.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				
				if (this.playlist != null) {
					AudioItem playlistItem = playlist.getAudioItem(menuItemIndex);
					
					if (playlistItem != null) {
						String text = buildNowPlayingText(playlistItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getShareName(this, colorThemeId));
						}
		
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Only records the track and opens the progress dialog; onPrepareDialog then starts the
		// loader for pendingItem.
		case 6: {
			if (playlist != null) {
				AudioItem infoItem = playlist.getAudioItem(menuItemIndex);
				if (infoItem != null) {
					pendingItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFORMATION);
				}
			}
			break;
		}
			
		// Downloads the track and plays it when the download finishes. The play intent carries the
		// track index, playlist id, manager prefix and title, plus a PendingIntent that reloads
		// the saved playlist. Both PendingIntents use fresh request codes from RequestCodes.next
		// so they don't match each other or earlier ones. The bound cache service gets the play
		// intent directly; otherwise a DOWNLOAD intent with AUTOPLAY set starts the service.
		case 11: {
			// download the item, then play it
			if (this.playlist == null) {
				break;
			}

			AudioItem playlistItem = this.playlist.getAudioItem(menuItemIndex);
			if ((playlistItem == null)
				|| !playlistItem.isCacheable()
				|| playlistItem.trackType.isLiveStream()) {
				break;
			}

			int requestId = RequestCodes.next();
			Playlist localPlaylist = this.playlist;
			String title = playlistItem.title;

			// first intent is to play the downloaded item 
			Intent playNowIntent = new Intent("com.ralvitro.india.audio.action.PLAY", null, this, AudioService.class);
			playNowIntent.putExtra("com.ralvitro.india.extra.TRACK_INDEX", menuItemIndex);
			playNowIntent.putExtra("com.ralvitro.india.extra.PLAYER_TYPE", 0);
			if (localPlaylist != null) {
				playNowIntent.putExtra("com.ralvitro.india.extra.PLAYLIST_ID", localPlaylist.id);
			}
			playNowIntent.putExtra("com.ralvitro.india.extra.PLAYLIST_MANAGER_PREFIX", Audio299391_PlaylistManager.getActionPrefix());
			if ((title != null) && !title.isEmpty()) {
				playNowIntent.putExtra("com.ralvitro.india.extra.TITLE", title);
			}

			// this intent gets the playlist reloaded
			Intent reloadPlaylistIntent = Audio299391_PlaylistManager.createLoadIntent(this, "Audio299391_playlist.json");
			playNowIntent.putExtra("com.ralvitro.india.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0));

			PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playNowIntent, 0);
			if (pendingIntent != null) {
				if (audioCacheService != null) {
					audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
				} else {
					Intent downloadIntent = new Intent("com.ralvitro.india.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.ralvitro.india.extra.FROM_URI", playlistItem.uri);
					downloadIntent.putExtra("com.ralvitro.india.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.ralvitro.india.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Plain download without autoplay. It uses the bound cache service when there is one, or
		// else a DOWNLOAD intent with AUTOPLAY false.
		case 12: {
			if (this.playlist == null) {
				break;
			}

			AudioItem playlistItem = this.playlist.getAudioItem(menuItemIndex);
			if ((playlistItem == null)
				|| !playlistItem.isCacheable()
				|| playlistItem.trackType.isLiveStream()) {
				break;
			}

			if (audioCacheService != null) {
				audioCacheService.downloadFile(playlistItem.uri);
			} else {
				Intent downloadIntent = new Intent("com.ralvitro.india.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.ralvitro.india.extra.FROM_URI", playlistItem.uri);
				downloadIntent.putExtra("com.ralvitro.india.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		}

		// Acts only through a bound cache service; unlike groups 11 and 12 there is no intent
		// fallback.
		case 13: {
			if ((playlist == null) || (audioCacheService == null)) {
				break;
			}

			AudioItem playlistItem = playlist.getAudioItem(menuItemIndex);
			if (playlistItem != null) {
				audioCacheService.download(playlistItem.uri, true, false, null);
			}
			break;
		}

		// Both groups play the chosen track through playTrack.
		case 14:
		case 15:
			playTrack(menuItemIndex);
			break;
    		
		case 16:
			// Pause applies only when the service plays this list and the row is its current one.
			// Autoplay is turned off first.
			if (audioService == null) {
				break;
			}
    		
			if (playlist == null) {
				break;
			}

			if (!playlist.isSameList(audioService.getPlaylist())) {
				break;
			}

			if (!playlist.isCurrentIndex(menuItemIndex)) {
				break;
			}
	        
			audioService.startPosition = 0;
			audioService.setResumeOnPrepare(false);

			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;
    		
		// Same checks as the pause group, ending with the service's stop action.
		case 17:
			if (audioService == null) {
				break;
			}
    		
			if (playlist == null) {
				break;
			}

			if (!playlist.isSameList(audioService.getPlaylist())) {
				break;
			}

			if (!playlist.isCurrentIndex(menuItemIndex)) {
				break;
			}
	        
			audioService.startPosition = 0;
			audioService.setResumeOnPrepare(false);

			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;

		// When the row is the service's current track in this list, the player seeks to 0 and the
		// stored progress is zeroed. For any other row only the stored progress is zeroed, which
		// needs the cache service. Rows are redrawn only if something changed.
		case 18: {
			// rewind the item to the start
			if ((audioService == null) || (playlist == null)) {
				break;
			}

			boolean changed = false;
			if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
				audioService.startPosition = 0;
				audioService.setResumeOnPrepare(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
				}
				changed = true;
			} else if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
				changed = true;
			}

			if (changed) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
			
		// Deletes the track's cached file, directly through the bound cache service or with a
		// DELETE intent when it isn't bound.
		case 19: {
			if (playlist == null) {
				break;
			}

			AudioItem playlistItem = playlist.getAudioItem(menuItemIndex);
			if (playlistItem == null) {
				break;
			}
			
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(playlistItem.uri);
			} else {
				Intent undownloadIntent = new Intent("com.ralvitro.india.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				undownloadIntent.putExtra("com.ralvitro.india.extra.FROM_URI", playlistItem.uri);
				startService(undownloadIntent);
			}
			break;
		}
		}
		
		// Every group handled above reports the event as consumed, even when a guard stopped it
		// early.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
		default:
			break;
			
		// If the player service isn't bound yet the tap does nothing.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				int startPlaylistPosition = 0;
				if (playlist != null) {
					startPlaylistPosition = playlist.getCurrentIndex();
				}

				Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playTrackIntent.putExtra("com.ralvitro.india.extra.TRACK_INDEX", startPlaylistPosition);
				playTrackIntent.putExtra("com.ralvitro.india.extra.PLAYER_TYPE", 0);
				startService(playTrackIntent);
			}
			break;
            
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
            
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
            
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// browsing the playlist without it currently playing
					playlist.moveToPrevious();
    	            
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
            
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences and
		// showing a toast with the new state.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
            
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Builds a share line: the title with the non-empty artist, album and year in parentheses,
	 * separated by commas. For example, title "Song", artist "A", album "B" and no year give "Song
	 * (A, B)". URL items get a space and the uri appended. With no title the uri alone is used.
	 * The result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
        
		if (item != null) {
			String title = item.title;

			if ((title != null) && title.length() > 0) {
				// add artist, album, and year to make the title more unique
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) 
					&& artist.length() > 0;
				boolean hasAlbum = (album != null) 
					&& album.length() > 0;
				boolean hasYear = (year != null) 
					&& year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isUrl()) {
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlayingText = title;
				}
			} else {
				String url = item.uri;
				if ((url != null) && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
        
		return getString(R.string.listening_to, nowPlayingText);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio299391_activity_title);
		// With NO_ID as the inflated id, the inflated layout keeps the id of its own root view.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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
        
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
        
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
        
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
        
		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
          
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorThemeId == -1) {
			colorThemeId = AppInfo.getColorThemeId(this);
		}
		
		boolean justDisplayedTrackInfo = false;

		if (savedInstanceState != null) {
			justDisplayedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = justDisplayedTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still in progress counts as showing info, so the reload below is
			// requested with a zero age.
			if (pendingItem != null) {
				justDisplayedTrackInfo = true;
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
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
		}
        
		refreshPending = false;

		// The manager is idle, so this instance decides how the playlist is obtained.
		if (!Audio299391_PlaylistManager.isLoadingOrExpanding(this)) {
			// not currently loading the playlist
        	
			// check if the playlist needs to be expanded, and do it if it does
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio299391_track_types, R.array.Audio299391_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// a day old saved playlist is reloaded, unless the track info is being shown
				loadPlaylistFile(!showingTrackInfo && !justDisplayedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// With no expandable tracks the list is built at once from the four resource
				// arrays. It takes the saved shuffle and repeat modes and the class name as its
				// id, and is shown straight away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.folder = "Audio299391/playlist_781506_714223_299391";
				Playlist.Builder resourceBuilder = builder.addTracksFromResources(this, R.array.Audio299391_track_files, 
						R.array.Audio299391_track_titles, 
						R.array.Audio299391_track_descriptions, 
						R.array.Audio299391_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
		    	
				refreshPlaylistView();
			}
		} else {
			// The manager is busy. A fresh instance works out the expandable and refresh flags
			// itself, while a recreated one already restored them from the bundle. Either way the
			// result arrives later through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				// new instance, check if the playlist needs to be expanded
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio299391_track_types, R.array.Audio299391_track_files);

				needRefreshAction = playlistExpandable;
			}			    				
			
			if (Audio299391_PlaylistManager.isExpanding(this)) {
				// expansion is running, so keep the progress active
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded when the screen is created.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 asks applyThemeColors to take its colours from the toolbar theme.
		applyThemeColors(-1);
	}
    
	/**
	 * A colour of -1 means "derive from the theme": the primary colour becomes the contrast colour
	 * of the toolbar theme's colour, or stays as it was when no theme resolves. The secondary
	 * colour defaults to the primary and, with a theme, becomes the toolbar colour dimmed against
	 * the primary. Controls and time texts take the primary colour; the two mode indicators take
	 * the secondary.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// see if there's a primary color in the app theme
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		// use primary color as a default for secondary
		this.secondaryColor = primaryColor;

		// see if there's a secondary color in the app theme
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarColor(this, themeResId), primaryColor);
		}
		
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
        
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
        
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
        
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Empty or null messages are ignored. Other messages reuse the one toast, creating it on first
	 * use.
	 */
	private void showToast(String string) {
		if ((string != null) && (string.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for ringtones only, the device has telephony. Each
	 * failure shows its own toast. If all pass, SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
    		
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
    		
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getAudioItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
	        
			if (item.trackType.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
    		
			if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
    		
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.ralvitro.india.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.ralvitro.india.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.ralvitro.india.SetRingtoneService.RINGTONE_TYPE", type);
            
			startService(intent);
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralvitro.india.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralvitro.india.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainedForConfigChange = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	        
	/**
	 * Mirrors the player into the controls. Every broadcast is ignored unless the service is
	 * playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.ralvitro.india.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ralvitro.india.extra.STATE");
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
            	
				// Preparing shows the new title and the pause button and zeroes the position.
				// Stopped resets progress and shows play. Playing refreshes the whole control
				// area.
				switch (newState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
    	            
					// A real title is blanked on stop; the no_track text is left as it is.
					if ((statusText != null)
						&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				}
				// Pause keeps the play button showing and starts the blinking of the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				default:
					break;
				}    

				// Any state change redraws the rows so their play-state display follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralvitro.india.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ralvitro.india.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.ralvitro.india.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. A non-empty text is blanked while the player is
				// stopped and a real title already shows.
				String text = intent.getStringExtra("com.ralvitro.india.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.ralvitro.india.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do here
			} else if ("com.ralvitro.india.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ralvitro.india.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// The cache has loaded its records: they are brought in line with the list.
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new sync task runs for each cache-loaded broadcast. owner is set before execute
			// because doInBackground reads everything through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio299391.this;
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * Reacts to the playlist manager. A loaded or expanded list replaces the shown one and is
	 * handed to the service. A not-loaded result triggers expansion. An expansion error ends the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old list before it is replaced. A service that holds no
				// playlist also counts as playing this list.
				boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));  
				// Modes are read from preferences first, so the new list takes the user's saved
				// choices instead of whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist localPlaylist = Audio299391_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					mergePlaylists(playlist);
					
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
		        	
					// The loaded list is written back to the saved file. The expanded branch below
					// skips this because expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylistFile();

					if (playingThisPlaylist) {
						// new list is still the already-playing list
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlayerUi();
	            
					// A paused player gets the blinking time display again after the refresh.
					if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// saved playlist is not found or too old
				requestPlaylistExpansion();
			} else if ("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));  
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist localPlaylist = Audio299391_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					mergePlaylists(playlist);
					
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingThisPlaylist) {
						// new list is still the already-playing list
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress ends whether or not the manager produced a list.
				hideRefreshProgress();
			} else if ("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing else to do here
			} else if ("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ralvitro.india.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					default:
						break;
	
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
						
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Asks the manager to load the saved playlist file, passing the largest age in milliseconds it
	 * should accept.
	 */
	private void loadPlaylistFile(long requestStaleAgeMilliseconds) {
		Intent loadPlaylistIntent = new Intent("com.ralvitro.india.Audio299391.PlaylistManager.action.LOAD", null, this, Audio299391_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", "Audio299391_playlist.json");
		loadPlaylistIntent.putExtra("com.ralvitro.india.PlaylistManager.extra.MAX_AGE_MILLISECS", requestStaleAgeMilliseconds);

		startService(loadPlaylistIntent);
	}

	// hands the new playlist to the service, keeping the playing track and player state in sync
	private void mergePlaylists(Playlist playlist) {
		if ((audioService == null) || (playlist == null)) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.beginMerge();
			// When the service already holds this very object, only the player state is copied.
			// Otherwise a different list leaves the service untouched, and the same list has its
			// playing track found in the new copy.
			if (!servicePlaylist.isSameObject(this.playlist)) {
				if (!servicePlaylist.isSameList(playlist)) {
					return;
				}

				// The service list's index is trusted only if it still points at the playing item.
				// Otherwise the item is searched in the new list, first as an item and then by
				// uri. For example, with index 3 holding a different item and the playing track at
				// 5 in the new list, the new list's current index becomes 5.
				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getAudioItem(index), audioService.getCurrentTrack())) {
					AudioItem currentItem = audioService.getCurrentTrack();
					if (currentItem != null) {
						index = playlist.indexOfItem(currentItem);
						if (index == -1) {
							index = playlist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.playerState = audioService.getState();
		}

		// Reached when the service had no playlist or held the same list, so the service always
		// ends up with the new object here.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}
	
	/**
	 * Sets the manager's current playlist before sending SAVE, so the manager writes this list.
	 */
	private void savePlaylistFile() {
		Intent savePlaylistIntent = new Intent("com.ralvitro.india.Audio299391.PlaylistManager.action.SAVE", null, this, Audio299391_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", "Audio299391_playlist.json");
		
		Audio299391_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	/**
	 * Gives the manager an empty builder-made list with the saved modes, the folder and the
	 * class-name id. It then asks for expansion from the four resource arrays and a save to the
	 * playlist file once done. Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void requestPlaylistExpansion() {
		Intent expand = new Intent("com.ralvitro.india.Audio299391.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio299391_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.folder = "Audio299391/playlist_781506_714223_299391";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio299391_PlaylistManager.setCurrentPlaylist(builder.build());
			
		expand.putExtra("com.ralvitro.india.PlaylistManager.extra.FILES_RES_ID", R.array.Audio299391_track_files);
		expand.putExtra("com.ralvitro.india.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio299391_track_titles);
		expand.putExtra("com.ralvitro.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio299391_track_descriptions);
		expand.putExtra("com.ralvitro.india.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio299391_track_types);

		expand.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", "Audio299391_playlist.json");
		expand.putExtra("com.ralvitro.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		showRefreshProgress();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		if (infoLoader != null) {
			infoLoader.cancel();
			infoLoader = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}
    
	@Override
	protected void onRestart() {
		super.onRestart();
        
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio299391_PlaylistManager.readStatus(this);
    		
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpansion();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
    
	/**
	 * Stores the first fully visible row (0 when none is), the playlist's player state name and
	 * its current index in this activity's own preferences. refreshPlaylistView scrolls back to
	 * the stored row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); 
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			updatePlayerUi();
	        
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
	        
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if ((servicePlaylist == null) || (servicePlaylist.getNumTracks() == 0)) {
					audioService.setPlaylist(playlist);				
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
				} else {
					if (playlist.isSameList(servicePlaylist)) {
						// always sync up the lists
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setResumeOnPrepare(false);
			    		
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// Auto-play is consumed here without checking the player state, unlike in
				// refreshPlaylistView.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
			    	
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
			    	
					refreshPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
	};

	/**
	 * Moves the cursor to the position and looks the item up through the adapter, so nothing plays
	 * before the adapter exists or while the service is unbound. The service gets this list and a
	 * play intent for the index.
	 */
	private void playTrack(int startPlaylistPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(startPlaylistPosition);
		}
        
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(startPlaylistPosition) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);               	
			audioService.startPosition = 0;
			audioService.setResumeOnPrepare(false);
	    		
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.ralvitro.india.extra.TRACK_INDEX", startPlaylistPosition);
			startService(playTrackIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
	    			
			// If the connection flag is down, the same play intent is used to bind again;
			// otherwise the controls update at once.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested) {
			// we're about to bind the service
			serviceStartRequested = true;

			Intent startPlayerIntent = new Intent("com.ralvitro.india.audio.action.START", null, this, AudioService.class);
			startPlayerIntent.putExtra("com.ralvitro.india.extra.PLAYER_TYPE", 0);     
			bindService(startPlayerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent("com.ralvitro.india.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.ralvitro.india.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.ralvitro.india.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.ralvitro.india.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.ralvitro.india.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.ralvitro.india.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceIntentFilter = new IntentFilter("com.ralvitro.india.AudioCache.broadcast.LOADED");
			audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ralvitro.india.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.ralvitro.india.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
        
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
          
		updatePlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// make sure we're not currently saving or expanding the list
			if (!Audio299391_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
        
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheConnection);

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With seekBar null, progressRunnable returns at its next run, which stops the position
		// loop.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Only user drags act. The service seeks only when it plays this list, but the time text
	 * follows the thumb whenever the service is bound.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}
		}
	};
	
	/**
	 * Shows the player position on the seek bar and time text. It posts itself again after 1000 ms
	 * while the player is playing, and stops once playback stops, the service is gone or seekBar
	 * has been dropped.
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			
			if (seekBar == null) {
				return;
			}
			
			int position = audioService.getCurrentPosition();

			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}

	};

	/**
	 * Each tick shows or hides the current-time text and flips blinkVisible, producing the paused
	 * blink.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Restores the time text to visible after stopping, so it can't stay hidden from an odd tick.
	 */
	private void stopBlink() {
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar if it isn't known yet, then zeroes it and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	      	
	/**
	 * The time and title setters look their view up lazily and do nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
    
	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
    
	/**
	 * statusText is recorded even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
    	
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}
    
	/**
	 * The first call creates the adapter with this activity as both listeners and the row layout;
	 * later calls swap the playlist into it. The list then scrolls to the row saved by
	 * savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
        
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, 
				this, this, playlist, 
				R.layout.audio_list_row_audio299391));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
        
		if (playlist != null && audioService != null) {
			// Autoplay starts only if the service is stopped, or paused on another list. The
			// pending track is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameList(audioService.getPlaylist()); 

				if (audioService.isStopped()
					|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack); 
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean playingThisPlaylist = playlist.isSameList(audioService.getPlaylist()); 
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0); 
				}
			} else {
				// Nothing pending: return without touching refreshPending.
				return;
			}

			refreshPending = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!showShareAction) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		   
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
        
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Expanding the refresh item's action view is how progress shows.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// the menu isn't ready yet: start the progress when it is
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
    	
		switch (item.getItemId()) {
    		
		case R.id.share:
			String text = "";
            
			if ((audioService != null) && audioService.isPrepared()) {
				String trackTitle = audioService.getTitle(); 
				if ((trackTitle != null)
					&& (trackTitle.length() > 0)
					&& !trackTitle.equals(getString(R.string.no_track))) {
	                    
					text = getString(R.string.listening_to, trackTitle);
				}
					
				AudioItem currentItem = audioService.getCurrentTrack();
				if ((currentItem != null) && currentItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getShareName(this, colorThemeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); 
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			handled = true;
			break;
            
		case R.id.refresh:
			savePlaybackState();

			// refresh the list
			requestPlaylistExpansion();
        	
			handled = true;
			break;
        	
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
    		
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
    		
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
    		
		// The repeat items act only when a playlist is loaded.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
    		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
    		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		// Items not handled above go to the superclass, which decides the return value.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
    	
		return true;
	}

	/**
	 * DIALOG_TRACK_INFO shows track info. DIALOG_GETTING_TRACK_INFORMATION is the progress shown
	 * while it is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFORMATION = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);

				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			}
			
			case DIALOG_GETTING_TRACK_INFORMATION: {
				ProgressDialog cancelDialog = new ProgressDialog(this);
		        
				cancelDialog.setMessage(getString(R.string.getting_track_info));
				cancelDialog.setIndeterminate(true);
				cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoLoader != null) {
							infoLoader.cancel();
							infoLoader = null;
							pendingItem = null;
			        		
							removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
						}
					}
				});
				return cancelDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Both buttons share one listener, so callers switch on the button id; back or outside taps go
	 * to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio299391.this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
	    
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView view = trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text has been
						// laid out.
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case DIALOG_GETTING_TRACK_INFORMATION:
			final AudioItem item = pendingItem;
			if (item != null) {
				// The helpers show the figures, the file's tags, the info alone, or a toast.
				infoLoader = new TrackInfoLoader(item, new Audio299391TrackInfoLoadListener(this, item),
						new Audio299391TrackInfoCallback(this, item), new Audio299391ShowTrackInfoRunnable(this, item),
						new Audio299391TrackInfoErrorRunnable(this));
				infoLoader.load(getAssets(), playlist.folder, lastBadHtml);
				return;
			}

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
					}
				});
			}
			break;
		}
	}
    
	/**
	 * Clears the loader state at once. The dialog steps are posted to the handler: remove the
	 * progress dialog, fill the fields, reset the scroll, mark the dialog as showing, then open
	 * it. onPrepareDialog reads the fields filled just before.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		infoLoader = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * The members the track-info helper classes (Audio299391TrackInfoCallback and the others)
	 * call; each does its step of the flow above.
	 */
	static void showTrackInfo(Audio299391 screen, AudioItem item, ListenerStats stats) {
		screen.showTrackInfo(item, stats);
	}

	/**
	 * The fetch is over, so there is nothing left to cancel.
	 */
	static void resetTrackInfoState(Audio299391 screen) {
		screen.infoLoader = null;
		screen.pendingItem = null;
	}

	/**
	 * Nothing to do: onPrepareDialog fills dialog 2 from the fields when it shows.
	 */
	static void prepareTrackInfoPanel(Audio299391 screen) {
	}

	/**
	 * New info opens scrolled to its top.
	 */
	static void refreshTrackInfoViews(Audio299391 screen) {
		screen.trackInfoScrollY = 0;
	}

	/**
	 * With statistics, the title gets two line separators and the stream title appended. For
	 * example, "Radio" with stream title "Now" gives "Radio", two separators, then "Now". The
	 * statistics text holds the online or offline status and the listener, peak, maximum and
	 * bitrate lines. Artist, album and year are emptied so their sections hide, and the
	 * description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats) {
		String result;

		// ListenerStats.empty() is compared by reference, so only that exact object counts as
		// having no statistics.
		if ((stats != null) && (stats != ListenerStats.empty())) {
			String newLine = System.getProperty("line.separator");

			if (stats.getTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + stats.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
    		
			result = getString(stats.streamStatus != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline);

			result += newLine +
				getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
	    	
			result += newLine +
				getString(R.string.metadata_peak_listeners, stats.peakListeners);
	    	
			result += newLine +
				getString(R.string.metadata_max_listeners, stats.maxListeners);

			result += newLine +
				getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			result = "";
		}
        
		trackInfoShoutcast = result;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, 
		String permissions[], 
		int[] grantResults) {
		
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
        
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activity classes that navigationHelper treats as parents.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * A swatch colour of -1 leaves the controls background unchanged. The controls colour always
	 * re-tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(controlsColor);
	}
	
	/**
	 * Looks up the seek bar afresh and returns if the layout lacks it. When the service plays this
	 * list, the bar is enabled with the track's duration and position, and the title is filled if
	 * none shows. The progress loop starts while playing. Otherwise everything is zeroed and
	 * disabled, blinking stops and the rows redraw.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
        
		if ((audioService != null) && isPlayingThisPlaylist()) {

			seekBar.setEnabled(true);
	        
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
            	
				// The service's title replaces the shown one only when no real title is known yet.
				if ((trackTitleView == null)
					|| (statusText == null)
					|| statusText.equals(getString(R.string.no_track))) {
            		
					setTrackTitle(audioService.getTitle());
				}
            	
				String timeString = null;
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);

				int duration = audioService.getDuration();
				timeString = duration != -1 ? TimeFormat.format(duration)
						: "0:00";
                
				setTotalTimeText(timeString);
                
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
            
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
            
			// A title restored from the saved state stays until the service and this list are known.
			if ((statusText == null) || ((audioService != null) && (playlist != null))) {
				setTrackTitle(getString(R.string.no_track));
			}
            
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}		
	}
    
	/**
	 * True when the service holds the same list as this screen, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Exactly one of the two buttons is visible: pause while the service plays this list, play
	 * otherwise. A missing button is looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingLocalPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingLocalPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
        
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingLocalPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
