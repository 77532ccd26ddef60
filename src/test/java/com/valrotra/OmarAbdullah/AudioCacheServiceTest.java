/*
 * Exercises AudioCacheService's download, cancel, delete, progress and persistence paths directly.
 * setUp starts the local server, clears the static cache registry and registers one receiver for
 * all cache and download-progress broadcasts, which it records. startCacheService builds and binds
 * the service. pumpUntil repeatedly runs the helper services that the service starts and idles the
 * main looper until a broadcast or status appears. Tests then check the recorded intents by
 * action, statuses from the service and files on disk. tearDown unregisters the receiver and
 * destroys the service.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache service started and bound the way the screens do it, with its helper services run
 * as Robolectric hands out their start intents, and downloads from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name checked here; received(String) prepends it before
     * comparing actions.
     */
    private static final String P = "com.valrotra.OmarAbdullah.";
    /**
     * A file served by the local server; the tests expect it to be 16680 bytes long.
     */
    private static final String AUDIO = LocalServer.BASE_URL + "/audio/silence.mp3";

    private Application app;
    /**
     * Every broadcast the receiver got during the test, in arrival order; received(String) filters
     * it by action.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        // The registry is static and outlives a test; a new process starts with none.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast30783_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent with categories only matches a filter holding all of them, so DEFAULT is added
        // to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager is static too: a service left registered would answer the next test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // controller is set by startCacheService, so every test has to call it before tearDown
        // runs.
        controller.destroy();
    }

    /** START, bind, then what the podcast screen does once connected. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startCacheService() {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(start);
        AudioCacheService service = binder.serviceReference.get();
        // These two calls repeat the podcast screen's steps after binding: use audio_cache.dat,
        // and fold the old Podcast30783 cache into it.
        service.setCurrentFile("audio_cache.dat");
        service.mergeAndDeleteCache("Podcast30783_cache.dat");
        return service;
    }

    private void runStartedServices() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // A start for the cache service itself goes to the controller the test holds, with
                // startId 2, instead of building a second instance with separate state.
                controller.withIntent(next).startCommand(0, 2);
                continue;
            }
            try {
                // Any other component is a helper service, built fresh and started once for each
                // intent.
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs started helpers and delivers broadcasts until the condition holds. */
    private void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // Fifteen seconds is the limit; after that, the assertion fails with "timed out" instead
        // of looping forever.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives download threads time to progress between passes.
            Thread.sleep(10);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) list.add(intent);
        }
        return list;
    }

    private void download(AudioCacheService service, String uri) throws InterruptedException {
        // downloadFile returns true when it accepts the request; the helper then waits for the
        // DOWNLOADED broadcast.
        assertTrue(service.downloadFile(uri, false));
        pumpUntil(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void downloadEndsDownloadedWithFileInCacheAndBroadcasts() throws Exception {
        AudioCacheService service = startCacheService();
        assertTrue(service.downloadFile(AUDIO, false));
        // Right after the request, before any helper service has run, the item is QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(AUDIO));
        pumpUntil(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());

        File file = new File(service.getFilePath(AUDIO));
        // The downloaded file sits directly in the service's cache directory, named by
        // getFilePath.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(16680, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(AUDIO));
        assertTrue(service.hasCachedFile(AUDIO));
        assertEquals(AUDIO, received("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(AUDIO, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
        Intent last = progress.get(progress.size() - 1);
        // The last progress broadcast has done and total bytes both equal to the file size.
        assertEquals(16680, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(16680, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        List<Intent> changes = received("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADED", changes.get(changes.size() - 1).getStringExtra(P + "extra.STATUS"));

        // A second request finds the file in the cache and fetches nothing.
        runStartedServices();
        assertTrue(service.downloadFile(AUDIO, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertNull(shadowOf(app).getNextStartedService());
        // No download started, so no download notification stays behind.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // A cache hit leaves the status READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(AUDIO));
    }

    @Test
    public void cancelledDownloadEndsCancelledWithNoFile() throws Exception {
        AudioCacheService service = startCacheService();
        // The download is cancelled after the first progress broadcast from the /slow/ path, while
        // it is still running.
        String slow = LocalServer.BASE_URL + "/slow/audio/silence.mp3";
        assertTrue(service.downloadFile(slow, false));
        pumpUntil(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());

        service.cancelDownload(slow);
        pumpUntil(() -> service.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        // After the cancel, the status is CANCELLED, no partial file remains and no DOWNLOADED
        // broadcast was sent.
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void pageInPlaceOfAudioIsRefusedWithError() throws Exception {
        AudioCacheService service = startCacheService();
        // The server answers this path with a page instead of audio; the error must name its
        // text/html type and keep no file.
        String page = LocalServer.BASE_URL + "/audio/moved.html";
        assertTrue(service.downloadFile(page, false));
        pumpUntil(() -> service.getStatus(page) == CacheItem.CacheState.ERROR);

        // The first ERROR is the loader's: audio_cache.dat does not exist yet.
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        // The last ERROR is taken because the loader's error about the missing cache file arrives
        // first.
        Intent error = errors.get(errors.size() - 1);
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.hasCachedFile(page));
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService service = startCacheService();
        download(service, AUDIO);
        File file = new File(service.getFilePath(AUDIO));

        // Deletion is confirmed by the DELETED broadcast carrying the URI; after it, the file is
        // gone and the status is back to READY.
        assertTrue(service.deleteCachedFile(AUDIO));
        pumpUntil(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(AUDIO, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.hasCachedFile(AUDIO));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(AUDIO));
    }

    @Test
    public void savedPlayPositionComesBackFromGetProgress() {
        AudioCacheService service = startCacheService();
        // Positions are milliseconds; 61000 is 1:01 in the track.
        service.setProgress(AUDIO, 61000);
        // Playing marks the item but keeps the position to resume from.
        service.setStatus(AUDIO, CacheItem.CacheState.PLAYING);
        assertEquals(61000, service.getProgress(AUDIO));
    }

    @Test
    public void cacheSurvivesSaveAndReloadInNewService() throws Exception {
        AudioCacheService service = startCacheService();
        service.setProgress(AUDIO, 42000);
        service.setStatus(AUDIO, CacheItem.CacheState.QUEUED);
        // Waiting for SAVED makes sure the file is written before the service is destroyed.
        AudioCacheService.requestSaveCache(app, service);
        pumpUntil(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
        controller.destroy();
        // Destroying the service can queue more helper starts, so they are run here before a new
        // service is built.
        runStartedServices();
        // Clearing the registry again stands for a new process, so the second service cannot reuse
        // the first one's map.
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService reloaded = startCacheService();
        // Before LOADED, the new service's map is empty and the status is NONE; the saved position
        // and QUEUED status appear only after loading.
        assertEquals(CacheItem.CacheState.NONE, reloaded.getStatus(AUDIO));
        pumpUntil(() -> !received("AudioCache.broadcast.LOADED").isEmpty());
        assertEquals(42000, reloaded.getProgress(AUDIO));
        assertEquals(CacheItem.CacheState.QUEUED, reloaded.getStatus(AUDIO));
    }

    @Test
    public void oldScreenCacheIsMergedOnceAndDeleted() throws Exception {
        // A map written under the podcast screen's file name, holding position 7000 and status
        // STOPPED.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        old.setProgress(AUDIO, 7000);
        old.setStatus(AUDIO, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.writeCache(app, "Podcast30783_cache.dat", old);
        File oldFile = app.getFileStreamPath("Podcast30783_cache.dat");

        AudioCacheService service = startCacheService();
        // The merge requested in startCacheService loads this file, as its LOADED broadcast shows,
        // and then deletes it.
        pumpUntil(() -> !received("AudioCache.broadcast.LOADED").isEmpty() && !oldFile.exists());
        assertEquals("Podcast30783_cache.dat", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(7000, service.getProgress(AUDIO));

        // Merging a file that is gone now starts no helper service.
        service.mergeAndDeleteCache("Podcast30783_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
        AudioCacheService.requestSaveCache(app, service);
        pumpUntil(() -> !received("AudioCache.broadcast.SAVED").isEmpty());
        // The saved audio_cache.dat is read back into a new map, which shows the merged STOPPED
        // status reached the file, not only memory.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try (java.io.InputStream in = new java.io.FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
            saved.readFrom(in);
        }
        assertEquals(CacheItem.CacheState.STOPPED, saved.getStatus(AUDIO));
    }

    @Test
    public void downloadWithoutNetworkIsRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile is expected to refuse. The start-up helpers are
        // drained first, so the null check sees only what the refused call starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AudioCacheService service = startCacheService();
        runStartedServices();

        assertFalse(service.downloadFile(AUDIO, false));
        assertNull(shadowOf(app).getNextStartedService());
        // A refused request leaves the status NONE and starts no helper service.
        assertEquals(CacheItem.CacheState.NONE, service.getStatus(AUDIO));
    }
}
