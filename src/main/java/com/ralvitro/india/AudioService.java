/*
 * Holds one Playlist and one MediaPlayer, created on first play and reset between tracks. Both are
 * driven by start commands (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and by direct calls from bound
 * screens. Every state change is written into the playlist's playerState and sent as
 * STATE_CHANGED, alongside the TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR
 * broadcasts. A static reference to the running instance lets playlist managers hand in loaded or
 * expanded lists, which are applied on the main thread. When PLAY names a list the service does
 * not hold, the index waits until that list arrives.
 */
package com.ralvitro.india;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ralvitro.india.Playlist.PlaylistMode;
import com.ralvitro.india.Playlist.RepeatMode;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and tells the screens what it does through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing covers the time between prepareAsync and onPrepared; Stopped is also the starting
	 * state.
	 */
	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.ralvitro.india.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ralvitro.india.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ralvitro.india.audio.action.STOP";
	private static final String ACTION_NEXT = "com.ralvitro.india.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.ralvitro.india.audio.action.PREVIOUS";

	/**
	 * The running instance, for the PlaylistManagers' static calls; set in onCreate, cleared in
	 * onDestroy.
	 */
	private static AudioService running;

	/**
	 * Where (ms) the next prepared track starts; used once.
	 */
	public int startPosition;

	/**
	 * Starts as true; PAUSE clears it so that a track still preparing ends up Paused.
	 */
	private boolean resumeOnPrepare = true;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentTrack;
	private MediaPlayer player;
	/**
	 * Sent with every STATE_CHANGED; kept from the last start command that carried it.
	 */
	private int playerType;
	// A PLAY that named a list this service did not hold waits here for onPlaylistLoaded.
	private String pendingPlaylistId;
	/**
	 * Index to play once the pending list arrives; -1 means the first track.
	 */
	private int pendingIndex;

	/**
	 * Hands a list that a PlaylistManager loaded to the running service, which plays from it if a
	 * PLAY waits for that list.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main looper, so these fields change on the same thread that runs the start
		// commands.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A list with another id, or one that arrives when nothing is waiting, is ignored.
				if ((running != null) && (running.pendingPlaylistId != null) && (loaded != null)
						&& running.pendingPlaylistId.equals(loaded.id)) {
					running.pendingPlaylistId = null;
					running.setPlaylist(loaded);
					running.play(running.pendingIndex);
				}
			}
		});
	}

	/**
	 * A running service that holds the same list takes the expanded one when it holds the current
	 * track, which stays current.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if ((service != null) && (service.playlist != null) && (expanded != null)
						&& service.playlist.isSameList(expanded) && (service.currentTrack != null)) {
					// The current track is looked up with matches, so its index may differ in the
					// expanded list. If the track is gone, the held list is kept.
					int index = expanded.indexOfItem(service.currentTrack);
					if (expanded.isValidIndex(index)) {
						expanded.setCurrentIndex(index);
						// The new list takes over the player's state, so screens that read it see
						// the same state.
						expanded.playerState = service.state;
						service.playlist = expanded;
					}
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared only while it still points here, so a newer instance stays registered.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * START only starts the service; PLAY plays TRACK_INDEX of the held list, or first has the
	 * list that PLAYLIST_ID names loaded.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// An intent without this extra keeps the previous type.
		playerType = intent.getIntExtra("com.ralvitro.india.extra.PLAYER_TYPE", playerType);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra("com.ralvitro.india.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.ralvitro.india.extra.PLAYLIST_ID");
			// A PLAY with no id, or with the held list's id, plays at once.
			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra("com.ralvitro.india.extra.PLAYLIST_LOAD_INTENT");
				try {
					// With no load intent the index just waits; it is played only if a matching
					// list reaches onPlaylistLoaded.
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, so nothing plays.
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A track still preparing stays paused once prepared.
			resumeOnPrepare = false;
			// Only a playing track is paused; a track still preparing is settled by onPrepared.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((playlist != null) && ACTION_NEXT.equals(action)) {
			// Stopped, NEXT and PREVIOUS only move the current track (the screen's selection).
			if (playlist.moveToNext(Playlist.AdvanceReason.MANUAL) && (state != PlayerState.Stopped)) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if ((playlist != null) && ACTION_PREVIOUS.equals(action)) {
			if (playlist.moveToPrevious() && (state != PlayerState.Stopped)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// The system does not restart the service if it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused track when it is the one at index, else plays the track at index; with no
	 * track chosen (-1, as the play button sends for a fresh list), the first one.
	 */
	private void play(int index) {
		// Example: -1 becomes 0, the first track, while an index past the end returns with nothing
		// changed.
		index = Math.max(index, 0);
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}
		// Paused is reached only after playTrack has set currentTrack, so it is not null here.
		if ((state == PlayerState.Paused) && currentTrack.matches(playlist.getAudioItem(index))) {
			playlist.setCurrentIndex(index);
			resumeOnPrepare = true;
			// Resumes from the paused position without preparing again.
			player.start();
			setState(PlayerState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		playlist.setCurrentIndex(index);
		currentTrack = playlist.getCurrentItem();
		// Every new track starts once prepared, whatever an earlier PAUSE set.
		resumeOnPrepare = true;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			// reset returns the existing player to idle so that a new data source can be set.
			player.reset();
		}
		// Set before the data source, so the screens show Preparing even when opening fails and
		// fail() then stops.
		setState(PlayerState.Preparing);
		broadcast(new Intent("com.ralvitro.india.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.ralvitro.india.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.ralvitro.india.extra.NOW_PLAYING_TEXT", currentTrack.title));
		try {
			if (currentTrack.isAsset()) {
				// Assets sit under the playlist's folder when it has one: folder a/b and uri t.mp3
				// open a/b/t.mp3.
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
						? currentTrack.uri : playlist.folder + "/" + currentTrack.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed as soon as setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(currentTrack.uri);
			}
			// Preparation runs in the background, and onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	private void stop() {
		if (player != null) {
			player.reset();
		}
		setState(PlayerState.Stopped);
	}

	/**
	 * Stops, then sends ERROR (after STATE_CHANGED, whose Stopped blanks the screens' title).
	 */
	private void fail() {
		stop();
		broadcast(new Intent("com.ralvitro.india.broadcast.ERROR").putExtra("com.ralvitro.india.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, currentTrack.title)));
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent("com.ralvitro.india.broadcast.STATE_CHANGED")
				.putExtra("com.ralvitro.india.extra.STATE", newState.name())
				.putExtra("com.ralvitro.india.extra.PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		// The receivers' filters add CATEGORY_DEFAULT, so each broadcast carries it as well.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A saved start position is applied once and then cleared, so the next track starts at 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		if (resumeOnPrepare) {
			mp.start();
			setState(PlayerState.Playing);
		} else {
			setState(PlayerState.Paused);
		}
	}

	/**
	 * Moves on as the list's repeat and shuffle modes say, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the list apply its repeat and shuffle modes; false ends playback.
		if (playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	public void setPlaylist(Playlist playlist) {
		// The list given up no longer plays.
		if ((this.playlist != null) && (this.playlist != playlist)) {
			this.playlist.playerState = PlayerState.Stopped;
		}
		// Setting the same object again keeps its state.
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Whether a prepared track starts playing (PLAY, NEXT, PREVIOUS and moving on set it again). A
	 * track already preparing keeps what its action asked for, so a screen that binds again (on
	 * rotation) does not pause it.
	 */
	public void setResumeOnPrepare(boolean resumeOnPrepare) {
		if (state != PlayerState.Preparing) {
			this.resumeOnPrepare = resumeOnPrepare;
		}
	}

	/**
	 * Moves the prepared track to position (ms) and tells the screens.
	 */
	public void seekTo(int position) {
		// Ignored while a track is preparing or the player is stopped.
		if (isPrepared()) {
			player.seekTo(position);
			broadcast(new Intent("com.ralvitro.india.broadcast.POSITION_CHANGED")
					.putExtra("com.ralvitro.india.extra.SEEK_POSITION", position));
		}
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while a track is prepared (playing or paused).
	 */
	public boolean isPrepared() {
		return isPlaying() || isPaused();
	}

	public boolean isPlayingFromNetwork() {
		return (currentTrack != null) && currentTrack.isUrl();
	}

	public AudioItem getCurrentTrack() {
		return currentTrack;
	}

	public String getTitle() {
		return currentTrack != null ? currentTrack.title : null;
	}

	/**
	 * In ms, as getDuration; -1 without a prepared track.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public RepeatMode getRepeatMode() {
		// With no list, OFF is reported here and SEQUENTIAL by getPlaylistMode.
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * The action strings are handed out so that screens build their intents from the same
	 * constants.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
