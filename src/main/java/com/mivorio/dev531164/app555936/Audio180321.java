/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for per-track downloads. onCreate either builds the
 * playlist directly from resource arrays or asks the Audio180321_PlaylistManager service to load
 * or expand it, and that service answers with broadcasts. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. Playback broadcasts drive the seek bar,
 * the play/pause buttons, the title and the blinking current-time view. Context menu actions lead
 * to ringtone setting (through write-settings and storage permission steps), sharing, cache
 * actions and a two-dialog track info flow fed by background tasks. Shuffle and repeat modes are
 * kept in shared preferences, which the rest of the class reads back as the current mode.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.app.Dialog;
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

/**
 * Shows the Audio180321 track list with music controls, and offers ringtone,
 * sharing, caching and track info actions for the tracks.
 */
public class Audio180321 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean loggingEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds consults it.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Cleared to null when the cache service disconnects.
	 */
	private CacheListener pendingCacheJob;
	/**
	 * Created each time the cache service connects, and cancelled and dropped in onStop so it does
	 * not outlive the binding.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2. It is inflated in onCreateDialog and filled from the trackInfo*
	 * fields in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info scroll view. onSaveInstanceState records it while dialog 2
	 * is showing, and onPrepareDialog scrolls back to it once the description has been set.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. It is held on the activity and written to the saved
	 * state, so the dialog can be rebuilt after recreation without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is parcelled into the saved
	 * state, and onCreate treats a non-null value as a fetch in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background fetch for the track info. It is cancelled when dialog 3 is cancelled or the
	 * activity is destroyed, and set to null when a result arrives.
	 */
	Cancelable trackInfoTask;
	/**
	 * Url of the last live stream whose status page failed with code -1 or -3. isNewBadTrackInfo
	 * compares against it, so that stream is not queried again. It is saved across recreation.
	 */
	volatile String lastBadTrackInfo;
	/**
	 * True when the playlist goes through the playlist manager service (load, expand, save) rather
	 * than being built in place. onStop and onRestart only touch the manager when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the spinner later and clears the flag.
	 */
	private boolean startProgressWhenReady;
	private int lastRotation = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When set, track 0 starts once both the playlist and the service are available, and the flag
	 * is then cleared. onCreate resets it to false.
	 */
	private boolean pendingPlaylistStart;
	/**
	 * True while the track info dialog is open. Its OK button or cancel clears it, and it is saved
	 * so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Passed to StationNameResolver when share text comes out empty; -1 is the value it is given
	 * by default.
	 */
	int fallbackStringId = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance, and compared
	 * against the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Keeps onStart from issuing a second bindService while one is pending. Both flags are reset
	 * in onStop after unbinding.
	 */
	private boolean serviceStartRequested = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	/**
	 * On connection, either hands this activity's playlist to the service or adopts the service's
	 * equivalent list, so both sides then work on one Playlist instance.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and holds a reference to the service instance,
			// which is then called directly.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player is shown by blinking the current time; showCurrentTimeView stops the
			// blinking again.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// When the service has no tracks, this activity's list becomes the service's list.
			// playerType 0 and shouldResume false are set each time the activity hands a list
			// over.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				}
				else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// A start that was requested before the service was bound is carried out here,
				// once.
				if (pendingPlaylistStart) {
					playTrack(0);
					pendingPlaylistStart = false;
				}
			}
			// The indicators follow the saved preferences, not the service's own modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * On connection, queues a save of the cache index under its file name, then starts a
	 * CacheSyncTask against the now-bound service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueSave("Audio180321_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask.owner = Audio180321.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheJob = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private PlayerType playerType = PlayerType.STREAM;
	private int controlsBackgroundColor;
	private Toast statusToast = null;
	private int activeIconColor = -536870913, inactiveIconColor = -536870913;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/** Repetitive task to blink the current time view. */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int REQUEST_CODE = 50;

	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the playback service's broadcasts. It ignores everything while the
	 * service plays a different list, so the controls only reflect this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			// Only react to the service while it plays this activity's playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					// The extra must hold the exact name of a PlaybackState. Enum.valueOf throws
					// on any other value, null included.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the pause button, stops the blinking and resets the
						// position display to 0:00 before the track reports a position.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							showCurrentTimeView();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped resets the seek bar and time and shows the play button. The
						// title is blanked unless it already shows the no_track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							showCurrentTimeView();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							showCurrentTimeView();
							break;
						// Paused shows the play button and starts blinking the current time. The
						// next Preparing, Stopped or Playing state stops the blinking through
						// showCurrentTimeView.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// Rows are rebound after every state change so their play or pause markers
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as the seek bar's maximum, which
						// updateSeekBar sets from the service's duration.
						int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes no_track. While the service is stopped, any
					// other text is blanked unless the title already shows no_track.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length()==0) {
						nowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED has no effect here. ERROR replaces the title with the message
					// only when one is present.
					String error = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Lowercases the activity type to form "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Refreshes the bar and current time, and reposts itself every second only while the service
	 * is playing, so the loop ends by itself on pause or stop. updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet, so the text shows 0:00;
					// ProgressBar clamps the -1 progress to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar ties each tick to that view. Once onStop
						// nulls the field, the next tick finds seekBar null and stops reposting.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives the playlist manager's results. Loaded and expanded lists replace the current one,
	 * a missing file falls back to expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			// Taking over a loaded list: record whether the service was on this list, stamp the
			// saved modes onto the new list, reconcile it with the service, rebind the adapter and
			// save it back.
			if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, since afterwards the comparison would be
				// against the new list. It is also true when the service holds no playlist.
				boolean wasPlayingMyPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The saved modes are stamped onto the loaded list, so the user's current choice
				// wins over whatever the stored list carried.
				Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();
				Playlist newList = Audio180321_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// syncPlaylist runs before the adapter rebind, so the current index taken from
					// the service is already set when the rows are drawn.
					syncPlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylist();
					if (wasPlayingMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, because the
				// expand request already asks the manager to save, and the refresh spinner is
				// stopped.
				boolean wasPlayingMyPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();
				Playlist newList = Audio180321_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (wasPlayingMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Runs even when the manager returned no list, so the spinner never stays on after
				// an expansion finishes.
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here. A status of ERROR_EXPANDING ends the refresh
				// spinner and every other status is ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status extra names no PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The list itself goes to the manager through its static setCurrentPlaylist, and the intent
	 * carries only the file name it is written to.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.SAVE", null,
				this, Audio180321_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180321_playlist.json");
		Audio180321_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives newList to the service. When the service was already playing an equivalent list, the
	 * current index is moved to the track the service is actually on. When the service plays an
	 * unrelated list, it returns without touching the service.
	 */
	private void syncPlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.beginComparison();

				// Keep the service's current track selected when the service plays this list.
				if (!oldList.equals(playlist)) {
					// The old list's index is kept if it still points at the service's current
					// item. Otherwise the item is searched in newList, first by item and then by
					// url. For example, if the service's track sat at 4 and now sits at 6, indexOf
					// gives 6. When nothing matches, index stays -1 and the current index of
					// newList is left as it was.
					if (oldList.isSamePlaylist(newList)) {
						int index = oldList.getCurrentIndex();
						if (index == -1 || !AudioItem.sameTrack(oldList.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem playingItem = audioService.getCurrentItem();
							index = -1;
							if (playingItem != null) {
								index = newList.indexOf(playingItem);
								if (index == -1) {
									index = newList.indexOfUri(playingItem.url);
								}
							}
						}
						if (newList.isValidIndex(index)) {
							newList.setCurrentIndex(index);
						}
					}
					else {
						// The service is playing some other playlist. Ignore it.
						return;
					}
				}
				// The new list inherits the live player state, so rows render playing or paused
				// correctly.
				newList.playerState = audioService.getState();
			}
			// Also reached when the service had no list at all; the new list is simply handed
			// over.
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	/**
	 * Asks the manager to load the saved list file if it is not older than maxPlaylistAge
	 * milliseconds. onCreate passes 86,400,000 (one day), or 0 when it is restoring track info;
	 * onRestart passes DateUtils.DAY_IN_MILLIS.
	 */
	private void requestPlaylistLoad(long maxPlaylistAge) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.LOAD", null,
				this, Audio180321_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180321_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Looks the view up on first use and keeps it, and does nothing when the layout has no such
	 * view.
	 */
	private void setTotalTimeText(String txt) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(txt);
		}
	}

	private void setCurrentTimeText(String txt) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(txt);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so the RecyclerView keeps
	 * its adapter. Then restores the scroll position and carries out a pending start.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter recyclerAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180321);
				recyclerView.setAdapter(recyclerAdapter);
			}
			else {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.setPlaylist(playlist);
				}
			}
			// Reads the first visible row saved by savePlaylistState from the activity's own
			// preferences, not from the shared getPrefs file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The pending start plays track 0 only when the service is stopped, or paused on some
			// other list. Either way the request is consumed.
			if (pendingPlaylistStart && playlist != null && audioService != null) {
				boolean wasPlayingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !wasPlayingMyPlaylist)) {
					playTrack(0);
				}
				pendingPlaylistStart = false;
			}
		}
	}

	/**
	 * Wires the controls, then gets a playlist: it builds one directly from resource arrays, asks
	 * the manager to load a saved one, or waits for a load or expansion already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio180321_activity_title);

		// The controls come from a ViewStub. If inflation yields nothing, the stub is hidden so no
		// empty space remains.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// Can't inflate. Get rid of it.
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton v = (ImageButton)findViewById(R.id.prev);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = (ImageButton)findViewById(R.id.next);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = (ImageButton)findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setOnClickListener(this);
		}
		// The layout is expected to contain the recycler; later code calls
		// recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean isGettingTrackMetadata = false;
		boolean isShowingTrackInfo = false;
		// Restores the track info and refresh state written by onSaveInstanceState; the keys must
		// stay identical to the ones used there.
		if (savedInstanceState != null) {
			isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) isGettingTrackMetadata = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The manager is idle, so this activity decides how to obtain the list.
		pendingPlaylistStart = false;
		if (!Audio180321_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio180321_track_types, R.array.Audio180321_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It drops to 0 when the previous
				// instance was showing or fetching track info.
				long maxAge = 1000 * 60 * 60 * 24;
				if (isShowingTrackInfo || isGettingTrackMetadata) {
					maxAge = 0;
				}
				requestPlaylistLoad(maxAge);
			}
			else {
				// Non-expandable lists are built in place from the four track arrays with the
				// saved modes and bound at once, with no manager round trip.
				Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
				expanderBuilder.key = "Audio180321/playlist_555936_531164_180321";
				Playlist.PlaylistExpander expander = expanderBuilder.withTracks(this,
						R.array.Audio180321_track_files,
						R.array.Audio180321_track_titles,
						R.array.Audio180321_track_descriptions,
						R.array.Audio180321_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				setupPlaylistAdapter();
			}
		}
		else {
			// The manager is busy, so its broadcast will deliver the list. A fresh start only
			// recomputes the refresh flags, while a recreation keeps the restored ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio180321_track_types, R.array.Audio180321_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio180321_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void applyThemeColors(int backgroundColor, int iconColor) {
		// A background color of -1 leaves the controls' background unchanged; the icon colors are
		// applied either way.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(iconColor);
	}

	/** Colors the music controls; -1 takes the color from the toolbar theme. */
	private void applyThemeColors(int themeColor)	{
		if (themeColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
			    activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeIconColor = themeColor;
		}

		// inactive starts equal to active and is derived from it when a toolbar theme exists.
		// Shuffle and repeat start inactive until their update methods tint them.
		inactiveIconColor = activeIconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeIconColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint. Every other mode
	 * resets the drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE has no drawable change, so its icon is whatever drawable the button
				// already has.
				case SHUFFLE:
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local list is reshuffled on SHUFFLE. The service list is shuffled separately unless
	 * hasSameOrder reports it matches the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads back. commit
				// writes before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showXToast(message);
		}
	}

	/**
	 * Each mode sets both drawable and tint: OFF is the plain icon inactive, ONE_TRACK the
	 * single-track icon active, ALL_TRACKS the plain icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Two filters are applied in a row here; the later SRC_IN filter with
					// activeIconColor is the one that stays.
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the local list, the indicator and the REPEAT_MODE
	 * preference, then shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showXToast(message);
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so it returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending ringtone type and track, then asks to open the system write-settings
	 * screen. onActivityResult resumes from the stored values; declining or cancelling clears
	 * them.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package uri targets this app's entry on the settings screen, and
						// REQUEST_CODE identifies the return in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
						startActivityForResult(intent, REQUEST_CODE);
						break;
					default:
						// Cancel reaches this branch, since showConfirmDialog uses this listener
						// for both buttons.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dIntfc) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, l, cl);
	}

	/**
	 * Reports false only when the TelephonyManager says PHONE_TYPE_NONE; with no TelephonyManager
	 * at all it returns true.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	@Override
	protected String getActivityType() {
		return "Audio";	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio180321_activity_title);
	}

	/**
	 * Called after the write-settings screen returns. If the grant is now present, the stored
	 * ringtone step continues with the storage permission check; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, and each
	 * maps to a RingtoneManager type. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantedResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
			break;
		}
		// The pending request is cleared after any result, whether granted or not.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service as intents; prev and
	 * next move the service only when it plays this list and otherwise move the local selection.
	 */
	@Override
	public void onClick(View v) {
	    if (v != null) {
	    	final int id = v.getId();
	    	if (id == R.id.play) {
	    		if (audioService != null) {
	    			// Play always hands this list to the service first, then starts at its current
	    			// index, or at 0 without a list.
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 0;
	    			Intent intent = new Intent(audioService.getPlayAction(), null,
	    					this, audioService.getClass());
	    			int trackIndex = 0;
	    			if (playlist != null) trackIndex = playlist.getCurrentIndex();
	    			intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
	    			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
	    			startService(intent);
	    			getAnalyticsEvent();
	    			getString(R.string.Audio180321_activity_title);
	    			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180321");
	    		}
	    	}
	    	else if (id == R.id.pause) {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    	}
	    	else if (id == R.id.stop) {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    	}
	    	else if (id == R.id.prev) {
	    		// Without the service on this list, only the local current index moves and the
	    		// rows are redrawn; nothing starts playing.
	    		if (isPlayingCurrentPlaylist()) {
		    		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		}
	    		else if (playlist != null) {
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else {
    				Toast.makeText(Audio180321.this,
    						R.string.error_no_playlist,
    						Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else if (id == R.id.next) {
	    		if (isPlayingCurrentPlaylist()) {
		    		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		}
	    		else if (playlist != null) {
	    			playlist.advance(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else {
    				Toast.makeText(Audio180321.this,
    						R.string.error_no_playlist,
    						Toast.LENGTH_LONG).show();
	    		}

	    	}
	    	else if (id == R.id.indicator_shuffle) {
	    		// Toggles between the two shuffle modes, based on the saved mode rather than on
	    		// the list.
	    		if (getSavedShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		}
	    		else {
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	}
	    	else if (id == R.id.indicator_repeat) {
	    		// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	    		Playlist.RepeatMode repeat = getSavedRepeatMode();
	    		switch(repeat) {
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

	/**
	 * statusText is recorded even when the title view is missing, so it still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		int index = trackIndex;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Group 6 (track info) is only offered when the row has an item.
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a phone; notification and alarm entries only need
				// their flags.
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Maps types 1, 2, 3 to ringtone, notification and alarm once write-storage permission is
	 * held. Otherwise it requests the permission, with a rationale dialog first when the platform
	 * asks for one, using the type as the request code.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = itemIndex;
		boolean hasWriteExternalStorage = PackageManager.PERMISSION_GRANTED ==
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStorage) {
			switch(ringtoneType) {
				case 1:
					setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The work ran synchronously, so the pending request is cleared right away.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
		else {
			// Whether or not a rationale is shown, the permission request code is the ringtone
			// type, which onRequestPermissionsResult maps back.
			boolean showWriteExternalStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showWriteExternalStorageRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The ringtone type is the request code
								ActivityCompat.requestPermissions(Audio180321.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dIntfc) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, l, cl);
			}
			else {
				// The ringtone type is the request code
				ActivityCompat.requestPermissions(Audio180321.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
	}

	/**
	 * Item id -1 carries no track and is left to the superclass. Group ids select the action and
	 * the item id is the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int itemIndex = item.getItemId();
		// A menu entry built elsewhere without a track index arrives here as -1.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemIndex);
					}
					else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemIndex);
					}
					else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemIndex);
					}
					else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				// Shares the selected row's text, falling back to the station name. Missing lists
				// or items get an error toast and no share intent.
				if (shareMenuEnabled) {
					String shareText = "";
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							shareText = buildNowPlayingText(audioItem);
							// Reached when the item text comes out empty; the station name is then
							// built from fallbackStringId.
							if (shareText.length() == 0) {
								String stationName = StationNameResolver.resolve(this, fallbackStringId);
								shareText = getString(R.string.listening_to, stationName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

						}
		    			else {
		    				Toast.makeText(Audio180321.this,
		    						R.string.error_could_not_get_selected_item,
		    						Toast.LENGTH_LONG).show();
		    			}
					}
					else {
	    				Toast.makeText(Audio180321.this,
	    						R.string.error_no_playlist,
	    						Toast.LENGTH_LONG).show();
					}
	    			if (shareIntent != null) {
	    				startActivity(shareIntent);
	    			}
				}
				break;
			case 6:
				// Stores the item and opens progress dialog 3; onPrepareDialog then starts the
				// fetch.
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
		    			pendingTrackInfoItem = audioItem;
		    			showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					// Groups 11 and 12 both download downloadable, non-live items and differ only
					// in autoplay, true for 11. When the cache service is unbound, an intent
					// starts it through the application context instead.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getAnalyticsEvent();
						getString(R.string.Audio180321_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180321");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; otherwise the request is
				// ignored.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the track at the index and log the same play event.
				playTrack(itemIndex);
				getAnalyticsEvent();
				getString(R.string.Audio180321_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180321");
				break;
			case 15:
				playTrack(itemIndex);
				getAnalyticsEvent();
				getString(R.string.Audio180321_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180321");
				break;
			case 16:
				// Pause (16) and stop (17) are only sent for the row that is current in the list
				// the service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Group 18 restarts from the beginning. The current item seeks to 0 and resets its
				// cache progress, while other items only reset cache progress when the cache is
				// bound. Rows are redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					boolean updateRequired = false;
					if (isCurrentItem) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						updateRequired = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
						updateRequired = true;
					}
					if (updateRequired) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups report true even when a guard skipped the action, so the superclass never
		// sees them.
		return true;
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the saved shuffle and repeat modes each time the
		// menu opens.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				MenuItem item = modeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int resId;
				switch(mode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = modeMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean shouldShowAds() {
		// Decided by the shared static helper for the "none" key.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is shown as an action or removed. The refresh item is kept only when
		// needRefreshAction is set, and a spinner requested earlier starts once the item exists.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareActionVisible) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (item != null) {
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
	    }
	    else {
	        menu.removeItem(R.id.share);
	    }
	    // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act on; null
	    // makes them only record the request.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		startRefreshAnimation();
	    	}
	    }
	    else {
	    	refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }
		return super.createOptionsMenu(inflater, menu);
	}

    /**
     * One listener serves both OK and Cancel, so it must branch on which. Back or outside taps go
     * to cl instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, l)
			.setNegativeButton(android.R.string.cancel, l)
			.setOnCancelListener(cl)
			.create()
			.show();
    }

    private void expandPlaylist() {
		// Uses the application context, so the request does not hold the activity. The manager
		// expands from the four resource arrays, saves to the list file, and answers with
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio180321_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio180321/playlist_555936_531164_180321";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.className = getClass().getName();
		// The manager is seeded with a list built from the key and the saved modes before the
		// service starts.
		Audio180321_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180321_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180321_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180321_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180321_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180321_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }

	/**
	 * Shared file holding the shuffle and repeat modes. It is separate from
	 * getPreferences(MODE_PRIVATE), which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to OFF when nothing is stored; valueOf throws if a stored name matches no
			// mode. The fallbacks below apply only when prefs is null.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's list is an equivalent of this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateSeekBar() {
		// Looked up again on every call, because onStop nulls the field. The bar is only enabled
		// while the service plays this list.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when trackTitleView is not yet
					// cached, which is the case after onStop or playTrack clears it.
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this list, but the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons are set again from the service so they agree with the bar.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first visible row and the player state, which setupPlaylistAdapter reads back
		// when the list is bound again.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String shareText = "";
				// Prefers the service's now-playing text plus the item url when sharing is
				// allowed. It falls back to the list's current item, and then to the station name.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = Audio180321.this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.shouldShareUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used when the service is not prepared but the list has a current index.
					AudioItem playlistAudioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(playlistAudioItem);
				}
				// Example: with no service and no current index the text stays empty, so the
				// station name from fallbackStringId is shared.
				if (shareText.length() == 0) {
					String stationName = StationNameResolver.resolve(this, fallbackStringId);
					shareText = getString(R.string.listening_to, stationName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle cases leave handled false, so the superclass also receives the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Scrolls the list to the track the service is on, if it plays this list.
				PlaylistAdapter.scrollToCurrentTrack(Audio180321.this, isPlayingCurrentPlaylist(), audioService, layoutManager);
				handled = true;
				break;
			case R.id.refresh:
				// Records the scroll position first, then rebuilds the list through the manager
				// with the spinner running.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Audio180321_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180321");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void showCurrentTimeView() {
		// Does nothing until currentTimeView has been looked up, so the timer keeps running in
		// that case.
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing and the service is on this list; play shows otherwise.
		// Exactly one of the two is visible.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showXToast(String msg)
	{
		if (msg != null && msg.length() > 0) {
			// A single Toast is reused, so rapid toggles replace the message instead of stacking
			// toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(Audio180321.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained across a configuration change until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For manager-backed lists, the saved manager status decides the refresh: EXPANDED runs a
		// new expansion, SAVED reloads the file if it is at most a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio180321_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 meta) {
		// Called from fetch callbacks. The UI work is posted to the handler: it closes progress
		// dialog 3, fills the fields, resets the scroll and opens dialog 2.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, meta);
					trackInfoScrollY = 0;
			    	showingTrackInfo = true;
			    	showDialog(2);
			    	// The analytics label depends on whether the url is recorded as the last bad
			    	// one.
			    	if (isNewBadTrackInfo(item.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
			    	}
			    	else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
			    	}
				}
			});
	    }
	}

	/** True if the url is set and is not the one that last returned invalid status html. */
	private boolean isNewBadTrackInfo(String url) {
		return url != null && !url.equals(lastBadTrackInfo);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo* fields. Artist, album, year, stream and
		// description each show their heading, line and text only when non-empty; an empty title
		// shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// Only done while showingTrackInfo is set and the view exists, so a dialog
					// prepared late stays as it was.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if  (scrollView != null) {
							// Scrolling is posted so it runs after layout, when the restored
							// offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch. Live streams query a status page unless the url is known
			// bad; other items read tag metadata from an asset or from the url.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A known-bad live url skips the network and opens the dialog without stream
				// statistics.
				if (item.type.isLiveStream()) {
					if (isNewBadTrackInfo(item.url)) {
						pendingTrackInfoItem = item;
						RemoteTrackInfoTask2.DownloadListener2 notifyTrackInfo = new RemoteTrackInfoTask2.DownloadListener2() {
							@Override
							public void onTrackInfoLoaded(TrackMetadata2 metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String html, int code) {
								// Codes -1 and -3 mean invalid html: the url is not queried again,
								// and the dialog opens without stream statistics.
								if (code == -1 || code == -3) {
									lastBadTrackInfo = item.url;
								}
								showTrackInfo(item, TrackMetadata2.empty());
							}
						};
						RemoteTrackInfoTask2 streamInfoTask = new RemoteTrackInfoTask2(notifyTrackInfo);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.url});
			    	}
					else {
				    	showTrackInfo(item, TrackMetadata2.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					// Both asset and remote metadata fetches report through this listener.
					MetadataListener notifyInfo = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// The tags fill the artist, album and year sections and the stream
							// section stays blank. Without tags only the item's own title shows.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
		    		// Assets are read through a file descriptor, and the playlist folder is
		    		// prepended when it is set.
		    		if (item.isAsset()) {
		    	        AssetInfoTask assetInfoTask = new AssetInfoTask(notifyInfo);
		    	        trackInfoTask = assetInfoTask;
		    			try {
		    				String trackUrl = item.url;
		    				// A local playlist item may hold only the file name, not the folder
		    				String folder = playlist != null ? playlist.folder : null;
		    				String assetPath = folder != null && !"".equals(folder) ? folder+"/"+trackUrl : trackUrl;
		    				assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
		    			}
		    			catch (IOException e1) {
		    				// When the asset cannot be opened, the progress dialog is closed and
		    				// no info dialog follows.
		    				e1.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
		    		else {
		    	    	RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(notifyInfo);
		    	    	trackInfoTask = remoteInfoTask;
		    	    	remoteInfoTask.execute(new String[]{item.url});
		    		}
				}
			}
			else {
				// No pending item, so the progress dialog is closed right away.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
	    					removeDialog(3);
	    				}
	    			});
		    	}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while
		// fetching. Other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {
		case 2:
			// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach the dialog's views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	dialog = new AlertDialog.Builder(Audio180321.this).setCancelable(true).
	    			setView(trackInfoView).
	    			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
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
	        String message = getString(R.string.getting_track_info);
	        progressDialog.setMessage(message);
	        progressDialog.setIndeterminate(true);
	        // Cancelling the progress dialog stops the fetch and forgets the item, so no result
	        // can reopen a dialog.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Writes the state onCreate restores; keys on both sides must match exactly.
        if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfo);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is captured only while dialog 2 is up; otherwise the restored value is
    	// whatever the field held.
    	if (showingTrackInfo && trackInfoView != null) {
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
	protected void onStart() {
		super.onStart();
		// playerType is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding to the playback service happens only once per start cycle, and BIND_AUTO_CREATE
		// creates the service if needed.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every onStart, and onStop unbinds it each time.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered only when absent; onStop unregisters them and sets them to null
		// so the next start registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter chatFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			chatFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, chatFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter chatFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			chatFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			chatFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, chatFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter chatFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_LOADED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_SAVED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			chatFilter.addAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.ERROR");
			chatFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, chatFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Manager-backed lists are saved on stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio180321_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Resetting serviceStartRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		unbindService(cacheConnection);
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Dropping the cached views makes the next updateSeekBar look them up again, and lets it
		// reload the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is recorded so onCreateOptionsMenu can start the
		// spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void setAudioAsRingtone(int dataIndex, int ringtoneType) {
		// Needs mounted external storage, a valid index and a non-live item. Ringtones also need a
		// phone, while notification and alarm sounds do not. Each refusal shows a toast.
		String mediaState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(dataIndex)) {
					item = playlist.getItem(dataIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio180321.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The item and the list folder go to SetRingtoneService, which does the
						// work in the background.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio180321.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio180321.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while the list is empty, and it is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						// The player state and current index are also stored; only the list index
						// is read back in this activity.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCachedOnDisk(String url) {
		// True only when the cache service is bound, the url is non-empty and the file at the
		// cache path exists.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/** Brings the cache flags of the playlist items in line with the files on disk and the player state. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Explicit reference to the activity, set before execute; doInBackground reads its
		 * playlist, services and helpers off the UI thread.
		 */
		Audio180321 owner;

		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task skips the refresh, and the rows are redrawn only if some flag or
			// state changed.
			if (!this.isCancelled() && changed && owner.recyclerView != null) {
	        	RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;
	        if (owner.playlist != null && owner.cacheService != null) {
	        	// A cached flag survives only with readable storage and the file present. With storage
	        	// unreadable every cached flag is cleared, even when the file exists.
	        	boolean storageReadable = NetworkUtils.isStorageReadable();
	        	// Writable storage is what allows queued downloads to start.
	        	boolean needDownload = NetworkUtils.isStorageWritable();
	        	// With the playback service bound, each row is checked against the service's
	        	// current item. Without it, only cached flags are checked against the disk.
	        	if (owner.audioService != null) {
		        	boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
		        	// When the service plays another list, an empty item stands in for the service
		        	// item, so the per-item isSameTrack() call gets that instead of null.
		        	AudioItem serviceItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
	        		int size = owner.playlist.size();
	        		changed = false;
	        		// The loop stops as soon as the task is cancelled, for example in onStop.
	        		for (int i=0; i<size && !isCancelled(); i++) {
	        			AudioItem item = owner.playlist.getItem(i);
	        			if (item != null) {
		        			String url = item.url;
			        		boolean isSameAsServiceItem = item.isSameTrack(serviceItem);
			        		if (owner.cacheService.contains(url)) {
			        			CacheItem cacheItem = owner.cacheService.getItem(url);
			        			// A cached flag stays only when storage is readable and the file
			        			// exists. For example, with storage unmounted every cached flag is
			        			// cleared.
			        			if (cacheItem.cached && !(storageReadable && owner.isCachedOnDisk(url))) {
			        				// The flag says the file is cached while the disk says no.
			        				owner.cacheService.setCached(url, false);
				        			changed = true;
			        			}
								CacheItem.CacheState status = cacheItem.state;
								// With storage writable, queued items that are downloadable and
								// not live start downloading.
								if (needDownload && status == CacheItem.CacheState.QUEUED) {
					    			// Live or non-downloadable queued items stay queued.
					    			if (item.isDownloadable() && !item.type.isLiveStream()) {
					    				owner.cacheService.download(item.url, false, false);
					    			}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingCurrentPlaylist || !isSameAsServiceItem)) {
									// A row marked playing or streaming that is not the service's
									// current item of this list is set to STOPPED.
									owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
			        		}
			        		// The service's current item takes STREAMING, PLAYING or PAUSED from
			        		// the service. changed is set even if the state was already the same,
			        		// so the rows are redrawn.
			        		if (isPlayingCurrentPlaylist && isSameAsServiceItem) {
			    				if (owner.audioService.isPlaying()) {
			    					if (owner.audioService.isStreaming()) {
			    						owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
				        				changed = true;
			    					}
			    					else {
					    				owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
				        				changed = true;
			    					}
			    				}
			    				else if (owner.audioService.isPaused()) {
			    					owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
			        				changed = true;
			    				}
			        		}
	        			}
	        		}
	        	}
	        	else {
	        		// Without the playback service, only the cached flags are reconciled with the
	        		// disk.
	        		int size = owner.playlist.size();
	        		changed = false;
	        		for (int i=0; i<size && !isCancelled(); i++) {
	        			AudioItem item = owner.playlist.getItem(i);
	        			if (item != null) {
		        			String url = item.url;
			        		if (owner.cacheService.contains(url) && owner.cacheService.getItem(url).cached
			        				&& !(storageReadable && owner.isCachedOnDisk(url))) {
			        			owner.cacheService.setCached(url, false);
			        			changed = true;
			        		}
	        			}
	        		}
	        	}
	        }
	        else {
		        // Without a playlist or a bound cache service there is nothing to check, so it
		        // reports no change.
		        if (owner.playlist != null) {
		        	AudioCacheService service = owner.cacheService;
		        }
		        changed = false;
	        }
	        return new Boolean(changed);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, which RecyclerView uses for no position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getString(R.string.Audio180321_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180321");
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set before playback starts, so the play intent and the list
			// agree on the track.
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter; if the adapter has none at that position, nothing
		// plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar take the title from the service.
			trackTitleView = null;
			// A play request without a bound service binds with the same intent.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		String text;
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
		// followed by " url" when the item allows sharing its url. Without a title the url alone
		// is used, or an empty string.
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.shouldShareUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.url;
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		// The result is always wrapped in the listening_to format, so it includes that text even
		// when the item part is empty.
		return getString(R.string.listening_to, text);
	}

	private void setTrackInfo(AudioItem audioItem, TrackMetadata2 info)
	{
		// TrackMetadata2.empty() is compared by reference, so only that exact object takes the
		// plain path, with no statistics.
		if (info != null && info != TrackMetadata2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// The stream's current song goes two line separators below the item's title.
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			StringBuilder sb = new StringBuilder();
			// The stream section lists online status, current and unique listeners, peak, maximum
			// and bitrate, one per line.
			sb.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
			trackInfoShoutcast = sb.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Live streams have no tags, so artist, album and year are cleared and their sections are
		// hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
}
