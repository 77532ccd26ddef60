/*
 * Drives a screen that lists audio tracks in a RecyclerView and mirrors a bound AudioService in a
 * control bar with a seek bar and play, pause, skip, shuffle and repeat buttons. It also offers
 * per-track context actions: track info, sharing, setting a ringtone and cache downloads. The
 * activity keeps its own Playlist and hands it to the service whenever a track starts, and
 * isServicePlaylist decides whether service broadcasts and seek bar updates apply to the list on
 * screen. Track lists come either straight from resource arrays or, when expandable, from
 * Audio277077_PlaylistManager through load and expand intents whose results return as local
 * broadcasts. Services are bound and receivers registered in onStart and released in onStop, so
 * every path that uses a service must cope with audioService or audioCacheService being null.
 * Shuffle and repeat choices are kept in shared preferences and reapplied to each playlist that
 * arrives.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio277077 extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextMenuListener,
		AudioListRow.ClickListener,
		AudioListRow.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Shared helper that answers isParentReachable; it is static, so one instance serves every
	 * instance of this activity.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Last dark muted swatch colour from onToolbarSwatchReady, painted as the control bar
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Text last put in the track title view. It is saved under "StatusText" and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy; onServiceDisconnected
	 * changes only serviceBound and leaves this reference in place.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the moment cacheConnection connects until onStop unbinds; it stops onStart from
	 * binding a second time.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so no cache reconciliation outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog; it is saved across recreation and reapplied once
	 * the description has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo, InfoCallback or
	 * InfoFailedCallback before showDialog(2) and saved in onSaveInstanceState so a recreated
	 * activity can show the same dialog. A null or empty artist, album, year, stream or
	 * description hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched while dialog 3 is up. onPrepareDialog(3) reads it, every
	 * completion path clears it, and it is saved as a Parcelable so a restored activity can start
	 * the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info lookup; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * The html string from the last stream lookup that finished, or that failed as malformed or
	 * unreachable; hasNewHtml skips a new query when a stream's uri equals it. Because it is
	 * volatile, a write on one thread is seen by later reads on any other.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to build the list. It decides how the
	 * list is loaded in onCreate, whether it is saved in onStop and whether it is reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both a playlist and the service exist; whichever of
	 * onServiceConnected or refreshTrackList sees both first consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, non-null only while the options menu contains it; showRefreshAction swaps
	 * a progress view into it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu starts
	 * the spinner once the item has been created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be open; the dialog's OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track list shown on screen. It may be the same object the service plays (see
	 * onServiceConnected) or a separate list, which is why isSamePlaylist checks appear
	 * throughout.
	 */
	private Playlist playlist;
	private MetadataLoader metadataLoader;

	/**
	 * Views looked up lazily. seekBar and trackTitleView are nulled in onStop and some play paths,
	 * so the next use finds the current views.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Only one of the two is visible at a time; updatePlayPauseButtons switches them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * String resource id of the app name used in fallback share text; it is -1 until onCreate
	 * fills in the default.
	 */
	int appNameId = -1;

	/**
	 * Ringtone action waiting on a permission: the menu group code (1 ringtone, 2 notification, 3
	 * alarm) and the track index, both -1 when nothing is pending. They carry the request through
	 * the system write settings screen or the permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast so that a new message replaces the one already on screen.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control bar. The active tint marks enabled states and the inactive tint marks
	 * shuffle and repeat when off; applyThemeColor replaces both initial values.
	 */
	private int themeColorActive = 0xdfffffff;
	private int themeColorInactive = 0xdfffffff;

	/**
	 * serviceBinding blocks a second bindService while one is still pending; onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate the ringtone, notification, alarm and share entries of the track context menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the time blink while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the main thread's queue; the info callbacks use it
	 * to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1 when none was given. It is played
	 * and reset once a playlist and the service both exist.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Synchronize the blinking with the state
			if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					// The start offset is reset and play-when-ready cleared, so handing over the
					// list does not begin playback.
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Adopting the service's instance means index changes made by either side
						// are seen by both.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// An explicit launch track wins over the generic request for track 0. Both flags
				// are cleared so refreshTrackList does not play the track a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Make sure the shuffle and repeat icons are set correctly
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared "audio_cache.dat" file, then folds this
			// screen's own "Audio277077_cache.dat" into it; the merge is requested on every
			// connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio277077_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			metadataLoader = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible, so the time flashes at
	 * the runner's period while paused. stopBlinking halts it and forces the view visible.
	 */
	private RepeatingTaskRunner blinker = new RepeatingTaskRunner(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Update timer on seekbar
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once per second only while the service reports playing. Each run reposts itself
			// 1000 ms later, so a pause or stop ends the loop after the next tick. A position of
			// -1 is passed to setProgress unchanged and shown as "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatPosition(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from the title, then whichever of artist, album and year exist in brackets
	 * joined by commas, then the uri when the item has one, all wrapped in the listening_to
	 * string. Example: title "Song", artist "Band", no album, year "1999" and uri "song.mp3" give
	 * "Song (Band, 1999) song.mp3". With no title only the uri is used, and a null item gives
	 * listening_to with an empty argument.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				if (item.hasUri()) {
					listeningText = ((itemTitle.length() > 0) ? itemTitle + " " : itemTitle) + item.uri;
				} else {
					listeningText = itemTitle;
				}
			} else {
				String itemUri = item.uri;
				if ((itemUri != null) && (itemUri.length() > 0)) {
					listeningText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	private static String getAnalyticsEventName() {
		// Callers discard the result.
		return "audio_event";
	}

	/**
	 * Storage must be mounted before a ringtone can be set, and startSetRingtoneService checks
	 * this first.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The stored preference wins. getStoredRepeatMode falls back to OFF when nothing is saved, so
	 * the playlist, service and OFF fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getEffectiveRepeatMode, for shuffle: stored preference, else playlist, else
	 * service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other type throws
	 * IllegalArgumentException, and the callers in this class pass only the three handled types.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Reads the saved name under "REPEAT_MODE" in the shared audio preferences, defaulting to OFF.
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Same as getStoredRepeatMode, reading "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277077_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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

	/**
	 * Works out the active tint: -1 asks for the contrast colour of the toolbar theme colour, and
	 * any other value is used as given. If the theme attribute does not resolve, the previous
	 * active tint is kept. The inactive tint blends the toolbar colour with the active one. Play,
	 * pause, skip, title and time views take the active tint, and shuffle and repeat take the
	 * inactive one until updateShuffleIcon or updateRepeatIcon sets their state.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeAttr = DisplayUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				int color = DisplayUtils.getThemeColor(this, themeAttr);
				color = DisplayUtils.getContrastColor(color);
				themeColorActive = color;
			}
		} else {
			themeColorActive = themeColor;
		}

		themeColorInactive = themeColorActive;
		int themeAttr = DisplayUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			int color = DisplayUtils.getThemeColor(this, themeAttr);
			themeColorInactive = DisplayUtils.blendColor(color, themeColorActive);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColorActive, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColorActive, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColorActive);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColorActive);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColorActive, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColorActive, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColorActive);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the largest
	 * accepted age in milliseconds. PlaylistManagerReceiver handles the outcome as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent loadIntent = new Intent("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.LOAD", null, this, Audio277077_PlaylistManager.class);
		loadIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", "Audio277077_playlist.json");
		loadIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Settings.System.canWrite exists only from API 23; on older releases there is no runtime
	 * check and true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Request 50 is the return from the system write settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a ringtone request is saved,
	 * the storage permission step continues with it; otherwise the saved request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the on-screen playlist to the service and starts it at the playlist's current
	 * index, or at 0 when there is no playlist. Pressing play after the service has played another
	 * list therefore switches it to this one. Prev and next go to the service only when it plays
	 * this playlist; otherwise they move the local cursor and redraw the list without starting
	 * playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					startIntent.putExtra("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", currentIndex);
					startIntent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.TrackChangeReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle switches from SEQUENTIAL to SHUFFLE; any other mode is treated as on and
				// switches back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio277077_activity_title);

		// The control bar comes from a ViewStub. An inflated id of NO_ID keeps the id from the
		// inflated layout instead of replacing it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				// Failed to inflate it
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppResources.getDefaultAppNameId(this);
		}

		// Restore the previous instance data
		boolean trackInfoStateRestored = false;
		// Restores the track info dialog state and the flags saved in onSaveInstanceState. A saved
		// pending item also counts as dialog state, which selects a maximum age of 0 for the
		// playlist load below.
		if (savedInstanceState != null) {
			trackInfoStateRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoStateRestored;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoStateRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if the activity was launched with a track selected
		Intent launchIntent = getIntent();
		// -1 means no track was chosen at launch.
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// There are three paths. When the manager is idle, an expandable list is loaded from its
		// saved file, with a maximum age of 0 instead of 24 hours when track info state exists,
		// and a plain list is built from the resource arrays at once. When the manager is busy, a
		// fresh start only recomputes the flags, and the spinner is shown if an expansion is
		// running.
		if (!Audio277077_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277077_track_types, R.array.Audio277077_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 24 * 60 * 60 * 1000L; // 24 hours
				if (showingTrackInfo || trackInfoStateRestored) {
					maxAge = 0L;
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// For tracks that need no expansion, the list is built synchronously and shown at
				// once, taking the effective shuffle and repeat modes so it matches the stored
				// preferences.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Audio277077/playlist_0";
				Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this, R.array.Audio277077_track_files,
						R.array.Audio277077_track_titles, R.array.Audio277077_track_descriptions, R.array.Audio277077_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getEffectiveShuffleMode();
				resourceExpander.repeatMode = getEffectiveRepeatMode();
				resourceExpander.detailActivityClass = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio277077_track_types, R.array.Audio277077_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio277077_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the theme-derived contrast tint until a toolbar swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is the indeterminate
	 * progress shown while info loads; onPrepareDialog fills 2 and starts the lookup for 3 each
	 * time they are shown. Cancelling dialog 3 cancels a running lookup and removes the dialog, so
	 * the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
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

	/**
	 * Share gets a fixed toolbar icon. The refresh item is kept only when needRefreshAction is
	 * set, and if a refresh started before the menu existed, startProgressWhenReady shows its
	 * spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any info lookup and forgets its item before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false, so the superclass also receives them, and repeat items
	 * act only when a playlist exists. Share text prefers the service's now playing text plus the
	 * current uri when the service is prepared, then the on-screen current item, then the app
	 * name. Refresh stores the list position before asking the manager to rebuild the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String listeningText = "";
				String text;

				if ((audioService != null) && audioService.isPrepared()) {
					text = audioService.getNowPlayingText();
					// The no_track placeholder is skipped, leaving only the uri when there is one.
					if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
						listeningText = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUri()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						listeningText = buildListeningText(playlist.getCurrentItem());
					}
				}

				// Reached when the service gave no text and no current index exists on screen.
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.refresh:
				// Save the current list position before refreshing
				saveListPosition();

				// Expand current playlist
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each entry carries the track index as its item id and the action as its group id (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected decodes both. The
	 * info entry is offered only when the item exists, and the ringtone entry only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Pausing stores the first fully visible row so refreshTrackList can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section (artist, album, year, stream, description) shows its heading, rule
				// and text only when its value is non-empty; otherwise all three are GONE so no
				// empty header remains. A missing title shows track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling at once would be limited by the old content
							// height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// For live streams a query starts unless the stream's uri equals lastBadHtml, in
				// which case the dialog opens with empty metadata. Assets are read through a file
				// descriptor, and any other item goes to RemoteInfoTask with its uri. Each path
				// ends in a callback that removes dialog 3.
				AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.isLiveStream()) {
						boolean queryNeeded = hasNewHtml(item.uri);
						if (queryNeeded) {
							pendingTrackItem = item;
							StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
							metadataTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						InfoCallback infoCallback = new InfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
							metadataTask = assetInfoTask;
							try {
								String filename = item.uri;
								// Asset paths are relative to the playlist folder: folder "music"
								// and uri "a.mp3" open "music/a.mp3". A null or empty folder
								// leaves the uri as it is.
								String folder = playlist.folder;
								if ((folder != null) && (!"".equals(folder))) {
									filename = folder + "/" + filename;
								}
								assetInfoTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								// Getting track info failed
								if (handler != null) {
									handler.post(new InfoFailedCallback(this, item));
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
							metadataTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
					}
				} else {
					// Posted, so the progress dialog is removed after this preparation has
					// finished.
					if (handler != null) {
						handler.post(new ShowNoItemRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the submenu entry that matches the effective mode each time the menu opens.
	 * SEQUENTIAL maps to shuffle_mode_off and anything else to shuffle_mode_on; ONE_TRACK and
	 * ALL_TRACKS map to their items and everything else to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the context menu groups passed on by
	 * requestStoragePermissionAndSet. On a grant, the track saved in pendingTrackIndex is set as
	 * that type. The pending fields are cleared afterwards on every path, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the background, an expandable list follows the manager's saved status:
	 * EXPANDED starts a new expansion and SAVED reloads with a 24 hour limit, while other statuses
	 * leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio277077_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L; // 24 hours
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The pending item is written only when present, and
	 * the scroll offset only while the track info dialog is showing; otherwise onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.valrotra.OmarAbdullah.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which holds the downloads and the saved play positions
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start, then unregistered and nulled in
		// onStop; the null checks prevent a double registration.
		if (audioServiceReceiver == null) {
			// Register to be notified when the audio service has changed its status
			IntentFilter audioServiceFilter = new IntentFilter("com.valrotra.OmarAbdullah.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.valrotra.OmarAbdullah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.valrotra.OmarAbdullah.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.valrotra.OmarAbdullah.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.valrotra.OmarAbdullah.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.valrotra.OmarAbdullah.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Synchronize the views with the audio service
		refreshPlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The sync
	 * task is then cancelled, both services unbound and all three receivers unregistered, matching
	 * onStart. Cached views are dropped and the refresh spinner hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && (!Audio277077_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int foregroundColor) {
		// -1 means no swatch colour. The controls keep their background, but the tints are still
		// reapplied with foregroundColor.
		if (darkMutedColor != -1) {
			toolbarColor = darkMutedColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id is the track index and the group id is the action, and an id of -1 goes straight
	 * to the superclass. Ringtone groups go through the write settings step first when needed,
	 * then through storage permission. Groups 12, 16, 17 and 19 may build an intent that is
	 * started after the switch, and download and remove fall back to an intent for
	 * AudioCacheService when that service is not bound. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Opening dialog 3 triggers onPrepareDialog, which reads pendingTrackItem and starts the
		// lookup.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		boolean logEvent = false;
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);

							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLiveStream()) {
						// The request codes come from RequestCodes.next(), so each pending
						// intent gets its own code. This stops a later download from replacing an
						// earlier play intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.valrotra.OmarAbdullah.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYLIST_MANAGER_PREFIX", Audio277077_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.valrotra.OmarAbdullah.extra.TITLE", title);
						}

						// The play intent carries a second PendingIntent that reloads the saved
						// playlist file, with its own request code from RequestCodes.next.
						Intent playlistUpdateIntent = Audio277077_PlaylistManager.createLoadIntent(this, "Audio277077_playlist.json");
						playIntent.putExtra("com.valrotra.OmarAbdullah.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistUpdateIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service starts the download directly; otherwise an
							// intent with the same uri and play intent is sent to it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.valrotra.OmarAbdullah.extra.AUTOPLAY", false);
						} else {
							audioCacheService.downloadFile(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);
				logEvent = true;
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service plays. The service is first told not to start when ready.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
			case 18:
				// Restart
				if ((audioService != null) && (playlist != null)) {
					boolean restarted = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(index), 0);
						}
						restarted = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(index), 0);
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Remove download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.valrotra.OmarAbdullah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valrotra.OmarAbdullah.extra.FROM_URI", audioItem.uri);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (intent != null) {
			startService(intent);
		}
		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Saves the request so onActivityResult can resume it when the system screen returns with
	 * request code 50; declining or cancelling the dialog clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write settings page for this app.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					default:
						// Remove the saved request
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
	 * The group code doubles as the permission request code, which onRequestPermissionsResult
	 * maps back: 1, 2, 3 become 1, 2, 4. The fields are only cleared here when permission is
	 * already held.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Without storage permission, a rationale dialog comes first when the system suggests one
		// and asks on OK; otherwise the request is made at once. The answer arrives in
		// onRequestPermissionsResult under requestCode.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show the dialog for setting file write permission
								ActivityCompat.requestPermissions(Audio277077.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								// Remove the saved request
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
				// Show the dialog for setting file write permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With permission held, group codes 1, 2 and 3 map directly to the ringtone,
			// notification and alarm types.
			switch (requestCode) {
				case 1:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A null TelephonyManager counts as telephony present; otherwise any phone type other than
	 * PHONE_TYPE_NONE does. The ringtone entries and the ringtone check depend on this.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			hasTelephony = true;
		} else {
			int phoneType = tm.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = true;
			}
		}
		return hasTelephony;
	}

	/**
	 * Null or empty text is ignored. The single Toast is created lazily and reused, so each call
	 * swaps its text and shows it again.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the on-screen playlist and shuffles it when shuffle is turned on. The
	 * service's playlist gets the mode too, but it is shuffled only when there is no on-screen
	 * playlist or its tracks differ, so an identical list is not shuffled a second time. The
	 * choice is committed to preferences so that new playlists start with it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !audioServicePlaylist.hasSameTracks(playlist) : true)) {
				// The audio service's playlist differs from the one shown, so shuffle it too
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Store the shuffle mode so it will be the default going forward
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before
				// getEffectiveShuffleMode next reads it.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; SEQUENTIAL and any other value
	 * set the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(themeColorActive, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
	 * drawable and are told apart only by the active or inactive tint; in ALL_TRACKS the second
	 * setColorFilter call replaces the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColorActive, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(DisplayUtils.getColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColorActive, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service is told the mode whether or not it plays this list, and the
	 * on-screen playlist gets the same mode. The choice is then committed under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Store the repeat mode so it will be the default going forward
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Pause shows only while the service plays this screen's playlist. If the service plays
	 * another list, play stays visible, so a tap switches the service to this one.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean started = playing && isServicePlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (started) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (started) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the key is non-empty and a file exists at the
	 * path it reports for that key.
	 */
	private boolean isCachedFileAvailable(String fileKey) {
		return (audioCacheService != null) && (fileKey != null) && (fileKey.length() > 0)
				&& new File(audioCacheService.getFilePath(fileKey)).exists();
	}

	/**
	 * True for any non-null uri that does not equal lastBadHtml.
	 */
	private boolean hasNewHtml(String uri) {
		return (uri != null) && (!uri.equals(lastBadHtml));
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * already has a list that is not equivalent to the on-screen one, the method goes on only when
	 * that list is the same playlist as the new one, and otherwise returns without handing over.
	 * The service's index is reused when it still points at its current item; otherwise the new
	 * list is searched by item, then by uri. Example: index -1 and current uri "b.mp3" at position
	 * 5 in the new list set the new list's index to 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureLoaded();
				// At both call sites playlist already refers to newPlaylist, so this compares the
				// service's list with the new one.
				if (!audioServicePlaylist.isEquivalentTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentPlayIndex = audioServicePlaylist.getCurrentIndex();
					if ((currentPlayIndex == -1) || !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentPlayIndex), audioService.getCurrentItem())) {
						// Try to find the current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentPlayIndex = newPlaylist.indexOf(currentItem);
							if (currentPlayIndex == -1) {
								currentPlayIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentPlayIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentPlayIndex)) {
						newPlaylist.setCurrentIndex(currentPlayIndex);
					}
				}
				// The new list takes over the service's playback state whichever branch ran above.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Clears the pending fields at once, then on the main thread removes the progress dialog and
	 * opens the info dialog. With metadata, the title becomes the item title and the stream title
	 * separated by a blank line, and the stream section lists status, listeners, peak, maximum and
	 * bitrate on separate lines. With null or empty metadata only the item title is used. Artist,
	 * album and year are always blanked.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String description = "";
					// Compared by reference with StreamMetadata.empty(), the value onPrepareDialog
					// passes when it skips the query.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						String title = metadata.getStreamTitle();
						if (title.length() > 0) {
							title = item.title + lineSeparator + lineSeparator + title;
						} else {
							title = item.title;
						}
						trackInfoTitle = title;

						description = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = description;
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
	 * Publishes the current playlist through the manager's static slot before starting the SAVE
	 * action that writes "Audio277077_playlist.json".
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.SAVE", null, this, Audio277077_PlaylistManager.class);
		saveIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", "Audio277077_playlist.json");
		Audio277077_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Preferences file shared by name for the shuffle and repeat modes. The list position uses
	 * getPreferences instead, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.valrotra.OmarAbdullah.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and for ringtones a phone. Each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int index, int settingType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(settingType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (settingType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_TYPE", settingType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(settingType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION, returned when no row is fully visible, is stored as 0. The playlist's player
	 * state and current index are written in the same commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Publishes a named playlist with no tracks added here, carrying the effective modes, through
	 * the manager's static slot, then sends EXPAND with the resource ids of the track arrays.
	 * SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The spinner stays until
	 * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277077_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = "Audio277077/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.detailActivityClass = getClass().getName();
		Audio277077_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277077_track_files);
		expandIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277077_track_titles);
		expandIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277077_track_descriptions);
		expandIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277077_track_types);
		expandIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.FILENAME", "Audio277077_playlist.json");
		expandIntent.putExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Shows a progress view in the refresh item. Before the menu exists it sets
	 * startProgressWhenReady instead, so onCreateOptionsMenu applies the spinner later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when both objects exist and the service's playlist is the same playlist as the
	 * on-screen one; broadcasts, the seek bar and the play buttons all depend on it.
	 */
	private boolean isServicePlaylist() {
		boolean result = false;
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
			result = true;
		}
		return result;
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, then
	 * restores the saved scroll row. Pending auto-play fires only when the service is active, or
	 * paused on a different playlist. Whenever a service exists the request is consumed either
	 * way, so it can fire at most once from here.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277077);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isActive()) || ((audioService.isPaused()) && (!playlistsSame))) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isActive()) || ((audioService.isPaused()) && (!playlistsSame))) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stops the blink and forces the time visible, since the runner may stop during its hidden
	 * phase.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For this screen's playlist, it enables the seek bar, sets its maximum to the duration, fills
	 * in the current and total times, and starts the progress loop while playing. It overwrites
	 * the title only when none is set or the title shows no_track. Otherwise it resets every
	 * control to zero and no_track and redraws the list. A new seek listener is set on each call,
	 * and it seeks only for user drags on this screen's playlist.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// onStop and playTrackAt null trackTitleView, which lets the title be replaced
					// after those events.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormat.formatPosition(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.formatPosition(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Updating progress bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if ((fromTouch) && (audioService != null)) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.formatPosition(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves the on-screen cursor to index. Then, when the adapter has an item there and the
	 * service exists, it hands the list to the service and sends the play action for that index.
	 * If the connection is down, the play intent also serves as the bind intent; otherwise the
	 * controls refresh at once. Without a service only the cursor moves.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.valrotra.OmarAbdullah.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Forces the next refresh to overwrite the title with the new track's text.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; the time texts are written through here so a
	 * missing view is skipped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText records the last text set even when the view is not found, so it can still be
	 * saved and compared.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registered in onStart for the ringtone set and error actions; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valrotra.OmarAbdullah.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valrotra.OmarAbdullah.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
	 * reapply the effective modes, sync it to the service and redraw; LOADED also saves it back to
	 * the file and restarts the blink when paused. NOT_LOADED starts an expansion. EXPANDED and
	 * ERROR_EXPANDING hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured against the old playlist before it is replaced: true when the service
				// exists and either has no playlist or plays the same one. Only then is the new
				// list handed over again below.
				boolean sameAsAudioService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					sameAsAudioService = false;
				}

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio277077_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Now refresh the list and save the combined playlist
					refreshTrackList();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					savePlaylistToFile();

					if (sameAsAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsAudioService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					sameAsAudioService = false;
				}

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio277077_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					if (sameAsAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.valrotra.OmarAbdullah.Audio277077.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.valrotra.OmarAbdullah.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Enum.valueOf throws if the status name is unknown.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this screen's playlist. State changes set
	 * the buttons, the blink and the title: Preparing resets the time, Playing does a full
	 * refresh, Paused starts the blink, and Stopped resets the bar and blanks a real title. Every
	 * state change redraws the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlaylist()) {
				// Ignore updates that aren't for the current playlist
				return;
			}

			if ("com.valrotra.OmarAbdullah.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.STATE");
				// Enum.valueOf throws on a null or unknown state string.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valrotra.OmarAbdullah.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position falls back to 0 when the extra is absent.
					int position = intent.getIntExtra("com.valrotra.OmarAbdullah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatPosition(position));
				}
			} else if ("com.valrotra.OmarAbdullah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, a real title already shown is
				// blanked instead of replaced.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("com.valrotra.OmarAbdullah.broadcast.TRACK_CHANGED".equals(action)) {
				// Not currently being used
			} else if ("com.valrotra.OmarAbdullah.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.valrotra.OmarAbdullah.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache flags with files and playback on a background thread. A downloaded item
	 * keeps its flag only on Wi-Fi with its file present, and a DOWNLOADED status gains the flag
	 * under the same test or drops to NONE. With a service, QUEUED items download on mobile data,
	 * PLAYING or STREAMING marks on other items become STOPPED, and the current item is marked
	 * STREAMING, PLAYING or PAUSED. The loops stop early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio277077 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean statusChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean hasWifi = NetworkChecker.isOnWifi();
				boolean hasData = NetworkChecker.isMobile();

				if (activity.audioService != null) {
					boolean playlistsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentItem;
					if (playlistsSame) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, the marking below also requires
						// playlistsSame, so no row is marked as playing.
						currentItem = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean itemCurrent = item.matches(currentItem);
							if (activity.audioCacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									if (!(hasWifi && activity.isCachedFileAvailable(cacheItem.fileKey))) {
										// Remove the cache flag
										activity.audioCacheService.setCacheFlag(itemUri, false);
										statusChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (hasWifi && activity.isCachedFileAvailable(cacheItem.fileKey)) {
										// Set the cache flag
										activity.audioCacheService.setCacheFlag(itemUri, true);
									} else {
										// Show as not downloaded
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									statusChanged = true;
								}

								CacheItem.CacheState state = cacheItem.status;
								if (hasData && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.isLiveStream())) {
										activity.audioCacheService.downloadFile(item.uri, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistsSame) || (!itemCurrent))) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									statusChanged = true;
								}
							}

							if (playlistsSame && itemCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									statusChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									statusChanged = true;
								}
							}
						}
					}
				} else {
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									if (!(hasWifi && activity.isCachedFileAvailable(cacheItem.fileKey))) {
										// Remove the cache flag
										activity.audioCacheService.setCacheFlag(itemUri, false);
										statusChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (hasWifi && activity.isCachedFileAvailable(cacheItem.fileKey)) {
										// Set the cache flag
										activity.audioCacheService.setCacheFlag(itemUri, true);
									} else {
										// Show as not downloaded
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									statusChanged = true;
								}
							}
						}
					}
				}
			}
			return statusChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground decides the redraw, and a cancelled task skips it.
			Boolean statusChanged = (Boolean) result;
			if ((!isCancelled()) && statusChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives file or remote metadata and moves to the main thread to close the progress dialog,
	 * clear the pending lookup and open the info dialog. An empty tag title falls back to the item
	 * title, and a null result blanks artist, album and year. The description always comes from
	 * the playlist item.
	 */
	static class InfoCallback implements MetadataTask.Callback {

		private final Audio277077 context;
		private final AudioItem item;

		public InfoCallback(Audio277077 context, AudioItem item) {
			this.context = context;
			this.item = item;
		}

		@Override
		public void run(final MetadataTask.Info info) {
			// Show the info on the UI thread
			if (context.handler != null) {
				context.handler.post(new Runnable() {
					@Override
					public void run() {
						context.removeDialog(3);
						context.metadataTask = null;
						context.pendingTrackItem = null;
						if (info != null) {
							context.trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
							context.trackInfoArtist = info.artist;
							context.trackInfoAlbum = info.album;
							context.trackInfoYear = info.year;
						} else {
							context.trackInfoTitle = item.title;
							context.trackInfoArtist = "";
							context.trackInfoAlbum = "";
							context.trackInfoYear = "";
						}
						context.trackInfoShoutcast = "";
						context.trackInfoDescription = item.description;
						context.trackInfoScrollY = 0;

						context.showingTrackInfo = true;
						context.showDialog(2);
					}
				});
			}
		}
	}

	/**
	 * Opens the info dialog with only the item's title and description; onPrepareDialog posts it
	 * when opening the asset fails.
	 */
	static class InfoFailedCallback implements Runnable {
		private final Audio277077 context;
		private final AudioItem pendingTrackItem;

		public InfoFailedCallback(Audio277077 context, AudioItem pendingTrackItem) {
			this.context = context;
			this.pendingTrackItem = pendingTrackItem;
		}

		@Override
		public void run() {
			context.removeDialog(3);
			context.metadataTask = null;
			context.pendingTrackItem = null;
			context.trackInfoTitle = pendingTrackItem.title;
			context.trackInfoAlbum = "";
			context.trackInfoArtist = "";
			context.trackInfoYear = "";
			context.trackInfoShoutcast = "";
			context.trackInfoDescription = pendingTrackItem.description;
			context.trackInfoScrollY = 0;
			context.showingTrackInfo = true;
			context.showDialog(2);
		}
	}

	/**
	 * run records the returned html in lastBadHtml and shows the dialog through showTrackInfo,
	 * which posts to the main thread itself. onError records the html only for malformed or
	 * unreachable errors, clears the pending lookup at once, and posts the dialog removal and a
	 * toast.
	 */
	static class StreamInfoCallback implements StreamInfoTask.Callback {

		private final Audio277077 context;
		private final AudioItem item;

		public StreamInfoCallback(Audio277077 context, AudioItem item) {
			this.context = context;
			this.item = item;
		}

		@Override
		public void run(final StreamMetadata metadata, final String html) {
			// Remember the page so it isn't queried again
			context.lastBadHtml = html;

			context.showTrackInfo(item, metadata);
		}

		@Override
		public void onError(String html, int errorCode) {
			if (errorCode == StreamInfoTask.ERROR_MALFORMED || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
				context.lastBadHtml = html;
			}
			context.metadataTask = null;
			context.pendingTrackItem = null;
			if (context.handler != null) {
				context.handler.post(new Runnable() {
					@Override
					public void run() {
						context.removeDialog(3);
						Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Posted when dialog 3 opens without a pending item; it closes the dialog and reports that the
	 * item could not be read.
	 */
	static class ShowNoItemRunnable implements Runnable {
		private final Audio277077 activity;

		public ShowNoItemRunnable(Audio277077 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
}
