package com.valrotra.OmarAbdullah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a registered cache to the app's private file of the same name on the worker thread,
 * and reports SAVED, CANCELLED (no cache registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    // Not the cache service's notification id: this notification goes when the saver stops, and
    // the download notification must stay.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache services are started with startForegroundService, so they must show a
     * notification at once. It uses the cache service's "audio_cache" channel.
     */
    static Notification getForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the notification is up before the first intent, as
        // startForegroundService requires.
        startForeground(NOTIFICATION_ID, getForegroundNotification(this));
    }

    /**
     * The file is written while the cache stays in use; the cache locks itself, so a change made
     * meanwhile waits for the write.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE truncates the existing file, so its old contents are gone once the write
        // starts.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            cache.writeTo(out);
        }
    }

    /**
     * Intents are handled one at a time on one worker thread, so two saves queued here never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
        // The cache is looked up by name only now. A cache unregistered since the request was
        // queued gives CANCELLED.
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String action;
        // A change made after this moment may miss the file, so the save counts as of now.
        long savedAt = System.currentTimeMillis();
        if (cache == null) {
            action = "com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                writeCache(this, filename, cache);
                action = "com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException exp) {
                action = "com.valrotra.OmarAbdullah.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.valrotra.OmarAbdullah.extra.FILENAME", filename);
        // TIMESTAMP goes out with every outcome, CANCELLED and ERROR included.
        resultIntent.putExtra("com.valrotra.OmarAbdullah.extra.TIMESTAMP", savedAt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
