/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. It also keeps a PlaylistStatus, both in a
 * field and in private SharedPreferences, so the static helpers can query it from any context. The
 * last loaded or expanded playlist lives in the static currentPlaylist; EXPAND reads and replaces
 * it, and SAVE writes it out. Cancellation arrives through onStartCommand on the main thread,
 * which sets a flag, cancels the active loader or builder and stops the service. onHandleIntent
 * checks those flags after each long step.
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

public class Podcast30783_PlaylistManager extends IntentService {
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
        "com.valrotra.OmarAbdullah" + ".PlaylistManager.";
    /**
     * Preferences file holding only the STATUS key, read by readStatus and written by
     * persistStatus.
     */
    private static final String PREFERENCES_NAME =
        "com.valrotra.OmarAbdullah" + ".Podcast30783.PlaylistManager";

    private static final String ACTION_LOAD =
        Podcast30783_PlaylistManager.getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND =
        Podcast30783_PlaylistManager.getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE =
        Podcast30783_PlaylistManager.getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL =
        Podcast30783_PlaylistManager.getActionPrefix()+"action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        Podcast30783_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        Podcast30783_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        Podcast30783_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        Podcast30783_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        Podcast30783_PlaylistManager.getActionPrefix()+"broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX+"extra.STATUS";
    private static final String STATUS = "STATUS";


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this field on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives one service instance and carries a LOAD result into a later
     * EXPAND or SAVE; getCurrentPlaylist exposes it to other classes.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND branches
     * after their work.
     */
    private volatile boolean cancelled;

    /**
     * The active file reader or writer and the playlist builder, kept as fields so onStartCommand
     * and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFileIo loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The name given to super labels the worker thread.
     */
    public Podcast30783_PlaylistManager() { super("Podcast30783_PlaylistManager"); }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is read;
     * the DAY_IN_MILLIS default in onHandleIntent applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30783_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the playlist only when the file opens cleanly and is fresh enough. Every other
     * outcome returns null and leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or
     * still LOADING when the loader was cancelled, which onHandleIntent then reports as a
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistFileIo();
        Playlist p=null;
        if (loader != null) {
            try {
                // Taken before open, so the age comparison uses the time the request started.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // A timestamp in the future also counts as stale. Example: with maxAge
                    // 86,400,000 (one day) and a file stamped 90,000,000 ms ago, the difference
                    // exceeds maxAge, so status becomes STALE and nothing is read.
                    if (maxAge > 0 && ((currentTime-loader.timestamp<0)
                            || (currentTime-loader.timestamp>maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.notifyPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the status last persisted by any instance, or UNKNOWN when the key is absent; a stored
     * string that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * This and the next two checks read the persisted status, so they reflect the last setStatus
     * call even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return  s==PlaylistStatus.LOADING
            || s==PlaylistStatus.EXPANDING; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)==PlaylistStatus.EXPANDING; }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return  s==PlaylistStatus.SAVING
            || s==PlaylistStatus.EXPANDING; }

    /**
     * Called from the static initializers above to build every action and broadcast name.
     */
    public static String getActionPrefix() {
        return "com.valrotra.OmarAbdullah" + ".Podcast30783.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist=p;
    }


    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
     * broadcast, and so does an IOException from write; only a successful write returns early,
     * after SAVED and the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileIo(p);
            if (loader == null) { return; }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) { ioe.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active read or write is marked cancelled unless status is SAVING, which leaves a save
        // in progress to finish; a pending or running builder is cancelled either way.
        if (status!=PlaylistStatus.SAVING && loader!=null
            && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent i) {
        // A null intent or an unknown action does nothing.
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = i.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds =
                    i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins over a loaded playlist: if any of these flags is set, the
                    // result is discarded and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (loader!=null && loader.isCancelled())
                        || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            Podcast30783_PlaylistManager.currentPlaylist = p;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status name, for example STALE or NOT_FOUND, so receivers
                        // can tell why nothing loaded.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // A null or empty filename ends here without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist=null;
                // Expansion builds on whatever LOAD or setCurrentPlaylist left; with none, the
                // request ends in ERROR_EXPANDING with a null playlist id.
                Playlist oldPlaylist = Podcast30783_PlaylistManager.currentPlaylist;
                String pid=null;
                if (oldPlaylist!=null) {
                    pid=oldPlaylist.id;
                    // Callers must supply all four string-array ids, because the default 0 is not
                    // a valid resource id and getStringArray throws Resources.NotFoundException
                    // for it.
                    int files_res_id = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id =
                        i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id =
                        i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = i.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not
                    // empty; a missing (null) filename passes this test, but savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save_after_expanding =
                        !"".equals(filename)
                        && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files=null, titles=null, descriptions=null,
                        track_types=null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        expandedPlaylist=null;
                        return;
                    } else {
                        Resources r;
                        if ((r = getResources()) != null) {
                        // The builder keeps the old playlist's id and name and copies its
                        // description, image URL, author and link, so only the track list changes.
                        expander = new Playlist.PlaylistBuilder(
                            oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                files = r.getStringArray(files_res_id);
                                titles = r.getStringArray(titles_res_id);
                                descriptions =
                                    r.getStringArray(descriptions_res_id);
                                track_types =
                                    r.getStringArray(track_types_res_id);
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;
                                expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // If onStartCommand cancelled the builder during the build, the request counts
                    // as CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander==null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist becomes the
                        // same one below.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast30783_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the SAVING and SAVED status changes.
                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,pid);
                    }
                } else { // expander was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,pid);
                }
                } else { // no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist deals with a null currentPlaylist or a missing filename extra by
                // reporting ERROR_SAVING.
                savePlaylist(
                    Podcast30783_PlaylistManager.currentPlaylist,
                    i.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preferences are updated together, so broadcasts and readStatus report
        // the same value.
        this.status=status;
        persistStatus(STATUS, status);
    }

    /**
     * Error broadcasts carry the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences =
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the value is stored before setStatus returns and
                // a following readStatus sees it.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() { return Podcast30783_PlaylistManager.currentPlaylist; }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier request is still in onHandleIntent; super still queues the cancel
     * intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if(i != null) {
            if (ACTION_CANCEL.equals(i.getAction())) {
                cancelled=true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                this.stopSelf();
            }
        }
        return super.onStartCommand(i, flags, startId);
    }
}
