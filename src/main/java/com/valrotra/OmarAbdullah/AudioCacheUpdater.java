package com.valrotra.OmarAbdullah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one, so the download is
 * not lost when the screen that started it has moved on to another cache.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped, with no broadcast.
        if (!"com.valrotra.OmarAbdullah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String cacheName = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.KEY");
        String path = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.PATH");
        String action;
        try {
            // A cache still in memory is the newest state of that file; otherwise the file is
            // read first so its other entries are kept.
            AudioCacheMap cache = AudioCacheService.getCacheMap(cacheName);
            if (cache == null) {
                // When no file exists yet, the entry goes into an empty cache, which is then
                // written under that name.
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                File cacheFile = getFileStreamPath(cacheName);
                if (cacheFile.exists()) {
                    try (InputStream in = new BufferedInputStream(new FileInputStream(cacheFile))) {
                        cache.readFrom(in);
                    }
                }
            }
            // All three are needed: hasCachedFile reads the flag, getFilePath reads the path, and
            // the screens read the state.
            cache.setFilePath(key, path);
            cache.setCacheFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole cache is written, including one held in memory.
            AudioCacheSaver.writeCache(this, cacheName, cache);
            action = "com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException exp) {
            action = "com.valrotra.OmarAbdullah.AudioCacheUpdater.broadcast.ERROR";
        }
        // The request carries the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among them,
        // which the service needs back to start playback.
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
