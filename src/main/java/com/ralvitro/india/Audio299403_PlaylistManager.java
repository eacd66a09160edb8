package com.ralvitro.india;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager service that loads, expands or saves a Playlist asynchronously,
 * off of the main thread.
 * Status and Playlist objects are broadcast via the LocalBroadcastManager.
 */
public class Audio299403_PlaylistManager extends IntentService {

    //Loading
    public static final String ACTION_LOAD = //Playlist is loaded from a file.
            getActionPrefix() + "action.LOAD";
    public static final String EXTRA_FILENAME = //Filename of playlist.
            "com.ralvitro.india.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_PLAYLIST_LOADED = //Broadcast when Playlist loaded
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String EXTRA_PLAYLIST_ID = //Broadcast intent extra: Playlist identifier.
            "com.ralvitro.india.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = //ACTION_LOAD intent extra: max file age
                            "com.ralvitro.india.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    //Expanding
    public static final String ACTION_EXPAND = //Playlist is filled from array resources.
            getActionPrefix() + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
            "com.ralvitro.india.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ralvitro.india.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralvitro.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralvitro.india.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralvitro.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    //Saving
    public static final String ACTION_SAVE = //Save lastPlaylist to a file.
            getActionPrefix() + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    //Cancelling
    public static final String ACTION_CANCEL = //Cancel loading or expanding.
            getActionPrefix() + "action.CANCEL";

    //Error
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    //Intent extras.
    public static final String EXTRA_STATUS =
            "com.ralvitro.india.PlaylistManager.extra.STATUS";

