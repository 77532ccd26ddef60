/*
 * Shows a podcast episode list and drives its playback and offline cache from that list. A
 * Playlist is either built at once from resource arrays or requested from
 * Podcast30783_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. The list is drawn by a PlaylistAdapter in a RecyclerView. onStart binds
 * AudioService and AudioCacheService and registers the broadcast receivers, and onStop undoes each
 * of those steps. Menu and button actions become intents to those services. Setting a ringtone
 * passes through a write-settings step and then a storage-permission step, and track details are
 * fetched by background tasks behind two numbered dialogs.
 */
package com.valrotra.OmarAbdullah;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Dialog ids used here are 2 for the track info dialog and 3 for the progress dialog shown while
 * details are fetched. Context-menu group ids name the action, and each menu item id carries the
 * list position it was opened on.
 */
public class Podcast30783 extends AndromoActivity
        implements View.OnClickListener,
        ItemListeners.EpisodeClickListener,
        ItemListeners.ContextMenuListener,
        PlaylistAdapter.PlaybackListener,
        PlaylistAdapter.CacheListener {

    // Helper that checks whether the parent activity is reachable
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means not yet resolved. onCreate fills in the default id, which the share actions use to
     * name the app when no track text is available.
     */
    int appNameId = -1;
    /**
     * Holds the refresh menu item only while needRefreshAction is set. When it is null,
     * showRefreshAction records the request in startProgress instead.
     */
    private MenuItem refreshItem;
    private boolean startProgress; // indicates if refresh progress should be started when action ready
    private boolean needRefreshAction; // indicates if refresh action needed
    // Play list management
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    // Audio Cache Service
    private static boolean downloadEnabled;
    private AudioCacheService audioCacheService; // Handles audio cache management
    private boolean cacheBound; // Indicates cache service bound
    private boolean cacheStarted; // Indicates cache service started
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Holds the most recently started cache reconciliation pass. Each new start replaces it, and
     * onStop cancels whichever pass is current.
     */
    private CacheRefreshTask refreshTask;
    /**
     * Set only when the connection callback arrives. It is cleared in onStop after unbinding, so
     * unbindService is never called on an unbound connection.
     */
    private boolean audioServiceBound = false;
    /**
     * Set just before bindService is called, so that a second onStart or playTrack does not bind
     * again before the connection callback arrives.
     */
    private boolean audioServiceStarting = false;
    // Ringtone and alarm support
    private int pendingRequestCode = -1;
    /**
     * The list position the pending request applies to, or -1 for none. onRequestPermissionsResult
     * reads it instead of the permission callback's own data.
     */
    private int pendingTrackIndex = -1;
    /**
     * These four flags gate context-menu groups 1 to 4. A disabled group is still consumed by
     * onContextItemSelected, but it does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    // Handle track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area. It is set to 0 for newly fetched info, saved
     * in the bundle, and re-applied by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status lines built by showTrackInfo. It is empty for tag-based info, and an empty
     * value hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be showing. Its buttons and cancel clear it, and onCreate
     * restores it together with the other trackInfo fields.
     */
    boolean showingTrackInfo;
    /**
     * isNewErrorHtml compares the stream uri against this value. A match skips the network fetch
     * and shows empty metadata instead. The value is kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    AudioItem pendingItem; // Item being edited by dialog being shown
    /**
     * The fetch that is currently running for dialog 3. Cancelling the progress dialog or
     * destroying the activity cancels it with interruption, and both result paths clear it first.
     */
    MetadataTask metadataTask;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private TextView titleView;
    private SeekBar seekBar;
    private int lastDuration = -536870913;
    private TextView currentTimeView;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * The last text given to setTrackTitle. It is kept even while the title view is missing, so
     * onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * When set, onCreateOptionsMenu shows the share item as an always-visible action with an icon;
     * otherwise the item is removed.
     */
    private boolean shareMenuVisible = false;
    // Handles blinking of the current time text
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there. Task callbacks
     * go through it before they touch dialogs or fields.
     */
    private final Handler handler = new Handler();
    // Display rotation while this activity is in foreground
    private int displayRotation = -1;
    /**
     * Each run toggles the current-time text between visible and invisible, then flips blinkOn so
     * the next run does the opposite. It does nothing while the view has not been looked up.
     */
    private RepeatingTaskRunner blinker = new RepeatingTaskRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time text. A position of -1 means
     * there is none, so the text shows "0:00". It re-posts itself one second later only while the
     * service is playing, so the loop stops on its own when playback stops.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatPosition(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };
    // Status message display
    private Toast toast = null;
    private int lastPosition = -536870913;
    /**
     * Background colour reported by the toolbar, kept only when it is not -1.
     */
    private int swatchColor;
    // Service connections
    private AudioService audioService;
    // Broadcast message receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Runs on the main thread once bindService succeeds. It reconciles the service's playlist with
     * this screen's playlist, starts a cache pass and carries out any auto-play request that was
     * waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // Both the field and a local copy are assigned in one statement. The local is what the
            // null checks below test.
            AudioService audioService = Podcast30783.this.audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist and is told to start
                // playing as soon as it is ready.
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                } else if (playlist.isSamePlaylist(tempPlaylist)) {
                    playlist = tempPlaylist;
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(tempPlaylist);
                    }
                }
                // Cache statuses such as PLAYING or STREAMING depend on the service state, so a
                // reconciliation pass runs now that the service is known.
                refreshTask = new CacheRefreshTask();
                if (refreshTask != null) {
                    refreshTask.execute();
                }
                // A track index from the launch intent wins over a plain pending auto-play, which
                // starts at track 0. Either request is cleared so it fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The "go to current track" item depends on the bound service, so the menu is prepared
            // again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    /**
     * Runs on the main thread once the cache service binds. It points the service at the shared
     * cache file, hands it to the adapter for the icons, and starts a pass that checks the cache
     * records against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The shared "audio_cache.dat" is made the current file before
            // "Podcast30783_cache.dat" is merged into it. The same pair of calls is repeated in
            // onStart when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Podcast30783_cache.dat");
            // When the service is already playing this playlist, it is told again to play when
            // ready, because the cache is now available.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayWhenReady(true);
            }
            // Set cache service to update adapter icons
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(audioCacheService);
            }
            // Update playlist status based on current file system
            refreshTask = new CacheRefreshTask();
            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Detaching the cache from the adapter stops the icons from consulting a service that
            // is gone.
            cacheBound = false;
            cacheApi = null;
            // Remove cache service from adapter
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(null);
            }
        }
    };
    /**
     * Track index taken from the "AutoPlayTrack" intent extra in onCreate. -1 means none, and it
     * is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from track 0 once both the playlist and the service are present. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable; // Indicates that the app supports playlist expansion

    /**
     * Wraps the play intent for a service start. The caller's request code keeps separate tracks
     * from matching the same PendingIntent, and flags 0 keep the extras of any intent that already
     * matches.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager's action prefix and an optional title. It also
     * holds a PendingIntent for the manager to load "Podcast30783_playlist.json". That
     * PendingIntent gets a fresh code from RequestCodes.next() so it does not collapse into an
     * earlier one.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.valrotra.OmarAbdullah.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYLIST_MANAGER_PREFIX", Podcast30783_PlaylistManager.getActionPrefix());
        // An empty title is left out, so the extra is present only with text.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.valrotra.OmarAbdullah.extra.TITLE", title);
        }
        Intent playlistManagerIntent = Podcast30783_PlaylistManager.createLoadIntent(context, "Podcast30783_playlist.json");
        intent.putExtra(
                "com.valrotra.OmarAbdullah.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        playlistManagerIntent,
                        0)
        );
        return intent;
    }

    /**
     * Builds share text from the title, then an optional parenthesised list of artist, album and
     * abbreviated publication date, then the uri, all inside the listening_to string. For example,
     * title "Ep 1", artist "Ann" and album "Show" give "Ep 1 (Ann, Show) " followed by the uri.
     * With no title only the uri is used, and a null item leaves the description empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean dateExists = date != null && date.length() > 0;
                if (artistExists || albumExists || dateExists) {
                    title += " (";
                    if (artistExists) {
                        title += artist;
                        if (albumExists) {
                            title += ", " + album;
                        }
                        if (dateExists) {
                            // DateParser turns the stored text into a Date, and DateUtils formats
                            // it with the device locale as a date with an abbreviated month.
                            Date publishedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (albumExists) {
                        title += album;
                        if (dateExists) {
                            Date publishedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (dateExists) {
                        Date publishedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // uri that follows.
                if (title.length() > 0) {
                    description = title + " ";
                } else {
                    description = title;
                }
                description += item.uri;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request first, because the permission result arrives later in
     * onRequestPermissionsResult and reads the stored track index. If storage writing is already
     * granted, the matching sound type is set at once and the pending values are cleared.
     * Otherwise a rationale dialog or a direct permission request follows.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button asks the system, using the stored request code.
                        // The negative button and any other choice drop the request, just as
                        // cancelling the dialog does.
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast30783.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // The result arrives in onRequestPermissionsResult.
            }
        } else {
            // Request codes map to sound types: 1 is the ringtone, 2 the notification sound, 3 the
            // alarm sound. Other codes fall through and only clear the pending state.
            switch (requestCode) {
                case 1: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a stored copy no older than
     * maxAge milliseconds. A value of 0 forces a fresh load, and DateUtils.DAY_IN_MILLIS is
     * 86,400,000. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.action.LOAD",
                null,
                Podcast30783.this,
                Podcast30783_PlaylistManager.class
        );
        intent.putExtra(
                "com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME",
                "Podcast30783_playlist.json"
        );
        intent.putExtra(
                "com.valrotra.OmarAbdullah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(intent);
    }

    /**
     * Shared result path for stream lookups. The task and pending item are cleared first, so a
     * later save or prepare does not start the fetch again. The dialog work is then posted to the
     * main thread, where the progress dialog is removed and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String title = "";
                    // No metadata, or the shared empty instance, means only the item's title is
                    // shown and the status section stays empty.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        title = item.title;
                    } else {
                        // A stream title is placed under the episode title after a blank line. For
                        // example, "Ep 1" and "Live" become "Ep 1", an empty line, and "Live".
                        String nl = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            title = item.title + nl + nl + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero streamStatus counts as online. Listener counts and bitrate
                        // follow, one per line.
                        String online = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = online + nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The tag tasks' counterpart of showTrackInfo: the file's tags fill the dialog, and an empty
     * title tag (or none at all) leaves the item's title.
     */
    private void showTrackTags(final AudioItem item, final MetadataTask.Info info) {
        metadataTask = null;
        pendingItem = null;
        // Posted for the same reason as in showTrackInfo: the task callback may not run on the
        // main thread, and the dialogs must be changed there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                boolean tagged = info != null;
                // Example: a tag title "Intro" replaces the item title, while a null or empty tag
                // title keeps the item title. Artist, album and year are copied as they are, so a
                // null tag value hides that section.
                trackInfoTitle = tagged && info.title != null && info.title.length() > 0 ? info.title : item.title;
                trackInfoArtist = tagged ? info.artist : "";
                trackInfoAlbum = tagged ? info.album : "";
                trackInfoYear = tagged ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE",
     * which PlaylistManagerReceiver reads back when a playlist loads. A non-empty message is shown
     * through one reused Toast, so quick presses replace the text instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.valrotra.OmarAbdullah.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored value is in place before the next
                // playlist load reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml. A null value therefore never
     * triggers a stream fetch.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Adopts the audio service's position and state into a freshly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist
        // yet, the new one is simply handed over below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the equivalence test on the service playlist below.
                Playlist.ensureLoaded();
                // If the service playlist is equivalent to this screen's current one, no index is
                // carried over and only the playback state is copied. A different playlist that is
                // not the same playlist as the new one makes the method return without touching
                // the service.
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is really playing. Otherwise the new playlist is searched for that item,
                    // first by item and then by uri. For example, a track whose position moved
                    // from 3 to 5 after a reload is found at 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service gets the new playlist in every case that reaches here. Player type 2
            // matches every other place this screen starts or updates the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Looks up the title view lazily, because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stores the request, then offers the system "modify system settings" screen for this package.
     * The screen is opened with request code 50, which onActivityResult uses to resume the
     * ringtone flow. Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valrotra.OmarAbdullah"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Plays the track at trackIndex through the service. The index is stored in the playlist first
     * so the adapter and the service agree. Nothing is sent unless the adapter has an item there
     * and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Play selected track using audio service
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30783.this, audioService.getClass());
            intent.putExtra("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved position of 0 or more is sent as SEEK_TO, so the episode resumes where
                // the cache service last recorded it. A negative value means none is stored.
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.valrotra.OmarAbdullah.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // Bind to the audio service if not yet bound
            if (!audioServiceBound) {
                // We will get a callback if audio service binds
                audioServiceStarting = true;
                // Binding with the same play intent makes the service's connection callback set
                // the fields when the service was not yet bound.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index and the item itself,
     * and shows a toast for the first one that fails. Live streams are refused for every sound
     * type, and only the ringtone type is refused on devices without a phone radio. The actual
     * work goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                boolean valid = playlist.isValidIndex(trackIndex);
                if (valid) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Do NOT try to set ringtone from live stream
                    if (item.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start service to set ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used above.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
     * empty playlist with the same id, sort and repeat settings is placed in the manager before
     * the service starts, so the expansion fills that shell. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast30783_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast30783/podcast_playlist_2";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.valrotra.OmarAbdullah.Podcast30783_Episode";
        Podcast30783_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource IDs needed due to limitation of intent extra types
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30783_track_files);
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30783_track_titles);
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30783_track_descriptions);
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30783_track_types);
        // Playlist management
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", "Podcast30783_playlist.json");
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use. Later calls give the existing adapter the new playlist,
     * and the cache service when bound. After restoring the scroll position, any waiting auto-play
     * is carried out if both the playlist and the service are present.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService
            );
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCache(audioCacheService);
                }
            }
        }
        // Restore list position
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean usesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service that is playing, or paused on this
                // same playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !usesService) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is used up even when playback was skipped, so it is never
                // replayed later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean usesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !usesService) {
                    playTrack(0);
                }
            } else {
                // With nothing waiting there is nothing to clear, so the method returns early.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode for playlists built, expanded or loaded on this screen, starting
     * from SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int last = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(last);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). It also stores
     * the playlist's player state and current index, all committed synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds this same playlist. The transport buttons and
     * the service receiver use it to decide whether to command the service or just move the local
     * cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing ringtone settings needs a separate user grant, and
     * Settings.System.canWrite reports it. Earlier versions grant it at install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true; // (pre-Marshmallow app have this permission when they are installed)
    }

    /**
     * Only a phone type of NONE counts as non-cellular. A missing TelephonyManager is treated as
     * capable.
     */
    private boolean isCellularCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The menu item id carries the list position, and the group id picks the action as built by
     * onCreateItemContextMenu. Every handled group returns true, including ones whose feature flag
     * is off. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            Intent serviceIntent = null;
            switch (item.getGroupId()) {
                case 1:
                    // The request code equals the group number, 1 to 3. With no settings write
                    // access, the settings screen comes first and onActivityResult resumes from
                    // there.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares plain text describing the pressed item. A missing playlist or item
                    // shows an error toast and sends nothing.
                    if (shareEnabled) {
                        AudioItem selectedItem = null;
                        Playlist playlist = this.playlist;
                        String toastText = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem == null) {
                                toastText = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            toastText = getString(R.string.error_no_playlist);
                        }
                        if (toastText != null && toastText.length() > 0) {
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        }
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item and opens the progress dialog. onPrepareDialog for id 3
                    // starts the fetch, so pendingItem must be set before showDialog is called.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Show dialog and request track info be obtained
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and up are handled in a nested switch.
                default:
                    switch (item.getGroupId()) {
                        case 11:
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null && selectedItem.isDownloadable()) {
                                    if (!selectedItem.isLiveStream()) {
                                        // A fresh request code keeps this PendingIntent from
                                        // matching one made for another track. It starts PLAY for
                                        // this position and is handed to the cache service with
                                        // the download.
                                        int requestCode = RequestCodes.next();
                                        String title = selectedItem.title;
                                        PendingIntent playIntent = buildPendingPlayIntent(this, playlist, position, title, requestCode);
                                        if (playIntent != null) {
                                            // A bound service downloads directly. Otherwise a
                                            // DOWNLOAD intent starts the service with the uri, an
                                            // autoplay flag and the same pending play intent.
                                            if (audioCacheService != null) {
                                                // Service bound, download immediately
                                                audioCacheService.startDownload(selectedItem.uri, false, true, playIntent);
                                            } else {
                                                // Service is not bound right now, start service that will download
                                                Intent downloadIntent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD", null, Podcast30783.this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", selectedItem.uri);
                                                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null && selectedItem.isDownloadable()) {
                                    if (!selectedItem.isLiveStream()) {
                                        // Same as group 11 but without autoplay, so the file is
                                        // only downloaded.
                                        if (audioCacheService != null) {
                                            // Service bound, download immediately
                                            audioCacheService.downloadFile(selectedItem.uri, false);
                                        } else {
                                            // Service is not bound right now, start service that will download
                                            Intent downloadIntent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD", null, Podcast30783.this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (playlist != null) {
                                // Cancelling needs the bound service. Without it the entry has no
                                // effect.
                                if (audioCacheService != null) {
                                    AudioItem selectedItem = playlist.getItem(position);
                                    if (selectedItem != null) {
                                        audioCacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                            }
                            break;
                        case 14:
                        // Stream (14) and play (15) both go through playTrack. Whether the file
                        // comes from the cache or the network is left to the services.
                        case 15:
                            playTrack(position);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause applies only when the service holds this playlist and the
                            // pressed row is its current track.
                            if (audioService != null && playlist != null) {
                                boolean usesService = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (usesService && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 2;
                                    audioService.setPlayWhenReady(true);
                                    serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast30783.this,
                                            audioService.getClass());
                                    startService(serviceIntent);
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean usesService = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (usesService && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 2;
                                    audioService.setPlayWhenReady(true);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                            break;
                        case 18:
                            // On the playing track, the service seeks to 0 and the saved progress
                            // is reset. On any other track, only the saved progress is reset,
                            // which needs the cache service. The list is redrawn only when
                            // something changed.
                            if (audioService != null && playlist != null) {
                                boolean updating = false;
                                boolean usesService = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (usesService && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 2;
                                    audioService.setPlayWhenReady(true);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                                    }
                                    updating = true;
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                                        updating = true;
                                    }
                                }
                                if (updating) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // A bound cache service deletes directly. Otherwise a DELETE intent
                            // starts the service with the uri.
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(selectedItem.uri);
                                    } else {
                                        // Service is not bound right now, start service that will delete
                                        Intent deleteIntent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.DELETE", null, Podcast30783.this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", selectedItem.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /* Indicate refresh request has started */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            startProgress = false; // remove any pending refresh action call
        } else {
            startProgress = true; // if not at action bar, call show refresh action when it becomes ready
        }
    }

    /* Indicate refresh request has completed */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgress = false; // if refresh hasn't been shown by the time it's ready, don't do it
    }

    /**
     * The playlist is passed to the manager through its static current-playlist slot, which must
     * be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.action.SAVE",
                null,
                Podcast30783.this,
                Podcast30783_PlaylistManager.class);
        intent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", "Podcast30783_playlist.json");
        Podcast30783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast30783_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30783_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launchWithAd(this, new LaunchAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        boolean isPlayingThis;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (currentItem != null && currentItem.isDownloadable() && !currentItem.isLocalFile() && !audioCacheService.hasCachedFile(currentItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // Offer downloading only when nothing download-related is going on
                        if (audioCacheService != null
                                && (state = audioCacheService.getStatus(currentItem.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            if (audioCacheService.getStatus(currentItem.uri) != CacheItem.CacheState.STREAMING) {
                                // Not streaming, offer play
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the item is actively downloading.
                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(currentItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    if (audioCacheService != null
                            && (streamState = audioCacheService.getStatus(currentItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause is offered only while the service is playing this row. Stop is offered
                    // while it is playing or paused. Rewind is offered when there is a live
                    // position above 0, or, for other rows, a saved progress above 0.
                    boolean usesService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlayingThis = usesService && playlist.isCurrentIndex(position);
                    if (isPlayingThis && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(currentItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean usesService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlayingThis = usesService && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's stored playerState rather than asking the
                    // service. Play is offered unless this row is current and Playing, and stop is
                    // offered unless the state is Stopped.
                    AudioService.PlaybackState state = playlist.playerState;
                    if (!isPlayingThis || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThis) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(currentItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache holds a file for the item.
                    if (currentItem != null && audioCacheService.hasCachedFile(currentItem.uri)) {
                        // Currently downloaded, allow delete
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Respond to a button-click.
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Clicks are routed by view id. Views with other ids are ignored.
            switch (view.getId()) {
                case R.id.play: {
                    // Hands this screen's playlist to the service and plays its current index. A
                    // missing playlist plays index 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Podcast30783.this,
                                audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast30783.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast30783.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Moves playback in the service when it is playing this playlist. Otherwise
                    // only the local cursor moves and the list is redrawn to show the new current
                    // row.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast30783.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Podcast30783.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.TrackChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    String toastText = null;
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                    // the cycle starts from OFF, and setRepeatMode still stores the choice.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastText = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastText = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastText = getString(R.string.repeat_is_off);
                            break;
                    }
                    setRepeatMode(repeatMode, toastText);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list and restores saved state, then starts or reuses the playlist. If the
        // manager is already loading or expanding, no new request is made and its broadcast is
        // awaited. An expandable playlist is loaded from its file, and a fixed one is built from
        // the resource arrays and shown at once.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up the user interface
        setToolbarTitle(R.string.Podcast30783_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Set up a layout manager to position the items
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppResources.getDefaultAppNameId(this);
        }
        boolean previouslyShowing = false;
        if (savedInstanceState != null) {
            // Restores the dialog and refresh state written by onSaveInstanceState. A saved
            // pendingItem means a track info fetch was interrupted by recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                previouslyShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check if called by notification intent
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to play as soon as the playlist and the service are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        if (Podcast30783_PlaylistManager.isLoadingOrExpanding(this)) {
            // needRefreshAction and playlistExpandable are computed here only on a fresh start,
            // since after recreation the bundle has already restored them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30783_track_types, R.array.Podcast30783_track_files);
            }
            // Check if there's a refresh pending
            if (Podcast30783_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30783_track_types, R.array.Podcast30783_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when track info is being restored, otherwise accept a playlist up to 24 hours old
                boolean restoringTrackInfo = previouslyShowing || showingTrackInfo;
                // A maxAge of 0 forces a fresh load while track info is being restored. Otherwise
                // a stored copy up to 86,400,000 ms (one day) old is accepted.
                long maxAge = restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                refreshPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast30783/podcast_playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast30783_track_files, R.array.Podcast30783_track_titles, R.array.Podcast30783_track_descriptions, R.array.Podcast30783_track_types);
                tracksBuilder.sortOrder = Playlist.SortOrder.MANUAL;
                tracksBuilder.shuffleMode = getPlayOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClass = "com.valrotra.OmarAbdullah.Podcast30783_Episode";
                playlist = tracksBuilder.build();
                setupAdapter();
            }
        }
        // Request that the system change to the proper volume controls for this activity
        // immediately upon making the activity visible.  (This will not affect the
        // playback volume unless the user requests it.)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the banner ad
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation present at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch with interruption and removes the
                // dialog, so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner ad again into the same container used in onCreate.
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuItemId = item.getItemId();
        Intent intent = null;
        switch (menuItemId) {
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track only when the service
                // holds this playlist and an index is set. Otherwise a toast says there is no
                // current track.
                if (playlist != null && audioService != null) {
                    boolean usesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackNumber = playlist.getCurrentIndex();
                    // if None then don't attempt
                    if (usesService && trackNumber != -1) {
                        intent = new Intent(this, Podcast30783_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackNumber);
                        Podcast30783_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist replaces the
                // adapter data and setupAdapter restores the position afterwards.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
            }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share: {
                String text = "";
                // While the service is active, the share text is its now-playing text (unless that
                // is the "no track" placeholder) followed by the current item's uri. Otherwise it
                // describes the playlist's current item. Empty text falls back to the app name.
                boolean playing = audioService != null && audioService.isActive();
                if (playing) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                return true;
            }
            default:
                handled = false;
                break;

        }
        if (intent != null) {
            startActivity(intent);
        }
        // Items not handled here are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the list scroll position
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Show title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String displayTitle = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        displayTitle = trackInfoTitle;
                    } else {
                        displayTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(displayTitle);
                }
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                // Show artist
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                // Show album
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                // Show year
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                // Show shoutcast info
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                // Show description
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description text has been laid
                            // out. Scrolling earlier would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is captured in a final local because the task callbacks run after this
            // method has returned.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.isLiveStream()) {
                    // Live streams are fetched unless their uri equals lastBadHtml, in which case
                    // empty metadata is shown at once without a network request. Both the result
                    // and the error path end in showTrackInfo.
                    if (isNewErrorHtml(item.uri)) {
                        // Remember item to edit is also current item being fetched
                        StreamInfoTask.Callback listener = null;
                        pendingItem = item;
                        listener = new StreamInfoTask.Callback() {
                            @Override
                            public void run(StreamMetadata metadata, String html) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                showTrackInfo(item, null);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataTask = streamInfoTask;
                        String uri = item.uri;
                        streamInfoTask.execute(uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Remember item to edit is also current item being fetched
                    pendingItem = item;
                    MetadataTask.Callback listener = new MetadataTask.Callback() {
                        @Override
                        public void run(MetadataTask.Info info) {
                            showTrackTags(item, info);
                        }
                    };
                    // Assets are opened as file descriptors from the playlist folder. For example,
                    // folder "audio" and file "ep1.mp3" give "audio/ep1.mp3", and an empty folder
                    // uses the file name alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist.folder;
                            String uri = fileName;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                            assetInfoTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        metadataTask = remoteInfoTask;
                        String uri = item.uri;
                        remoteInfoTask.execute(uri);
                    }
                }
            } else {
                // Nothing to fetch, close the progress dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean usesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackNumber = playlist.getCurrentIndex();
                    // if None then don't attempt
                    if (usesService && trackNumber != -1) {
                        visible = true;
                    }
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Result of the WRITE_EXTERNAL_STORAGE request
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are rechecked. A playlist left expanded is expanded again, and
        // a saved one is reloaded if its stored copy is more than one day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast30783_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If playlist saved, check for new items older than 24 hours
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        View view;
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service with a START intent. The cache service is both started and
        // bound, so it keeps running after onStop unbinds it. Each receiver is registered only
        // when its field is null, matching the field clearing in onStop.
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        // Initialize audio service
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            // Bind to audio service
            Intent audioIntent = new Intent("com.valrotra.OmarAbdullah.audio.action.START",
                    null,
                    Podcast30783.this,
                    AudioService.class);
            audioIntent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Start and bind to cache service
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Podcast30783_cache.dat");
            }
        }
        // Create and register cache service receiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.DELETED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.LOADED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.valrotra.OmarAbdullah.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Create and register audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valrotra.OmarAbdullah.broadcast.STATE_CHANGED");
            filter.addAction("com.valrotra.OmarAbdullah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valrotra.OmarAbdullah.broadcast.POSITION_CHANGED");
            filter.addAction("com.valrotra.OmarAbdullah.broadcast.TRACK_CHANGED");
            filter.addAction("com.valrotra.OmarAbdullah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Create and register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valrotra.OmarAbdullah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Create and register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist if it was expanded but not yet saved
        if (playlistExpandable && !Podcast30783_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (audioServiceBound) {
            // Unbind from the service
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        // The adapter loses its cache reference before the service field is cleared below.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache(null);
        }
        // Called while audioCacheService still holds the bound service, because the field is set
        // to null further down.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            // Unbind from the service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        // Unregister broadcast receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 is ignored and the last colour is kept.
        if (background != -1) {
            swatchColor = background;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone service's success and error broadcasts while the activity is
         * started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valrotra.OmarAbdullah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so "same playlist" compares against the
                // playlist this screen showed before the load.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The mode the user last chose, as setRepeatMode stored it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.valrotra.OmarAbdullah.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast30783_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            if ("com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // An expanded playlist always starts with repeat OFF, unlike a loaded one, which
                // takes the stored mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist expandedPlaylist = Podcast30783_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner whether or not the expansion produced a playlist.
                hideRefreshAction();
                return;
            }
            if (!"com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valrotra.OmarAbdullah.Podcast30783.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra is parsed with Enum.valueOf, so an unknown name would
                    // throw. Only ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.valrotra.OmarAbdullah.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.DELETED".equals(action)) {
                // Notify the user that a downloaded file was deleted
                String fromUri = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast30783.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.FILENAME");
                // Only the shared cache file and this screen's own older file count, since either
                // one changes the records for these tracks.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30783_cache.dat"))) {
                    refreshTask = new CacheRefreshTask();
                    if (refreshTask != null) {
                        refreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.AudioCache.broadcast.ERROR".equals(action)) {
                // Show the error reported by the cache service
                String errorMessage = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30783.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    final class CacheRefreshTask extends AsyncTask {
        /**
         * Runs on a background thread and reconciles each track's cache record with the file
         * system and the player, returning whether any record changed. onPostExecute redraws the
         * list only for a pass that changed something and was not cancelled. The loop checks
         * isCancelled between tracks, so onStop can end a pass early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // onStop clears the field on the main thread while this pass may still run.
            final AudioCacheService audioCacheService = Podcast30783.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean onWifi = NetworkChecker.isOnWifi();
                if (audioService != null) {
                    boolean usingAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against an empty
                    // item, so no row here is treated as current.
                    AudioItem currentItem = usingAudioService ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Update downloaded item
                            if (audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A record flagged as downloaded whose file no longer exists has
                                // its flag cleared, so the item can be downloaded again.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (audioCacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0) {
                                        String path = audioCacheService.getFilePath(cacheItem.fileKey);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        // Unmark downloaded flag in audio cache
                                        audioCacheService.setCacheFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (audioCacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0) {
                                        String path = audioCacheService.getFilePath(cacheItem.fileKey);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        // Mark the item downloaded
                                        audioCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        // Restore status so it can be downloaded again
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued downloads are started only on wifi, and only for
                                // downloadable items that are not live streams.
                                if (onWifi && status == CacheItem.CacheState.QUEUED) {
                                    // Queued item: attempt to download now
                                    if (item.isDownloadable()) {
                                        if (!item.isLiveStream()) {
                                            audioCacheService.downloadFile(item.uri, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is set to STOPPED.
                                    if (!usingAudioService || !isCurrentItem) {
                                        // Marked as playing but no longer the current item
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, depending on the source, and PAUSED while paused.
                            if (usingAudioService && isCurrentItem) {
                                // This item is the current item: set presentation-only statuses
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service isn't running, only check the downloaded files
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Update downloaded item
                            if (audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (audioCacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0) {
                                        String path = audioCacheService.getFilePath(cacheItem.fileKey);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        // Unmark downloaded flag in audio cache
                                        audioCacheService.setCacheFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (audioCacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0) {
                                        String path = audioCacheService.getFilePath(cacheItem.fileKey);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        // Mark the item downloaded
                                        audioCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        // Restore status so it can be downloaded again
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react while the audio service plays this playlist
            boolean usesAudioService = isPlayingThisPlaylist();
            if (!usesAudioService) {
                return;
            }
            if ("com.valrotra.OmarAbdullah.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valrotra.OmarAbdullah.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows as the start of the track.
                    seekPosition = intent.getIntExtra("com.valrotra.OmarAbdullah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatPosition(seekPosition));
                    }
                }
            } else if ("com.valrotra.OmarAbdullah.broadcast.ERROR".equals(action)) {
                // Show the error reported by the audio service as status text
                String errorMessage = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text goes through setTrackTitle, so it is kept in statusText and
                    // survives recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
