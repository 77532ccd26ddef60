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
 * Reads a cache file from the app's private files into a new cache on the worker thread. The
 * result goes back to AudioCacheService as a local broadcast, which carries MERGE_AND_DELETE
 * back unchanged so the service knows which kind of load it asked for.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.valrotra.OmarAbdullah.extra.MERGE_AND_DELETE", false);
        String action;
        // Resolves the name in the app's private files directory, where AudioCacheSaver writes
        // through openFileOutput.
        File cacheFile = getFileStreamPath(filename);
        if (!cacheFile.exists()) {
            action = "com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            // With no delete listener, a file removed because reading pushed the map past its size
            // is not reported.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            try (InputStream in = new BufferedInputStream(new FileInputStream(cacheFile))) {
                cache.readFrom(in);
                // The service finds the loaded cache by name when LOADED arrives, so it is
                // registered first.
                AudioCacheService.registerCache(filename, cache);
                action = "com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException exp) {
                action = "com.valrotra.OmarAbdullah.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // Every outcome carries FILENAME and MERGE_AND_DELETE, so the service can match the result
        // to its request.
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
        resultIntent.putExtra("com.valrotra.OmarAbdullah.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
