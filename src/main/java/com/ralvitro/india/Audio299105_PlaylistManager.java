/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts and a status stored in shared preferences. A load reads a
 * header, checks its age and keeps the playlist in the static loadedPlaylist. An expand builds a
 * new playlist from that one plus four string-array resources and replaces it. A save writes
 * loadedPlaylist to a file, so expand and save both depend on an earlier load or
 * setLoadedPlaylist. A cancel is handled in onStartCommand on the main thread, which marks the
 * volatile flag and the current loader or expander while the worker is busy. Static helpers read
 * the stored status so other components can tell whether work is under way.
 */
package com.ralvitro.india;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio299105_PlaylistManager extends IntentService {
  /**
   * Mirrors the last value given to setStatus, and broadcasts copy it into EXTRA_STATUS. It is
   * volatile because onDestroy reads it on the main thread while the worker writes it.
   */
  private volatile PlaylistStatus status;
  /**
   * Holds the loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.Builder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a cancel intent and never reset in this class, so any later load or expand on the same
   * instance is reported as cancelled; save does not check it.
   */
  private volatile boolean cancelled;
  private static final String ACTION_PREFIX = "com.ralvitro.india.Audio299105.PlaylistManager.";
  private static final String STATUS_PREFS_FILE = "com.ralvitro.india.Audio299105.PlaylistManager";
  private static final String STATUS_PREFS_STATUS_KEY = "STATUS";
  public static final String ACTION_LOAD = "com.ralvitro.india.Audio299105.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.ralvitro.india.Audio299105.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.ralvitro.india.Audio299105.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.ralvitro.india.Audio299105.PlaylistManager.action.CANCEL";
  public static final String EXTRA_FILENAME = "com.ralvitro.india.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.ralvitro.india.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.ralvitro.india.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.ralvitro.india.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvitro.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvitro.india.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvitro.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvitro.india.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.ralvitro.india.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.ralvitro.india.Audio299105.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.ralvitro.india.Audio299105.PlaylistManager.broadcast.ERROR";
  /**
   * Used only when a load intent has no max-age extra; 86400000 ms is 24 hours.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
  /**
   * Shared across handled intents and with callers through the static getters; expand and save act
   * on whatever the last successful load or expand stored, or on null.
   */
  private static Playlist loadedPlaylist;

  public Audio299105_PlaylistManager() {
    super("Audio299105_PlaylistManager");
    // This sets only the in-memory status; preferences keep their previous value until setStatus
    // runs.
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * A max age of 0L means no limit in loadPlaylist, so intents made here load a playlist of any
   * age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent ret = new Intent(ACTION_LOAD, null, context, Audio299105_PlaylistManager.class);
    ret.putExtra(EXTRA_FILENAME, filename);
    ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return ret;
  }

  /**
   * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
   * the status stays as it was before the call; a failed read is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist ret = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The start time is taken before the header is read, so the time spent reading does not
        // add to the age.
        long startTimeMillis = System.currentTimeMillis();
        this.loader.readHeader(this, filename);
        if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
          // With the default limit, a header stamped 25 hours before the start gives 90000000 ms,
          // which is over 86400000, so the status becomes STALE and null is returned. A timestamp
          // later than the start gives a negative age, which is also STALE.
          long ageMillis = startTimeMillis - this.loader.timestampMillis;
          // a max age of zero or less accepts a playlist of any age
          if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
            ret = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(ret);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return ret;
  }

  /**
   * Reads the stored value, so any component with a context sees the last status written by any
   * instance, and UNKNOWN if nothing is stored. Enum.valueOf throws IllegalArgumentException for a
   * name that matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREFS_STATUS_KEY)) {
      ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and leads straight to ERROR_SAVING
   * with an error broadcast. An IOException from save ends the same way after printing its trace.
   * On success the status is SAVED and PLAYLIST_SAVED carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean errorSaving = true;
    if (!(playlist == null || filename == null || "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          errorSaving = false;
          Intent bi = new Intent();
          bi.setAction(BROADCAST_PLAYLIST_SAVED);
          bi.addCategory(Intent.CATEGORY_DEFAULT);
          bi.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(bi);
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }
    if (errorSaving) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so the stored value is visible to getStatus as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first so a broadcast built right after sees the new status even when
    // preferences cannot be reached.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREFS_STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure or cancel happened; the
   * filename and id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent bi = new Intent();
    bi.setAction(BROADCAST_ERROR);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      bi.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(bi);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These helpers read the stored status, not the field, so they work from any context without a
   * reference to the service.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, so every sendBroadcast call has a manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load that is pending or running is marked CANCELLED, but a save in progress is left to
    // finish.
    if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
        // for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS));
          // Cancellation is checked before the result, so a playlist read just before a cancel is
          // reported as CANCELLED_LOADING and not stored. A cancelled expander left from an
          // earlier expand on this instance also counts.
          if (cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent bi = new Intent();
              bi.setAction(BROADCAST_PLAYLIST_LOADED);
              bi.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so receivers that call getLoadedPlaylist see the new
              // playlist.
              loadedPlaylist = playlist;
              bi.putExtra(EXTRA_FILENAME, filename);
              bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(bi);
            }
          } else {
            // A null result without a cancel carries the status loadPlaylist left, such as STALE
            // or NOT_FOUND, so the receiver can tell why nothing loaded.
            Intent bi = new Intent();
            bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra(EXTRA_STATUS, this.status.name());
            bi.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(bi);
          }
        } else {
          // A null or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // With no playlist loaded, the branch at the end reports ERROR_EXPANDING with neither
        // filename nor id.
        Playlist srcPlaylist = loadedPlaylist;
        if (srcPlaylist != null) {
          String playlistId = srcPlaylist.id;
          // Each id is 0 when its extra is missing, and getStringArray throws
          // Resources.NotFoundException for an id with no array, so callers must supply all four.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, and savePlaylist then reports ERROR_SAVING; only an
          // empty string turns saving off.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that came before the build starts ends the expand here without creating a
          // builder.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylist.id);
            return;
          } else {
            Resources r = getResources();
            if (r != null) {
              // Only the id, title and five metadata fields come from the source playlist; the
              // tracks come from the four resource arrays.
              this.expander = new Playlist.Builder(srcPlaylist.id, srcPlaylist.title);
              if (this.expander != null) {
                String[] files = r.getStringArray(filesId);
                String[] titles = r.getStringArray(titlesId);
                String[] descriptions = r.getStringArray(descriptionsId);
                String[] trackTypes = r.getStringArray(trackTypesId);
                this.expander.description = srcPlaylist.description;
                this.expander.category = srcPlaylist.category;
                this.expander.folder = srcPlaylist.folder;
                this.expander.author = srcPlaylist.author;
                this.expander.artwork = srcPlaylist.artwork;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrives during the build is caught here; the source id is reported and
          // loadedPlaylist is left unchanged.
          if (this.expander == null || !this.expander.isCancelled()) {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers and a later save see the expanded
                // playlist.
                loadedPlaylist = expandedPlaylist;
                bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(bi);
              }
              // The save runs after the EXPANDED broadcast, so the stored status then moves on to
              // SAVING and then SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, srcPlaylist.id);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves the shared playlist, so a save before any load finds null and ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the cancel arrives, so it reaches work in progress
    // instead of waiting in the queue behind it. The call to super still queues the cancel intent,
    // which onHandleIntent ignores.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
