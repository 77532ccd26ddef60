/*
 * Drives the podcast list and the episode screens the way a user would: taps, menu items, a long
 * press and seekbar drags. Each test opens the list through openPodcast, which waits for the
 * feed's two episode rows. Each test then reaches an episode with openEpisode and waits on the
 * audio and cache services through AppHost.pumpUntil. Every screen built by open and every
 * receiver registered by listen is kept in a list, so that tearDown can take them down before
 * AppHost shuts down. The helpers and tests share those lists, and tearDown also relies on the
 * fixed MediaPlayer setup from setUp.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast list and episode screens as a user drives them, the list opened from the launcher's
 * menu: AppHost runs the services they start, the feed and episodes come from the local server,
 * and ShadowMediaPlayer plays each episode for 65 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * Prefix for the broadcast and service actions used below, such as "audio.action.PLAY".
     */
    private static final String V = "com.valrotra.OmarAbdullah.";
    /**
     * Row 0 of the list plays this URL, because the feed's newer episode is shown first.
     */
    private static final String EPISODE_2 = LocalServer.BASE_URL + "/podcast/episode2.mp3";
    private static final String EPISODE_1 = LocalServer.BASE_URL + "/podcast/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by open and walked by tearDown, so every screen a test built is paused, stopped and
     * destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Filled by listen, so tearDown unregisters each receiver from the local broadcast manager.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() {
        // Code that checks the external storage state sees it as mounted, so download-first mode
        // has a place for its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of 65000 ms with no preparation delay, which is why
        // a 30000 ms seek stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Each controller is taken through pause, stop and destroy in the order the screens
            // were opened.
            screen.pause().stop().destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Runs after the screens and receivers are released.
        AppHost.shutDown();
    }

    private static AudioService audio() {
        return AppHost.service(AudioService.class);
    }

    private static AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails at once if a tap started a screen other than the expected one, instead of building
        // the expected class from a wrong intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume (and restores and posts the
        // rest of its lifecycle) before the looper idles.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** From the launcher's menu, which lists the app's other screens; the launcher then stops. */
    private Podcast30783 openPodcast() throws Exception {
        Activity launcher = AppHost.launch();
        Menu menu = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu();
        MenuItem podcastItem = null;
        // The loop keeps the last item in the parent_screens group, and the next assert checks
        // that it is the podcast list's title; if the group is empty, podcastItem stays null and
        // getTitle throws.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.parent_screens) podcastItem = menu.getItem(i);
        }
        assertEquals(app.getString(R.string.Podcast30783_activity_title), podcastItem.getTitle().toString());
        launcher.onOptionsItemSelected(podcastItem);
        Podcast30783 podcast = open(Podcast30783.class, shadowOf(launcher).getNextStartedActivity());
        // The launcher is paused and stopped by hand, because it was not built through open and so
        // is not in the screens list.
        new Instrumentation().callActivityOnPause(launcher);
        new Instrumentation().callActivityOnStop(launcher);
        RecyclerView list = podcast.findViewById(R.id.recycler);
        // The wait ends when the adapter holds exactly two rows, the two episodes served by the
        // local server.
        AppHost.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return podcast;
    }

    private View row(Podcast30783 podcast, int position) {
        RecyclerView list = podcast.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only during layout, so without this measure and
        // layout findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Podcast30783_Episode openEpisode(Podcast30783 podcast, int position) throws Exception {
        // The row click starts the episode screen, and the started intent is opened with open.
        row(podcast, position).performClick();
        Podcast30783_Episode episode = open(Podcast30783_Episode.class, shadowOf(podcast).getNextStartedActivity());
        AppHost.pumpUntil(() -> true);
        return episode;
    }

    /** The downloader takes a cancel at once: it is handed over before the download it stops. */
    private void cancelFirst() {
        // Every service start recorded by the shadow is drained here, so none of them has been
        // handed to its service yet.
        List<Intent> queued = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            queued.add(next);
        }
        // The sort key is "not a cancel", and false sorts before true, so cancel intents move to
        // the front. List.sort is stable, so the other intents keep their order: [download,
        // cancel] becomes [cancel, download]. String.valueOf turns a null action into "null", so
        // intents without an action sort after the cancels instead of throwing.
        queued.sort(Comparator.comparing((Intent i) -> !String.valueOf(i.getAction()).endsWith("action.CANCEL")));
        for (Intent next : queued) {
            // The intents are started again in the new order.
            app.startService(next);
        }
    }

    private String status(Podcast30783_Episode episode) {
        return text(episode.getWindow().getDecorView(), R.id.status_text);
    }

    private void listen(String action, BroadcastReceiver receiver) {
        // Only this one action is accepted; the added default category also lets intents that
        // carry CATEGORY_DEFAULT match.
        IntentFilter filter = new IntentFilter(V + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    @Test
    public void feedExpandsIntoEpisodeRowsAndATapOpensTheEpisode() throws Exception {
        Podcast30783 podcast = openPodcast();
        View first = row(podcast, 0);
        // Row 0 is "Episode 2", so the list shows the feed's episodes newest first.
        assertEquals("Episode 2: Patience", text(first, R.id.title_text));
        assertEquals("The second episode.", text(first, R.id.description_text));
        assertTrue(text(first, R.id.date_text).contains("Nov"));
        assertEquals("Episode 1: Beginnings", text(row(podcast, 1), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Podcast30783_PlaylistManager.readStatus(podcast));

        // Position 1 is the older episode, which is why the track text below reads "2 of 2".
        Podcast30783_Episode episode = openEpisode(podcast, 1);
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 1: Beginnings", text(screen, R.id.title_text));
        assertEquals("The first episode.", text(screen, R.id.description_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertEquals("0:42", text(screen, R.id.time_total));

        // Preferences open from both screens.
        shadowOf(episode).clickMenuItem(R.id.preferences);
        // Each menu click only records the started intent, so the check reads the intent's target
        // class without opening the preferences screen.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playStreamsTheEpisodeAndPauseSeekRewindStopAndGoToCurrentWork() throws Exception {
        Podcast30783 podcast = openPodcast();
        Podcast30783_Episode episode = openEpisode(podcast, 0);
        AudioService service = audio();
        View screen = episode.getWindow().getDecorView();
        SeekBar seekBar = episode.findViewById(R.id.seekbar);

        episode.findViewById(R.id.play).performClick();
        // Waits for the audio service rather than the looper, because playback starts inside the
        // service and not on the tap itself.
        AppHost.pumpUntil(service::isPlaying);
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals("Streaming", status(episode));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Advancing the looper clock by 2500 ms lets the screen's position updates run, so the bar
        // must show at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.formatPosition(seekBar.getProgress()), text(screen, R.id.time_current));

        // The list goes to the episode being played.
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast30783_Episode.class.getName(), current.getComponent().getClassName());
        // Row 0 is playing, so the list's go-to item starts the episode screen with track index 0.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        // A drag while playing: the bar moves, then tells its listener the user moved it.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // After another 1100 ms of looper time, the bar must not have fallen back below the 30000
        // ms it was dragged to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(seekBar.getProgress() >= 30000);
        assertEquals(TimeFormat.formatPosition(seekBar.getProgress()), text(screen, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        AppHost.pumpUntil(service::isPaused);
        assertEquals("Paused", status(episode));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        episode.findViewById(R.id.play).performClick();
        AppHost.pumpUntil(service::isPlaying);
        // Resuming continues from the dragged position, not from the start.
        assertTrue(service.getCurrentPosition() >= 30000);
        assertEquals("Streaming", status(episode));

        // A rewind while paused is where Play resumes.
        episode.findViewById(R.id.pause).performClick();
        AppHost.pumpUntil(service::isPaused);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, seekBar.getProgress());
        // A rewind resets both the seekbar and the cache service's saved position for the episode
        // to zero.
        assertEquals(0, cache().getProgress(EPISODE_2));
        episode.findViewById(R.id.play).performClick();
        AppHost.pumpUntil(service::isPlaying);
        // Under 1000 ms shows that Play restarted from the rewound position and not from the
        // earlier 30000 ms.
        assertTrue(service.getCurrentPosition() < 1000);

        shadowOf(episode).clickMenuItem(R.id.stop);
        AppHost.pumpUntil(service::isStopped);
        // After a stop, the status text is cleared and the seekbar returns to zero.
        assertEquals("", status(episode));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadFirstModeDownloadsThenPlaysFromTheCacheAndCancelAndDeleteFollowTheRows() throws Exception {
        Podcast30783 podcast = openPodcast();
        // The play mode is chosen on the preferences screen.
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = open(PodcastPreferences.class, shadowOf(podcast).getNextStartedActivity());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second choice is the download-first mode, as the next assert confirms.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(podcast));

        Podcast30783_Episode episode = openEpisode(podcast, 0);
        AudioCacheService service = cache();
        List<String> progress = new ArrayList<>();
        // LocalBroadcastManager delivers to receivers in the order they were registered, so this
        // receiver runs after the screen's own.
        listen("FileDownloader.broadcast.PROGRESS", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The screen registered first, so it has shown this progress already.
                progress.add(status(episode));
            }
        });
        // One Play downloads the episode, then plays it from the cache.
        episode.findViewById(R.id.play).performClick();
        AppHost.pumpUntil(audio()::isPlaying);
        // The last progress status shows all 417 bytes, the same size as the cached file checked
        // next; the status is also passed as the failure message.
        assertTrue(progress.get(progress.size() - 1), progress.get(progress.size() - 1).matches("Downloading 417 B of 417 B"));
        assertEquals(417, new File(service.getFilePath(EPISODE_2)).length());
        assertEquals(EPISODE_2, audio().getCurrentItem().uri);
        assertTrue(audio().isPlayingFromCache());
        assertEquals("Playing", status(episode));
        assertEquals("Playing", text(row(podcast, 0), R.id.status_text));

        // Played again from the local copy: straight to the player, nothing downloaded again.
        shadowOf(episode).clickMenuItem(R.id.stop);
        AppHost.pumpUntil(audio()::isStopped);
        episode.findViewById(R.id.play).performClick();
        // The status is checked before any pumping, and the last service started is a PLAY: a
        // cached file goes straight to the player without a new download.
        assertEquals("Playing", status(episode));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(V + "audio.action.PLAY", started.get(started.size() - 1).getAction());
        AppHost.pumpUntil(audio()::isPlaying);
        assertEquals(EPISODE_2, audio().getCurrentItem().uri);
        assertTrue(audio().isPlayingFromCache());

        shadowOf(episode).clickMenuItem(R.id.delete);
        // Deleting the file happens in the cache service, so the test waits until the file is gone
        // before it reads the screen and the toast.
        AppHost.pumpUntil(() -> !service.hasCachedFile(EPISODE_2));
        assertEquals("Deleted", status(episode));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        // The list row loses its "Playing" status once the file is deleted.
        assertEquals("", text(row(podcast, 0), R.id.status_text));

        // A download cancelled before the downloader gets to it.
        episode.findViewById(R.id.play).performClick();
        // With the file deleted, Play in download mode queues a new download, which the downloader
        // has not yet been handed.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(EPISODE_2));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // The cancel intent is moved ahead of the queued download, so the download is stopped
        // before it starts.
        cancelFirst();
        AppHost.pumpUntil(() -> service.getStatus(EPISODE_2) == CacheItem.CacheState.CANCELLED);
        assertEquals("Download cancelled", status(episode));
        assertEquals("Download cancelled", text(row(podcast, 0), R.id.status_text));
        // A cancelled download leaves no cached file behind.
        assertFalse(service.hasCachedFile(EPISODE_2));
    }

    @Test
    public void withoutNetworkADownloadIsRefusedAndDeletingAFileNotCachedDoesNothing() throws Exception {
        // Stores the download mode directly in the default shared preferences before any screen
        // opens, instead of going through the preferences screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast30783 podcast = openPodcast();
        Podcast30783_Episode episode = openEpisode(podcast, 1);
        // With no active network, a download cannot start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        episode.findViewById(R.id.play).performClick();
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());

        shadowOf(episode).clickMenuItem(R.id.delete);
        AppHost.pumpUntil(() -> true);
        // The toast count stays at one, the refused download's toast, so deleting a file that was
        // never cached shows nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(EPISODE_1));
    }

    @Test
    public void aDownloadedEpisodeStaysDownloadedWhenTheListComesBackOffline() throws Exception {
        Podcast30783 podcast = openPodcast();
        // Downloads the newer episode directly through the cache service, without any screen
        // taking part.
        assertTrue(cache().downloadFile(EPISODE_2, false));
        AppHost.pumpUntil(() -> cache().hasCachedFile(EPISODE_2));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The list's cache pass runs as it is started, so its result can be read at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Back to the list: the pass runs with the audio service bound.
        screens.get(0).pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Even offline, the cached file is still there after the list's cache pass.
        assertTrue(cache().hasCachedFile(EPISODE_2));

        // A list that never got the audio service: the pass runs without it.
        shadowOf(app).declareActionUnbindable(V + "audio.action.START");
        RecyclerView rows = open(Podcast30783.class, podcast.getIntent()).findViewById(R.id.recycler);
        AppHost.pumpUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // screens.get(1) is the second list, opened just above with the first list's intent.
        screens.get(1).pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache().hasCachedFile(EPISODE_2));
    }

    @Test
    public void listOffersPlayInTheRowMenuAndSharesShowsTrackInfoAndRefreshes() throws Exception {
        Podcast30783 podcast = openPodcast();
        // A long press opens the row's menu; its Stream plays the episode.
        row(podcast, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int stream = -1;
        // The loop keeps the position of the entry titled "Stream"; if there is none, stream stays
        // -1 and the click below goes to an invalid position.
        for (int i = 0; i < entries.getCount(); i++) {
            if ("Stream".equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) stream = i;
        }
        entries.performItemClick(null, stream, stream);
        AppHost.pumpUntil(audio()::isPlaying);
        assertEquals(EPISODE_1, audio().getCurrentItem().uri);

        shadowOf(podcast).clickMenuItem(R.id.share);
        Intent share = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from the playing episode's title followed by its URL.
        assertEquals("Listening to Episode 1: Beginnings " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));

        DataSource source = DataSource.toDataSource(EPISODE_2);
        // The metadata retriever returns these title and artist values for EPISODE_2's data
        // source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Patience");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Omar Abdullah");
        // No menu offers track info (group 6), but the screen handles it: the item is picked here.
        ContextMenuBuilder menu = new ContextMenuBuilder(podcast);
        podcast.onContextItemSelected(menu.add(6, 0, 0, R.string.audio_context_menu_track_info));
        // showingTrackInfo is a field of the list screen, and the test waits on it before reading
        // the dialog.
        AppHost.pumpUntil(() -> podcast.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Patience", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Omar Abdullah", text(info.getWindow().getDecorView(), R.id.artist_text));
        info.dismiss();

        Toolbar toolbar = podcast.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        // While the refresh runs, the refresh item carries an action view, shown as a spinner; the
        // view is cleared when the refresh ends.
        assertNotNull("spinner shown", refresh.getActionView());
        AppHost.pumpUntil(() -> refresh.getActionView() == null);
        // After the refresh, the list still has its two episodes.
        assertEquals(2, ((RecyclerView) podcast.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The repeat indicator steps from the mode in force to the next one.
        View repeat = new View(podcast);
        repeat.setId(R.id.indicator_repeat);
        // Three clicks step through the messages for repeat one, repeat all and off, in that
        // order; each toast names the mode just switched to.
        for (int message : new int[]{R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            podcast.onClick(repeat);
            assertEquals(podcast.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }
}
