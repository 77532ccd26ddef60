/*
 * Exercises the three playlist managers by calling onHandleIntent directly with SAVE, LOAD, EXPAND
 * and CANCEL intents and reading their replies from one local broadcast receiver. listen()
 * registers that receiver for the reply names under each manager's prefix, and last() idles the
 * main looper before returning the newest reply, since local broadcasts are posted there. Tests
 * hand a manager its playlist through the static setCurrentPlaylist before SAVE or EXPAND and read
 * it back through getCurrentPlaylist after LOAD or EXPAND. The expansion tests start LocalServer
 * before the EXPAND is handled.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist managers as the screens drive them: intents to the IntentService, answers as
 * local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra-name prefix used by the Audio277077 and Podcast30783 managers, and by AudioServiceTest
     * for FILENAME; the third manager's extras use a different prefix, written out in its tests.
     */
    static final String EXTRA = "com.valrotra.OmarAbdullah.PlaylistManager.extra.";
    /**
     * Action and broadcast prefixes of two managers; the third manager's comes from
     * getActionPrefix().
     */
    private static final String AUDIO = "com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.";
    private static final String PODCAST = "com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Five reply names under each of three prefixes give fifteen actions in one filter, so a
        // single receiver collects every manager's replies in arrival order.
        for (String prefix : new String[]{AUDIO, PODCAST, Audioplayer_1585770458_425572970b_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Two remote tracks with empty descriptions; loaded playlists are compared against it with
     * hasSameTracks and isSamePlaylist.
     */
    static Playlist twoTracks(String id) {
        return new Playlist.PlaylistBuilder(id, null).addTracks(
                new String[]{"http://localhost:8089/audio/recital.mp3", "http://localhost:8089/podcast/episode1.mp3"},
                new String[]{"Recital", "Episode"}, new String[]{"", ""}, new String[]{"remote", "remote"}).build();
    }

    /**
     * Throws IndexOutOfBoundsException when no reply has arrived, since the index is then -1.
     */
    private Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Asserts the reply is PLAYLIST_SAVED, so a failed save stops the test here rather than in a
     * later load.
     */
    private void save(Playlist playlist, String fileName) {
        Audio277077_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(AUDIO + "action.SAVE", null, context, Audio277077_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", fileName);
        Robolectric.buildService(Audio277077_PlaylistManager.class).create().get().onHandleIntent(save);
        assertEquals(AUDIO + "broadcast.PLAYLIST_SAVED", last().getAction());
    }

    /**
     * maxAge is in milliseconds; the reply returned is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * these tests.
     */
    private Intent load(String fileName, long maxAge) {
        Intent load = new Intent(AUDIO + "action.LOAD", null, context, Audio277077_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", fileName);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildService(Audio277077_PlaylistManager.class).create().get().onHandleIntent(load);
        return last();
    }

    @Test
    public void loadsASavedPlaylistYoungerThanItsMaxAge() {
        Playlist saved = twoTracks("Audio277077/playlist_0");
        saved.setCurrentIndex(1);
        save(saved, "Audio277077_playlist.json");
        // Clearing the current playlist leaves the load as the only source of what is checked
        // next, including the saved index 1.
        Audio277077_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is one day, far above the file's age.
        Intent loaded = load("Audio277077_playlist.json", 86400000L);

        assertEquals(AUDIO + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio277077/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio277077_PlaylistManager.getCurrentPlaylist();
        assertTrue(playlist.hasSameTracks(saved));
        assertTrue(playlist.isSamePlaylist(saved));
        assertEquals(1, playlist.getCurrentIndex());
        // readStatus reports FRESH after a successful load.
        assertEquals(PlaylistStatus.FRESH, Audio277077_PlaylistManager.readStatus(context));
    }

    @Test
    public void anOlderPlaylistIsStaleAndAMissingOneNotFound() throws InterruptedException {
        save(twoTracks("Audio277077/playlist_0"), "Audio277077_playlist.json");
        // 20 ms of sleep makes the file older than the 10 ms max age, so the load reports STALE.
        Thread.sleep(20);

        Intent stale = load("Audio277077_playlist.json", 10L);
        assertEquals(AUDIO + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file that does not exist gives NOT_FOUND, and readStatus reports the same afterwards.
        Intent missing = load("missing.json", 10L);
        assertEquals(AUDIO + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio277077_PlaylistManager.readStatus(context));
    }

    /** EXPAND as a screen sends it, from its four track arrays. */
    private Intent expand(String prefix, String extra, Class<?> manager, int files, int titles, int descriptions, int types) {
        // prefix chooses the action and extra the extra-name prefix, so one helper serves managers
        // whose names differ.
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
        expand.putExtra(extra + "FILES_RES_ID", files);
        expand.putExtra(extra + "TITLES_RES_ID", titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", types);
        return expand;
    }

    /**
     * Podcast30783's four arrays, which the third manager also expands in the expansion test
     * further down.
     */
    private Intent expandPodcast(String prefix, String extra, Class<?> manager) {
        return expand(prefix, extra, manager, R.array.Podcast30783_track_files, R.array.Podcast30783_track_titles,
                R.array.Podcast30783_track_descriptions, R.array.Podcast30783_track_types);
    }

    @Test
    public void expandsThePodcastFeedIntoItsEpisodesAndSavesThem() throws Exception {
        LocalServer.start();
        // the template the podcast screen hands over before EXPAND
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.id = "Podcast30783/podcast_playlist_2";
        Podcast30783_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = expandPodcast(PODCAST, EXTRA, Podcast30783_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILENAME", "Podcast30783_playlist.json");
        // SAVE_AFTER_EXPANDING makes one EXPAND give two replies: PLAYLIST_EXPANDED first and
        // PLAYLIST_SAVED last.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        Robolectric.buildService(Podcast30783_PlaylistManager.class).create().get().onHandleIntent(expand);

        assertEquals(PODCAST + "broadcast.PLAYLIST_SAVED", last().getAction());
        // Index 0 is the first reply of this test, since each test starts with an empty list.
        assertEquals(PODCAST + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist episodes = Podcast30783_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast30783/podcast_playlist_2", episodes.id);
        // Two episodes, and the first in the list is episode 2.
        assertEquals(2, episodes.size());
        AudioItem first = episodes.getItem(0);
        assertEquals("Episode 2: Patience", first.title);
        assertEquals("The second episode.", first.description);
        assertEquals("http://localhost:8089/podcast/episode2.mp3", first.uri);
        assertEquals(65, first.duration);
        // pubDate is stored as text and checked through DateParser as epoch milliseconds.
        assertEquals(1794297600000L, DateParser.parse(first.pubDate).getTime());
        assertTrue(first.isDownloadable());
        // After an expansion that saves, readStatus reports SAVED and the file in app storage is
        // not empty.
        assertEquals(PlaylistStatus.SAVED, Podcast30783_PlaylistManager.readStatus(context));
        assertTrue(context.getFileStreamPath("Podcast30783_playlist.json").length() > 0);
    }

    @Test
    public void aStoppedAudioServiceHoldingThePlaylistTakesItsExpansion() throws Exception {
        LocalServer.start();
        // Created but never given a start command, so the service stays stopped while its playlist
        // is expanded.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        AudioService service = audio.get();
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.id = "Podcast30783/podcast_playlist_2";

        service.setPlaylist(template.build());
        // The manager gets the very object the service holds; after EXPAND and an idle the service
        // holds the manager's current playlist, checked with assertSame, and it is no longer
        // empty.
        Audio277077_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        Robolectric.buildService(Audio277077_PlaylistManager.class).create().get()
                .onHandleIntent(expand(AUDIO, EXTRA, Audio277077_PlaylistManager.class, R.array.Audio277077_track_files,
                        R.array.Audio277077_track_titles, R.array.Audio277077_track_descriptions, R.array.Audio277077_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist().size() > 0);
        assertSame(Audio277077_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

        // A fresh template from the same builder for each manager, so every expansion starts from
        // the same playlist.
        service.setPlaylist(template.build());
        Podcast30783_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        Robolectric.buildService(Podcast30783_PlaylistManager.class).create().get()
                .onHandleIntent(expandPodcast(PODCAST, EXTRA, Podcast30783_PlaylistManager.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getPlaylist().size());
        assertSame(Podcast30783_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

        service.setPlaylist(template.build());
        // The third manager takes its extras under its own prefix while expanding the Podcast30783
        // arrays, and gives the same two episodes.
        Audioplayer_1585770458_425572970b_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        Robolectric.buildService(Audioplayer_1585770458_425572970b_PlaylistManager.class).create().get()
                .onHandleIntent(expandPodcast(Audioplayer_1585770458_425572970b_PlaylistManager.getActionPrefix(),
                        "com.example.reciterapp.PlaylistManager.extra.", Audioplayer_1585770458_425572970b_PlaylistManager.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getPlaylist().size());
        assertSame(Audioplayer_1585770458_425572970b_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // Destroys the service built at the start of this test.
        audio.destroy();
    }

    @Test
    public void aFileThatIsNoPlaylistEndsInErrorLoading() throws Exception {
        // Text that is not a playlist, under the file name the LOAD below reads.
        try (OutputStream out = context.openFileOutput("Podcast30783_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Robolectric.buildService(Podcast30783_PlaylistManager.class).create().get()
                .onHandleIntent(Podcast30783_PlaylistManager.createLoadIntent(context, "Podcast30783_playlist.json"));

        Intent notLoaded = last();
        assertEquals(PODCAST + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // After the failure no load or expansion is reported as running.
        assertFalse(Podcast30783_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void aCancelledManagerReportsCancelledInsteadOfThePlaylist() {
        Audioplayer_1585770458_425572970b_PlaylistManager.setCurrentPlaylist(twoTracks("x"));
        String prefix = Audioplayer_1585770458_425572970b_PlaylistManager.getActionPrefix();
        Intent save = new Intent(prefix + "action.SAVE", null, context, Audioplayer_1585770458_425572970b_PlaylistManager.class);
        save.putExtra("com.example.reciterapp.PlaylistManager.extra.FILENAME", "x.json");
        // create() does not deliver the CANCEL intent given here, so the SAVE below still runs and
        // writes x.json.
        ServiceController<Audioplayer_1585770458_425572970b_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1585770458_425572970b_PlaylistManager.class,
                        new Intent(prefix + "action.CANCEL", null, context, Audioplayer_1585770458_425572970b_PlaylistManager.class)).create();
        controller.get().onHandleIntent(save);
        // Cleared so the null check at the end shows the cancelled load put nothing back.
        Audioplayer_1585770458_425572970b_PlaylistManager.setCurrentPlaylist(null);

        // Delivers the CANCEL intent given at build time; the LOAD after it replies ERROR with
        // CANCELLED_LOADING instead of loading x.json.
        controller.startCommand(0, 1);
        controller.get().onHandleIntent(Audioplayer_1585770458_425572970b_PlaylistManager.createLoadIntent(context, "x.json"));

        Intent error = last();
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra("com.example.reciterapp.PlaylistManager.extra.STATUS"));
        assertNull(Audioplayer_1585770458_425572970b_PlaylistManager.getCurrentPlaylist());
    }
}
