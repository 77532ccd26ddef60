/*
 * Keeps an in-memory map of audio downloads, keyed by source URI, for one named cache file. It
 * runs background services that download files, save and load the map, and update other cache
 * files, and it turns their local broadcasts into its own AudioCache broadcasts. Requests arrive
 * as bound calls or as intents to onStartCommand, and a download goes from startDownload to
 * FileDownloader to FileDownloaderReceiver, which updates the map and lowers the foreground
 * counter. Each status change stamps lastChangeTime through statusListener, and when the last
 * foreground download ends the map is saved if that stamp is newer than the last completed save.
 * onCreate must run before any broadcast, since it sets broadcastManager and registers the four
 * receivers.
 */
package com.valrotra.OmarAbdullah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds currentCache, the map for the file named currentFilename. Most public methods delegate to
 * it and return a neutral value (-1, NONE, "", false or CacheItem.empty()) once onDestroy has set
 * it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Key prefix in the SharedPreferences file SHARED_PREFS; a file name F is flagged under the
     * boolean key made of this prefix followed by F, written by markNotFound and read by
     * isMarkedNotFound.
     */
    private static final String PREFS_PREFIX = "notfound_";
    private static final String SHARED_PREFS = "AudioCacheService";
    /**
     * Capacity argument passed to each AudioCacheMap constructed here and exposed through
     * getCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * Static registry from cache file name to map, created lazily by registerCache and shared by
     * all instances of the service; it outlives onDestroy, which only detaches listeners from the
     * current map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save is in flight, or empty; startSaver refuses a second save of the
     * same name and AudioCacheSaverReceiver acts only on replies naming it.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight, or empty; startLoader refuses a second load of the
     * same name and AudioCacheLoaderReceiver clears it when that load ends.
     */
    private String loadingFilename;
    /**
     * A file whose load waits for the current save; the saver receiver starts it when that save
     * succeeds, is cancelled or fails.
     */
    private String queuedFilename = "";
    /**
     * Name of the file currentCache belongs to; while it is empty no save starts, because
     * startSaver rejects empty names.
     */
    private String currentFilename = "";

    /**
     * Both times come from System.currentTimeMillis; hasUnsavedChanges compares them.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of downloads holding the foreground notification: raised in
     * showForegroundNotification, lowered when a pending download ends, clamped at zero, and at
     * zero the map is saved if changed and the notification removed.
     */
    private int foregroundCount;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs started by startDownload or reported as downloading and not yet finished; every removal
     * sets it back to null once it empties, so readers check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns AudioCacheMap delete outcomes into a DELETED broadcast, or an ERROR broadcast whose
     * message carries the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Allocated at construction so a map exists even before onCreate; onCreate replaces it only if
     * it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Optional second listener, called after the local broadcast for each status change.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Attached to whichever map is current; it stamps the change time, then broadcasts
     * STATUS_CHANGE with the enum name of the state and the URI.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // This stamp is what marks the map as dirty: hasUnsavedChanges compares it with
            // lastSaveTime, so a status change of any kind, even one that only sets QUEUED, leads
            // to a later save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valrotra.OmarAbdullah.extra.STATUS", status.name());
            intent.putExtra("com.valrotra.OmarAbdullah.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Package-level access to the capacity used for the maps made here.
     */
    static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * startForeground reuses one notification id, so repeated calls replace a single notification
     * while the counter records how many downloads need it.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save runs at once. Otherwise the intent starts the service, and
     * since it carries no file name onStartCommand falls back to currentFilename and saves only if
     * hasUnsavedChanges is true.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.SAVE_CACHE", null,
                                           context.getApplicationContext(),
                                           AudioCacheService.class);
            saveIntent.putExtra("com.valrotra.OmarAbdullah.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * A null map removes the entry instead of storing it, which ConcurrentHashMap needs because it
     * rejects null values; a null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Records a name so mergeAndDeleteCache skips it later; apply writes to disk in the background
     * while the in-memory preferences see the flag at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        String prefKey = PREFS_PREFIX + filename;
        prefsEditor.putBoolean(prefKey, true);
        prefsEditor.apply();
    }

    /**
     * Registers the map before starting AudioCacheSaver, so getCacheMap(filename) returns it while
     * the save runs, and sets savingFilename before the start so a repeat call for the same name
     * returns early. A save of another name replaces savingFilename, and replies for the earlier
     * one are then ignored by AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cache == null) return;
        if (filename.equals(savingFilename)) return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saveIntent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes the named file's map current. With no registered map, a new empty one is registered
     * and a loader started; the loaded contents arrive through AudioCacheLoaderReceiver, which
     * calls back here with fillCache true. With a registered map, the listeners move onto it and,
     * with fillCache, the outgoing map is passed to its mergeFrom before it replaces currentCache.
     * The outgoing map is not saved here; setCurrentFile saves it first when switching between
     * named files.
     */
    private void selectFile(String filename, boolean fillCache) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            // Allocate a new cache
            currentCache = new AudioCacheMap(CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusListener;
            // add it to the local cache map
            registerCache(filename, currentCache);
            // Start a loader service instance to load the file in the background
            startLoader(filename);
        } else {
            // Listeners move to the new map so status changes and deletes reported by it reach
            // this service's broadcasts.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (fillCache && (currentCache != null) && (cache != currentCache))
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * False for a null or empty name or a key never written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                String prefKey = PREFS_PREFIX + filename;
                notFound = prefs.getBoolean(prefKey, false);
            }
        }
        return notFound;
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unregistered name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)
                && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Saves only when a status change is newer than the last completed save; with no current file
     * name startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent instead of DOWNLOADED when a requested file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", fromUri);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-registers the current map under its name, then saves whether or not hasUnsavedChanges is
     * true, so switching files always writes the outgoing map.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * Example: a save that began at 4000 reports lastSaveTime 4000; a status change at 4500 during
     * the write gives 4500 > 4000, so the map still counts as unsaved. Both fields start at 0, so
     * a new instance counts as unsaved only after its first status change or load.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so text and progress set by earlier calls stay on it until
     * overwritten; the channel id matches the channel onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentCache, so a name other than currentFilename registers and writes the
     * current map under that name.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * -1 comes back only when there is no current map, after onDestroy.
     */
    @Override
    public int getProgress(String fromUri) {
        if (currentCache != null)
            return currentCache.getProgress(fromUri);
        return -1;
    }

    /**
     * These setters do nothing once currentCache is null.
     */
    public void setProgress(String fromUri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(fromUri, progress);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(fromUri, progress, status);
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(fromUri, status);
    }

    /**
     * Sent for downloads into the current map and, from AudioCacheUpdaterReceiver, for downloads
     * saved into another cache file.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", fromUri);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Never overwrites and passes no autoplay PendingIntent.
     */
    public boolean downloadFile(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * A URI that is already pending returns true at once, without touching the notification or
     * foregroundCount. Only a call that starts a download raises foregroundCount, once. The method
     * returns false when there is no cache, the URI is empty, or the network is unavailable.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so repeating a request for a URI already in flight neither restarts it
        // nor raises foregroundCount again.
        if (isPendingDownload(fromUri)) return true;
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A map entry alone is not enough: the file must still exist on disk, otherwise the
            // URI falls through and is downloaded again to a freshly generated path.
            if ((!overwrite) && currentCache.hasCachedFile(fromUri)) {
                String path = currentCache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // With no network nothing changes and false is returned; the status is not set to
            // ERROR.
            if (NetworkChecker.isNetworkAvailable()) {
                // Going foreground before starting FileDownloader keeps the service in the
                // foreground for the whole download; each call reaching here raises
                // foregroundCount by one, matched by one decrement when the download ends.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(currentCache.getCacheDirectory());
                // The directory must exist before the generated path is handed out; mkdirs also
                // returns false when it already exists, and its result is not checked.
                cacheDir.mkdirs();
                // The path is stored in the map first, so the TO_PATH extra and later getFilePath
                // calls agree.
                String toPath = currentCache.generateFilePath(fromUri);
                currentCache.setFilePath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", autoplay);
                // Tags the request with its cache file; replies carry the name back, and
                // FileDownloaderReceiver compares it with currentFilename to tell whether the map
                // has been switched since.
                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.OVERWRITE", overwrite);
                ArrayList<String> blacklist = new ArrayList<String>();
                blacklist.add("text/html");
                downloadIntent.putStringArrayListExtra("com.valrotra.OmarAbdullah.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
                startService(downloadIntent);
                // Marked pending so the end-of-download handlers know this call raised
                // foregroundCount.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        if (currentCache != null)
            return currentCache.getStatus(fromUri);
        else
            return CacheItem.CacheState.NONE;
    }

    public String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getCacheDirectory();
        return "";
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", fromUri);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public void setCacheFlag(String fromUri, boolean flag) {
        if (currentCache != null)
            currentCache.setCacheFlag(fromUri, flag);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is set, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A name already loading is skipped; AudioCacheLoaderReceiver clears loadingFilename when that
     * load reports LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR. Starting the
     * queued name also empties the queue.
     */
    void startLoader(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (filename.equals(loadingFilename)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a background load of another cache file whose entries are to be folded into the
     * current map and whose file is then deleted; the result comes back as LOADED or
     * FILE_NOT_FOUND with MERGE_AND_DELETE set. The name must be non-null; names flagged not found
     * and the current file are skipped. loadingFilename is not set, so this load neither blocks
     * nor is blocked by startLoader.
     */
    public void mergeAndDeleteCache(String filename) {
        if ((filename.length() > 0)
            && (!isMarkedNotFound(this, filename))
            && (!filename.equals(currentFilename))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
            loadIntent.putExtra("com.valrotra.OmarAbdullah.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Example: with currentFilename empty, setCurrentFile("a") calls selectFile("a", true), so
     * entries gathered before any file was chosen are merged into a registered map for "a". From
     * "a", setCurrentFile("b") saves "a" first, then calls selectFile("b", false), which does not
     * merge. The same name returns at once, and with no current map only selectFile(filename,
     * false) runs.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        if (currentCache != null) {
            if (filename.equals(currentFilename)) return;
            if ((currentFilename != null) && (currentFilename.length() > 0)) {
                saveCurrent();
            } else {
                selectFile(filename, true);
                return;
            }
        }
        // This will allocate a new cache and call startLoader
        // if there is no cache in the registry already
        selectFile(filename, false);
    }

    /**
     * False also when the set has been released to null.
     */
    boolean isPendingDownload(String fromUri) {
        return ((pendingDownloads != null)
                && (fromUri != null)
                && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Only sends the cancel request; status and foregroundCount change when FileDownloader answers
     * with CANCELLED. URIs in any other state are left alone.
     */
    public void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if ((status == CacheItem.CacheState.QUEUED)
                || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.valrotra.OmarAbdullah.FileDownloader.action.CANCEL", null,
                                                 getApplicationContext(),
                                                 FileDownloader.class);
                cancelIntent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.valrotra.OmarAbdullah.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a delete has started or the entry has been cleared, not when the file is
     * gone; the outcome arrives later as a DELETED or ERROR broadcast. False comes back for an
     * empty key, no current map, no network, or a URI the map does not hold as cached.
     */
    public boolean deleteCachedFile(final String fileKey) {
        if ((currentCache == null)
            || (fileKey == null)
            || (fileKey.length() <= 0)
                || (!NetworkChecker.isNetworkAvailable())
            || (!currentCache.hasCachedFile(fileKey))) {
            return false;
        }
        final String path = currentCache.getFilePath(fileKey);
        // An empty stored path returns true with nothing changed.
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                // The callback runs later and reads currentCache at that time.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            currentCache.setCacheFlag(fileKey, false);
                            currentCache.setStatus(fileKey, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(fileKey, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // File already gone: the flag is cleared and the state set to READY without a
                // DELETED broadcast.
                currentCache.setCacheFlag(fileKey, false);
                currentCache.setStatus(fileKey, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * CacheItem.empty() is returned when there is no map, after onDestroy.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (currentCache != null)
            return currentCache.getCacheItem(fromUri);
        return CacheItem.empty();
    }

    public boolean isDownloaded(String fromUri) {
        if (currentCache != null)
            return currentCache.isDownloaded(fromUri);
        return false;
    }

    public boolean hasCachedFile(String fromUri) {
        if (currentCache != null)
            return currentCache.hasCachedFile(fromUri);
        return false;
    }

    public String getFilePath(String fromUri) {
        if (currentCache != null)
            return currentCache.getFilePath(fromUri);
        return "";
    }

    public String getFileKey(String localPath) {
        if (currentCache != null)
            return currentCache.getFileKey(localPath);
        return "";
    }

    /**
     * FILENAME names the file loaded or, for a merge, the file whose entries were folded in.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; every broadcast helper uses it, so none can be called before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is made for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist on API 26 and above before a notification built with id
        // audio_cache can be posted; it has low importance, is hidden on the lock screen, and
        // shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Oreo needs a notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A cache must be available at this point
        // even before loading a file
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }

        // Attached here because the map allocated at construction has no status listener until
        // now.
        currentCache.statusListener = statusListener;

        // Register interest in FileDownloader broadcasts from which
        // the cache has to update its data
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.OmarAbdullah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valrotra.OmarAbdullah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valrotra.OmarAbdullah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valrotra.OmarAbdullah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valrotra.OmarAbdullah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register interest in AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Nothing is in flight for a new instance, so the in-flight names start empty
                // rather than null.
                savingFilename = "";
            }
        }

        // Register interest in AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Register interest in AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no reply reaches the service while it tears down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentCache is still set: it starts AudioCacheSaver with the current map
        // registered under currentFilename.
        saveIfChanged();
        if (currentCache != null) {
            // The map stays in the static registry, so its listeners are cleared to stop it
            // calling into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to the superclass; no cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only start the service; SAVE_CACHE and LOAD_CACHE take the FILENAME
        // extra or fall back to currentFilename; DOWNLOAD and DELETE map onto startDownload and
        // deleteCachedFile.
        String action = intent.getAction();
        if (action.equals("com.valrotra.OmarAbdullah.AudioCache.action.START")) {

        } else if (action.equals("com.valrotra.OmarAbdullah.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, only when hasUnsavedChanges
            // is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.valrotra.OmarAbdullah.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.valrotra.OmarAbdullah.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valrotra.OmarAbdullah.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The system does not restart the service with this intent if it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Task removal neither stops nor saves anything here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Shared by saver and loader cancellations.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set ignores duplicates, so repeated DOWNLOADING replies for one URI keep a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Applies FileDownloader replies to the current map. isCurrentCache is true when the reply's
     * cache name equals currentFilename; a reply for another cache is still applied when the
     * current map reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              boolean isCurrentCache = false;
              String cacheName = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.AUDIO_CACHE_FILENAME");
              if ((cacheName != null) && (cacheName.equals(currentFilename)))
                  isCurrentCache = true;
             if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentCache
                        || currentCache.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding again keeps the URI pending for the end-of-download handlers, and the
                    // set holds it only once.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.valrotra.OmarAbdullah.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache
                        || currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.TO_PATH");
                        currentCache.setCacheFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exp) {
                                    // ignored
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, since removing it makes
                        // isPendingDownload false.
                        boolean foreground = isCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads raise the count to 2; the first DOWNLOADED lowers
                        // it to 1 and the notification stays; the second lowers it to 0, which
                        // saves the map if changed and removes the notification.
                        if (foreground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for a cache file that is not current is written into that file by
                    // AudioCacheUpdater; all the downloader's extras, autoplay ones included, are
                    // copied on and read back by AudioCacheUpdaterReceiver. When the current map
                    // also knows the URI, both this and the update above run.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.TO_PATH");
                        if ((cacheName != null) && (cacheName.length() > 0)
                                 && (fromUri != null) && (fromUri.length() > 0)
                                 && (toPath != null) && (toPath.length() > 0)) {
                            Intent updateIntent = new Intent("com.valrotra.OmarAbdullah.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                             AudioCacheService.this.getApplicationContext(),
                                                             AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updateIntent.putExtra("com.valrotra.OmarAbdullah.extra.KEY", fromUri);
                            updateIntent.putExtra("com.valrotra.OmarAbdullah.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (isCurrentCache || currentCache.isDownloaded(fromUri))) {
                    // Byte counts arrive as longs and are cast to the ints that setProgress takes.
                    long progress = intent.getLongExtra("com.valrotra.OmarAbdullah.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.valrotra.OmarAbdullah.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.TO_PATH");
                    // Shows only the part after the last slash or backslash: for "/x/y/song.mp3"
                    // the last '/' is at index 4, the increment makes substring start at 5, giving
                    // "song.mp3". A path with neither keeps the whole string.
                    String file = "";
                    if (path != null) {
                        file = path;
                        int lastSlash = file.lastIndexOf('/');
                        if (lastSlash < 0) lastSlash = file.lastIndexOf('\\');
                        if (lastSlash >= 0) file = file.substring(++lastSlash);
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Posting under the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (isCurrentCache || currentCache.isDownloaded(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Only a download counted by startDownload, or one for the current cache,
                    // lowers foregroundCount.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (isCurrentCache || currentCache.isDownloaded(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A message from the downloader is passed on; without one the generic error
                    // broadcast is sent.
                    String errorMessage = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.valrotra.OmarAbdullah.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
          }
    }

    /**
     * Acts only on replies for savingFilename, so outcomes of saves this instance did not start,
     * or has since replaced, are ignored. On CANCELLED and ERROR lastSaveTime is left as it was,
     * so the map still counts as unsaved and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Stamped with the time the write began, so a change made while it ran keeps
                    // hasUnsavedChanges true.
                    lastSaveTime = intent.getLongExtra("com.valrotra.OmarAbdullah.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Start the load that was queued behind this save, if any
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds the loaded file's map into the current one; a plain
     * LOADED is applied only when it names currentFilename, so a load finishing after a switch to
     * another file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean broadcast = false;
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under the merged file's
                            // name; if it is missing nothing changes and no LOADED broadcast is
                            // sent.
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if ((cache != currentCache) && (currentCache != null))
                                    cache.mergeFrom(currentCache);
                                currentCache = cache;
                                // The merged map becomes current and is registered under the
                                // current file's name, so the next save writes the merged entries
                                // there.
                                AudioCacheService.registerCache(currentFilename, currentCache);
                                // The merged file lives in the app's private files directory; it
                                // is deleted in the background with its outcome ignored, then the
                                // name is flagged not found and dropped from the registry so
                                // mergeAndDeleteCache will not take it again.
                                File cacheFile = getFileStreamPath(filename);
                                String filepath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    task.execute(filepath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            // Stamping the change ensures the merged map is written by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename is cleared only after this call, so if the registry has
                        // no map for the name, the startLoader inside selectFile sees the name
                        // still loading and does not start a second load.
                        selectFile(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // A finished load counts as a change, so merged entries are saved later.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so it is not asked for again; a missing file
                // for a tracked plain load is reported as an error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored and leave the name unflagged, so
                // mergeAndDeleteCache may try it again.
                if (!mergeAndDelete) {
                    if ( (filename != null) && (filename.equals(loadingFilename))) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads into cache files that are not current. Only
     * URIs still pending lower foregroundCount; a SAVED reply for any other URI is still broadcast
     * as downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                String toPath = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", false);
                // The autoplay extras reach here because FileDownloaderReceiver copied the
                // downloader's extras into the update intent.
                if (autoplay) {
                    PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException canexp) {
                            // ignored
                        }
                    }
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.KEY");
                // Only a pending URI counted against foregroundCount is released here; other
                // cancellations need no bookkeeping.
                if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
