/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a saved file into the static
 * currentPlaylist. An EXPAND rebuilds that playlist from four string-array resources and may then
 * save it, and a SAVE writes currentPlaylist to a file, so a playlist must be loaded or set before
 * EXPAND or SAVE can succeed. Every step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, which the static isLoading, isSaving and isExpanding queries read
 * through any context. A CANCEL intent is acted on in onStartCommand on the main thread, which
 * flags the loader, the builder and the cancelled field that the worker thread checks.
 */
package com.valrotra.OmarAbdullah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * This service loads, expands and saves playlists.
 */
public class Audioplayer_1585770458_425572970b_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that holds the status, and also serves as the prefix of
     * every action and broadcast action below.
     */
    private static final String PREFS_NAME = "com.example.reciterapp.Audioplayer_1585770458_425572970b.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.example.reciterapp.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum file age for LOAD, in milliseconds. A value of 0 turns the age check off, and a
     * missing extra means ONE_DAY.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, one day; LOAD uses it as the age limit when no limit
     * extra is given.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Static, so it outlives each service instance between intents. LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and mark these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFileIo playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name, so a status must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1585770458_425572970b_PlaylistManager() {
        super("Audioplayer_1585770458_425572970b_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // read saved playlist from playlist file
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585770458_425572970b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age limit makes loadPlaylist skip the staleness test, so intents built here load
        // a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and sets the status
     * for each case. A null result with an unchanged LOADING status means the loader was
     * cancelled; a failed read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFileIo();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // With maxAgeMillisecs = ONE_DAY and a file saved two days ago, age =
                    // 172800000 > 86400000, so the result is STALE. A timestamp later than now
                    // gives age < 0 and also counts as STALE. A limit of 0 or less skips this
                    // test.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    // retrieve status
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // A missing key keeps UNKNOWN. valueOf throws IllegalArgumentException for a
                // stored string that names no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast action name in this class starts with this prefix.
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the playlist that a later EXPAND or SAVE works on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast; an IOException from the write ends the same way.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here means a later CANCEL or onDestroy acts on this writer,
            // not on an earlier reader.
            playlistLoader = new Playlist.PlaylistFileIo(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Updates the field and the stored preference together, so code in this instance and the
        // static readStatus see the same status.
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes the preference before returning, which blocks the worker thread
                // rather than the caller.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_MANAGER_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so each caller sets an ERROR_ or CANCELLED_ status before
        // calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand all
        // three of these queries return true.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this in-process LocalBroadcastManager, so receivers must
        // register with LocalBroadcastManager to get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write running while status is SAVING is left to finish. Any other read or write is
        // marked CANCELLED, and a pending or running builder is cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND
            // and SAVE never overlap within one service instance.
            if (ACTION_LOAD.equals(action)) {
                /* load action */ {
                    setStatus(PlaylistStatus.LOADING);
                    // load playlist, if maxAgeMillisecs have not passed since the file was saved
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Without the extra the limit is ONE_DAY; createLoadIntent always passes 0.
                    final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                    Playlist playlist = null;
                    if (filename != null && !"".equals(filename)) {
                        playlist = loadPlaylist(filename, maxAgeMillisecs);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // This check runs after loading, so a cancel that arrives mid-read turns even
                    // a loaded playlist into CANCELLED_LOADING. playlistExpander persists from an
                    // earlier EXPAND in this instance, so its cancelled state counts here too.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // loading successful
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /* expand action */
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the id and metadata used below all come from the same playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // An absent resource-id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        // create playlist from files list
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder reuses the old id and name, and the four metadata ids
                            // are copied below, so the expanded playlist replaces the old one
                            // under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.albumId = oldPlaylist.albumId;
                                playlistExpander.artworkId = oldPlaylist.artworkId;
                                playlistExpander.subtitleId = oldPlaylist.subtitleId;
                                playlistExpander.detailsId = oldPlaylist.detailsId;

                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL during addTracks or build reaches the builder through
                    // onStartCommand, and a cancelled builder overrides any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and this happens before
                        // currentPlaylist is replaced.
                        AudioService.notifyPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The expanded broadcast goes out before saving, so receivers get EXPANDED
                        // first and then a separate saved or error broadcast.
                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /* save action */
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever currentPlaylist holds at this moment, so it must follow a
                // LOAD, an EXPAND or a setCurrentPlaylist call.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* cancel action, handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy. The CANCEL intent is then queued like any other and does
        // nothing in onHandleIntent.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() stops the service without waiting for queued intents, and onDestroy then
            // runs its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
