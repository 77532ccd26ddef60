/*
 * Drives the audio screen end to end through AppHost, which starts the local server, binds the
 * audio and cache services and builds the launcher activity. Each test then acts through views,
 * the toolbar menu or a row's context menu. It pumps started services and the main looper until
 * the screen or the bound AudioService reaches the expected state. Robolectric's media player and
 * metadata retriever shadows give tracks the length and tags that @Before and the tests register.
 * After each test, AppHost.shutDown destroys screens and services so that their receivers do not
 * answer the next test.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import hotchemi.android.rate.AppRate;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen, started as the app's launcher with its real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio277077Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio277077 activity;
    /**
     * The screen's track list; launchWithList waits until it holds five entries, so tests can
     * address rows 0 to 4.
     */
    private RecyclerView list;

    @Before
    public void devices() {
        // every track plays for a minute; bundled files are all one data source for the decoder
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every file descriptor maps to the one name "bundled", so tags registered under that name
        // are found for any bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
    }

    @After
    public void shutDown() {
        AppHost.shutDown();
        // The descriptor transform set in devices is static in the shadow, so it is reset here as
        // well as the app's state.
        DataSource.reset();
    }

    private void launchWithList() throws Exception {
        activity = (Audio277077) AppHost.launch();
        list = activity.findViewById(R.id.recycler);
        // The list fills in asynchronously once the playlist loads, so this pumps until exactly
        // five items are present; any other count times out after fifteen seconds.
        AppHost.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    private View row(int position) {
        // RecyclerView only has view holders for laid-out positions, so the list is measured 480
        // wide and at most 4000 tall and laid out before each lookup;
        // findViewHolderForAdapterPosition gives null for a row outside that layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // The always-true condition makes one pass: queued service starts are delivered, the main
        // looper drains once, and the method returns.
        AppHost.pumpUntil(() -> true);
    }

    private void menu(int id) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu runs first so the items' checked state matches the service before
        // one is picked.
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        AppHost.pumpUntil(() -> true);
    }

    /** Long-presses a row and picks an entry of its context menu, as a user does. */
    private void contextMenu(int position, int titleId) throws Exception {
        // The long click opens the context menu as a list dialog. The loop clicks the entry whose
        // title equals the string resource, so a title that matches nothing leaves nothing
        // clicked, and the test's later waits time out.
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleId);
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                entries.performItemClick(null, i, i);
            }
        }
        AppHost.pumpUntil(() -> true);
    }

    @Test
    public void tappingATrackPlaysItWithTitleStateAndMovingSeekBar() throws Exception {
        launchWithList();
        row(0).performClick();
        // The pause button becoming visible marks playback; the play button is then expected to be
        // gone in its place.
        AppHost.pumpUntil(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(text(R.id.track_title).contains("Bundled recital"));
        assertEquals("Playing", ((TextView) row(0).findViewById(R.id.status_text)).getText().toString());

        // Advancing the main looper three seconds moves the shadow player's position. The seek
        // bar's max is the 60000 ms given by the media info provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        // Progress is under ten seconds here, so the text is "0:0" plus whole seconds; for
        // example, 3000 ms gives "0:03", the m:ss form of TimeFormat.formatPosition.
        assertEquals("0:0" + seekBar.getProgress() / 1000, text(R.id.time_current));

        // A track that fails while another plays leaves the error message shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.BASE_URL + "/audio/recital.mp3"), new IOException());
        row(1).performClick();
        // The failing data source leaves the bound service stopped, and the title then shows the
        // error text instead of a track name.
        AppHost.pumpUntil(AppHost.service(AudioService.class)::isStopped);
        assertEquals("Unable to play this track", text(R.id.track_title));
    }

    @Test
    public void pauseNextAndPreviousFollowTheModesSetByButtonsAndMenuAndKeptOnRestart() throws Exception {
        launchWithList();
        AudioService service = AppHost.service(AudioService.class);
        row(4).performClick();
        // Row 4 is the last of the five tracks, which the next and prev steps below depend on.
        AppHost.pumpUntil(service::isPlaying);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // With repeat off, next from the last track stays at index 4. After repeat-all is chosen,
        // it wraps to 0, and prev from 0 wraps back to 4.
        click(R.id.next);
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.next);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(4, service.getPlaylist().getCurrentIndex());

        // Each tap on the repeat indicator moves to another mode: from ALL_TRACKS the first tap
        // turns repeat off, and the second sets ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // A new screen built from a plain intent must take its modes from the still-running
        // service, so its menu shows single repeat and shuffle on as checked.
        activity = (Audio277077) AppHost.start(new Intent(app, Audio277077.class));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        launchWithList();
        row(0).performClick();
        AppHost.pumpUntil(() -> AppHost.service(AudioService.class).isPlaying());
        menu(R.id.share);
        // Share starts an ACTION_SEND activity whose text begins "Listening to " and names the
        // playing track.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to ") && text.contains("Bundled recital"));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // Tags are registered under "bundled", the name the @Before transform gives every bundled
        // file, so row 0 finds them.
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Omar Abdullah");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Recitals");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        launchWithList();
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The info dialog fills in asynchronously, so the test waits until the artist view exists
        // before reading the four fields.
        AppHost.pumpUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Al-Fatiha", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Omar Abdullah", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Recitals", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // For a bundled track, the heading for server stream figures stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /**
     * Sets the app op for writing system settings, so a test can deny it first and grant it later
     * without the real settings screen.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
            android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void settingANotificationSoundAsksForBothPermissionsThenSetsIt() throws Exception {
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        // Creating and mounting external storage makes StorageUtils.isExternalStorageAvailable
        // return true during this test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        launchWithList();
        // Write-settings starts denied, so the menu entry first has to ask for it.
        allowWriteSettings(android.app.AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);

        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the manage-write-settings screen. The app op is granted before
        // the result is delivered, which is what the user would have done there.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // After that result, the screen asks for storage with request code 2. Answering that with
        // a grant leads to NOTIFICATION_SOUND being written, which the test waits for.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.pumpUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        launchWithList();
        // With the saved playlist deleted first, the file can only reappear through the refresh.
        app.deleteFile("Audio277077_playlist.json");
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the list expands, the refresh item carries an action view as a spinner; it is
        // cleared when expansion ends.
        assertNotNull("spinner while expanding", refresh.getActionView());
        // the manager saves just after it broadcasts the expanded list
        AppHost.pumpUntil(() -> refresh.getActionView() == null && app.getFileStreamPath("Audio277077_playlist.json").exists());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void thePodcastScreenIsReachedFromTheMenu() throws Exception {
        launchWithList();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem podcast = null;
        // The podcast entry is found by its title; if no title matches, podcast stays null.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if ("Podcast".equals(toolbar.getMenu().getItem(i).getTitle().toString())) {
                podcast = toolbar.getMenu().getItem(i);
            }
        }
        activity.onOptionsItemSelected(podcast);
        assertEquals("com.valrotra.OmarAbdullah.Podcast30783", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRatePromptShowsOnceADayHasPassed() throws Exception {
        // Resetting android-rate's singleton and rerunning onCreate makes the library start again
        // on this application.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        app.onCreate();
        // An install date two days back (172800000 ms earlier) is past the one-day wait, so
        // launching shows the rate prompt.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
            .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        AppHost.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(app.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void withoutPlaylistOrItemTheScreenSaysSo() throws Exception {
        // The screen is launched without waiting for the list, so no playlist has loaded yet.
        activity = (Audio277077) AppHost.launch();
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Without a playlist, the repeat indicator reports that it repeats the current song.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // No item is selected, so asking for dialog 3 ends in the could-not-get-selected-item
        // toast; the test pumps until that toast appears.
        activity.showDialog(3);
        AppHost.pumpUntil(() -> activity.getString(R.string.error_could_not_get_selected_item).equals(ShadowToast.getTextOfLatestToast()));
    }
}
