/*
 * Drives AudioService under Robolectric the way the screens do. bind() gives each URL one second
 * of media in ShadowMediaPlayer, records every state-change local broadcast into states, creates
 * the service and reads the instance back out of its binder, and builds a three-track remote
 * playlist. Commands reach the service as start intents through send, which numbers each command
 * and idles the main looper so player callbacks and broadcasts land before the assertions.
 * finishTrack moves the looper clock past the track length so the completion handling and its
 * repeat rules run.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService bound and started as the screens do it; ShadowMediaPlayer stands in for the
 * device and plays each track for a second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix joined onto every action, extra and broadcast name below, e.g. V + "extra.STATE"
     * names the state carried by a state-change broadcast.
     */
    private static final String V = "com.valrotra.OmarAbdullah.";
    /**
     * Indexes 0 to 2 are the track indexes that the play commands and assertions use.
     */
    private static final String[] URLS = {
        "http://localhost:8089/audio/recital.mp3",
        "http://localhost:8089/podcast/episode1.mp3",
        "http://localhost:8089/podcast/episode2.mp3",
    };

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * STATE extras in arrival order; tests compare its toString() against the whole expected
     * sequence.
     */
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Pre-incremented by send, so the first command gets id 1 and each later one a new id.
     */
    private int startId;

    @Before
    public void bind() {
        for (String url : URLS) {
            // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so prepare
            // completes on the next looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter(V + "broadcast.STATE_CHANGED");
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(V + "extra.STATE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind is called straight on the created instance; the ServiceBinder it returns holds a
        // reference to the service, which becomes the object under test.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(V + "audio.action.START"));
        service = (AudioService) binder.serviceReference.get();
        // Titles line up with URLS by index, so track 1 is "Two"; the description array holds
        // three nulls.
        playlist = new Playlist.PlaylistBuilder("Podcast30783/podcast_playlist_2", null)
                .addTracks(URLS, new String[]{"One", "Two", "Three"}, new String[3], new String[]{"remote", "remote", "remote"}).build();
    }

    /**
     * A negative trackIndex sends the bare action; 0 or more adds the track index and player type
     * 2, as a play request carries them.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(V + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(V + "extra.PLAYER_TYPE", 2);
        }
        send(intent);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs the work the command posted, such as the prepared callback and state broadcasts, so
        // flags and states are current when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // 1100 ms covers the 1000 ms track with 100 ms to spare, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesResumesSeeksMovesAndStops() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(2, service.getPlayerType());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // Play gives two broadcasts: Preparing while the source loads, then Playing once prepared.
        assertEquals("[Preparing, Playing]", states.toString());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play on the same index after a pause resumes: states gain Paused and Playing but no
        // second Preparing.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

        // seekTo is called directly, and the idle lets the seek finish before the position is
        // read.
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        // the player's clock may have moved on a little since the seek
        assertTrue(service.getCurrentPosition() >= 600 && service.getCurrentPosition() < 700);

        // Next from index 1 reaches 2; a second Next at the last track leaves it there.
        send(service.getNextAction(), -1);
        assertEquals(2, service.trackIndex);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals("repeat off: no track after the last", 2, service.trackIndex);
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.trackIndex);

        // Stop also drops the prepared state, and the position then reads -1.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aFinishedTrackIsFollowedByTheRepeatRules() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 2 is the last; under ONE_TRACK its end prepares it again, adding a second
        // Preparing, Playing pair.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, service.trackIndex);
        assertEquals("one track: prepared again", "[Preparing, Playing, Preparing, Playing]", states.toString());

        // ALL_TRACKS wraps forward from the last track to 0, and Previous from 0 wraps back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, service.trackIndex);
        send(service.getPreviousAction(), -1);
        assertEquals("all tracks: previous wraps to the last", 2, service.trackIndex);

        // Under OFF the end of track 2 stops playback but keeps the index on 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, service.trackIndex);
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnce() {
        // shuffle turned on with the last track selected: in sequence it would have none after it
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is shuffled after shuffleMode is set and before the service gets the playlist,
        // so Next from index 2 has tracks to reach.
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // Three distinct indexes after Play and two Nexts mean no track came up twice.
        Set<Integer> played = new HashSet<>();
        played.add(service.trackIndex);
        send(service.getNextAction(), -1);
        int second = service.trackIndex;
        played.add(second);
        send(service.getNextAction(), -1);
        played.add(service.trackIndex);
        assertEquals(3, played.size());
        // Previous steps back through the shuffled order to the second track played, not to the
        // index one below.
        send(service.getPreviousAction(), -1);
        assertEquals(second, service.trackIndex);
    }

    @Test
    public void aPlayWithoutItsPlaylistReloadsItThroughTheManager() {
        Podcast30783_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(V + "Podcast30783.PlaylistManager.action.SAVE", null, context, Podcast30783_PlaylistManager.class);
        save.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Podcast30783_playlist.json");
        // onHandleIntent runs the SAVE on the test thread, so the file exists before the play
        // below asks for it.
        Robolectric.buildService(Podcast30783_PlaylistManager.class).create().get().onHandleIntent(save);

        // The play names a playlist id that the service does not hold and carries a PendingIntent
        // that starts a LOAD on the podcast manager.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(V + "extra.TRACK_INDEX", 2);
        play.putExtra(V + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(V + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7,
                Podcast30783_PlaylistManager.createLoadIntent(context, "Podcast30783_playlist.json"), 0));
        send(play);
        // With no playlist the service fires the PendingIntent, which shows up as the next started
        // service.
        assertNull(service.getPlaylist());
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(V + "Podcast30783.PlaylistManager.action.LOAD", load.getAction());

        // Handling that LOAD by hand and idling lets the reloaded playlist reach the service and
        // start track 2, titled "Three".
        Robolectric.buildService(Podcast30783_PlaylistManager.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.getPlaylist().hasSameTracks(playlist));
        assertTrue(service.isPlaying());
        assertEquals("Three", service.getCurrentItem().title);
    }

    @Test
    public void aBundledTrackPlaysFromTheAssets() {
        // an asset's data source is a fresh file descriptor each time, so any source gets the info
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A bare file name with type "asset"; isStreaming reports false for it.
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio277077/playlist_0", null)
                .addTracks(new String[]{"recital.mp3"}, new String[]{"Bundled"}, new String[1], new String[]{"asset"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }
}
