package com.valrotra.OmarAbdullah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request over HTTP, one request after another on the worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every result carries the
 * request's extras back, so the cache service can tell which cache and URI it belongs to.
 */
public class FileDownloader extends IntentService {
    /**
     * The least number of milliseconds between PROGRESS broadcasts, so a fast download does not
     * flood the receivers.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * A cancel is kept by URI with the time it was asked for, and it stops a download requested
     * before that time. A later download of the same URI is not stopped by an old cancel. This is
     * static because a cancel may reach another instance than the one downloading.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here on the main thread. Queued on the worker thread, it would only be seen
     * after the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.valrotra.OmarAbdullah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
            // A cancel without a timestamp takes the current time, so it stops every queued or
            // running download of that URI.
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra("com.valrotra.OmarAbdullah.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL is passed on as well, so it keeps the service's start count; onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel at or after the request's time stops it and is used up. An older cancel stays
        // in the map but never stops this request.
        if ((cancelTime == null) || (cancelTime < timestamp)) return false;
        cancelTimes.remove(fromUri);
        return true;
    }

    private void broadcast(Intent request, String action, Intent resultIntent) {
        resultIntent.setAction("com.valrotra.OmarAbdullah.FileDownloader.broadcast." + action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied last, so a request extra with the same name as a result extra
        // replaces it.
        resultIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    private void broadcastError(Intent request, String message) {
        Intent errorIntent = new Intent();
        errorIntent.putExtra("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE", message);
        broadcast(request, "ERROR", errorIntent);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent progressIntent = new Intent();
        progressIntent.putExtra("com.valrotra.OmarAbdullah.extra.PROGRESS_BYTES", progress);
        progressIntent.putExtra("com.valrotra.OmarAbdullah.extra.TOTAL_BYTES", total);
        broadcast(request, "PROGRESS", progressIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.valrotra.OmarAbdullah.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
        // A request without a timestamp counts as time 0, so any cancel of its URI stops it.
        long timestamp = intent.getLongExtra("com.valrotra.OmarAbdullah.extra.TIMESTAMP", 0);
        // Checked before connecting, so a download cancelled while still queued opens no
        // connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", new Intent());
            return;
        }
        File file = new File(intent.getStringExtra("com.valrotra.OmarAbdullah.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only 200 is accepted. Any other final code is reported as ERROR with the code and
            // its message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            // A server may answer with a page instead of the file; a type the request refuses is
            // not stored.
            String type = connection.getContentType();
            // Parameters are dropped and the type is lowercased, so "Text/HTML; charset=utf-8"
            // matches "text/html". A missing type becomes "".
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.valrotra.OmarAbdullah.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.unacceptable_file_type, mimeType));
                return;
            }
            // This is -1 when the server sends no length, and receivers get that value as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING", new Intent());
            long progress = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each chunk of up to 8 KB is written, so a cancel takes effect
                    // within one read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            if (cancelled) {
                // A part of a file would pass for the whole one in the cache, so none is kept.
                file.delete();
                broadcast(intent, "CANCELLED", new Intent());
                return;
            }
            // A final PROGRESS carries the full count, since the last one from the loop may be up
            // to half a second old.
            broadcastProgress(intent, progress, total);
            broadcast(intent, "DOWNLOADED", new Intent());
        } catch (IOException exp) {
            // A failed read or write leaves part of a file, which is deleted for the same reason
            // as on cancel.
            file.delete();
            broadcastError(intent, getString(R.string.download_failed, exp.getMessage()));
        } finally {
            // This runs on every return path, including the early ERROR returns.
            if (connection != null)
                connection.disconnect();
        }
    }
}
