/*
 * Shows one episode from a shared playlist and controls its playback and offline caching through
 * two bound services: an audio player service and an audio cache service. onStart loads the
 * playlist and track, binds both services and registers three local broadcast receivers. onStop
 * saves the cache state, unbinds the services and unregisters the receivers, so between those
 * calls the service references are null. Service callbacks and broadcasts feed one small set of
 * view helpers that keep the seek bar, status text, play and pause buttons and menu items in step
 * with the player and the cache. Buttons and menus turn user actions into service calls or into
 * start intents for either service, and each episode's playback position is saved per URI in the
 * cache service.
 */
package com.valrotra.OmarAbdullah;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotra.OmarAbdullah.AudioService.PlaybackState;

import java.util.Date;

public class Podcast30783_Episode extends AndromoActivity
    {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker ();
    /**
     * Static, so it is shared by every instance of this screen. While it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu adds
     * no download entries.
     */
    private static boolean canDownload;
    /**
     * Index of the shown episode in playlist, or -1 until showTrack accepts an index.
     * onSaveInstanceState saves it under "Track" and onCreate reads it back. onStart uses the
     * intent's TRACK_INDEX extra only while this is still -1.
     */
    private int trackIndex = -1;
    private boolean showShareItem = false;
    /**
     * Position of this screen's class name in the activity_000_classes array, found in onCreate.
     * -1 means not yet searched or not found; showTrack passes it to AppResources.getActivityName.
     */
    int activityIndex = -1;
    /**
     * When the player service already holds an equal playlist, onServiceConnected replaces this
     * reference with the service's object, so the screen and the player read one current index and
     * one player state.
     */
    private Playlist playlist;
    /**
     * Mode used by the play button and the context-menu Play item, reloaded from
     * PodcastPreferences on every onStart. playCurrentItem tests only for STREAM; any other mode
     * takes the download-first path.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the elapsed-time blink, flipped on each bufferingBlinker run.
     */
    private boolean statusBlinkOn;
    private SeekBar seekBar;
    private View buttonsView;
    /**
     * Created with the activity on its thread and used only for the delayed status refresh after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler ();
    private ProgressBar downloadProgress;
    /**
     * Set in onCreate, before onStart registers all three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private MenuItem gotoCurrentItem;
    /**
     * Tint for the play and pause icons and for the time, status, track and date labels.
     * applyToolbarColor replaces it with the theme title color or the swatch text color.
     */
    private int foregroundColor = 0xdfffffff;
    private int swatchColor;
    private PlayClickListener playClickListener = new PlayClickListener ();
    private PauseClickListener pauseClickListener = new PauseClickListener ();
    /**
     * serviceBinding is set as soon as bindService is called; serviceBound is set only after
     * onServiceConnected gets a non-null service. onStart binds only when both are false, and
     * onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Same pattern for the cache service, except cacheBound is set in onServiceConnected even when
     * the binder yields no service object.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Both references are null until their connection callback runs, and again after onStop or a
     * disconnect. Code that uses them checks for null first, either directly or through helpers
     * such as isPlaylistActive.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Filled by onCreateOptionsMenu and null until the menu exists, which is why every toggle of
     * these items checks them first.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    // ============================================================================================
    // ServiceConnection for media playback
    private ServiceConnection audioConnection = new ServiceConnection ()
        {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
            {
            // The binder carries a reference to the service object. When get() yields null, the
            // method returns before marking the service bound, and nothing else happens.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get ();

            if (audioService == null)
                return;

            serviceBound = true;  // Bound and fully connected

            refreshProgress ();  // Show current progress

            // With a playlist already loaded, the service's playlist decides the outcome. If it is
            // the same playlist, ours becomes the service's object. If it is a different but idle
            // playlist, or empty, ours is pushed to the service. A different playlist that is
            // Preparing, Playing or Paused is left alone, so this screen does not take over
            // another active playback.
            if (playlist != null)  // We already have a playlist
                {
                Playlist servicePlaylist = audioService.getPlaylist ();
                if (servicePlaylist != null && servicePlaylist.size () != 0)
                    {
                    if (playlist.isSamePlaylist (servicePlaylist))
                        {
                        // Same playlist - sync to service's copy
                        playlist = servicePlaylist;
                        }
                    else if (servicePlaylist.playerState != PlaybackState.Preparing &&
                             servicePlaylist.playerState != PlaybackState.Playing &&
                             servicePlaylist.playerState != PlaybackState.Paused)
                        {
                        // Service has a different playlist but it is not active.
                        // Overwrite it with ours and set the service player type to Podcast.
                        audioService.setPlaylist (playlist);
                        // Player type 2 is the value sent as PLAYER_TYPE in each play and start
                        // intent from this screen. The STATE_CHANGED receiver requires it before
                        // acting.
                        audioService.playerType = 2;
                        }
                    }
                else
                    {
                    // Service has no playlist or it's empty. Set it from ours and set the type
                    // to Podcast.
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 2;
                    }

                supportInvalidateOptionsMenu ();  // Update state of Current Item menu item

                // If the currently active track is in the playlist and is Paused, update
                // the blink state

                if (audioService != null && playlist.getCurrentIndex () == trackIndex &&
                    audioService.getPlaybackState () == PlaybackState.Paused)
                    {
                    // The blink stops only when the playlist's current item matches the service's
                    // current item, not merely when the indexes agree.
                    AudioItem item = playlist.getCurrentItem ();
                    if (item != null && item.matches (audioService.getCurrentItem ()))
                        stopBufferingBlink ();
                    }
                // Returning here skips the adopt-from-service path below, which applies only when
                // this screen had no playlist.
                return;
                }

            // No playlist - read from service if possible
            Playlist servicePlaylist = audioService.getPlaylist ();
            // The service's playlist is adopted only when it is non-empty, its player type is 2,
            // and it names this class, either exactly or by this class name containing
            // classNameFragment. The shown track then jumps to the service's current index.
            if (servicePlaylist != null && servicePlaylist.size () > 0 &&
                audioService.getPlayerType () == 2)
                {
                // Verify we are talking to the right playlist
                String className = Podcast30783_Episode.this.getClass ().getName ();
                if (className.equals (servicePlaylist.className) ||
                    className.contains (servicePlaylist.classNameFragment))
                    {
                    playlist = servicePlaylist;  // Sync current playlist with service
                    showTrack (playlist.getCurrentIndex ());  // Load current track
                    }
                }
            }

        @Override
        public void onServiceDisconnected (ComponentName name)
            {
            // Android keeps the binding and calls onServiceConnected again if the service comes
            // back. serviceBinding stays true, so onStart does not bind a second time before
            // onStop.
            serviceBound = false;
            audioService = null;
            }
        };

    // ============================================================================================
    // ServiceConnection for media cache service
    private ServiceConnection cacheConnection = new ServiceConnection ()
        {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
            {
            // Same binder pattern as the audio connection, but cacheBound is set before the null
            // check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get ();
            cacheBound = true;
            if (audioCacheService != null)
                {
                // Selects the shared cache file and merges the older per-screen file into it.
                // onStart repeats both calls when the service is already bound, and the LOADED
                // broadcast handler reacts to either file name.
                audioCacheService.setCurrentFile ("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache ("Podcast30783_cache.dat");

                // Show status for the current file and set progress indicator if available
                if (playlist != null)
                    {
                    // When the playlist has no item at trackIndex, only the menu update below
                    // runs.
                    AudioItem item = playlist.getItem (trackIndex);
                    if (item != null)
                        {
                        // Show status for current file
                        refreshCacheStatus (item.uri);

                        // If there is no player service or the player is not on the current
                        // file, set the progress indicator to the saved position.

                        boolean isCurrentPlayerFile = false; // Assume not current file
                        if (audioService != null)
                            {
                            // The player owns the bar only when it is on this same playlist at the
                            // same index, and then refreshProgress and progressUpdater set it. The
                            // saved position is shown only in the other case.
                            isCurrentPlayerFile = (playlist.isSamePlaylist (audioService.getPlaylist ()) &&
                                                   audioService.trackIndex == trackIndex);
                            }

                        if (!isCurrentPlayerFile)
                            showCachedProgress (item.uri);

                        }

                    // Runs whenever a playlist exists, even with no item, so the download items
                    // reflect the newly known cache service.
                    updateMenuItems ();
                    }
                }
            }

        @Override
        public void onServiceDisconnected (ComponentName name)
            {
            cacheBound = false;
            audioCacheService = null;
            }
        };

    /**
     * Toggles the elapsed-time label on each run, using statusBlinkOn as the phase. A run with the
     * flag true shows the label and clears the flag, and the next run hides it and sets the flag
     * again, so repeated runs make it flash.
     */
    private RepeatingTaskRunner bufferingBlinker = new RepeatingTaskRunner (new Runnable ()
        {
        public void run ()
            {
            if (currentTimeView != null)
                {
                if (statusBlinkOn)
                    currentTimeView.setVisibility (View.VISIBLE);
                else
                    currentTimeView.setVisibility (View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;  // Flip blink state
                }
            }
        });

    // ============================================================================================
    // Runnable used to update SeekBar progress while player runs
    private Runnable progressUpdater = new Runnable ()
        {
        @Override
        public void run ()
            {
            // Runs from the seek bar's message queue about once a second. Each run copies the
            // player position to the bar, but only when the service is on this playlist and track.
            // It posts itself again only while playing, so a pause gets one last update and ends
            // the chain until refreshProgress starts a new one.
            if (seekBar != null && audioService != null)
                {
                if (audioService.isPlaying () || audioService.isPaused ())
                    {
                    // If the track is in the playlist and is currently playing, update progress

                    boolean isCurrentPlayerFile = false; // Assume not current file
                    boolean isCurrentTrack = false; // Assume not current track
                    if (audioService != null)
                        {
                        isCurrentPlayerFile = playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ());
                        if (isCurrentPlayerFile)
                            isCurrentTrack = (audioService.trackIndex == trackIndex);
                        }

                    if (isCurrentPlayerFile && isCurrentTrack)
                        {
                        int pos = audioService.getCurrentPosition ();

                        // A position of 0 or less shows 0:00 instead of a formatted value.
                        if (pos > 0)
                            {
                            seekBar.setProgress (pos);
                            setCurrentTime (TimeFormat.formatPosition (pos));
                            }
                        else
                            {
                            seekBar.setProgress (0);
                            setCurrentTime ("0:00");
                            }
                        }

                    // Only schedule updater if still playing

                    if (audioService.isPlaying ())
                        seekBar.postDelayed (progressUpdater, 1000);
                    }
                }
            }
        };

    // ============================================================================================
    // Return whether current player file is active
    private boolean isCurrentFile (String filename)
        {
        // getCurrentFileName returns "" when no item is shown, so this check keeps a missing or
        // empty name from ever matching. The method tests whether a file named by the player is
        // the episode on screen.
        if (filename == null || filename.length () == 0)
            return false;

        return (filename.equals (getCurrentFileName ()));
        }

    // ============================================================================================
    // Custom PlayClickListener class
    final class PlayClickListener implements View.OnClickListener
        {
        @Override
        public void onClick (View view)
            {
            // Uses the preference-driven mode. The context-menu Stream item instead forces STREAM.
            playCurrentItem (Podcast30783_Episode.this.playbackMode);
            getActivityTitleForAnalytics ();
            }
        }

    // ============================================================================================
    // Custom PauseClickListener class
    final class PauseClickListener implements View.OnClickListener
        {
        @Override
        public void onClick (View view)
            {
            pausePlayback ();
            }
        }

    // ============================================================================================
    // Return whether the current playlist associated with this screen is the active playlist (a
    // different playlist may have been activated).
    private boolean isPlaylistActive ()
        {
        // Needs a bound service, and it compares with isSamePlaylist rather than by identity, so
        // an equal playlist counts as active. Stop and rewind depend on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()));
        }

    // ============================================================================================
    // Return whether the current screen is for current selected track in playlist.
    private boolean isCurrentTrack ()
        {
        // Uses only the playlist's own current index and never asks the service.
        // updateGotoMenuItem uses it to hide the go-to item while the current track is on screen.
        return (playlist != null && playlist.getCurrentIndex () == trackIndex);
        }

    // ============================================================================================
    // Return whether the file is waiting for download or being downloaded
    private boolean isOnCacheQueue (String filename)
        {
        // Without the cache service nothing counts as queued, so the cancel items stay hidden.
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus (filename);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
        }

    // ============================================================================================
    // Sync with status of media service
    private void syncWithService()
        {
        // Sets the buttons, the blink and the status text from the player's state when a track is
        // shown. The branches match the STATE_CHANGED handling in AudioServiceReceiver.
        if (audioService != null)
            {
            setPlayPauseVisibility (audioService.isPlaying ());
            PlaybackState state = audioService.getPlaybackState ();
            if (state == PlaybackState.Playing)
                {
                refreshProgress ();
                startBufferingBlink ();
                // While playing, the file's own cache state is shown when it has one, for example
                // DOWNLOADED. PLAYING is shown only when the cache reports NONE or is not bound.
                showCacheStatus (resolveCacheStatus (getCurrentFileName (), CacheItem.CacheState.PLAYING));
                }
            else if (state == PlaybackState.Paused)
                {
                stopBufferingBlink ();
                showCacheStatus (CacheItem.CacheState.PAUSED);
                }
            else if (state == PlaybackState.Stopped)
                {
                // Stopped rewinds the bar to 0 and starts the blink. STOPPED itself shows as blank
                // text in showCacheStatus.
                resetSeekBar ();
                startBufferingBlink ();
                showCacheStatus (resolveCacheStatus (getCurrentFileName (), CacheItem.CacheState.STOPPED));
                }
                else if (state == PlaybackState.Preparing)
                {
                // While preparing, the buffering message replaces the status only for a
                // downloadable item that has no local copy, or when the cache service is not
                // known.
                startBufferingBlink ();
                if (playlist != null)
                    {
                    AudioItem item = playlist.getItem (trackIndex);
                    if (item != null && item.isDownloadable ())
                        {
                        if (audioCacheService == null || !audioCacheService.hasCachedFile (item.uri))
                            {
                            // Current file is downloadable and not locally cached yet -
                            // show buffering message.
                            setStatusMessage (getString (R.string.buffering));
                            }
                        }
                    }
                }
            }
        }

    // ============================================================================================
    // Return whether the user can download the specified file
    private boolean isDownloadable (String filename)
        {
        // Download is offered for every cache state except QUEUED, DOWNLOADING, DOWNLOADED and
        // PLAYING, so NONE, CANCELLED or ERROR allow it. Without the cache service it is never
        // offered.
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus (filename);
        return
            (status != CacheItem.CacheState.QUEUED &&
             status != CacheItem.CacheState.DOWNLOADING &&
             status != CacheItem.CacheState.DOWNLOADED &&
             status != CacheItem.CacheState.PLAYING);
        }

    // ============================================================================================
    // Return whether the player is playing the current track
    private boolean isPlayingCurrent ()
        {
        // Unlike isCurrentTrack, this compares with the service's own trackIndex. It is true only
        // when the player is on this playlist at the shown index.
        return (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) && audioService.trackIndex == trackIndex);
        }

    private String getCurrentFileName ()
        {
        // Returns "" when there is no playlist or no item at trackIndex. Callers compare the
        // result with broadcast URIs and pass it to the cache service.
        String filename = "";  // Must never return null
        if (playlist != null)
            {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                filename = item.uri;
            }
        return filename;
        }

    // ============================================================================================
    // Get cache status for current file. In cases where no matching file found, use initial state.

    private CacheItem.CacheState resolveCacheStatus (String filename, CacheItem.CacheState initialState)
        {
        // For example, a playing file whose cache state is DOWNLOADED shows DOWNLOADED. One
        // reported as NONE, or any file while the cache service is unbound, shows the initialState
        // passed in, such as PLAYING.
        CacheItem.CacheState status =
            (audioCacheService != null ? audioCacheService.getStatus (filename) : CacheItem.CacheState.NONE);
        if (status != CacheItem.CacheState.NONE)
            return status;
        return initialState;
        }

    // ============================================================================================
    // Override to handle swatch and toolbar color to highlight images and text

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int textTitleColor)
        {
        // -1 means no swatch color was found, so the two backgrounds keep their layout colors. The
        // foreground colors below are still applied.
        if (swatchColor != -1) // Only change if we got a non-default color
            {
            this.swatchColor = swatchColor;

            // Set swatch color for music controls area
            LinearLayout layout = (LinearLayout) findViewById (R.id.music_controls);
            // music_controls is the id of the ViewStub that onCreate replaces. The stub keeps the
            // inflated layout's own id, so this finds the controls only when that layout declares
            // the same id.
            if (layout != null)
                layout.setBackgroundColor (this.swatchColor);

            // Set swatch color for header area
            layout = (LinearLayout) findViewById (R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor (this.swatchColor);
            }
        // Now calculate correct color for foreground and other controls
        applyToolbarColor (textTitleColor);
        }

    // ============================================================================================

    private void applyToolbarColor (int textTitleColor)
        {
        // -1 asks for the theme's title color. If the theme has no toolbar style, foregroundColor
        // keeps its previous value, which starts as the field default.
        if (textTitleColor == -1)
            {
            int toolbarThemeStyle = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0)
                {
                textTitleColor = ThemeUtils.getTitleTextColor (ThemeUtils.getStyledAttributes (this, toolbarThemeStyle));
                foregroundColor = textTitleColor;
                }
            }
        else
            foregroundColor = textTitleColor;

        // SRC_IN paints each icon in foregroundColor while keeping the icon's own shape and alpha.
        ImageView imageView = (ImageView) findViewById (R.id.play);
        if (imageView != null)
            imageView.setColorFilter (foregroundColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById (R.id.pause);
        if (imageView != null)
            imageView.setColorFilter (foregroundColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById (R.id.time_current);
        if (textView != null)
            textView.setTextColor (foregroundColor);
        textView = (TextView) findViewById (R.id.status_text);
        if (textView != null)
            textView.setTextColor (foregroundColor);
        textView = (TextView) findViewById (R.id.time_total);
        if (textView != null)
            textView.setTextColor (foregroundColor);
        textView = (TextView) findViewById (R.id.track_text);
        if (textView != null)
            textView.setTextColor (foregroundColor);
        textView = (TextView) findViewById (R.id.date_text);
        if (textView != null)
            textView.setTextColor (foregroundColor);
        }

    // ============================================================================================
    // Start the audio service with the given intent and bind to it if not bound yet.

    private void startAudioService (Intent intent)
        {
        // A started service keeps running after onStop unbinds. Binding reuses the same PLAY
        // intent.
        startService (intent);

        // While unbound, onServiceConnected calls refreshProgress once the binding completes. When
        // already bound, refreshProgress runs now so the bar shows the new track.
        if (!serviceBound)
            {
            serviceBinding = true;  // Initiated binding
            bindService (intent, audioConnection, BIND_AUTO_CREATE);
            }
        else
            {
            refreshProgress ();
            }
        }

    // ============================================================================================

    private static void addMenuItemIfAbsent (ContextMenu menu, int itemId, int nameResourceId)
        {
        // Items get the order Menu.NONE and so appear in the order added. An id already in the
        // menu is left as it is, so each option appears at most once.
        MenuItem menuItem = menu.findItem (itemId);
        if (menuItem == null)
            menu.add (Menu.NONE, itemId, Menu.NONE, nameResourceId);
        }

    // ============================================================================================

    private void showCacheStatus (CacheItem.CacheState status)
        {
        if (statusView == null)
            {
            statusView = (TextView) findViewById (R.id.status_text);
            }

        if (statusView != null)
            {
            // STOPPED and READY clear the text; every other state shows the label its getLabel
            // returns.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
                statusView.setText ("");
            else
                statusView.setText (status.getLabel (this));
            }
        }

    // ============================================================================================

    private void setPlayPauseVisibility (boolean playing)
        {
        // The whole buttons area gets the listener for the current state, and only one of the two
        // icons shows. With playing true, play is hidden, pause is shown, and a tap anywhere in
        // the area pauses.
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (buttonsView == null)
            buttonsView = (View) findViewById (R.id.buttons);

        // Set an OnClickListener for entire button area
        if (buttonsView != null)
            buttonsView.setOnClickListener (playing ? pauseClickListener : playClickListener);

        // Still set the visibility for the two image buttons
        if (playButton != null)
            playButton.setVisibility (playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility (playing ? View.VISIBLE : View.GONE);
        }

    // ============================================================================================

    private void startBufferingBlink ()
        {
        // Does nothing until setCurrentTime has found the label. The label is made visible right
        // after the blinker starts.
        if (bufferingBlinker != null && currentTimeView != null)
            {
            bufferingBlinker.start ();  // Start blinking
            currentTimeView.setVisibility (View.VISIBLE);  // Make sure it shows first
            }
        }

    // ============================================================================================

    private void stopBufferingBlink ()
        {
        if (bufferingBlinker != null)
            bufferingBlinker.stop ();
        }

    // ============================================================================================
    // Reset the SeekBar position and progress time to beginning

    private void resetSeekBar()
        {
        // getSeekBar looks the bar up again when onStop has cleared the field, so this still works
        // after a restart.
        SeekBar sbar = getSeekBar ();
        if (sbar != null)
            sbar.setProgress (0);
        setCurrentTime ("0:00");
        }

    // ============================================================================================
    // Start playback of the current item using the given playback mode.

    private void playCurrentItem (PlayerType mode)
        {
        // An invalid trackIndex, such as -1 before any track is shown, makes the whole call do
        // nothing.
        if (playlist != null && playlist.isValidIndex (trackIndex))
            {
            if (audioService != null)
                {
                // When bound, the service gets this playlist and player type 2 before any intent
                // is sent, so isPlaylistActive and the state broadcasts treat this playlist as the
                // active one. setPlayWhenReady asks the player to start once it is prepared. When
                // not yet bound, only the intent carries the track.
                audioService.setPlaylist (playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady (true);
                }

            AudioItem item = playlist.getItem (trackIndex);
            if (item != null)
                {
                if (!item.isLocalFile () && !item.isResource ())
                    {
                    // Remote items that are live streams or not downloadable take neither inner
                    // branch, so for them only the service update above happens.
                    if (!item.isLiveStream () && item.isDownloadable ())
                        {
                        if (audioCacheService != null)
                            {
                            // A cached copy is played first, whatever the mode. The status is
                            // STREAMING only when the player is already on this file and
                            // streaming; otherwise it is PLAYING.
                            if (audioCacheService.hasCachedFile (item.uri))
                                {
                                // Play from the local copy
                                Intent intent = new Intent ("com.valrotra.OmarAbdullah.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                                intent.putExtra ("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra ("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 2);
                                // The start position is the seek bar's value, and it is also
                                // stored as this episode's saved progress, so playback resumes
                                // where the bar shows. A bar at 95000 sends SEEK_TO 95000.
                                int seekPosition = getSeekPosition ();
                                intent.putExtra ("com.valrotra.OmarAbdullah.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress (item.uri, seekPosition);
                                showCacheStatus (audioService != null && audioService.getCurrentItem () != null && isCurrentFile (audioService.getCurrentItem ().uri) && audioService.isStreaming ()
                                                 ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService (intent);
                                return;
                                }

                            // STREAM plays from the remote URI without downloading. The status is
                            // PLAYING only when the player is already on this file and playing
                            // from the cache.
                            if (mode == PlayerType.STREAM)
                                {
                                Intent intent = new Intent ("com.valrotra.OmarAbdullah.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                                intent.putExtra ("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra ("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition ();
                                intent.putExtra ("com.valrotra.OmarAbdullah.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress (item.uri, seekPosition);
                                showCacheStatus (audioService != null && audioService.getCurrentItem () != null && isCurrentFile (audioService.getCurrentItem ().uri) && audioService.isPlayingFromCache ()
                                                 ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService (intent);
                                return;
                                }

                            // Otherwise download first, the cache service plays it afterwards
                            if (isDownloadable (item.uri))
                                {
                                // Every mode other than STREAM reaches here and downloads before
                                // playing, but only when isDownloadable allows it. A file that is
                                // queued, downloading, downloaded or playing returns with no
                                // action.
                                String uri = item.uri;
                                if (uri != null && uri.length () > 0)
                                    {
                                    if (StorageUtils.isExternalStorageAvailable ())
                                        {
                                        audioCacheService.setProgress (item.uri, getSeekPosition ());
                                        // The pending play intent is handed to the cache service
                                        // so that it can start this track once the download ends.
                                        // If startDownload returns false, an error toast is shown
                                        // instead.
                                        PendingIntent playIntent = Podcast30783.buildPendingPlayIntent (this, playlist, trackIndex, item.title, RequestCodes.next ());
                                        if (!audioCacheService.startDownload (uri, false, true, playIntent))
                                            Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show ();
                                        return;
                                        }
                                    // Reached only for a non-empty URI when external storage is
                                    // unavailable.
                                    Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show ();
                                    }
                                return;
                                }
                            }
                        else
                            Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show ();
                        }
                    }
                else
                    {
                    // Local item - play it directly
                    Intent intent = new Intent ("com.valrotra.OmarAbdullah.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                    // Local files and resources play directly, with no cache lookup and no mode
                    // check.
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition ();
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.setProgress (item.uri, seekPosition);
                    showCacheStatus (CacheItem.CacheState.PLAYING);
                    startAudioService (intent);
                    }
                }
            }
        }

    // ============================================================================================

    @Override
    public void onBackPressed ()
        {
        finish ();
        super.onBackPressed ();
        }

    // ============================================================================================

    @Override
    protected String getActivityTypeForAnalytics ()
        {
        return ("Podcast Episode");
        }

    // ============================================================================================

    @Override
    protected String getActivityTitleForAnalytics ()
        {
        return (getString (R.string.Podcast30783_activity_title));
        }

    // ============================================================================================

    @Override
    protected boolean getHandleCustomWindowColor ()
        {
        return false;
        }

    // ============================================================================================

    @Override
    public String[] getParentClassNamesArray ()
        {
        return (getResources ().getStringArray(R.array.activity_000_classes));
        }

    @Override
    protected boolean isParentReachable()
        {
        return parentChecker.isReachable(this, "material");
        }

    @Override
    protected boolean isToolbarEnabled ()
        {
        return true;
        }

    @Override
    protected boolean isDetailActivity ()
        {
        return true;
        }

    @Override
    protected void setContentView ()
        {
        setContentView (R.layout.audio_episode_main);
        }

    // ============================================================================================

    @Override
    public void onCreate (Bundle savedInstanceState)
        {
        super.onCreate (savedInstanceState);

        // Must exist before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Podcast30783_activity_title);

        // The episode controls are inflated into the stub. If inflation yields no view, the stub
        // is hidden.
        ViewStub v = (ViewStub) findViewById (R.id.music_controls);
        if (v != null)
            {
            v.setLayoutResource (R.layout.episode_controls);
            // An inflated id of View.NO_ID keeps whatever id the inflated layout declares
            // itself.
            v.setInflatedId (View.NO_ID);
            View inflated = v.inflate ();
            if (inflated == null)
                v.setVisibility (View.GONE);
            }

        // Set up play button and long-click context menu
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        // A long press on the play button, the pause button or the buttons area opens the menu
        // built in onCreateContextMenu.
        if (playButton != null)
            {
            playButton.setOnClickListener (playClickListener);
            registerForContextMenu (playButton);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
            {
            pauseButton.setOnClickListener (pauseClickListener);
            registerForContextMenu (pauseButton);
            }
        if (buttonsView == null)
            buttonsView = (View) findViewById (R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu (buttonsView);

        // Runs only while activityIndex is -1, and the labelled break leaves both loops at the
        // first match. With package name com.valrotra.OmarAbdullah and a class array of {"Main",
        // "Podcast30783"}, the second entry builds com.valrotra.OmarAbdullah.Podcast30783, so
        // activityIndex becomes 1. With no match it stays -1.
        if (activityIndex == -1) // Initialize if needed
            {
            // Look for the activity name in the content in the specified arrays
            int[] classNamesArrays = new int[] { R.array.activity_000_classes };

            int foundIndex = -1;  // Not found
            int arrayIndex = 0;  // Start with first array
            search:
            while (arrayIndex < classNamesArrays.length)
                {
                String[] classNamesArray = getResources ().getStringArray (classNamesArrays[arrayIndex]);
                String prefix = getPackageName () + ".";
                int index = 0;
                for (String className : classNamesArray)
                    {
                    if (("com.valrotra.OmarAbdullah.Podcast30783").equals (prefix + className))
                        {
                        foundIndex = index;
                        break search;
                        }
                    ++index;
                    }
                ++arrayIndex;
                }
            activityIndex = foundIndex;
            }

        // The saved index is shown here only when a playlist is already held. Otherwise onStart
        // shows it after loading the playlist.
        if (savedInstanceState != null)  // This method is called with a non-null parameter after process kill
            {
            trackIndex = savedInstanceState.getInt ("Track");
            if (playlist != null && trackIndex != -1)
                showTrack (trackIndex);
            }
        // Applies only when a playlist exists but no track was restored. The intent's TRACK_INDEX,
        // which defaults to -1, picks the track.
        if (playlist != null && trackIndex == -1)
            {
            Intent callingIntent = getIntent ();
            if (callingIntent != null)
                {
                int track = callingIntent.getIntExtra ("TRACK_INDEX", -1);
                playlist = Podcast30783_PlaylistManager.getCurrentPlaylist ();
                showTrack (track);
                }
            }

        AdManager.loadBannerAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // -1 selects the theme's title color, so the controls are tinted before any swatch color
        // arrives through onToolbarSwatchReady.
        applyToolbarColor (-1);
        }

    // ============================================================================================

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
        super.onCreateContextMenu (menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle (R.string.audio_context_menu_title);

        // Nothing beyond the header is added until both the cache service and a playlist are
        // available.
        if (audioCacheService != null && playlist != null)
            {
            AudioItem item = playlist.getItem (trackIndex);
            // First branch: a downloadable episode with no cached copy. It can offer download,
            // cancel, stream, pause and stop, but not Play, since Stream takes that role here.
            if (item != null && item.isDownloadable () && !audioCacheService.hasCachedFile(getCurrentFileName ()))
                {
                // ====== Offer download option if available

                if (canDownload && isDownloadable (getCurrentFileName ()))
                    {
                    addMenuItemIfAbsent (menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent (menu, 12, R.string.audio_context_menu_download);
                    }

                // If download is on queue, offer to cancel it

                if (isOnCacheQueue (getCurrentFileName ()))
                    addMenuItemIfAbsent (menu, 13, R.string.audio_context_menu_cancel_download);

                // If no copy in cache or downloading, offer streaming

                String uri = getCurrentFileName ();
                CacheItem.CacheState status;
                boolean available = false;
                // Stream is offered unless the file is streaming, downloading, downloaded, playing
                // or paused. QUEUED, STOPPED, READY and NONE all still allow it.
                if (audioCacheService != null)
                    {
                    status = audioCacheService.getStatus (uri);
                    available =
                        (status != CacheItem.CacheState.STREAMING &&
                         status != CacheItem.CacheState.DOWNLOADING &&
                         status != CacheItem.CacheState.DOWNLOADED &&
                         status != CacheItem.CacheState.PLAYING &&
                         status != CacheItem.CacheState.PAUSED);
                        }
                if (available)
                    addMenuItemIfAbsent (menu, 14, R.string.audio_context_menu_stream);

                // If the running player is playing current track, offer to pause

                if (isPlayingCurrent () && audioService.isPlaying ())
                    addMenuItemIfAbsent (menu, 16, R.string.audio_context_menu_pause);

                // If player is playing or paused, offer to stop

                if (isPlayingCurrent () && (audioService.isPlaying () || audioService.isPaused ()))
                    addMenuItemIfAbsent (menu, 17, R.string.audio_context_menu_stop);

                }

            else if (audioService == null)  // No media service
                {
                // With no player bound, isPlayingCurrent is false, so Play is always added and
                // audioService.isPlaying is never reached.
                if (!isPlayingCurrent () || !audioService.isPlaying ())
                    addMenuItemIfAbsent (menu, 15, R.string.audio_context_menu_play);
                }

            else
                {
                // Play is added unless this exact track is already playing. Pause needs it
                // playing, and stop needs it playing or paused.
                if (!isPlayingCurrent () || !audioService.isPlaying ())
                    addMenuItemIfAbsent (menu, 15, R.string.audio_context_menu_play);

                // If the running player is playing current track, offer to pause

                if (isPlayingCurrent () && audioService.isPlaying ())
                    addMenuItemIfAbsent (menu, 16, R.string.audio_context_menu_pause);

                // If player is playing or paused, offer to stop

                if (isPlayingCurrent () && (audioService.isPlaying () || audioService.isPaused ()))
                    addMenuItemIfAbsent (menu, 17, R.string.audio_context_menu_stop);
                }

            // Offer rewind only when playback position > 0

            if (seekBar != null && seekBar.getProgress () > 0)
                addMenuItemIfAbsent (menu, 18, R.string.audio_context_menu_rewind);

            // If there is a cached file for this episode, also offer to delete it
            if (audioCacheService.hasCachedFile (getCurrentFileName ()))
                addMenuItemIfAbsent (menu, 19, R.string.audio_context_menu_delete);
            }
        }

    // ============================================================================================

    @Override
    public boolean onContextItemSelected (MenuItem item)
        {
        // Handle item selection
        Intent intent;
        // Ids 11 to 19 are the ones onCreateContextMenu adds. Cases that end in break (Stream,
        // Play, and download-and-play when it acts) reach the analytics call and return true. The
        // other cases return true directly, and unknown ids go to the superclass.
        switch (item.getItemId())
            {
            case 11:  // Download and play
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem (trackIndex);
                    if (audioItem != null)
                        {
                        int requestCode = RequestCodes.next ();
                        PendingIntent pendingIntent = Podcast30783.buildPendingPlayIntent (this, playlist, trackIndex, audioItem.title, requestCode);
                        // When bound, the cache service starts the download with the autoplay
                        // intent. Otherwise the service is started with a DOWNLOAD intent carrying
                        // the URI, AUTOPLAY true and the same pending intent, so it can still play
                        // the file afterwards.
                        if (audioCacheService != null)
                            {
                            audioCacheService.startDownload (getCurrentFileName (), false, true, pendingIntent);
                            break;
                            }

                        // If cache service not running, kick it off to perform the background
                        // download and pass enough information to autoplay this.
                        intent = new Intent ("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                        intent.putExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI", getCurrentFileName ());
                        intent.putExtra ("com.valrotra.OmarAbdullah.extra.AUTOPLAY", true);
                        intent.putExtra ("com.valrotra.OmarAbdullah.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService (intent);
                        break;
                        }
                    }
                return (true);

            case 12:  // Download
                // Download without autoplay. The unbound path starts the cache service with
                // AUTOPLAY false.
                if (audioCacheService != null)
                    audioCacheService.downloadFile (getCurrentFileName (), false);
                else
                    {
                    // If cache service not running, kick it off to perform the background download.
                    intent = new Intent ("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI", getCurrentFileName ());
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.AUTOPLAY", false);
                    startService (intent);
                    }
                return (true);

            case 13:  // Cancel download
                // Cancel reaches the service only while it is bound; otherwise the item has no
                // effect.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload (getCurrentFileName ());
                return (true);

            case 14: // Stream mode, independent of preference setting
                playCurrentItem (PlayerType.STREAM);
                break;

            case 15:  // Play, use default playback mode
                playCurrentItem (playbackMode);
                break;

            case 16:  // Pause
                // The pause request is sent only when the player is on this playlist and track,
                // and pausePlayback checks the same again.
                if (isPlayingCurrent ())
                    pausePlayback ();
                return (true);

            case 17: // Stop
                // Stop goes to the player as a STOP start intent rather than a method call, and
                // only when this screen's playlist is the player's.
                if (isPlaylistActive ())
                    {
                    intent = new Intent ("com.valrotra.OmarAbdullah.audio.action.STOP", null, getApplicationContext (), AudioService.class);
                    startService (intent);
                    }
                return (true);

            case 18: // Rewind
                if (isPlaylistActive ())
                    {
                    // Seeks the player to 0 and clears the saved progress of the playlist's
                    // current item. The bar is reset only when this screen shows the playing
                    // track. The options-menu rewind repeats these steps.
                    audioService.seekTo (0);  // Seek back to the beginning

                    // Update progress tracker in audio cache

                    if (audioCacheService != null && playlist != null)
                        {
                        AudioItem audioItem = playlist.getCurrentItem ();
                        if (audioItem != null)
                            audioCacheService.setProgress (audioItem.uri, 0);
                        }

                    SeekBar sbar = getSeekBar ();
                    if (sbar != null && isPlayingCurrent ())
                        {
                        sbar.setProgress (0);  // Reset SeekBar if current track is playing
                        setCurrentTime ("0:00");
                        }
                    }
                return (true);

            case 19: // Delete
                // Deletes through the bound service, or starts the service with a DELETE intent
                // for this URI.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile (getCurrentFileName ());
                else
                    // If cache service not running, kick it off to delete this file
                    {
                    intent = new Intent ("com.valrotra.OmarAbdullah.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI", getCurrentFileName ());
                    startService (intent);
                    }
                return (true);

            default:
                return super.onContextItemSelected (item);
            }
        getActivityTitleForAnalytics ();
        return (true);
        }

    // ============================================================================================

    @Override
    public void onNewIntent (Intent intent)
        {
        // Called when the activity is started again with a new intent; show the requested track.

        if (intent != null)
            {
            // setIntent makes later getIntent calls, such as the one in onStart, return this
            // intent instead of the first one.
            setIntent (intent);  // Save the intent we were passed

            // The manager's playlist replaces the held one only when it is non-null. A missing
            // TRACK_INDEX, read as -1, leaves the shown track unchanged.
            Playlist currentPlaylist = Podcast30783_PlaylistManager.getCurrentPlaylist ();
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int track = intent.getIntExtra ("TRACK_INDEX", -1);
            if (track != -1)
                showTrack (track);
            }

        }

    // ============================================================================================

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
        {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.podcast_episode_options_menu, menu);

        // Find menu items so we can modify state

        gotoCurrentItem = menu.findItem (R.id.goto_current_track);
        // These references let updateMenuItems, updateGotoMenuItem and onPrepareOptionsMenu toggle
        // visibility later; they stay null until this method runs.
        downloadItem = menu.findItem (R.id.download);
        cancelDownloadItem = menu.findItem (R.id.cancel_download);
        deleteItem = menu.findItem (R.id.delete);

        // With showShareItem false the share item is removed. When it is true, the item is pinned
        // to the toolbar with the share icon.
        if (showShareItem)
            {
            MenuItem shareMenuItem = menu.findItem (R.id.share);
            if (shareMenuItem != null)
                {
                shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                    {
                    shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon (R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            menu.removeItem (R.id.share);

        return (super.onCreateOptionsMenu (inflater, menu, true));
        }

    // ============================================================================================

    @Override
    public void onDelayedAdLoad ()
        {
        super.onDelayedAdLoad ();
        AdManager.loadBannerAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
        }

    // ============================================================================================

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
        {
        // Handle item selection
        Intent intent;
        switch (item.getItemId())
            {
            // Download, cancel and delete mirror context-menu ids 12, 13 and 19, including
            // starting the cache service when it is not bound.
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.downloadFile (getCurrentFileName (), false);
                else
                    // If cache service not running, kick it off to perform the background download.
                    {
                    intent = new Intent ("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI", getCurrentFileName ());
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.AUTOPLAY", false);
                    startService (intent);
                    }
                return (true);

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload (getCurrentFileName ());
                return (true);

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile (getCurrentFileName ());
                else // If cache service not running, kick it off to delete requested file
                    {
                    intent = new Intent ("com.valrotra.OmarAbdullah.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                    intent.putExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI", getCurrentFileName ());
                    startService (intent);
                    }
                return (true);

            case R.id.goto_current_track:
                if (playlist != null)
                    {
                    // Jumps to the playlist's current index. -1 means there is no current track,
                    // and a toast is shown instead.
                    int track = playlist.getCurrentIndex ();
                    if (track != -1)
                        {
                        showTrack (track);
                        return (true);
                        }
                    else
                        {
                        Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                        return (true);
                        }
                    }
                else
                    {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    return (true);
                    }

            case R.id.preferences:
                intent = new Intent (this, PodcastPreferences.class);
                startActivity (intent);
                return (true);

            case R.id.rewind:
                // Same steps as context-menu rewind, id 18.
                if (isPlaylistActive ())
                    {
                    audioService.seekTo (0);  // Seek back to the beginning

                    // Update progress tracker in audio cache

                    if (audioCacheService != null && playlist != null)
                        {
                        AudioItem audioItem = playlist.getCurrentItem ();
                        if (audioItem != null)
                            audioCacheService.setProgress (audioItem.uri, 0);
                        }

                    SeekBar sbar = getSeekBar ();
                    if (sbar != null && isPlayingCurrent ())
                        {
                        sbar.setProgress (0);  // Reset SeekBar if current track is playing
                        setCurrentTime ("0:00");
                        }
                    }
                return (true);

            case R.id.share:
                {
                // The text starts as the activity title. Whenever a playlist exists it is replaced
                // with the episode text, which is empty when there is no item at trackIndex.
                String shareContent = getTitle ().toString ();
                if (playlist != null)
                    {
                    String itemContent = "";
                    AudioItem audioItem = playlist.getItem (trackIndex);
                    if (audioItem != null)
                        {
                        String itemTitle = audioItem.title;
                        String itemAuthor = audioItem.author;
                        String itemCategory = audioItem.category;
                        String itemPubDate = audioItem.pubDate;
                        boolean hasAuthor = (itemAuthor != null && itemAuthor.length () > 0);
                        boolean hasCategory = (itemCategory != null && itemCategory.length () > 0);
                        boolean hasPubDate = (itemPubDate != null && itemPubDate.length () > 0);

                        // Details go in parentheses after the title: author, then category, then
                        // the formatted date, joined with ", ". A title of Episode 5 with only the
                        // category News gives Episode 5 (News). A date that fails to parse adds
                        // nothing, so a title whose only detail is such a date becomes Episode 5
                        // ().
                        if (hasAuthor || hasCategory || hasPubDate)
                            {
                            String details = itemTitle + " (";
                            if (hasAuthor)
                                {
                                details += itemAuthor;
                                if (hasCategory)
                                    details += ", " + itemCategory;
                                if (hasPubDate)
                                    {
                                    Date parsedDate = DateParser.parse(itemPubDate);
                                    if (parsedDate != null)
                                        {
                                        details += ", " + DateUtils.formatDateTime (this,
                                                parsedDate.getTime (), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            else if (hasCategory)
                                {
                                details += itemCategory;
                                if (hasPubDate)
                                    {
                                    Date parsedDate = DateParser.parse(itemPubDate);
                                    if (parsedDate != null)
                                        {
                                        details += ", " + DateUtils.formatDateTime (this,
                                                parsedDate.getTime (), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            else if (hasPubDate)
                                {
                                Date parsedDate = DateParser.parse(itemPubDate);
                                if (parsedDate != null)
                                    {
                                    details += DateUtils.formatDateTime (this,
                                            parsedDate.getTime (), DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            itemTitle = details + ")";
                            }
                        // The episode URI follows the title after one space.
                        itemContent = itemTitle + " " + audioItem.uri;
                        }
                    shareContent = itemContent;
                    }

                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                // The content is placed inside the listening_to string.
                intent = new Intent (Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (Intent.EXTRA_TEXT, getString (R.string.listening_to, shareContent));
                startActivity (intent);
                return (true);
                }

            case R.id.stop:
                if (isPlaylistActive ())
                    {
                    startService (new Intent ("com.valrotra.OmarAbdullah.audio.action.STOP", null, getApplicationContext (), AudioService.class));
                    }
                return (true);

            default:
                return (super.onOptionsItemSelected (item));
            }
        }

    // ============================================================================================

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
        {
        super.onRestoreInstanceState (savedInstanceState);
        }

    // ============================================================================================

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
        {
        // Show "goto current track" only when another track of this playlist is current

        if (gotoCurrentItem != null)
            {
            // Example: shown track 3, playlist current index 5, and a service holding an equal
            // playlist makes the item visible. A current index of -1 or 3 hides it.
            if (playlist != null && audioService != null)
                {
                boolean activePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
                int playlistCurrentTrack = playlist.getCurrentIndex ();
                gotoCurrentItem.setVisible (activePlaylist && playlistCurrentTrack != -1 && playlistCurrentTrack != trackIndex);
                }
            else
                gotoCurrentItem.setVisible (false);
            }

        // Download shows for a downloadable, uncached file in a state isDownloadable allows.
        // Cancel shows while the file is QUEUED or DOWNLOADING, and delete whenever a cached copy
        // exists. Without canDownload, the cache service or a playlist, all three are hidden.
        if (canDownload && audioCacheService != null && playlist != null)
            {
            String filename = getCurrentFileName ();
            AudioItem item = playlist.getItem (trackIndex);
            boolean canCache = (item != null && item.isDownloadable () && !audioCacheService.hasCachedFile (filename));

            if (downloadItem != null)
                downloadItem.setVisible (canCache && isDownloadable (filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible (canCache && isOnCacheQueue (filename));
            if (deleteItem != null)
                deleteItem.setVisible (audioCacheService.hasCachedFile (getCurrentFileName ()));

            }
        else // Make sure these are hidden
            {
            if (downloadItem != null)
                downloadItem.setVisible (false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible (false);
            if (deleteItem != null)
                deleteItem.setVisible (false);
            }

        return super.onPrepareOptionsMenu (menu);
        }

    // ============================================================================================

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
        {
        // Save currently active track.

        super.onSaveInstanceState (savedInstanceState);
        // onCreate reads it back under the same key.
        savedInstanceState.putInt ("Track", trackIndex);
        }

    // ============================================================================================

    @Override
    public void onDestroy ()
        {
        super.onDestroy ();
        }

    // ============================================================================================

    @Override
    public void onStart ()
        {
        super.onStart ();

        // The manager's playlist is loaded only when none is held, so a playlist adopted from the
        // service or set by onNewIntent survives a stop and restart.
        if (playlist == null)
            playlist = Podcast30783_PlaylistManager.getCurrentPlaylist ();

        // Set track from intent if not set already

        if (playlist != null)
            {
            int track = 0;
            // A restored or previously shown trackIndex wins. The intent's TRACK_INDEX is used
            // only while trackIndex is -1.
            if (trackIndex != -1)
                {
                track = trackIndex;
                showTrack (track);
                }
            else
                {
                Intent callingIntent = getIntent ();
                if (callingIntent != null)
                    {
                    track = callingIntent.getIntExtra ("TRACK_INDEX", -1);
                    if (track != -1)
                        showTrack (track);
                    }
                }
            }

        // Set playback mode

        playbackMode = PodcastPreferences.getPlayMode (this);

        // Bind to the audio service.

        if (!serviceBound && !serviceBinding)
            {
            // This only binds, with a START intent carrying player type 2. startAudioService
            // starts the service explicitly when playback is requested.
            serviceBinding = true;  // Initiated binding
            Intent startIntent = new Intent ("com.valrotra.OmarAbdullah.audio.action.START", null, getApplicationContext (), AudioService.class);
            startIntent.putExtra ("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 2);
            bindService (startIntent, audioConnection, BIND_AUTO_CREATE);
            }

        if (!cacheBound && !cacheBinding)
            {
            // The cache service is both started and bound, and BIND_IMPORTANT asks the system to
            // treat it as important to this screen. When it is already bound, the cache file
            // selection and merge are repeated instead.
            cacheBinding = true;
            Intent intent = new Intent ("com.valrotra.OmarAbdullah.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class);
            startService (intent);
            bindService (intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        else if (cacheBound && audioCacheService != null)
            {
            audioCacheService.setCurrentFile ("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache ("Podcast30783_cache.dat");  // Merge old cache
            }

        // Media player broadcast receiver.

        if (audioReceiver == null)
            {
            // Each receiver is created only when its field is null. onStop unregisters and clears
            // all three, so each start registers a fresh set once.
            IntentFilter audioReceiverFilter = new IntentFilter ("com.valrotra.OmarAbdullah.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction ("com.valrotra.OmarAbdullah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction ("com.valrotra.OmarAbdullah.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction ("com.valrotra.OmarAbdullah.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction ("com.valrotra.OmarAbdullah.broadcast.ERROR");
            audioReceiverFilter.addCategory (Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver ();
            if (audioReceiver != null)
                broadcastManager.registerReceiver (audioReceiver, audioReceiverFilter);
            }

        // Download broadcast receiver.

        if (downloadReceiver == null)
            {
            // FileDownloader broadcasts feed the download progress bar and status text.
            IntentFilter downloadReceiverFilter = new IntentFilter ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.DOWNLOADED");
            downloadReceiverFilter.addAction ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.PROGRESS");
            downloadReceiverFilter.addAction ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.CANCELLED");
            downloadReceiverFilter.addAction ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.ERROR");
            downloadReceiverFilter.addCategory (Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver ();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver (downloadReceiver, downloadReceiverFilter);
            }

        // Audio cache broadcast receiver.

        if (cacheReceiver == null)
            {
            // Cache broadcasts cover every file, so AudioCacheServiceReceiver filters each one by
            // this screen's URI.
            IntentFilter cacheReceiverFilter = new IntentFilter ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction ("com.valrotra.OmarAbdullah.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction ("com.valrotra.OmarAbdullah.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction ("com.valrotra.OmarAbdullah.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction ("com.valrotra.OmarAbdullah.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addAction ("com.valrotra.OmarAbdullah.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addCategory (Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver ();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver (cacheReceiver, cacheReceiverFilter);
            }

        // audioService is still null here, because onStop clears it and the bind above completes
        // through a later callback. This call therefore only looks up the seek bar again, and
        // onServiceConnected repeats it once bound.
        refreshProgress ();  // Show current position
        }

    // ============================================================================================
    // Update progress - used for initial display and when activity screen changes

    private void refreshProgress()
        {
        // Looks the bar up on every call, unlike getSeekBar. It then fills the bar from the player
        // when the player is prepared on this track, or from the saved progress otherwise. Without
        // a bound service nothing happens.
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar != null && audioService != null)
            {
            // Check if this the active track by verifying same playlist and index
            boolean isCurrentPlayerFile = false; // Assume not current file
            boolean isCurrentTrack = false; // Assume not current track
            if (playlist != null)
                isCurrentPlayerFile = playlist.isSamePlaylist (audioService.getPlaylist ());
            if (isCurrentPlayerFile)
                isCurrentTrack = (audioService.trackIndex == trackIndex);

            // Here the bar maximum comes from the player's duration, while showTrack sets it from
            // the item duration times 1000.
            if (audioService.isPrepared () && isCurrentTrack)
                {
                seekBar.setMax (audioService.getDuration ());
                int position = audioService.getCurrentPosition ();
                if (position > 0)
                    {
                    seekBar.setProgress (position);
                    setCurrentTime (TimeFormat.formatPosition (position));
                    }
                else
                    {
                    seekBar.setProgress (0);
                    setCurrentTime ("0:00");
                    }
                int duration = audioService.getDuration ();
                setTotalTime (duration > 0 ? TimeFormat.formatPosition (duration) : "0:00");
                // Starts the once-a-second progressUpdater chain, but only while playing.
                if (audioService.isPlaying ())
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            else  // Not the player's track - show any saved position
                {
                // Not the player's track, so any saved position is shown. With no cache service or
                // no item, only the bar is reset and the time label keeps its text.
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem (trackIndex);

                // Show any saved position from cache service. If no cached position, reset.

                if (audioCacheService != null && item != null)
                    {
                    // 0 or less resets the bar.
                    int position = audioCacheService.getProgress (item.uri);
                    if (position > 0)
                        {
                        seekBar.setProgress (position);
                        setCurrentTime (TimeFormat.formatPosition (position));
                        }
                    else
                        {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                        }
                    }
                else
                    {
                    seekBar.setProgress (0);
                    }
                }

            // setOnSeekBarChangeListener replaces any listener set by an earlier call.
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                    // Only drags by the user act. A drag seeks the player when it is on this
                    // track, updates the time label and saves the value as this episode's
                    // progress, so a later play starts there through getSeekPosition.
                    if (fromUser && audioService != null)
                        {
                        // Check if this the active track by verifying same playlist and index
                        boolean isCurrentPlayerFile = false; // Assume not current file
                        boolean isCurrentTrack = false; // Assume not current track
                        if (playlist != null)
                            isCurrentPlayerFile = playlist.isSamePlaylist (audioService.getPlaylist ());
                        if (isCurrentPlayerFile)
                            isCurrentTrack = (audioService.trackIndex == trackIndex);

                        if (isCurrentTrack)  // If current track, move the playback position also
                            {
                            audioService.seekTo (progress);
                            }

                        setCurrentTime (TimeFormat.formatPosition (progress));

                        if (audioCacheService != null)
                            audioCacheService.setProgress (getCurrentFileName (), progress);

                        }
                    }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

            // Pause shows only when the player is playing this track; for any other track Play
            // shows.
            setPlayPauseVisibility (audioService.isPlaying () && isCurrentTrack);
            }
        }

    // ============================================================================================

    @Override
    public void onResume ()
        {
        super.onResume ();
        }

    // ============================================================================================

    @Override
    public void onPause ()
        {
        super.onPause ();
        }

    // ============================================================================================

    private SeekBar getSeekBar()
        {
        // Lazy lookup. It returns null when the layout has no seek bar, and callers check for
        // that.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        return (seekBar);
        }

    // ============================================================================================
    // Controller is going to not visible to user

    @Override
    public void onStop ()
        {
        // The cache state is saved before the cache reference is cleared further down, so these
        // steps must stay in this order.
        super.onStop ();

        // Save the cache state

        AudioCacheService.requestSaveCache (this, audioCacheService);

        // Release service connection

        if (serviceBound || serviceBinding)
            {
            // Unbinding also runs when a bind was only started, since bindService had already been
            // called.
            unbindService (audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
            }

        // Release audio cache connection

        if (cacheBound || cacheBinding)
            {
            unbindService (cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
            }

        // Release player receiver

        if (audioReceiver != null)
            {
            broadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
            }

        // Release download receiver

        if (downloadReceiver != null)
            {
            broadcastManager.unregisterReceiver (downloadReceiver);
            downloadReceiver = null;
            }

        // Release audio cache receiver

        if (cacheReceiver != null)
            {
            broadcastManager.unregisterReceiver (cacheReceiver);
            cacheReceiver = null;
            }

        // Reset object references - they will be reinitialized on start

        statusView = null;
        // statusView and seekBar are looked up again on next use. The other cached views keep
        // their references.
        seekBar = null;
        }

    // ============================================================================================
    // Set the progress time in the SeekBar label

    private void setCurrentTime (String time)
        {
        // The blink started by startBufferingBlink flashes this label, the elapsed time. This is
        // the only place the field is set, so the blink cannot start until this method has run
        // at least once.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById (R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText (time);
        }

    // ============================================================================================
    // Set the total time in the SeekBar label

    private void setTotalTime (String time)
        {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById (R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText (time);
        }

    // ============================================================================================
    // Set a new status message on display

    private void setStatusMessage (String message)
        {
        if (statusView == null)
            statusView = (TextView) findViewById (R.id.status_text);
        if (statusView != null)
            statusView.setText (message);
        }

    // ============================================================================================
    // Receive audio cache messages
    //
    // The messages are broadcast for all cached files, so each one is checked against
    // the current file.

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive (Context context, Intent intent)
            {
            // Each action is matched with equals on the action string, so a null action matches
            // none of them.
            String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.LOADED".equals (action))     // List changed
                {
                String uri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FILENAME");
                // LOADED is acted on only for the two cache file names passed to setCurrentFile
                // and mergeAndDeleteCache.
                if (uri != null && (uri.equals ("audio_cache.dat") || uri.equals ("Podcast30783_cache.dat")))
                    updateMenuItems ();
                }

            else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADING".equals (action)) // Download in progress
                {
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI");
                // DOWNLOADING only refreshes the menu items, so that cancel can appear.
                if (fromUri != null && fromUri.length () > 0 && fromUri.equals (getCurrentFileName ()))
                    {
                    updateMenuItems ();
                    }
                }

            else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADED".equals (action) ||
                     "com.valrotra.OmarAbdullah.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action))
                {
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE both mean a local copy now exists. Broadcasts
                // for any other URI return here.
                if (fromUri == null || fromUri.length () == 0 || !fromUri.equals (getCurrentFileName ()))
                    return;

                hideDownloadProgress ();
                updateMenuItems ();
                showCacheStatus (CacheItem.CacheState.DOWNLOADED);

                // Save the state, with the play position if the player has one.

                if (fromUri != null && audioCacheService != null && playlist != null)
                    {
                    // playPosition stays -1 when no player is bound, and then only the DOWNLOADED
                    // status is saved. Otherwise the player's current position is saved along with
                    // it.
                    int playPosition = -1;
                    if (audioService != null)
                        playPosition = audioService.getCurrentPosition ();

                    if (playPosition != -1)
                        audioCacheService.setProgressAndStatus (fromUri, playPosition, CacheItem.CacheState.DOWNLOADED);
                    else
                        audioCacheService.setStatus (fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }

            else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DELETED".equals (action)) // Delete cached download
                {
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0 && fromUri.equals (getCurrentFileName ()))
                    {
                    // The deleted message shows first. After 4500 milliseconds the status is
                    // recomputed from the player's state, or from the cache service, and the menu
                    // items are refreshed.
                    setStatusMessage (context.getString (R.string.status_deleted));
                    // After a short interval, update status view with current status
                    if (handler != null)
                        {
                        handler.postDelayed (new Runnable ()
                            {
                            public void run ()
                                {
                                if (audioService != null)
                                    {
                                    if (audioService.isPlaying ())
                                        showCacheStatus (CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused ())
                                        showCacheStatus (CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        showCacheStatus (audioCacheService.getStatus (getCurrentFileName ()));
                                    }
                                else if (audioCacheService != null)
                                    showCacheStatus (audioCacheService.getStatus (getCurrentFileName ()));
                                updateMenuItems ();
                                }
                            }, 4500);
                        }

                    Toast.makeText (Podcast30783_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show ();
                    }
                }

            else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.CANCELLED".equals (action)) // Cancel download or processing
                {
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0 && fromUri.equals (getCurrentFileName ()))
                    {
                    showCacheStatus (CacheItem.CacheState.CANCELLED);
                    updateMenuItems ();
                    }
                }

            else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.ERROR".equals (action)) // Download or processing error
                {
                // ERROR and STATUS_CHANGE name the file in the FILE extra, not in FROM_URI like
                // the other actions.
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FILE");
                if (fromUri != null && fromUri.length () > 0 && fromUri.equals (getCurrentFileName ()))
                    {
                    String errorMessage = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message format;
                    // otherwise the ERROR state's label is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage (context.getString (R.string.error_message, errorMessage));
                    else
                        showCacheStatus (CacheItem.CacheState.ERROR);
                    updateMenuItems ();
                    }
                }

            else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.STATUS_CHANGE".equals (action)) // Status of a file changed
                {
                String fileName = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FILE");
                if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFileName ()))
                    {
                    String fileStateName = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.STATUS");
                    if (fileStateName != null)
                        {
                        // The STATUS extra must be the exact name of a CacheState constant.
                        // Enum.valueOf throws IllegalArgumentException for any other name.
                        CacheItem.CacheState fileState = CacheItem.CacheState.valueOf (fileStateName);
                        showCacheStatus (fileState);
                        updateMenuItems ();
                        }
                    }
                }
            }
        }

    // ============================================================================================
    // Check if the download menu items needs to be shown or hidden.
    private void updateMenuItems ()
        {
        // Each item is changed only when its visibility differs, and the menu is invalidated once
        // at the end, only if something changed. Here cancel is visible only while the file is
        // DOWNLOADING.
        boolean changed = false;
        // Without a cache service or a playlist, every cached item is hidden.
        if (audioCacheService == null || playlist == null)
            {
            if (downloadItem != null && downloadItem.isVisible ())
                {
                downloadItem.setVisible (false);
                changed = true;
                }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible ())
                {
                cancelDownloadItem.setVisible (false);
                changed = true;
                }
            if (deleteItem != null && deleteItem.isVisible ())
                {
                deleteItem.setVisible (false);
                changed = true;
                }
            }

        else
            {
            String filename = getCurrentFileName ();
            AudioItem item = playlist.getItem (trackIndex);
            boolean canCache = (item != null && item.isDownloadable () && !audioCacheService.hasCachedFile (filename));
            if (downloadItem != null)
                {
                boolean isVisible = downloadItem.isVisible ();
                boolean shouldBeVisible = (canCache && isDownloadable (filename));
                if (isVisible != shouldBeVisible)
                    {
                    downloadItem.setVisible (shouldBeVisible);
                    changed = true;
                    }
                }
            if (cancelDownloadItem != null)
                {
                boolean isVisible = cancelDownloadItem.isVisible ();
                boolean shouldBeVisible = (canCache && isDownloading (filename));
                if (isVisible != shouldBeVisible)
                    {
                    cancelDownloadItem.setVisible (shouldBeVisible);
                    changed = true;
                    }
                }
            if (deleteItem != null)
                {
                boolean isVisible = deleteItem.isVisible ();
                boolean shouldBeVisible = audioCacheService.hasCachedFile (getCurrentFileName ());
                if (isVisible != shouldBeVisible)
                    {
                    deleteItem.setVisible (shouldBeVisible);
                    changed = true;
                    }
                }
            }

        if (changed)
            supportInvalidateOptionsMenu ();
        }

    // ============================================================================================
    // Hide the download progress bar

    private void hideDownloadProgress()
        {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility (View.GONE);
        }

    // ============================================================================================
    // Show last saved progress for the file specified.

    private void showCachedProgress (String uri)
        {
        if (audioCacheService != null)
            {
            int position = audioCacheService.getProgress (uri);
            // A saved position of 0 or less leaves the bar and label as they are, whereas
            // refreshProgress resets them.
            if (position > 0)
                {
                SeekBar sbar = getSeekBar ();
                if (sbar != null)
                    {
                    sbar.setProgress (position);
                    setCurrentTime (TimeFormat.formatPosition (position));
                    }
                }
            }
        }

    // ============================================================================================
    // Return state of downloading file at uri

    private boolean isDownloading (String uri)
        {
        if (audioCacheService == null)
            return (false);
        return (audioCacheService.getStatus (uri) == CacheItem.CacheState.DOWNLOADING);
        }

    // ============================================================================================
    // Return the cache state for a file. If AudioCache not ready, will return NONE.

    private CacheItem.CacheState getCacheStatus (String uri)
        {
        // Returns NONE while the cache service is not bound, so showTrack then hides the download
        // bar.
        return (audioCacheService != null ? audioCacheService.getStatus (uri) : CacheItem.CacheState.NONE);
        }

    // ============================================================================================

    private void pausePlayback ()
        {
        if (audioService != null && playlist != null)
            {
            boolean isCurrentPlayerFile = playlist.isSamePlaylist (audioService.getPlaylist ());
            boolean isCurrentTrack = isCurrentPlayerFile && audioService.trackIndex == trackIndex;
            if (isCurrentPlayerFile && isCurrentTrack)
                {
                // The file is marked PAUSED in the cache at the moment the pause is requested.
                if (audioCacheService != null)
                    audioCacheService.setStatus (getCurrentFileName (), CacheItem.CacheState.PAUSED);

                // Like STOP, PAUSE goes to the player through startService, and only when the
                // player is on this playlist and track.
                startService (new Intent ("com.valrotra.OmarAbdullah.audio.action.PAUSE", null, getApplicationContext (), AudioService.class));
                }
            }
        }

    // ============================================================================================

    private int getSeekPosition ()
        {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        int progress = 0;
        SeekBar sbar = getSeekBar ();
        if (sbar != null)
            progress = sbar.getProgress ();
        return progress;
        }

    // ============================================================================================
    // Show a new track in the interface.

    private void showTrack(int audioTrackIndex)
        {
        // The index is accepted only when the playlist has an item there. Otherwise trackIndex and
        // the views stay unchanged.
        if (playlist != null)
            {
            AudioItem audioItem = playlist.getItem (audioTrackIndex);
            if (audioItem != null)
                {
                trackIndex = audioTrackIndex;

                String title = audioItem.title;
                String artist = "";
                String text = audioItem.description;
                String time = "";
                String dateString = audioItem.pubDate;  // Unprocessed date in RSS format
                if (dateString != null && dateString.length () > 0)
                    {
                    // A parsed date is shown relative to now, at minute resolution and in
                    // abbreviated form. An unparseable date is shown as its raw text.
                    Date parsedDate = DateParser.parse(dateString);
                    Date currentDate = new Date ();
                    if (parsedDate != null)
                        time = DateUtils.getRelativeTimeSpanString (parsedDate.getTime (), currentDate.getTime (), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString ();
                    else
                        time = dateString;
                    }

                // Set title view text

                TextView tv = (TextView) findViewById (R.id.title_text);
                if (tv != null)
                    tv.setText (title);

                tv = (TextView) findViewById (R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                    {
                    // x_of_y gets a 1-based position: trackIndex 0 in a 12-item playlist passes 1
                    // and 12.
                    String trackIndexOf = getString (R.string.x_of_y, trackIndex + 1, playlist.size ());
                    if (tv != null)
                        {
                        tv.setText (trackIndexOf);
                        tv.setVisibility (View.VISIBLE); // Might be hidden for previous track
                        }
                    }
                else
                    if (tv != null)
                        tv.setVisibility (View.GONE);  // Hide unused view

                // Set date text

                tv = (TextView) findViewById (R.id.date_text);
                if (time != null && time.length () > 0)
                    {
                    if (tv != null)
                        {
                        tv.setText (time);
                        tv.setVisibility (View.VISIBLE); // Might be hidden for previous track
                        }
                    }
                else
                    if (tv != null)
                        tv.setVisibility (View.GONE);  // Hide unused view

                // Set detail text

                tv = (TextView) findViewById (R.id.description_text);
                if (tv != null)
                    {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    tv.setText (text == null ? getString (R.string.no_description) : text);
                    }

                // Hide artist views if there is no artist

                TextView heading = (TextView) findViewById (R.id.artist_heading);
                View tvl = findViewById (R.id.artist_line);
                tv = (TextView) findViewById (R.id.artist_text);
                if (artist.length () > 0)
                    {
                    if (heading != null)
                        heading.setVisibility (View.VISIBLE);
                    if (tvl != null)
                        tvl.setVisibility (View.VISIBLE);
                    if (tv != null)
                        {
                        tv.setText (artist);
                        tv.setVisibility (View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        heading.setVisibility (View.GONE);
                    if (tvl != null)
                        tvl.setVisibility (View.GONE);
                    if (tv != null)
                        tv.setVisibility (View.GONE);
                    }

                // Set cache status text if available
                refreshCacheStatus (audioItem.uri);

                // If this item is not being downloaded, hide the download indicator
                CacheItem.CacheState status = getCacheStatus (audioItem.uri);
                // The download bar is hidden unless this item is DOWNLOADING. showCachedProgress
                // then shows any saved position.
                if (status != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress ();

                showCachedProgress (audioItem.uri);

                // Update duration (total play duration, in seconds).

                int duration = audioItem.duration;
                // The item duration sets the total label and the bar maximum at 1000 bar units per
                // duration unit, so 1800 gives a maximum of 1800000. The int product fits only for
                // durations up to 2147483.
                if (duration > 0)
                    {
                    // Set the total duration
                    setTotalTime (TimeFormat.formatDuration (duration));
                    SeekBar sbar = getSeekBar ();
                    if (sbar != null)
                        sbar.setMax (duration * 1000);
                    }

                updateGotoMenuItem ();

                updateMenuItems ();

                // syncWithService runs last, so when a player is bound its state overrides the
                // cache status shown above.
                syncWithService ();

                getActivityTitleForAnalytics ();
                AppResources.getActivityName (this, activityIndex);
                }
            }
        }

    // ============================================================================================
    // Report a change in cache status to the interface

    private void refreshCacheStatus (String uri)
        {
        // With no cache service, the previous status text stays.
        if (audioCacheService != null)
            {
            CacheItem.CacheState status = audioCacheService.getStatus (uri);
            showCacheStatus (status);
            }
        }

    // ============================================================================================
    // Receive download operation progress information

    public class FileDownloaderReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive (Context context, Intent intent)
            {
            String action = intent.getAction ();
            if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.PROGRESS".equals (action))
                {
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI");
                // Only progress for the shown episode is displayed.
                if (fromUri != null && fromUri.length () > 0 && fromUri.equals (getCurrentFileName ()))
                    {
                    long progressBytes = intent.getLongExtra ("com.valrotra.OmarAbdullah.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra ("com.valrotra.OmarAbdullah.extra.TOTAL_BYTES", 0);
                    // With a known total, the bar shows while progress is below the total and
                    // hides once it reaches it. Without a total, only the downloaded byte count
                    // appears as text.
                    if (totalBytes > 0)  // See if we know the download total
                        {
                        setStatusMessage (TimeFormat.formatDownloadProgress (context, progressBytes, totalBytes, context.getString (R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormat.toProgressUnits (progressBytes);
                        int total = TimeFormat.toProgressUnits (totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
                        if (downloadProgress != null)
                            {
                            downloadProgress.setMax (total);
                            downloadProgress.setProgress (progress);
                            downloadProgress.setVisibility (progress < total ? View.VISIBLE : View.GONE);
                            }
                        }
                    else
                        setStatusMessage (TimeFormat.formatDownloadProgress (context, progressBytes, context.getString (R.string.downloading_x_bytesize)));
                    updateMenuItems ();
                    }
                }

            else if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.CANCELLED".equals (action))
                {
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0 && fromUri.equals (getCurrentFileName ()))
                    {
                    showCacheStatus (CacheItem.CacheState.CANCELLED);

                    // Reset the download progress
                    hideDownloadProgress ();
                    updateMenuItems ();
                    }
                }

            else if ("com.valrotra.OmarAbdullah.FileDownloader.broadcast.ERROR".equals (action)) // Download or processing error
                {
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0 && fromUri.equals (getCurrentFileName ()))
                    {
                    String errorMessage = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage (context.getString (R.string.error_message, errorMessage));
                    else
                        showCacheStatus (CacheItem.CacheState.ERROR);

                    // Reset the download progress
                    hideDownloadProgress ();
                    updateMenuItems ();
                    }
                }
            }
        }
    // ============================================================================================
    // Update the state of the "goto current track" menu item.

    private void updateGotoMenuItem ()
        {
        if (gotoCurrentItem != null)
            {
            boolean menuItemOnScreen = gotoCurrentItem.isVisible ();
            boolean menuItemShouldBeOnScreen = false;
            // Visible when a player is bound, a track is shown, this playlist is the player's, and
            // its current index is not the shown track. The menu is invalidated only when the
            // visibility changes.
            if (audioService != null && trackIndex != -1 && isPlaylistActive () && !isCurrentTrack ())
                menuItemShouldBeOnScreen = true;

            if (menuItemOnScreen != menuItemShouldBeOnScreen)
                {
                gotoCurrentItem.setVisible (menuItemShouldBeOnScreen);
                supportInvalidateOptionsMenu ();
                }
            }
        }

    // ============================================================================================
    // Receive the new status after play state and/or current track changed.

    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive (Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.broadcast.STATE_CHANGED".equals (action))
                {
                String newState = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.STATE");
                // Absent extras read as player type 0 and a null item, and such a broadcast is
                // handled as not being for this track.
                int activePlayerType = intent.getIntExtra ("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = (AudioItem) intent.getParcelableExtra ("com.valrotra.OmarAbdullah.extra.CURRENT_ITEM");
                // The new state applies only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item matches the playlist's current item.
                // Any other broadcast resets the bar, shows Play and starts the blink.
                if (activePlayerType == 2 && playlist != null && currentAudioItem != null &&
                    playlist.getCurrentIndex () == trackIndex &&
                    currentAudioItem.matches (playlist.getCurrentItem ()))
                    {
                    // The STATE extra must name a PlaybackState constant, since valueOf throws on
                    // a null or unknown name.
                    PlaybackState state = PlaybackState.valueOf (newState);
                    setPlayPauseVisibility (state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing)
                        {
                        refreshProgress ();
                        startBufferingBlink ();

                        showCacheStatus (resolveCacheStatus (getCurrentFileName (), CacheItem.CacheState.PLAYING));
                        updateGotoMenuItem ();
                        }
                    else if (state == PlaybackState.Paused)
                        {
                        stopBufferingBlink ();
                        showCacheStatus (CacheItem.CacheState.PAUSED);
                        }
                    else if (state == PlaybackState.Stopped)
                        {
                        resetSeekBar ();
                        startBufferingBlink ();
                        showCacheStatus (resolveCacheStatus (getCurrentFileName (), CacheItem.CacheState.STOPPED));
                        }
                    else if (state == PlaybackState.Preparing)
                        {
                        startBufferingBlink ();
                        if (playlist != null)
                            {
                            AudioItem item = playlist.getItem (trackIndex);
                            if (item != null && item.isDownloadable ())
                                {
                                if (audioCacheService == null || !audioCacheService.hasCachedFile (item.uri))
                                    {
                                    // Current file is downloadable and not locally cached
                                    setStatusMessage (getString (R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // Player is not on this track, reset seekbar
                    resetSeekBar ();
                    setPlayPauseVisibility (false);
                    startBufferingBlink ();
                    }
                }

            else if ("com.valrotra.OmarAbdullah.broadcast.POSITION_CHANGED".equals (action))
                {
                // Show current time only if the service is playing current file.
                String fromUri = intent.getStringExtra ("com.valrotra.OmarAbdullah.extra.FILE");
                // Updates the bar only for the shown file, and also stores the position as that
                // file's saved progress, so the screen shows it after a restart.
                if (isCurrentFile (fromUri))
                    {
                    int seekPosition = intent.getIntExtra ("com.valrotra.OmarAbdullah.extra.SEEK_POSITION", 0);
                    SeekBar sbar = getSeekBar ();
                    if (sbar != null)
                        {
                        sbar.setProgress (seekPosition);
                        setCurrentTime (TimeFormat.formatPosition (seekPosition));
                        }
                    // Also update saved progress for this episode.
                    if (audioCacheService != null)
                        audioCacheService.setProgress (fromUri, seekPosition);
                    }
                }

            else if ("com.valrotra.OmarAbdullah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
                {
                // Nothing to show for now playing text changes
                }

            else if ("com.valrotra.OmarAbdullah.broadcast.TRACK_CHANGED".equals (action))
                {
                // If the service moved to another track, show it.

                int serviceTrackIndex = intent.getIntExtra ("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", -1);

                // Moves the screen to the player's track when it differs. showTrack does nothing
                // when the playlist has no item at that index.
                if (serviceTrackIndex != Podcast30783_Episode.this.trackIndex)
                    {
                    showTrack (serviceTrackIndex);
                    }
                }

            else if ("com.valrotra.OmarAbdullah.broadcast.ERROR".equals (action))
                {
                // The error status is shown only while a player is bound.
                if (audioService != null)
                    showCacheStatus (CacheItem.CacheState.ERROR);
                }
            }
        }
    }