    /**
     * Returns urn prefix for intents, used to ensure these are unique.
     * @return Prefix for Intent object actions: (package name + class name + '.').
     */
    public static String getActionPrefix() {
        // Gives "com.ralvitro.india.Audio299403.PlaylistManager.", so ACTION_LOAD is that
        // prefix plus "action.LOAD". The extras use a different, fixed prefix.
        StringBuilder sb = new StringBuilder();
        sb.append("com");
        sb.append('.');
        sb.append("ralvitro");
        sb.append('.');
        sb.append("india");
        sb.append('.');
        sb.append("Audio299403");
        sb.append('.');
        sb.append("PlaylistManager");   //Class name
        sb.append('.');
        return sb.toString();
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Changing this name loses the status saved under the old one, and readStatus then returns
     * UNKNOWN.
     */
    private static final String SHARED_PREFS_NAME =
            "com.ralvitro.india.Audio299403.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    private volatile boolean cancelled;             //True if loading or expanding cancelled.

    private volatile Playlist.PlaylistLoader store; //Encapsulates saving/loading Playlist to/from file.
    private volatile Playlist.Builder expander;     //Encapsulates expanding the Playlist.

    private LocalBroadcastManager broadcastManager; //Used to broadcast Playlist status.

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio299403_PlaylistManager() {
        super("Audio299403_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // Targets this class directly, so only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio299403_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero here turns off the age check in loadPlaylist, unlike the one day used when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Convenience method to load a Playlist from a file.
     * @param filename Name of the file to load from.
     * @param maxAgeMilliseconds Number of milliseconds that the saved file is valid.
     *                           Older than this means too stale to use.
     *                           Zero or less means to ignore the validity of the file.
     * @return The loaded Playlist or null, if not possible.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A new loader is created for each call; onStartCommand and onDestroy only reach the
        // loader that is current.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before the load, so the age is measured from when loading started, not
                // from when it finished.
                long currentTime = System.currentTimeMillis();
                store.readHeader(this, filename);       //Can take a long time!
                if (!store.isCancelled() && !store.hasFailed()) {
                    long timeSaved = store.timestampMillis;           //Saved on this unix-time.
                    long timeDiff = currentTime - timeSaved;
                    // Zero or a negative max age skips the age check. A saved time in the future
                    // (timeDiff < 0) also counts as stale. Example: with the default 86400000 ms
                    // (24 h) and a file saved 90000000 ms ago, the status is STALE and null is
                    // returned.
                    if (maxAgeMilliseconds > 0  &&
                            (timeDiff < 0 || timeDiff > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);  //File is too old.
                    }
                    else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);    //File is current.
                        // Runs before the LOADED broadcast, so AudioService has the playlist
                        // before receivers react.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Convenience method to read saved status from Shared Preferences.
     * @param context Android's context.
     * @return The PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREF_STATUS)) {
                //Read Shared Preference, present.
                String name = sharedPrefs.getString(SHARED_PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException, so renaming a constant breaks values already saved.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    //Data shared with clients.
    private static Playlist lastPlaylist;     //Last Playlist loaded or expanded.

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Convenience method to save a Playlist.
     * After saving, broadcasts the filename, or an error with the PlaylistStatus.
     * @param filename Name of the file to save as.
     *                 Empty string or null means do not save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or an empty filename is rejected before any loader is
        // created; the error broadcast then carries the filename only if it is not null.
        if (playlist == null ||
                filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);     //Error.
            broadcastError(filename, null);
        }
            else {

            // SAVING must be set before the loader starts, because onDestroy checks it to decide
            // whether to stop the loader.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);     //Can take a long time!
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returns so that the error path below runs only when save threw.
                    return;
                } catch (IOException e) {
                    //Nothing left to do if error.
                    e.printStackTrace();
                }
                //Error for any reason.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the shared preference in step; the field feeds broadcasts, while the
     * preference lets static callers read the status without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        //Save in shared preferences, so we can recall persistently.
        SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                //Save Shared Preferences encoded as a String.
                editor.putString(SHARED_PREF_STATUS, status.name());
                // commit writes synchronously, so the static isLoadingOrExpanding and similar
                // checks see the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error message and optionally the filename, or playlist ID
     * being used.
     * @param filename      Name of the file being loaded or saved, or null.
     * @param playlistId Playlist identifier or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);                  //Error occurred during loading/saving/etc.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError or
        // receivers get the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());       //PlaylistStatus enum field .name()
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            //Put Playlist ID with the intent, so client knows what was not loaded/expanded.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //True when EXPANDING.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    //True if loading or expanding.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Create the PlaylistManager. Called after service starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //Send intents to clients using LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If service is stopped, cancel Playlist Loader.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running so the save can finish writing the
        // file.
        if (status != PlaylistStatus.SAVING) {    //Not before saving!
            if (store != null) {
                if (store.isPending() || store.isRunning()) { //If actively running, stop it!
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   //Signal thread to stop.
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) { //If actively running, stop it!
                expander.cancel();    //Signal thread to stop.
            }
        }
        super.onDestroy();
    }

    /**
     * Handles 'Load', 'Expand' or 'Save' on the worker thread.
     * Uses LocalBroadcastManager to communicate status and Playlist.
     * @param intent Intent with action 'Load', 'Expand' or 'Save', plus optional parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so a bad request ends as ERROR_LOADING
                // rather than keeping the previous status.
                setStatus(PlaylistStatus.LOADING);
                //File to load: input parameter.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeTime =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename == null || filename.equals("")) {  //Nothing to do.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeTime);
                // cancelled is set only by onStartCommand and is not cleared in this class, so
                // after a CANCEL any later LOAD on this instance is also reported as
                // CANCELLED_LOADING.
                boolean interrupted = cancelled || //In onStartCommand()
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled());
                if (interrupted) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader that failed
                // without an exception, which leaves the status at LOADING; EXTRA_STATUS tells
                // receivers which.
                if (playlist == null) {
                    //Just tell other objects playlist wasn't loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing was loaded, for example STALE or NOT_FOUND.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else {
                    //Let listener know playlist was loaded.
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //Save playlist for local clients.
                        setLastPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        //Extra to inform listener activities onto what playlist was loaded.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //Last playlist loaded or created last by this manager.
                final Playlist lastPlaylist = getLastPlaylist();
                Playlist expandedPlaylist = null;
                if (lastPlaylist != null) {
                    String lastPlaylistId = lastPlaylist.id;
                    //Need four array resources to expand playlist:
                    //  (1) Array of file/track names.
                    //  (2) Array of track titles/songs.
                    //  (3) Array of descriptions.
                    //  (4) Array of track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag still sets
                    // saveAfterExpanding; savePlaylist then rejects null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before the arrays are read so a cancelled expand does no resource
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    }
                    //Fill the playlist.
                    else if (lastPlaylist != null) {
                        Resources res = getResources();
                        if (res != null){
                            expander = new Playlist.Builder(lastPlaylist.id, lastPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                //Copy the last playlist's properties to the builder.
                                expander.author = lastPlaylist.author;
                                expander.description = lastPlaylist.description;
                                expander.category = lastPlaylist.category;
                                expander.artwork = lastPlaylist.artwork;
                                expander.folder = lastPlaylist.folder;

                                expandedPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();      //Can take a long time!
                            }
                        }
                    }

                    //Interpret results.
                    boolean interrupted = (expander != null && expander.isCancelled());
                    if (interrupted) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            //Notify client playlist was expanded.
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                //Save playlist for local clients.
                                setLastPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving comes after the EXPANDED broadcast, so the status then moves
                            // to SAVING and ends at SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, lastPlaylistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLastPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                 //Handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy on the worker thread, so
     * CANCEL takes effect during a long load or expand instead of waiting in the queue; this is
     * why status, cancelled, store and expander are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Cancel long running load and expand operations.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even when intents are still queued;
            // onDestroy then cancels whatever is running.
            stopSelf();
        }
        // Queues the intent for onHandleIntent; a CANCEL has already been handled above and does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
