/*
 * Android activity that shows a fixed list of audio tracks in a RecyclerView and controls playback
 * through a bound AudioService, while AudioCacheService keeps records of downloaded copies.
 * onStart binds both services and registers receivers for player, playlist-manager and ringtone
 * broadcasts, and onStop undoes all of it in the same order. The playlist is either built directly
 * from four resource arrays or loaded and expanded by Audio180324_PlaylistManager, whose
 * broadcasts replace this.playlist and pass it to the service through syncServicePlaylist. Player
 * broadcasts drive the seek bar, the time labels, the play/pause buttons and a blinking time label
 * while paused. Context and options menus add a track info dialog, sharing, repeat and shuffle
 * modes stored in SharedPreferences, cache actions, and setting a track as ringtone, notification
 * or alarm sound after permission checks.
 */
package com.mivorio.dev531164.app555936;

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
 * Implements the row click and row context menu callbacks of PlaylistAdapter, and is also the
 * click listener for the transport and mode buttons wired in onCreate, so onClick tells them apart
 * by view id.
 */
public class Audio180324 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates. Each action is ignored unless the service
	 * currently holds a list that isSamePlaylist this activity's list, so broadcasts about another
	 * screen's playlist leave these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					// The state arrives as the name of an AudioService.PlaybackState constant;
					// Enum.valueOf throws IllegalArgumentException for a name that matches no
					// constant and NullPointerException if the extra is missing.
					String tempState = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(tempState)) {
					// A new track is starting: the title comes from the service, pause is shown,
					// blinking stops and the position is reset to 0:00 because the new duration is
					// not yet known.
					case Preparing:
						if (Audio180324.this.audioService != null) {
							setTrackTitleText(Audio180324.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (Audio180324.this.seekBar != null) {
							Audio180324.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// After a stop the title is cleared unless the label currently shows the
					// no_track string, so that placeholder stays visible after a stop.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (Audio180324.this.statusText != null && !Audio180324.this.statusText.equals(Audio180324.this.getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// updateSeekBar reads duration and position again and, while the service
					// reports playing, posts progressUpdater so the bar advances once a second.
					case Playing:
						isSeekBarUpdateEnabled();
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Shows play instead of pause and starts the blinker, which makes the current
					// time label flash until the next Playing or Stopped state.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Rows are rebound after every state change so the adapter can redraw the
					// current row with the new playback state.
					RecyclerView.Adapter adapter = Audio180324.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio180324.this.seekBar != null) {
						// The position goes both to the seek bar and through formatTime to the
						// label; a missing extra counts as 0 and shows 0:00.
						int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						Audio180324.this.seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						isProgressDebugEnabled();
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text shows no_track. A non-empty text is blanked while
					// the service is Stopped and the label shows something other than no_track,
					// which matches the clearing done in the Stopped case.
					isNowPlayingTextEnabled();
					String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (Audio180324.this.audioService != null && Audio180324.this.audioService.getState() == AudioService.PlaybackState.Stopped
								&& Audio180324.this.statusText != null
								&& !Audio180324.this.statusText.equals(Audio180324.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = Audio180324.this.getString(R.string.no_track);
					}
					setTrackTitleText(text);
				} else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					String errorString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (errorString != null) {
						setTrackTitleText(errorString);
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache records in line with the playlist and the player: cached
	 * flags whose file is gone are cleared, QUEUED items are downloaded, and PLAYING, STREAMING
	 * and PAUSED states are moved onto the current track. The activity field must be set before
	 * execute, as cacheConnection does. It returns a Boolean telling whether any record changed,
	 * so onPostExecute redraws rows only when needed.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio180324 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Needs both a playlist and a bound cache service; if either is missing nothing is
			// touched and false is returned.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// Storage readability decides whether a cached file can still count as cached;
				// writability decides whether queued downloads may start in this pass.
				boolean canReadCache = NetworkUtils.isStorageReadable();
				boolean canDownload = NetworkUtils.isStorageWritable();
				if (this.activity.audioService != null) {
					boolean thisPlaylistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another list is playing, currentItem is AudioItem.empty(); every later
					// playback-state change also requires thisPlaylistPlaying, so in that case no
					// row gets a playing state.
					AudioItem currentItem = thisPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// isCancelled is checked before each row so the cancel(true) issued in onStop
					// ends the pass early, returning whatever changed holds by then.
					for (int track = 0; track < count && !isCancelled(); track++) {
						AudioItem item = this.activity.playlist.getItem(track);
						if (item != null) {
							String fromUri = item.url;
							boolean itemIsCurrent = item.isSameTrack(currentItem);
							if (this.activity.cacheService.contains(fromUri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
								// A cached entry whose file can no longer be read is marked as not cached
								if (cacheItem.cached && !(canReadCache && this.activity.cachedFileExists(fromUri))) {
									this.activity.cacheService.setCached(fromUri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only when storage is writable;
								// non-downloadable items and live streams stay QUEUED.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.cacheService.download(item.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!thisPlaylistPlaying || !itemIsCurrent)) {
									this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Runs for the current track whether or not the cache contained its
							// URI. A playing service maps to STREAMING or PLAYING depending on
							// isStreaming, a paused one to PAUSED, and any other state leaves the
							// record as it is.
							if (thisPlaylistPlaying && itemIsCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only stale cached flags are cleared; playback states
					// in the records are left alone because there is nothing to compare them with.
					int count = this.activity.playlist.size();
					changed = false;
					for (int track = 0; track < count && !isCancelled(); track++) {
						AudioItem item = this.activity.playlist.getItem(track);
						if (item != null) {
							String fromUri = item.url;
							if (this.activity.cacheService.contains(fromUri) && this.activity.cacheService.getItem(fromUri).cached
									&& !(canReadCache && this.activity.cachedFileExists(fromUri))) {
								this.activity.cacheService.setCached(fromUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles Audio180324_PlaylistManager broadcasts. LOADED and EXPANDED both adopt the manager's
	 * current playlist with the stored repeat and shuffle modes; NOT_LOADED starts an expansion,
	 * whose outcome arrives later as EXPANDED or ERROR; SAVED changes nothing here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistWasPlaying is true when the service is bound and holds either no
				// playlist or one that isSamePlaylist the current list. It has to be computed here,
				// before this.playlist is replaced below, or it would compare the service against
				// the newly loaded list.
				boolean playlistWasPlaying = Audio180324.this.audioService == null || (Audio180324.this.audioService.getPlaylist() != null && !Audio180324.this.audioService.getPlaylist().isSamePlaylist(Audio180324.this.playlist)) ? false : true;
				// Modes are taken from preferences rather than from the loaded list, so the user's
				// current choice overrides whatever the saved list carried.
				Playlist.RepeatMode repeatMode = Audio180324.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio180324.this.getShuffleMode();
				Playlist loadedList = Audio180324_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Audio180324.this.playlist = loadedList;
					Audio180324.this.playlist.repeatMode = repeatMode;
					Audio180324.this.playlist.shuffleMode = shuffleMode;
					// Syncing first copies the service's current index and player state onto the
					// new list, so the adapter refresh that follows draws the right current row.
					Audio180324.this.syncServicePlaylist(Audio180324.this.playlist);
					Audio180324.this.refreshTrackList();
					Audio180324.this.updateModeIndicators();
					// Only the LOADED path saves the list again from here; the EXPANDED path does
					// not, since expandPlaylist asked the manager to save after expanding.
					Audio180324.this.savePlaylist();
					// When the service held no list or one matching the previous this.playlist, it
					// now receives the new instance, even in the case where syncServicePlaylist
					// returned early without handing it over.
					if (playlistWasPlaying) {
						Audio180324.this.audioService.setPlaylist(Audio180324.this.playlist);
						Audio180324.this.audioService.playerType = 0;
					}
					isSeekBarUpdateEnabled();
					Audio180324.this.updateSeekBar();
					isProgressDebugEnabled();
					// Restores the blinking time label when the newly adopted list is the one
					// paused in the service.
					if (Audio180324.this.audioService != null && Audio180324.this.isPlaylistPlaying()
							&& Audio180324.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio180324.this.startBlinking();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was loaded, so the list is rebuilt from the resource arrays
				// through the manager, which shows the refresh spinner until EXPANDED or ERROR
				// arrives.
				Audio180324.this.expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same capture as in the LOADED branch, and for the same reason it is taken before
				// this.playlist is replaced.
				boolean playlistWasPlaying = Audio180324.this.audioService == null || (Audio180324.this.audioService.getPlaylist() != null && !Audio180324.this.audioService.getPlaylist().isSamePlaylist(Audio180324.this.playlist)) ? false : true;
				Playlist.RepeatMode repeatMode = Audio180324.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio180324.this.getShuffleMode();
				Playlist loadedList = Audio180324_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Audio180324.this.playlist = loadedList;
					Audio180324.this.playlist.repeatMode = repeatMode;
					Audio180324.this.playlist.shuffleMode = shuffleMode;
					Audio180324.this.syncServicePlaylist(Audio180324.this.playlist);
					Audio180324.this.refreshTrackList();
					Audio180324.this.updateModeIndicators();
					if (playlistWasPlaying) {
						Audio180324.this.audioService.setPlaylist(Audio180324.this.playlist);
						Audio180324.this.audioService.playerType = 0;
					}
					isCacheEnabled();
				}
				// The refresh spinner shown by expandPlaylist is cleared whether or not a list
				// came back.
				Audio180324.this.hideRefreshAction();
			} else if (!"com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses only ERROR_EXPANDING clears the refresh spinner; valueOf
				// throws for a status name that is not a PlaylistStatus constant.
				String statusStr = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					switch (PlaylistStatus.valueOf(statusStr)) {
					case ERROR_EXPANDING:
						Audio180324.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService;
	 * onReceive reads the action but updates no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static boolean firstRun = true;
	/**
	 * Static, so one instance is shared by every Audio180324; shouldShowAds asks it whether ads
	 * are enabled.
	 */
	private static MivorioActivity.AdHelper adPolicy = new MivorioActivity.AdHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitleText. It is saved in onSaveInstanceState, restored in
	 * onCreate, and compared with the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous, so
	 * most methods check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set in cacheConnection; while it is null the cache actions in onContextItemSelected send
	 * intents to AudioCacheService instead of calling it.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Current reconciliation pass; onStop cancels it and drops the reference.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved across recreation and applied again after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of dialog 2; a null or empty value hides that section's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 shows; it is saved as a parcelable so a
	 * recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared when results arrive.
	 */
	Cancelable trackInfoTask;
	/**
	 * URL of the last live stream whose info page failed with error code -1 or -3; isNewBadHtml
	 * compares against it so that URL is not fetched again. Saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that needs the playlist manager; it decides
	 * between loading and direct building in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshTrackList or the service connection starts row 0 once both a list and the
	 * service exist; onCreate clears it.
	 */
	private boolean resumePending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Toolbar refresh item, kept only when needRefreshAction is true; refreshPending remembers a
	 * spinner request made before the menu existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; cleared by its OK button or by cancelling, and saved so a
	 * recreated activity can reopen the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener cacheStore;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index given to StationNameResolver for share text when no track label is available; starts
	 * at -1.
	 */
	int selectedIndex;
	/**
	 * Ringtone request waiting on a permission: the code is 1 for ringtone, 2 for notification, 3
	 * for alarm, and pendingItemId holds the row index. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingItemId;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType;
	private Toast toast;
	/**
	 * textColor tints active controls and indicatorColor the inactive mode indicators; both start
	 * at the same constant and are replaced in applyColorTheme.
	 */
	private int textColor;
	private int indicatorColor;
	/**
	 * serviceStarting blocks a second bindService while one is already in flight; onStop resets
	 * both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceStarting;
	/**
	 * Decide which context menu entries appear; only sharing starts enabled.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	/**
	 * Visibility the blinker will apply to the current time label on its next run.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, so it runs on the main thread; fetch callbacks post dialog
	 * changes through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private RepeatingTask blinker;
	/**
	 * Seek bar refresh that posts itself again each second while playing; built in the
	 * constructor.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets field defaults and builds both service connections and both runnables before any
	 * lifecycle callback can use them.
	 */
	public Audio180324() {
		this.selectedIndex = -1;
		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.textColor = -536870913;
		this.indicatorColor = -536870913;
		this.serviceBound = false;
		this.serviceStarting = false;
		this.ringtoneEnabled = false;
		this.notificationEnabled = false;
		this.alarmEnabled = false;
		this.shareEnabled = true;
		this.showShareAction = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.rotation = -1;
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder carries a reference to the service, which is read once here and kept
				// in audioService until onDestroy.
				Audio180324.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				Audio180324.this.serviceBound = true;
				Audio180324.this.updateSeekBar();
				isProgressDebugEnabled();
				// Reconnecting to a service that is already paused restores the blinking time
				// label.
				if (Audio180324.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Audio180324.this.startBlinking();
				}
				// If the service already holds a non-empty list that isSamePlaylist ours, its instance
				// replaces ours and the adapter is pointed at it, so both sides share one object.
				// A different non-empty service list is left playing and ours is kept. A missing
				// or empty service list is replaced by ours.
				if (Audio180324.this.playlist != null && Audio180324.this.audioService != null) {
					Playlist newList = Audio180324.this.audioService.getPlaylist();
					if (newList != null && newList.size() != 0) {
						if (Audio180324.this.playlist.isSamePlaylist(newList)) {
							Audio180324.this.playlist = newList;
							Audio180324.this.audioService.playerType = 0;
							// isCacheEnabled returns false, so the service is told not to resume.
							Audio180324.this.audioService.setShouldResume(isCacheEnabled());
							isCacheEnabled();
							PlaylistAdapter adapter = (PlaylistAdapter) Audio180324.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newList);
							}
						}
					} else {
						Audio180324.this.audioService.setPlaylist(Audio180324.this.playlist);
						Audio180324.this.audioService.playerType = 0;
						Audio180324.this.audioService.setShouldResume(isCacheEnabled());
					}
					isCacheEnabled();
					// A resume requested before binding finished now starts the first row.
					if (Audio180324.this.resumePending) {
						Audio180324.this.playTrackAt(0);
						Audio180324.this.resumePending = false;
					}
				}
				Audio180324.this.updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the bound flag drops; audioService keeps its last value, and onStart binds
				// again because serviceBound is false.
				Audio180324.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// Binder for AudioCacheService, read the same way as for the player.
				Audio180324.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				Audio180324.this.cacheBound = true;
				// Gives the cache service the file name under which this activity's cache records
				// are stored.
				Audio180324.this.cacheService.queueSave("Audio180324_cache.dat");
				// Reconcile the rows with the cache and the player now that both can be read
				Audio180324.this.cacheUpdateTask = new CacheUpdateTask();
				Audio180324.this.cacheUpdateTask.activity = Audio180324.this;
				Audio180324.this.cacheUpdateTask.execute();
				isCacheEnabled();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Drops the bound flag and the cache listener; cacheService keeps its last value.
				Audio180324.this.cacheBound = false;
				Audio180324.this.cacheStore = null;
				isCacheEnabled();
			}
		};
		// Blinks the current time while playback is paused
		this.blinker = new RepeatingTask(new Runnable() {
			@Override
			public final void run() {
				// Each run shows the label if blinkVisible was true and hides it otherwise, then
				// flips the flag, so successive runs alternate between visible and invisible.
				// Nothing happens until currentTimeView has been looked up.
				boolean nextVisible = false;
				if (Audio180324.this.currentTimeView != null) {
					if (Audio180324.this.blinkVisible) {
						Audio180324.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio180324.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					if (!Audio180324.this.blinkVisible) {
						nextVisible = true;
					}
					Audio180324.this.blinkVisible = nextVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Copies the service position into the seek bar and the label. It posts itself
				// again only while the service reports playing, so a pause or stop ends the loop
				// without any explicit cancel.
				if (Audio180324.this.audioService != null) {
					if (Audio180324.this.seekBar != null) {
						int position = Audio180324.this.audioService.getPosition();
						// getPosition returns -1 when the position is unknown; the bar then
						// receives -1 and the label shows 0:00.
						if (position != -1) {
							Audio180324.this.seekBar.setProgress(position);
							Audio180324.this.setCurrentTimeText(formatTime(position));
						} else {
							Audio180324.this.seekBar.setProgress(position);
							Audio180324.this.setCurrentTimeText("0:00");
						}
						if (Audio180324.this.audioService.isPlaying()) {
							Audio180324.this.seekBar.postDelayed(Audio180324.this.progressUpdater, 1000L);
						}
					} else {
						isProgressDebugEnabled();
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for an item. With a title it appends the non-empty artist, album and
	 * year in brackets, for example title Song, artist A and year Y give "Song (A, Y)", then the
	 * URL after a space if shouldShareUrl. Without a title the URL alone, or an empty string, is
	 * used. The result is always formatted through the listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String labelText;
		if (audioItem != null) {
			labelText = audioItem.title;
			if (labelText != null && labelText.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the fields present are joined, so title Song with just album B gives "Song
				// (B)" with no stray commas.
				if (hasArtist || hasAlbum || hasYear) {
					String str = labelText + " (";
					if (hasArtist) {
						str = str + artist;
						if (hasAlbum) {
							str = str + ", " + album;
						}
						if (hasYear) {
							str = str + ", " + year;
						}
					} else if (hasAlbum) {
						str = str + album;
						if (hasYear) {
							str = str + ", " + year;
						}
					} else if (hasYear) {
						str = str + year;
					}
					labelText = str + ")";
				}
				if (audioItem.shouldShareUrl()) {
					if (labelText.length() > 0) {
						labelText = labelText + " ";
					}
					labelText = labelText + audioItem.url;
				}
			} else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					labelText = audioItem.url;
				} else {
					labelText = "";
				}
			}
		} else {
			labelText = "";
		}
		return getString(R.string.listening_to, labelText);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, sending validPlaylistMillis
	 * as the maximum accepted age; the outcome reaches PlaylistManagerReceiver as LOADED or
	 * NOT_LOADED.
	 */
	private void loadPlaylist(long validPlaylistMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.LOAD", null, this, Audio180324_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180324_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", validPlaylistMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields for a live stream. With metadata, the stream's song title goes
	 * under the item title after a blank line, and the stream section lists online status, current
	 * and unique listeners, peak, maximum and bitrate, one per line. Without metadata only the
	 * title and description remain. Artist, album and year are cleared in every case.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
		// The comparison with TrackMetadata2.empty() is by reference, so only that exact object
		// counts as empty.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = audioItem.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from the fetch callbacks. Posting through handler runs the dialog change on the main
	 * thread; dialog 3 is removed before dialog 2 opens so the progress dialog does not stay
	 * behind it.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		// Clearing the task and pending item first stops onSaveInstanceState from saving a fetch
		// that has already finished.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio180324.this.removeDialog(3);
					Audio180324.this.fillTrackInfo(audioItem, metadata);
					Audio180324.this.trackInfoScrollY = 0;
					Audio180324.this.showingTrackInfo = true;
					Audio180324.this.showDialog(2);
					// isNewBadHtml is true unless this URL is lastBadHtml, so after an error code
					// -1 or -3 for the URL the second analytics label is logged.
					if (Audio180324.this.isNewBadHtml(audioItem.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Shuffle keeps the current drawable and tints it with textColor; sequential and any other
	 * mode reset the drawable and dim it with indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service list, persists it under
	 * PLAYLIST_MODE for getShuffleMode, updates the indicator and shows message if it is not
	 * empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			// Only switching to SHUFFLE reorders; switching to SEQUENTIAL just changes the field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when its order differs from the local list, so
			// when both names refer to one instance it is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
	 * tinted with textColor; OFF and any other mode are dimmed with indicatorColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// This SRC_IN filter with textColor replaces the one set just above, so ALL_TRACKS
				// ends up tinted like ONE_TRACK.
				repeatIndicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local list separately, since they may be different
	 * objects, then persists it under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener that tells them apart by its which argument; back press or
	 * touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when playing is true and the service holds this playlist; in every other
	 * case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playlistWasPlaying = playing && isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playlistWasPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playlistWasPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or for a null or empty URI; otherwise checks that a file
	 * exists at the path the cache service gives for the URI.
	 */
	private boolean cachedFileExists(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
	}

	/**
	 * A null URL is never new. With lastBadHtml null, URL X gives true; once an error code sets
	 * lastBadHtml to X, the same URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Records the request first. Without storage write permission it either explains first, with
	 * OK leading to the system request, or asks directly; the answer then arrives in
	 * onRequestPermissionsResult under the same code. With the permission it calls setAsSound at
	 * once, mapping codes 1, 2 and 3 to ringtone, notification and alarm.
	 */
	private void requestRingtonePermission(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any button other than OK drops the pending request, as does cancelling
						// below.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio180324.this.pendingRequestCode = -1;
							Audio180324.this.pendingItemId = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code so onRequestPermissionsResult can map the
							// answer back to a sound type.
							ActivityCompat.requestPermissions(Audio180324.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio180324.this.pendingRequestCode);
							break;
						default:
							Audio180324.this.pendingRequestCode = -1;
							Audio180324.this.pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio180324.this.pendingRequestCode = -1;
						Audio180324.this.pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after a direct call because nothing is waiting for a result.
			this.pendingRequestCode = -1;
			this.pendingItemId = -1;
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service holds a list that
	 * is neither identical to this.playlist nor isSamePlaylist newPlaylist, the method returns without
	 * touching the service. When the service list is identical to this.playlist, no index is
	 * recomputed. Otherwise the current index is kept if it still points at the service's current
	 * item, or else it is looked up in newPlaylist by item and then by URI. An index that is still
	 * invalid, such as -1, is not applied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginComparison();
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The stored index is kept only while it still points at the service's current
					// item; -1 or a mismatch triggers a search in newPlaylist. For example, if the
					// service plays item X at index 4 and X sits at index 6 in newPlaylist,
					// indexOf gives 6, and indexOfUri is tried only when indexOf returns -1.
					if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever a service list exists, including when the
				// lists were equal and no index was computed.
				newPlaylist.playerState = this.audioService.getState();
			}
			// With no service list, the new list is handed over as it is, without an index or
			// state copied onto it.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one already shown; empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Delegates to TimeFormatter, the same formatter updateSeekBar calls directly.
	 */
	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Asks the user to grant the system-settings permission; OK opens the system screen for this
	 * package with request code 50, and onActivityResult continues with requestRingtonePermission
	 * if it was granted.
	 */
	private void requestSettingsPermission(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio180324.this.pendingRequestCode = -1;
					Audio180324.this.pendingItemId = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
					Audio180324.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio180324.this.pendingRequestCode = -1;
					Audio180324.this.pendingItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio180324.this.pendingRequestCode = -1;
				Audio180324.this.pendingItemId = -1;
			}
		});
	}

	/**
	 * Looks the label up on first use and keeps it; does nothing when the layout has no such view.
	 */
	private void setTotalTimeText(String label) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(label);
		}
	}

	/**
	 * titleColor -1 means the text color comes from the toolbar_theme attribute; if that attribute
	 * is not set, textColor keeps its previous value. indicatorColor is then derived as that
	 * theme's inactive variant of textColor.
	 */
	private void applyColorTheme(int titleColor) {
		if (titleColor == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			this.textColor = titleColor;
		}
		this.indicatorColor = this.textColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.textColor);
		}
		// Play, pause, prev, next and both time labels take textColor; the shuffle and repeat
		// indicators take indicatorColor until updateShuffleIndicator and updateRepeatIndicator
		// tint them per mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.textColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.textColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, itemId is a valid row,
	 * the item is not a live stream and, for ringtones, isNotCellular; each failure shows a long
	 * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int itemId, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(itemId)) {
					audioItem = this.playlist.getItem(itemId);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isNotCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String label) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(label);
		}
	}

	/**
	 * Moves the local list to position and, if the adapter has an item there and the service
	 * exists, hands the list to the service and starts playback at that index.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// Without a service nothing plays, though the local index has already moved to position.
		if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setShouldResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar look it up again and take the
			// title from the service.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceStarting = true;
				// If the player is not yet bound, the same intent is used to bind; 1 is
				// Context.BIND_AUTO_CREATE.
				bindService(intent, this.audioConnection, 1);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it is saved and restored
	 * with the instance.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException, which
	 * setAsSound does not catch.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private static boolean isSeekBarUpdateEnabled() {
		return true;
	}

	private static boolean isProgressDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Returns false, so every setShouldResume(isCacheEnabled()) call in audioConnection passes
	 * false.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Lower-cases the type and appends a suffix, giving "audio_event".
	 */
	private static String eventCategory() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built from the expander settings (key, modes and class name) without
	 * withTracks as the manager's current list, then asks the manager to expand it from the four
	 * resource arrays and save afterwards. The outcome reaches PlaylistManagerReceiver as EXPANDED
	 * or ERROR, and the refresh spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180324_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio180324/playlist_555936_531164_180324";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio180324_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180324_track_files);
		expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180324_track_titles);
		expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180324_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180324_track_types);
		expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180324_playlist.json");
		expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and otherwise points it at the current list, then
	 * scrolls to the row saved by savePlaybackPosition, or row 0 if none was saved.
	 */
	private void refreshTrackList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio180324));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.resumePending && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service alone starts row 0, while a
				// paused one does so only when it holds a different list.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				this.resumePending = false;
			}
		}
	}

	/**
	 * A named preferences file shared by name across activities, unlike getPreferences(0) used for
	 * the list position, which belongs to this activity class only.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", 0);
	}

	/**
	 * Leaves the time label visible; if the label has not been looked up yet, the blinker is left
	 * running.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Preferences win, and a missing key yields OFF, so the fallbacks below are reached only when
	 * the preferences object is null. valueOf throws for a stored name that is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, with the key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Saves the first fully visible row in this activity's private preferences, along with the
	 * list's player state and current index; refreshTrackList reads the row back.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example a row taller than the list, and row 0 is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list that isSamePlaylist this one, whatever the playback state.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Before API level M the system-settings permission needed no runtime grant, so the check
	 * reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE (0); a missing manager
	 * counts as true.
	 */
	private boolean isNotCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			// Replaces the item's icon with the refresh_progress layout until hideRefreshAction
			// clears it.
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.refreshPending = false;
		} else {
			// Shown once the options menu has been created
			this.refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.refreshPending = false;
	}

	private void updateSeekBar() {
		// Looked up again on every call because onStop nulls the field.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is enabled only while this list is in the service; otherwise it is disabled
			// and left at its current value.
			if (this.audioService != null && isPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				// Duration and position are read only after preparation; until then the bar sits
				// at 0. A -1 from either value shows 0:00.
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						setTrackTitleText(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Each call while playing posts progressUpdater once more, and that runnable
					// keeps itself going while playback continues.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener is set on every call. User drags seek the service only while this
				// list is playing there, but always update the time label.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio180324.this.audioService != null) {
							if (Audio180324.this.isPlaylistPlaying()) {
								Audio180324.this.audioService.seekTo(progress);
							}
							Audio180324.this.setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Both indicators follow the persisted modes rather than the list's own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The manager reads the list from the static current-playlist slot, so that slot is set before
	 * the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.SAVE", null, this, Audio180324_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180324_playlist.json");
		Audio180324_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	protected final void applyThemeColors(int backgroundColor, int titleColor) {
		// -1 keeps the theme default: the controls background is left unchanged, and
		// applyColorTheme derives the text colors from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(titleColor);
	}

	/**
	 * The group id chooses the action in onContextItemSelected and the item id carries the row
	 * index. Track info (group 6) needs a non-null item; ringtone (1) needs ringtoneEnabled and
	 * isNotCellular; 2, 3 and 4 need their flags. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isNotCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
			eventCategory();
			getString(R.string.Audio180324_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180324");
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180324_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the system "modify system settings" screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resumes the interrupted ringtone request; requestRingtonePermission then also
				// checks the storage permission.
				if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
					requestRingtonePermission(this.pendingRequestCode, this.pendingItemId);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this list to the service and starts its current index, or 0 without a
			// list; it does nothing until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventCategory();
					getString(R.string.Audio180324_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180324");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it holds this list; otherwise
				// they move the local index and redraw rows without starting playback.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so each press switches to the
				// opposite mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	 * The group id chooses the action and the item id is the row index. Groups 1 to 3 check the
	 * settings permission and then the storage permission, 4 shares, 6 opens the track info fetch,
	 * and 11 to 19 act on the cache or player. An item id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent shareIntent;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String msg = buildTrackLabel(audioItem);
							String text = msg.length() == 0
									? getString(R.string.listening_to, StationNameResolver.resolve(this, this.selectedIndex)) : msg;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackInfoItem = audioItem;
						// onPrepareDialog(3) starts the fetch from pendingTrackInfoItem, so the
						// item must be set before showDialog.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Group 11 downloads with autoplay and group 12 without; with no bound cache
					// service the same request goes as an intent to AudioCacheService.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url, false, true);
						} else {
							Intent autoplayIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							autoplayIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							autoplayIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
							startService(autoplayIntent);
						}
						eventCategory();
						getString(R.string.Audio180324_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180324");
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the row and log the same event.
				playTrackAt(index);
				eventCategory();
				getString(R.string.Audio180324_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180324");
				break;
			case 15:
				playTrackAt(index);
				eventCategory();
				getString(R.string.Audio180324_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180324");
				break;
			case 16:
				// Groups 16 and 17 pause or stop only when the row is the current track of this
				// list in the service, with resuming turned off first.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.playerType = 0;
					this.audioService.setShouldResume(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.playerType = 0;
					this.audioService.setShouldResume(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed;
					// Restart: for the playing row the service seeks to 0 and the saved progress
					// is cleared; for any other row only the cache progress is reset. Rows are
					// redrawn when something changed.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.audioService.playerType = 0;
						this.audioService.setShouldResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(index), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (this.cacheService != null) {
							// Group 19 deletes the cached copy, directly or by intent when the
							// cache service is not bound.
							this.cacheService.deleteItem(audioItem.url);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls stub, wires the buttons, restores the dialog and refresh state,
		// then obtains the playlist: with the manager idle it loads the saved list for expandable
		// arrays or builds the list directly; with the manager busy its broadcast delivers the
		// list later.
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio180324_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean pendingTrackInfo;
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts like an open dialog when choosing the load age below.
			pendingTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			pendingTrackInfo = false;
		}
		this.resumePending = false;
		if (!Audio180324_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180324_track_types, R.array.Audio180324_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// With no track info dialog open or pending, a saved list up to a day old is
				// accepted; otherwise a maximum age of 0 is sent.
				loadPlaylist(!this.showingTrackInfo && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio180324/playlist_555936_531164_180324";
				// Non-expandable lists are built synchronously from the four arrays, so no manager
				// broadcast is involved.
				Playlist.PlaylistExpander expander2 = expander.withTracks(this, R.array.Audio180324_track_files, R.array.Audio180324_track_titles, R.array.Audio180324_track_descriptions, R.array.Audio180324_track_types);
				expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = getRepeatMode();
				expander2.className = getClass().getName();
				this.playlist = expander2.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability here; a restored instance already
				// read it from the bundle.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180324_track_types, R.array.Audio180324_track_files);
			}
			// An expansion started before recreation gets its spinner back; the EXPANDED or ERROR
			// broadcast will clear it.
			if (Audio180324_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		setVolumeControlStream(3);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 makes applyColorTheme take its colors from the toolbar theme.
		applyColorTheme(-1);
	}

	// Dialog 2 shows the track info, dialog 3 is the progress shown while it is being fetched
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and
			// scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio180324.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio180324.this.showingTrackInfo = false;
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
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch, and removeDialog discards
					// the dialog so the next showDialog(3) builds a fresh one.
					if (Audio180324.this.trackInfoTask != null) {
						Audio180324.this.trackInfoTask.cancel(true);
						Audio180324.this.trackInfoTask = null;
						Audio180324.this.pendingTrackInfoItem = null;
						Audio180324.this.removeDialog(3);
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
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; a spinner requested before the menu
		// existed is shown now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Repeat items need a playlist and report false without one; shuffle items change the
			// mode but report false, so the superclass also sees them.
			PlaylistAdapter.scrollToCurrentTrack(this, isPlaylistPlaying(), audioService, layoutManager);
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			eventCategory();
			getString(R.string.Audio180324_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180324");
			AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			String msg = "";
			// Share prefers the service's now-playing text plus a shareable URL once prepared;
			// otherwise it labels the list's current item, and an empty result falls back to the
			// station name.
			if (this.audioService != null && this.audioService.isPrepared()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.shouldShareUrl()) {
					if (msg.length() > 0) {
						msg = msg + " ";
					}
					msg = msg + audioItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				msg = buildTrackLabel(this.playlist.getCurrentItem());
			}
			String text = msg.length() == 0
					? getString(R.string.listening_to, StationNameResolver.resolve(this, this.selectedIndex)) : msg;
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", text);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the list position and player state each time the activity leaves the foreground.
		super.onPause();
		savePlaybackPosition();
		this.retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleTextView.setText(this.trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable, after the new
						// description has been laid out.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio180324.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams fetch their info page with RemoteTrackInfoTask2 unless the URL is
				// lastBadHtml, in which case the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.url)) {
						this.pendingTrackInfoItem = audioItem;
						RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
							@Override
							public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
								Audio180324.this.showTrackInfo(audioItem, metadata);
							}

							@Override
							public final void onError(String html, int code) {
								// Codes -1 and -3 mean invalid html: the URI is not fetched again,
								// and the info is shown with empty metadata.
								if (code == -1 || code == -3) {
									Audio180324.this.lastBadHtml = audioItem.url;
								}
								Audio180324.this.showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						};
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata2.empty());
					}
				} else {
					this.pendingTrackInfoItem = audioItem;
					MetadataListener callback = new MetadataListener() {
						@Override
						public final void onMetadataLoaded(TrackMetadata metadata) {
							// The tags fill the artist, album and year sections and the stream
							// section stays blank. Without tags only the item's own title shows.
							Audio180324.this.trackInfoTask = null;
							Audio180324.this.pendingTrackInfoItem = null;
							Audio180324.this.removeDialog(3);
							Audio180324.this.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : audioItem.title;
							Audio180324.this.trackInfoArtist = metadata != null ? metadata.artist : "";
							Audio180324.this.trackInfoAlbum = metadata != null ? metadata.album : "";
							Audio180324.this.trackInfoYear = metadata != null ? metadata.year : "";
							Audio180324.this.trackInfoShoutcast = "";
							Audio180324.this.trackInfoDescription = audioItem.description;
							Audio180324.this.trackInfoScrollY = 0;
							Audio180324.this.showingTrackInfo = true;
							Audio180324.this.showDialog(2);
							AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					// Asset items are opened from the playlist folder when one is set, so folder
					// music and URL a.mp3 give music/a.mp3; other items are read by URL with
					// RemoteTrackInfoTask.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						try {
							String uri = audioItem.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the progress dialog is removed
							// through handler and no info dialog is shown.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio180324.this.removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.url});
					}
				}
			} else {
				// Without a pending item the progress dialog is simply closed and the failure is
				// logged.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio180324.this.removeDialog(3);
						}
					});
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the persisted shuffle and repeat modes each time
		// the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem itemToCheck = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem itemToCheck = repeatSubMenu.findItem(itemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match the ones passed to requestPermissions in requestRingtonePermission; a
		// denied or empty result only drops the pending request.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, manager status EXPANDED starts a new expansion and SAVED a reload
		// accepting a list up to a day old; other statuses do nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio180324_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are read back in onCreate; the scroll position is taken from the
		// live dialog only while it is showing.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				this.trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player once, guarded by serviceStarting, and binds the cache service on every
		// start, registers the three receivers only when not already held, then refreshes the seek
		// bar. The bind flag 1 is Context.BIND_AUTO_CREATE.
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, 1);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null) {
			IntentFilter commandFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			// The DEFAULT category is added to each filter so intents sent with that category
			// still match.
			commandFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, commandFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter commandFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			commandFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			commandFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, commandFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter commandFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_LOADED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_SAVED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			commandFilter.addAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.ERROR");
			commandFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, commandFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Mirrors onStart: saves an expandable list unless the manager is already saving or
		// expanding, cancels the cache pass, unbinds both services and unregisters the receivers.
		super.onStop();
		if (this.playlistExpandable && !Audio180324_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		unbindService(this.cacheConnection);
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are released so the next updateSeekBar and setTrackTitleText look them up
		// again, and blinking stops with the time label left visible.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
		if (this.blinker != null) {
			this.blinker.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
