/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast whose extras carry
 * the file name, playlist id or status name. Each step records its PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static is-methods can poll progress
 * from other components. A loaded or expanded playlist is kept in a static field, and EXPAND and
 * SAVE work on that cached playlist, so something must set it first. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader and expander before stopping
 * the service.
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

public class Audio299391_PlaylistManager extends IntentService {
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; once true it stays true for this service instance, so LOAD or EXPAND intents
     * handled later also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * message take their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for either a load or a save, since savePlaylist replaces it; onDestroy uses
     * the SAVING status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance and is visible to callers through
     * getCurrentPlaylist; within this class it is replaced only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    public Audio299391_PlaylistManager() {
        super("Audio299391_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept a header of any age; an intent without this extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ralvitro.india.Audio299391.PlaylistManager.action.LOAD", null, context, Audio299391_PlaylistManager.class);
        intent.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ralvitro.india.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or an I/O error. The status set here, or LOADING
     * on cancel, tells the caller which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Obtengo la hora
                long currentTime = System.currentTimeMillis();
                // Only the header is read first, so a cancelled, failed or stale file is rejected
                // before the full playlist is parsed.
                playlistLoader.readHeader(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                if (maxAge > 0) {
                    // Example: with the one-day default of 86,400,000 ms, a header stamped
                    // 90,000,000 ms before currentTime is stale; a negative age means the stamp
                    // lies after currentTime, and that is treated as stale too.
                    long loaderAge = currentTime - playlistLoader.timestampMillis;
                    if ((loaderAge < 0) || (loaderAge > maxAge)) {
                        // cache obsoleta (o cargador de edad incorrecta)
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                Playlist playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller caches the playlist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                // el archivo no existe
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                // error reading the file
            }
        }
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value setStatus commits; with no stored key the result is UNKNOWN, and a
        // stored name that matches no constant makes valueOf throw IllegalArgumentException.
        SharedPreferences shared = context.getSharedPreferences("com.ralvitro.india.Audio299391.PlaylistManager", Context.MODE_PRIVATE);
        if (shared != null && shared.contains("STATUS")) {
            status = PlaylistStatus.valueOf(shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action and broadcast names share this prefix. Extra keys use
     * "com.ralvitro.india.PlaylistManager.extra." instead.
     */
    public static String getActionPrefix() {
        return "com.ralvitro.india.Audio299391.PlaylistManager.";
    }

    //Almacena en caché la lista de reproducción cargada.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Guarda la lista de reproducción actual utilizando el posible nuevo nombre de archivo.
     *
     * @param playlist - lista de reproducción actual
     * @param filename - nombre de archivo potencialmente nuevo en el que guardar
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name, or nothing to save, fails at once with ERROR_SAVING;
        // broadcastError then sends the name as given, leaving the extra out when it is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the playlistLoader field, which is why onDestroy leaves the loader alone while
        // the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            // guardar la lista de reproducción en el archivo
            playlistLoader.save(this, filename);
            // guardar el nuevo estado
            setStatus(PlaylistStatus.SAVED);
            Intent message = new Intent();
            message.setAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(message);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // transmitir el mensaje de error
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first and then uses commit(), which writes to disk before
     * returning, unlike apply(), so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences shared = getSharedPreferences("com.ralvitro.india.Audio299391.PlaylistManager", Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the failure status
     * before calling this; the file name and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.ralvitro.india.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            message.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            message.putExtra("com.ralvitro.india.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    // Obtiene la lista de reproducción almacenada en caché de Audio299391_PlaylistManager.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // determinar el estado del administrador de listas de reproducción,
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler path that broadcasts runs after onCreate, so the manager is always set
        // before use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancelar la carga en curso (salvo mientras se guarda) y la expansión en curso
        if (status != PlaylistStatus.SAVING
                && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING and then sends exactly one broadcast per intent: ERROR for an
            // empty name or a cancellation, PLAYLIST_NOT_LOADED for a null result, or
            // PLAYLIST_LOADED.
            if ("com.ralvitro.india.Audio299391.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME");
                // antigüedad máxima de la caché (por defecto, un día)
                long maxAge = intent
                        .getLongExtra("com.ralvitro.india.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // transmitir el mensaje de error
                    broadcastError(fileName, null);
                    return;
                }
                // cargar la lista de reproducción
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // comprobar si la carga se ha cancelado
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // transmitir el estado del mensaje (fallido)
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist == null) {
                    Intent message = new Intent();
                    message.setAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                    message.putExtra("com.ralvitro.india.PlaylistManager.extra.STATUS", status.name());
                    message.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(message);
                    return;
                }
                // transmitir el mensaje de éxito
                if (playlist != null) {
                    Intent message = new Intent();
                    message.setAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Cached before the broadcast, so receivers can fetch it through
                    // getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    message.putExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME", fileName);
                    message.putExtra("com.ralvitro.india.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(message);
                }
            } else if ("com.ralvitro.india.Audio299391.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // lista de reproducción actual, que se va a expandir
                Playlist rawPlaylist = getCurrentPlaylist();
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // transmitir el mensaje de error
                    broadcastError(null, null);
                    return;
                }
                String id = rawPlaylist.id;
                // cargar los IDs de los archivos que aparecen en la lista de reproducción
                int filesResId = intent.getIntExtra("com.ralvitro.india.PlaylistManager.extra.FILES_RES_ID", 0);
                // cargar los IDs de los títulos que correspondan a cada pista
                int titlesResId = intent.getIntExtra("com.ralvitro.india.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.ralvitro.india.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.ralvitro.india.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // nombre de archivo potencialmente nuevo
                String filename = intent.getStringExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so saveAfter can still be true;
                // savePlaylist then rejects it with ERROR_SAVING after EXPANDED has been
                // broadcast.
                boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(
                        "com.ralvitro.india.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // transmitir el estado del mensaje (fallido)
                    broadcastError(null, rawPlaylist.id);
                    return;
                } else if (rawPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.Builder(rawPlaylist.id, rawPlaylist.title);
                        if (playlistExpander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = rawPlaylist.author;
                            playlistExpander.artwork = rawPlaylist.artwork;
                            playlistExpander.description = rawPlaylist.description;
                            playlistExpander.category = rawPlaylist.category;
                            playlistExpander.folder = rawPlaylist.folder;
                            // The arrays go to addTracks in the order files, titles, descriptions,
                            // track types; build() yields the playlist that later replaces the
                            // cached one.
                            playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray,
                                            trackTypesArray).build();
                        }
                    }
                }
                // An expander cancelled from onStartCommand or onDestroy is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // transmitir el estado del mensaje (fallido)
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the PLAYLIST_EXPANDED
                    // broadcast and before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent message = new Intent();
                        message.setAction("com.ralvitro.india.Audio299391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        message.putExtra("com.ralvitro.india.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(message);
                    }
                    // guardar la expansión en un archivo
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else { // playlist es nulo
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // transmitir el mensaje de error
                    broadcastError(null, id);
                }
            } else if ("com.ralvitro.india.Audio299391.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the cached playlist; with nothing cached, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.ralvitro.india.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.ralvitro.india.Audio299391.PlaylistManager.action.CANCEL".equals(action)) {
                //sin respuesta
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // a load or expansion still running on the worker thread; the queued CANCEL itself does
        // nothing in onHandleIntent.
        if (intent != null &&
                "com.ralvitro.india.Audio299391.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // cancelar la carga y la expansión en curso
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
