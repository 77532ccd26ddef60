/*
 * Robolectric tests for the background tasks that read track info: a live stream's status page,
 * and the tags of a bundled asset or remote audio file. Each test builds a Result, which
 * implements both callback interfaces and opens its latch on the first callback; the test thread
 * then waits in await before reading the fields. Stream tests fetch from LocalServer, which is
 * started once per process and serves from a root directory that a system property can redirect.
 * Tag tests first program ShadowMediaMetadataRetriever with tags or an exception for a data
 * source, then run the task on that source.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** What a task hands its callback; the tasks call back on their own thread. */
    static class Result implements MetadataTask.Callback, StreamInfoTask.Callback {
        /**
         * A count of one means the first callback of any kind releases the waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        MetadataTask.Info info;
        StreamMetadata metadata;
        String html;
        /**
         * Stays 0 unless onError runs, so only error cases compare it with the task's constants.
         */
        int errorCode;

        @Override
        public void run(MetadataTask.Info info) {
            this.info = info;
            done.countDown();
        }

        @Override
        public void run(StreamMetadata metadata, String html) {
            this.metadata = metadata;
            this.html = html;
            done.countDown();
        }

        @Override
        public void onError(String html, int errorCode) {
            this.html = html;
            this.errorCode = errorCode;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test after ten seconds instead of hanging if no callback comes. The latch
            // also makes the fields written before countDown visible to the test thread.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private static Result streamInfo(String uri) throws InterruptedException {
        Result result = new Result();
        new StreamInfoTask(result).execute(uri);
        return result.await();
    }

    @Test
    public void streamInfoTaskReadsTheStatusPageBesideTheStream() throws Exception {
        // Later calls do nothing, so it does not matter which test starts the server first.
        LocalServer.start();
        Result result = streamInfo(LocalServer.BASE_URL + "/live/stream");

        StreamMetadata metadata = result.metadata;
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Morning recital, part 2", metadata.getStreamTitle());
        // On success the task passes null as the html argument.
        assertNull(result.html);
    }

    @Test
    public void streamInfoTaskReportsAnUnreachableOrMalformedPage() throws Exception {
        int closedPort;
        // Port 0 asks the system for a free port. Closing the socket before the request leaves a
        // port nothing listens on, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/stream/";
        Result result = streamInfo(unreachable);
        // On failure the task hands back the address it was given as the html argument.
        assertEquals(unreachable, result.html);
        assertEquals(StreamInfoTask.ERROR_UNREACHABLE, result.errorCode);

        LocalServer.start();
        File root = Files.createTempDirectory("www").toFile();
        new File(root, "other").mkdir();
        Files.write(new File(root, "other/7.html").toPath(), "<html><body>Not found</body></html>".getBytes("UTF-8"));
        // The server reads this property on every request, so redirecting it after start still
        // takes effect.
        System.setProperty("localserver.root", root.getPath());
        try {
            String malformed = LocalServer.BASE_URL + "/other/";
            result = streamInfo(malformed);
            assertEquals(malformed, result.html);
            // The page is served with status 200 but holds only "Not found", which the task
            // reports as malformed, not unreachable.
            assertEquals(StreamInfoTask.ERROR_MALFORMED, result.errorCode);
        } finally {
            // Clearing it in finally restores the default root for later tests even if an
            // assertion fails.
            System.clearProperty("localserver.root");
        }
    }

    /**
     * Tags are keyed by data source. The title varies per case, so each check proves the task read
     * its own source.
     */
    private static void addTags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Omar Abdullah");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Recitals");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    private static void assertTags(String title, MetadataTask.Info info) {
        assertEquals(title, info.title);
        assertEquals("Omar Abdullah", info.artist);
        assertEquals("Recitals", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void tagTasksDeliverTitleArtistAlbumAndYear() throws Exception {
        // The bundled file, opened as the screens open it
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("recital.mp3");
        // The source is keyed by the asset's file descriptor, start offset and length, matching
        // the descriptor handed to the task.
        addTags(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()), "Bundled");
        Result result = new Result();
        new AssetInfoTask(result).execute(descriptor);
        assertTags("Bundled", result.await().info);

        String remote = LocalServer.BASE_URL + "/audio/recital.mp3";
        addTags(DataSource.toDataSource(remote), "Remote");
        result = new Result();
        new RemoteInfoTask(result).execute(remote);
        assertTags("Remote", result.await().info);

        // A file the decoder cannot read leaves the screens only the playlist's own title
        String unreadable = LocalServer.BASE_URL + "/podcast/feed.xml";
        // Makes the shadow retriever throw for this source. The task then delivers a null Info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        result = new Result();
        new RemoteInfoTask(result).execute(unreadable);
        assertNull(result.await().info);
    }
}
