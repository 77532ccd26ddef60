/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Progress is kept as a status name in private SharedPreferences and outcomes go
 * out as local broadcasts. Static helpers let other components build a load intent, read that
 * status, and get or set the process-wide current playlist. CANCEL is handled at once on the main
 * thread in onStartCommand by flagging state shared with the worker. EXPAND and SAVE work on
 * currentPlaylist, so they need a prior successful LOAD, EXPAND or setCurrentPlaylist; successful
 * LOAD and EXPAND replace it.
 */
package com.valrotra.OmarAbdullah;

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

public class Audio277077_PlaylistManager extends IntentService {

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel the running operation.
     */
    private volatile Playlist.PlaylistFileIo fileIo;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance and affects every later LOAD and EXPAND it handles.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance within the process and is shared with
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio277077_PlaylistManager() {
        super("Audio277077_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its freshness check, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.LOAD", null, context, Audio277077_PlaylistManager.class);
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN when nothing has been stored yet.
     * Enum valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of this class's action and broadcast strings.
     */
    public static String getActionPrefix(){
        return "com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well, so this is true throughout an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * This covers only SAVING and EXPANDING, whereas isLoading covers LOADING and EXPANDING.
     * EXPANDING therefore counts for both.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Keeps the field, which broadcasts report as their STATUS extra, and the stored copy that
     * readStatus returns. commit writes synchronously, so a receiver calling readStatus after the
     * next broadcast sees this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read or write is marked cancelled, except while status is SAVING, so a
        // save under way is not flagged by destruction.
        if ((status != PlaylistStatus.SAVING && fileIo != null && (fileIo.isReading() || fileIo.isWriting()))) {
            fileIo.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent runs intents serially and would only
            // reach it after the current job. Setting the flags on the main thread lets the
            // running job see them. The intent is still passed to super, which queues it, but
            // onHandleIntent ignores it.
            if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (fileIo != null) {
                    fileIo.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.LOAD".equals(action)) {
                // Status is LOADING for the whole load; loadPlaylist or the branches below replace
                // it.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillis = intent.getLongExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns and overrides a successfully
                    // loaded playlist.
                    if (cancelled || (fileIo != null && fileIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", fileName);
                                localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // A null result carries the status loadPlaylist left, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once, so a setCurrentPlaylist call during the build
                // does not change which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    playlistId = null;
                }
                // All four resource ids default to 0, which is not a valid resource id.
                // getStringArray then throws Resources.NotFoundException, so callers must supply
                // all of them.
                final int filesResId = intent.getIntExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off. A null name passes this test, and
                // savePlaylist then ends in ERROR_SAVING.
                final boolean save = !"".equals(fileName)
                        && intent.getBooleanExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel received before this point ends the job before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist != null ? playlist.id : null);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder takes the source id and name, and the following lines copy
                        // artist, genre, album and artwork URL, so the expanded playlist keeps the
                        // original's identity.
                        expander
                                = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expander.album = playlist.album;
                            expander.artworkUrl = playlist.artworkUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // With no current playlist this test fails and expandedPlaylist is still null, so
                // the job ends as ERROR_EXPANDING with a null playlist id.
                if (playlist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the current playlist is
                        // replaced before it as well, so receivers see the expanded version.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving runs on the same worker pass, moving status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME");
                // A null current playlist or a null or empty file name ends in ERROR_SAVING plus
                // an error broadcast.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Returns the read playlist or null. Failures are collected in errorStatus and applied at the
     * end, so they replace LOADING. A cancel without failure leaves LOADING, and the caller then
     * reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        // The new reader replaces fileIo so that onStartCommand and onDestroy cancel this load
        // rather than an earlier operation.
        fileIo = new Playlist.PlaylistFileIo();
        if (fileIo != null) {
            try {
                final long start = System.currentTimeMillis();
                fileIo.open(this, fileName);
                if (fileIo.isCancelled() || fileIo.hasFailed()) {
                    //the file IO was cancelled or interrupted
                    if (fileIo.hasFailed()) {
                        errorStatus = PlaylistStatus.ERROR_LOADING;
                    }
                } else {
                    // Age is the start time minus the file's timestamp. With a one-day limit of
                    // 86,400,000 ms and a file written 90,000,000 ms earlier, the age exceeds the
                    // limit, so the result is STALE and null. A timestamp after start gives a
                    // negative age and is also stale unless maxAgeMillis is 0 or less.
                    final long elapsedTime = start - fileIo.timestamp;
                    final boolean timeValid = maxAgeMillis <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMillis);
                    if (!timeValid) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set even if readPlaylist returns null, and AudioService is
                        // notified before the caller broadcasts.
                        playlist = fileIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (errorStatus != PlaylistStatus.UNKNOWN) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Success leads to SAVED and a saved broadcast. Invalid input or an IOException leads to
     * ERROR_SAVING and an error broadcast. While status is SAVING, onDestroy leaves this writer
     * alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = true;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileIo = new Playlist.PlaylistFileIo(playlist);
            if (fileIo == null) {
                return;
            } else {
                try {
                    fileIo.write(this, fileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the final status before
     * calling. File name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
