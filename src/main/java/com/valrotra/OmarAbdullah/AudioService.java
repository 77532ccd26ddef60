/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time, driven by PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents and by calls from bound screens. A PLAY either resumes the paused
 * track or goes through startTrack, which picks an asset, a resource, a downloaded copy or the
 * remote uri as the source and prepares it asynchronously; onPrepared then starts or pauses it by
 * playWhenReady. setState copies each state into the playlist, the track's audio_cache.dat entry,
 * a STATE_CHANGED broadcast and the foreground notification.
 */
package com.valrotra.OmarAbdullah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer, as a started service for the actions and a bound one
 * for the screens, which read its state directly. Every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is the starting state; Preparing lasts from startTrack until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.valrotra.OmarAbdullah.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final int NOTIFICATION_ID = 1;
    /**
     * buildNotification creates this channel on API 26 and later each time it builds a
     * notification; creating a channel that exists only updates its name.
     */
    private static final String CHANNEL_ID = "playback";

    /** Only while created: the playlist managers reach the service through it. */
    private static volatile AudioService instance;

    /** Who handed over the playlist, as sent in PLAYER_TYPE (2 is the podcast). */
    public int playerType;
    /** Index, in the playlist, of the track being played. */
    public int trackIndex = -1;
    /** Where the track being prepared starts, in ms; a PLAY without SEEK_TO starts there. */
    public int startPosition;

    /**
     * Runs on the main thread, so the playlist managers' worker threads reach the service's fields
     * through posts here; it also drives the position updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared by release; only while it holds is the player asked for its
     * position or duration, or seeked.
     */
    private boolean prepared;
    private boolean playWhenReady;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The current track plays from its downloaded copy. */
    private boolean fromCache;
    /** A PLAY that waits for its playlist to be reloaded by a playlist manager. */
    private Intent pendingPlay;

    /**
     * Broadcasts the position once a second while playing; setState posts it on entering Playing,
     * and it stops rescheduling itself as soon as the state is anything else, or when release
     * removes it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            if (state == PlaybackState.Playing) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called by a playlist manager's worker thread after a fresh load. A PLAY waiting for this
     * playlist plays now.
     */
    static void notifyPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, because onDestroy may clear instance on the main thread while
        // this runs on a worker thread.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent play = service.pendingPlay;
                    // Only the PLAY waiting for this playlist's id goes on; a load of another
                    // playlist leaves pendingPlay waiting.
                    if (play != null && AudioItem.equal(playlist.id, play.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        service.setPlaylist(playlist);
                        service.play(play);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager after an expansion, with the expanded playlist. A stopped
     * service that holds the same playlist takes it, so the next PLAY has the added tracks.
     */
    static void notifyPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playing or paused service keeps the playlist object it is playing from.
                    if (service.state == PlaybackState.Stopped && playlist != null && playlist.isSamePlaylist(service.playlist)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy, so the static notify methods find no service once it is
        // gone.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, which the screens use to call it
        // directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system may pass when restarting a service, is read as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without PLAYER_TYPE the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            PendingIntent reload = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: holding playlist "a", a PLAY for "b" with a reload intent is parked while
            // "b" is reloaded; a PLAY for "a", or one with no reload intent, plays at once from
            // the playlist held.
            if (reload != null && (playlist == null || !AudioItem.equal(playlist.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
                // Started from a notification or a finished download with no screen around:
                // the playlist comes back through notifyPlaylistLoaded.
                pendingPlay = intent;
                try {
                    reload.send();
                } catch (PendingIntent.CanceledException e) {
                    // A reload that can no longer be sent drops the PLAY.
                    pendingPlay = null;
                }
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // changeTrack acts only when advance or moveToPrevious returns true; with no playlist,
            // nothing happens.
            changeTrack(playlist != null && playlist.advance(Playlist.TrackChangeReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            changeTrack(playlist != null && playlist.moveToPrevious());
        }
        // A service the system kills is not recreated; playback begins again only with a new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed and all queued position updates and posted notify runnables are
        // dropped, so none of them runs against a destroyed service.
        release();
        handler.removeCallbacksAndMessages(null);
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Screens hand their playlist over before a PLAY, whose TRACK_INDEX indexes into it. The
     * track being played goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state, so its rows show playing or paused without
            // waiting for a change.
            playlist.playerState = state;
        }
    }

    /** Whether a track that has been prepared starts; PLAY sets it, PAUSE and STOP clear it. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Preparing or playing; a paused service counts as idle. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** The track comes over the network, not from the device. */
    public boolean isStreaming() {
        // A remote or stream track counts as streaming unless startTrack found its downloaded
        // copy; asset, file and resource tracks never do.
        return currentItem != null && !fromCache && (currentItem.isDownloadable() || currentItem.isLiveStream());
    }

    public boolean isPlayingFromCache() {
        // So this is also true for an asset, file or resource track, not only for a downloaded
        // copy.
        return currentItem != null && !isStreaming();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms; -1 until a track is prepared. */
    public int getCurrentPosition() {
        // Example: between startTrack and onPrepared, prepared is false and this returns -1
        // without asking the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        // An untitled track is shown by its uri.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek completes asynchronously, and onSeekComplete then broadcasts the new position.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // A PAUSE during preparation clears playWhenReady, so the track waits Paused at its start
        // position, and the next PLAY for it resumes this player.
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides for the COMPLETED reason whether there is a next track; true plays
        // it from 0, false stops the service.
        if (playlist != null && playlist.advance(Playlist.TrackChangeReason.COMPLETED)) {
            startTrack(0);
        } else {
            stop();
        }
    }

    /** A seek is reported once it is done; the position read before it is the old one. */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition();
    }

    // The screens' Stopped handling blanks the title, so the error message goes out after it.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A PLAY for the paused track resumes it; any other plays the indexed track from SEEK_TO.
     */
    private void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Missing extras fall back: TRACK_INDEX to the playlist's current index, SEEK_TO to the
        // start position of the last track prepared.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, startPosition);
        playWhenReady = true;
        // Example: paused on track 3, a PLAY for index 3 resumes the same player, seeking first if
        // SEEK_TO is above 0, while a PLAY for index 4 goes to startTrack. isSameTrack matches uri
        // and title and takes a null item, so an index the playlist has no item for never resumes.
        if (prepared && state == PlaybackState.Paused && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack(seekTo);
        }
    }

    private void pause() {
        playWhenReady = false;
        // Only a playing track is paused here; while Preparing, clearing playWhenReady is enough,
        // since onPrepared then settles on Paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        playWhenReady = false;
        release();
        // Stopped is broadcast once, so a STOP on a stopped service sends nothing but still ends
        // it.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
        // stopSelf ends the started service; while screens are bound, it lives on until they
        // unbind.
        stopSelf();
    }

    /** A stopped service only moves the selection; otherwise the new track is prepared. */
    private void changeTrack(boolean moved) {
        if (moved) {
            // When stopped, NEXT and PREVIOUS only broadcast the new index so screens can move
            // their selection; nothing is prepared.
            if (state == PlaybackState.Stopped) {
                trackIndex = playlist.getCurrentIndex();
                broadcastTrackChanged();
            } else {
                startTrack(0);
            }
        }
    }

    private void startTrack(int position) {
        release();
        if (state != PlaybackState.Stopped) {
            // The track being replaced has its cache entry set STOPPED; when the service was
            // already Stopped, setState did that before.
            setCacheState(currentItem, CacheItem.CacheState.STOPPED);
        }
        currentItem = playlist.getCurrentItem();
        trackIndex = playlist.getCurrentIndex();
        startPosition = position;
        // Reset before the new source is chosen, so isStreaming does not describe the previous
        // track.
        fromCache = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource no longer needs the descriptor once it returns, so it is closed
                // here.
                fd.close();
            } else if (currentItem.isResource()) {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            } else {
                // A copy downloaded to the screens' shared cache plays from the device.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String path = cache != null && cache.hasCachedFile(currentItem.uri) ? cache.getFilePath(currentItem.uri) : null;
                // An entry whose file is gone from external storage falls back to the remote uri.
                fromCache = path != null && new File(path).exists();
                player.setDataSource(fromCache ? path : currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened stops the service and reports the error, and no track
            // change goes out.
            e.printStackTrace();
            stop();
            broadcastError();
            return;
        }
        // Track and state go out before NOW_PLAYING_TEXT, which getNowPlayingText can build from
        // the new item only because the state is no longer Stopped.
        broadcastTrackChanged();
        setState(PlaybackState.Preparing);
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void release() {
        // Position updates stop and prepared clears before the player is freed, so nothing queries
        // a released player.
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The screens read the played item's state from the shared cache when they hear of it.
        if (newState == PlaybackState.Playing) {
            // The entry is keyed by the track's uri, and isStreaming decides between STREAMING and
            // PLAYING.
            setCacheState(currentItem, isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else if (newState == PlaybackState.Paused) {
            setCacheState(currentItem, CacheItem.CacheState.PAUSED);
        } else if (newState == PlaybackState.Stopped) {
            setCacheState(currentItem, CacheItem.CacheState.STOPPED);
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        send(intent);
        // Removed before it is posted, so repeated Playing states do not run two update loops.
        if (newState == PlaybackState.Playing) {
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
        // A stopped service leaves the foreground in stop instead.
        if (newState != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private static void setCacheState(AudioItem item, CacheItem.CacheState status) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && item != null) {
            cache.setStatus(item.uri, status);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // A paused notification can be swiped away; a preparing or playing one cannot.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(state != PlaybackState.Paused);
        // The screens read fromNotification when the notification opens them.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, each build updates the extras of the
            // same pending intent instead of adding another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastPosition() {
        // Nothing is sent before preparation, when the player has no position to give.
        if (prepared && currentItem != null) {
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
            intent.putExtra(PREFIX + "extra.FILE", currentItem.uri);
            send(intent);
        }
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        send(intent);
    }

    private void broadcastError() {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track));
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries CATEGORY_DEFAULT, so it matches receivers whose filters list
        // that category.
        broadcastManager.sendBroadcast(intent);
    }
}
