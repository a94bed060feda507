/*
 * Runs a playlist screen for audio tracks, with playback controls and a list of rows. It binds to
 * AudioService, which plays the tracks, and to AudioCacheService, which downloads and caches them.
 * The playlist comes from one of two places: when the resource arrays say it is expandable,
 * Audio180248_PlaylistManager loads or expands it and replies by broadcast; otherwise onCreate
 * builds it directly from those arrays. Broadcasts from the player drive the seek bar, the title
 * and the play/pause buttons. Context-menu actions can share a track, set it as a ringtone after
 * permission checks, fetch track info into dialogs, or control downloads.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;
import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own row-click listener, row context-menu listener and control-button click listener.
 * The shared field playlist is the list the rows show. It is compared with
 * audioService.getPlaylist() throughout, to decide whether a control acts on the player or only on
 * the local selection.
 */
public class Audio180248 extends MivorioActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		View.OnClickListener {

	/**
	 * Stays at -1 unless set elsewhere. It is passed to StationNameResolver.resolve to build a
	 * fallback share text when no track text can be formed.
	 */
	int sourceId = -1;

	/**
	 * Codes 1 to 3 serve twice: as the storage-permission request code, and as the selector that
	 * onRequestPermissionsResult and requestRingtonePermission map to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen; onActivityResult uses it to resume the
	 * stored ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * These two fields hold the request that is waiting on a permission. -1 means nothing is
	 * pending. They are set before any dialog or permission prompt and reset to -1 once the
	 * request is acted on or declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Dialog ids passed to showDialog. The framework calls onCreateDialog once per id, until
	 * removeDialog, and calls onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean sFirstRun = true;

	private Toast toast = null;

	/**
	 * Set only when applyThemeColors receives a background other than -1, and then painted onto
	 * the music_controls layout.
	 */
	private int controlsBackgroundColor;
	/**
	 * Both tints start at the same value. applyThemeColors overwrites them, and inactiveColor is
	 * derived from activeColor.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound becomes true in playerConnection.onServiceConnected. serviceBinding marks a
	 * bind call still in flight, so onStart does not issue a second bindService before the first
	 * connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;

	private static MivorioActivity.AdHelper sHelper = new MivorioActivity.AdHelper();

	/**
	 * Flags that gate context-menu entries and their handlers. As initialised, only sharing is
	 * enabled, so of these entries only share is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found. It is saved in the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding through the
	 * playlist manager. onRestart and onStop act only in that case.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next refreshRecyclerView or service connection starts playback at row 0.
	 * onCreate clears it.
	 */
	private boolean pendingResume;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * Blink phase toggled on each blinkTimer tick; it alternates the visibility of the
	 * current-time text while the player is paused.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private CacheListener cacheLoader;
	/**
	 * Contents of the track-info dialog. They are filled by the metadata callbacks, saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog can be redrawn after a
	 * configuration change.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * The item whose info is being fetched. It is non-null only while the progress dialog is up,
	 * and its presence in the saved state marks a fetch that was interrupted.
	 */
	AudioItem pendingTrackInfoItem;
	Cancelable trackInfoTask;
	/**
	 * Url of the last live stream whose info request failed. onPrepareDialog skips a new request
	 * for that same url. It can be written from the task's error callback and read on the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	private boolean retainingConfig;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle; it is saved and restored so the title survives recreation,
	 * and the Stopped handling checks it against no_track.
	 */
	private String statusText;
	private int displayRotation = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Builds the share sentence for one item. It starts from the title and appends the non-empty
	 * album, artist and year in parentheses, then a space and the url when shouldShareUrl()
	 * allows. An item without a title falls back to its url. Example: title "Song", album empty,
	 * artist "Band", year "1999" gives "Song (Band, 1999)", which is then wrapped by the
	 * listening_to string. A null item wraps an empty string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackText = "";
		if (item != null) {
			trackText = item.title;
			if (trackText != null && trackText.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String yearText = item.year;
				// These three tests turn empty strings into null, so the joins below only need
				// null checks.
				if (album != null && album.length() > 0)
					album = item.album;
				else
					album = null;
				if (artist != null && artist.length() > 0)
					artist = item.artist;
				else
					artist = null;
				if (yearText != null && yearText.length() > 0)
					yearText = item.year;
				else
					yearText = null;
				// Parentheses are added only when at least one of album, artist or year is
				// present; a title alone stays bare.
				if (album != null || artist != null || yearText != null) {
					trackText = trackText + " (";
					if (album != null) {
						trackText = trackText + album;
						if (artist != null)
							trackText = trackText + ", " + artist;
						if (yearText != null)
							trackText = trackText + ", " + yearText;
					} else if (artist != null) {
						trackText = trackText + artist;
						if (yearText != null)
							trackText = trackText + ", " + yearText;
					} else if (yearText != null) {
						trackText = trackText + yearText;
					}
					trackText = trackText + ")";
				}
				// The url goes after the parenthesised part, separated by one space.
				if (item.shouldShareUrl()) {
					if (trackText.length() > 0)
						trackText = trackText + " ";
					trackText = trackText + item.url;
				}
			} else {
				// An untitled item shares its url, or an empty string when it has none. The album,
				// artist and year are ignored in this case.
				String url = item.url;
				if (url != null && url.length() > 0)
					trackText = item.url;
				else
					trackText = "";
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives the player's broadcasts. Each one is ignored unless the service is playing this
	 * activity's playlist, so another screen's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// We don't do anything unless the current playlist is active
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// Enum.valueOf throws when the state name is missing or unknown, so the service must
			// always send a valid PlaybackState name.
			if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// Paused starts blinking the elapsed time. Playing, Preparing and Stopped all stop
				// the blinking and leave the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// A new track is being prepared: show its now-playing text and reset the position
				// to zero before duration and progress arrive.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// updateSeekBar re-reads the duration and position from the service and
					// restarts the once-a-second progress updater.
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					// onStop nulls seekBar, so the view is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Blanks the title after a stop, unless it already shows the no_track text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Rows draw per-track playback state, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty title becomes no_track. While the service is stopped, any other text is
				// replaced by an empty title, which matches the Stopped case above.
				String title = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do here
		}
	}

	/**
	 * Reconciles each playlist row's cache entry with the files on storage and with the player's
	 * state. It runs on a background thread and reads the activity's fields directly. The caller
	 * must set activity before execute. The result is true when any entry was changed, and only
	 * then does onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio180248 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			AudioCacheService cacheService = activity.cacheService;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && cacheService != null) {
				boolean storageAllowed = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isStorageWritable();
				// With the player bound, the full reconciliation runs; without it, only the check
				// for missing files runs (the else branch below).
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player is on another playlist, the item compared against is
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked per item; a cancelled task walks the remaining
						// indexes without doing work.
						if (!isCancelled()) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String uri = item.url;
								boolean isCurrentItem = item
										.isSameTrack(currentItem);
								if (cacheService.contains(uri)) {
									CacheItem cacheItem = cacheService
											.getItem(uri);
									// If it's marked cached but caching isn't
									// allowed or the file is gone, uncache it
									if (cacheItem.cached) {
										// An entry flagged cached is unflagged when storage is
										// unreadable, the uri is empty, or no file exists at the
										// path the service reports for it.
										boolean uncache = !(storageAllowed
												&& cacheService != null
												&& uri != null
												&& uri.length() > 0 && new File(
												cacheService.getPath(uri))
												.exists());
										if (uncache) {
											cacheService.setCached(
													uri, false);
											changed = true;
										}
									}
									CacheState downloadState = cacheItem.state;
									// Download item if flagged and if we are
									// allowed to download
									if (downloadAllowed
											&& downloadState == CacheState.QUEUED) {
										if (item.isDownloadable()
												&& !item.type.isLiveStream()) {
											cacheService.download(
													item.url, false, false);
										}
									} else {
										// Rows left marked PLAYING or STREAMING that are not the
										// player's current track are reset to STOPPED.
										if (downloadState == CacheState.PLAYING
												|| downloadState == CacheState.STREAMING) {
											if (!playingPlaylist
													|| !isCurrentItem) {
												cacheService
														.setStatus(uri,
																CacheState.STOPPED);
												changed = true;
											}
										}
									}
								}
								// If this is the currently playing track it
								// trumps everything else
								if (playingPlaylist && isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											cacheService
													.setStatus(uri,
															CacheState.STREAMING);
											changed = true;
										} else {
											cacheService.setStatus(
													uri, CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.audioService.isPaused()) {
										cacheService.setStatus(uri,
												CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// With no player bound, only cached flags whose file is gone are cleared;
					// statuses are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (!isCancelled()) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String uri = item.url;
								if (cacheService.contains(uri)) {
									CacheItem cacheItem = cacheService
											.getItem(uri);
									// If it's marked cached but caching isn't
									// allowed or the file is gone, uncache it
									if (cacheItem.cached) {
										boolean uncache = !(storageAllowed
												&& cacheService != null
												&& uri != null
												&& uri.length() > 0 && new File(
												cacheService.getPath(uri))
												.exists());
										if (uncache) {
											cacheService.setCached(
													uri, false);
											changed = true;
										}
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. The list is redrawn only if the task was not cancelled and
			// something changed.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.LOAD",
				null, this, Audio180248_PlaylistManager.class);
		serviceIntent
				.putExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
						"Audio180248_playlist.json");
		serviceIntent
				.putExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(serviceIntent);
	}

	/**
	 * A background of -1 leaves the control strip as it is; the foreground always goes to the
	 * one-argument overload, where -1 means take the color from the theme.
	 */
	@Override
	protected final void applyThemeColors(int bg, int fg) {
		if (bg != -1) {
			controlsBackgroundColor = bg;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(fg);
	}

	/**
	 * Each entry encodes its action in the group id and the row position in the item id;
	 * onContextItemSelected decodes both. Example: choosing share on row 5 arrives as group 4, id
	 * 5. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
		if (playlist != null) {
			if (playlist.isValidIndex(i)) {
				AudioItem item = playlist.getItem(i);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					// Group 6 opens the track-info dialog. It is only offered for a non-null item;
					// a null item gets only the generic header.
					contextMenu.add(6, i, 0,
							R.string.audio_context_menu_track_info);
				} else {
					contextMenu
							.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Besides the flag, the ringtone entry requires isNotCellular() to return true.
				if (ringtoneAllowed && isNotCellular()) {
					contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					contextMenu.add(2, i, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
				}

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

	/**
	 * Negative positions are ignored. A valid tap plays that row and logs a Play event.
	 */
	@Override
	public final void onItemClick(int pos) {
		if (pos >= 0) {
			playTrackAt(pos);
			getEventName();
			getString(R.string.Audio180248_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180248");
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180248_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return sHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returning from the system write-settings screen: if writing is now allowed and a request is
	 * stored, go on to the storage-permission step; otherwise forget the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestRingtonePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the player and starts it at the
	 * playlist's current index, or at 0 when there is no playlist. Pause and stop are sent to the
	 * player only when it is bound.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
							trackIndex);
					serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
					getEventName();
					getString(R.string.Audio180248_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180248");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the player only when it is playing this playlist.
				// Otherwise they move only the local selection and redraw the rows, so the next
				// Play starts from that row.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes. The mode is read from
				// preferences, not from the playlist.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// each new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}

	}

	/**
	 * Decodes the context-menu choice: the item id is the row position and the group id picks the
	 * action. Ringtone, notification and alarm first need WRITE_SETTINGS on API 23 and later, then
	 * storage permission. Each handled group returns true, even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int position = menuItem.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(
								REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_RINGTONE, position);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(
								REQUEST_CODE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_NOTIFICATION_SOUND, position);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(
								REQUEST_CODE_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_ALARM_SOUND, position);
					}
				}
				handled = true;
				break;
			// Shares the row's label, falling back to the station name when the label is empty. A
			// missing item or playlist shows an error toast and sends nothing.
			case 4:
				if (shareAllowed) {
					String shareText = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							shareText = buildTrackLabel(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										StationNameResolver
												.resolve(this, sourceId));
							}
						} else {
							shareText = null;
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						shareText = null;
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareText != null) {
						Intent shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			// Remembers the item and shows the progress dialog. onPrepareDialog for
			// DIALOG_GET_TRACK_INFO then starts the actual metadata fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				handled = true;
				break;
			// Group 11 downloads with autoplay and group 12 downloads without it. Live streams and
			// items that cannot be downloaded are skipped. When the cache service is not bound,
			// the same request is sent as a DOWNLOAD intent to AudioCacheService.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable()
								&& !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.url, false, true);
							} else {
								Intent serviceIntent = new Intent(
										"com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev531164.app555936.extra.FROM_URI",
										item.url);
								serviceIntent.putExtra(
										"com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							getEventName();
							getString(R.string.Audio180248_activity_title);
							AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180248");
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable()
								&& !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.url, false, false);
							} else {
								Intent serviceIntent = new Intent(
										"com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev531164.app555936.extra.FROM_URI",
										item.url);
								serviceIntent.putExtra(
										"com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				handled = true;
				break;
			// Cancelling a download needs the bound cache service; without it the choice does
			// nothing.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.url);
						}
					}
				}
				handled = true;
				break;
			// Groups 14 and 15 both simply play the chosen row.
			case 14:
				playTrackAt(position);
				getEventName();
				getString(R.string.Audio180248_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180248");
				handled = true;
				break;
			case 15:
				playTrackAt(position);
				getEventName();
				getString(R.string.Audio180248_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180248");
				handled = true;
				break;
			// Pause (16) and stop (17) act only when the row is the current track of the playlist
			// the player holds; setShouldResume(false) is called before the intent is sent.
			case 16:
				if (audioService != null) {
					boolean isCurrentTrack = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService
								.getPlaylist())) {
							isCurrentTrack = playlist.isCurrentIndex(position);
						}
					}
					if (isCurrentTrack) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null) {
					boolean isCurrentTrack = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService
								.getPlaylist())) {
							isCurrentTrack = playlist.isCurrentIndex(position);
						}
					}
					if (isCurrentTrack) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;
			// Rewind. For the current track the player seeks to 0 and the cached progress is
			// reset. For any other row only the cached progress is reset, and only when the cache
			// service is bound. The rows redraw only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSamePlaylist(audioService
							.getPlaylist())) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					boolean changed = false;
					if (isCurrentTrack) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Deletes the row's cached copy, directly through the bound service or with a DELETE
			// intent when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.url);
						} else {
							Intent serviceIntent = new Intent(
									"com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev531164.app555936.extra.FROM_URI",
									item.url);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Sets up the screen. It inflates the controls into their stub, wires the buttons and the
	 * list, restores the track-info and menu state from the bundle, and then picks the playlist
	 * source: a load already running, a manager load of the expandable playlist, or a direct build
	 * from resource arrays.
	 */
	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		setActivityTitle(R.string.Audio180248_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls
					.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from the music_controls layout instead of
			// taking the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Counts as restored when a track-info fetch was interrupted or the info dialog was
		// showing.
		boolean stateRestored = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				stateRestored = true;
			else
				stateRestored = showingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		pendingResume = false;
		// A manager load is already running, so none is started here. Only a fresh start computes
		// the expandable flags, and the spinner is shown only while the manager is expanding.
		if (Audio180248_PlaylistManager.isLoading(this)) {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio180248_track_types,
						R.array.Audio180248_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio180248_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// The expandable case is decided again here, because a saved bundle is not consulted
			// on this path.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio180248_track_types,
					R.array.Audio180248_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Don't check to see if the playlist is fresh if
				// we were just
				// browsing the track info
				long maxAge = showingTrackInfo || stateRestored ? 0
						: TimeUnit.DAYS.toMillis(1);
				// Passes 0 instead of one day when the screen came back from track info, as the
				// comment above explains.
				startPlaylistLoad(maxAge);
			} else {
				// We load the playlist from the local
				// definition:
				// files, titles, descriptions, and
				// types arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.key = "Audio180248/playlist_555936_531164_180248";
				builder = builder.withTracks(this, R.array.Audio180248_track_files,
						R.array.Audio180248_track_titles,
						R.array.Audio180248_track_descriptions,
						R.array.Audio180248_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshRecyclerView();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentLayout);

		// Remember the current display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the foreground from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two dialogs. The info dialog clears showingTrackInfo on OK or cancel, so a later
	 * save does not record it as open. Cancelling the progress dialog cancels the running fetch
	 * and removes the dialog, so the next showDialog builds it again and onPrepareDialog starts a
	 * new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progDialog = new ProgressDialog(this);
			dialog = progDialog;
			progDialog.setMessage(getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			progDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Keeps the share item as an always-shown icon and the refresh item only when
	 * needRefreshAction is set. If a spinner was requested before this menu existed, it is started
	 * now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Inflation is done above; createOptionsMenu is handed the same inflater and menu.
		boolean handled = super.createOptionsMenu(inflater, menu);
		return handled;
	}

	/**
	 * Cancels any metadata fetch still running and drops the player reference; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Scrolls the list to the current track, using the player's state only when it is playing
		// this playlist.
		case R.id.goto_current_track:
			PlaylistAdapter.scrollToCurrentTrack(this, isPlayingCurrentPlaylist(), audioService, layoutManager);
			handled = true;
			break;
		// A manual refresh saves the scroll position first, then asks the manager to expand the
		// playlist again.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio180248_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180248");
			AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		// Share from the menu prefers what the player is playing, adding the current item's url
		// when allowed. With no prepared player it uses the selected row's label. Either way an
		// empty result falls back to the station name.
		case R.id.share:
			String trackText = "";
			if (audioService != null && audioService.isPrepared()) {
				String statusText = audioService.getNowPlayingText();
				if (statusText != null && statusText.length() > 0
						&& !statusText.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, statusText);
				}
				AudioItem activeItem = audioService.getCurrentItem();
				if (activeItem != null && activeItem.shouldShareUrl()) {
					if (trackText.length() > 0)
						trackText = trackText + " ";
					trackText = trackText + activeItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				trackText = buildTrackLabel(currentItem);
			}
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to,
						StationNameResolver.resolve(this, sourceId));
			}
			Intent shareIntent = new Intent(
					"android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", trackText);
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
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		// Anything not handled above goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The scroll position and current track are saved on every pause, so refreshRecyclerView
		// can restore them later.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides a section's
	 * heading, divider and text when its value is empty. For the progress dialog it starts the
	 * fetch that matches the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (title != null) {
						// An empty title shows the track_has_no_title text rather than a blank
						// line.
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the description; scrolling earlier would have nothing to scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams fetch listener statistics remotely, unless this url's last attempt
				// failed. In that case the dialog opens with empty metadata and no request is
				// made.
				if (item.type
						.isLiveStream()) {
					boolean goodHtml = isNewBadHtml(item.url);
					if (goodHtml) {
						pendingTrackInfoItem = item;
						RemoteTrackInfoTask2 remoteTask = new RemoteTrackInfoTask2(
								new RemoteTrackInfoTask2.DownloadListener2() {
									@Override
									public void onTrackInfoLoaded(TrackMetadata2 metadata) {
										showTrackInfo(item, metadata);
									}

									@Override
									public void onError(String url, int code) {
										// Recording the failed url makes the next info request for
										// this stream skip the network.
										lastBadHtml = item.url;
										showTrackInfo(item, null);
									}
								});
						trackInfoTask = remoteTask;
						remoteTask.execute(item.url);
					} else {
						TrackMetadata2 metadataOnly = TrackMetadata2.empty();
						showTrackInfo(item, metadataOnly);
					}
				} else {
					pendingTrackInfoItem = item;
					// Callback for files; its result is applied on the UI thread through handler.
					// When the tags have no title, the row's title is used, and the shoutcast
					// section is always empty.
					MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// A file that could not be read leaves the tag sections empty.
							final String title = metadata != null ? metadata.title : null;
							final String album = metadata != null ? metadata.album : "";
							final String artist = metadata != null ? metadata.artist : "";
							final String year = metadata != null ? metadata.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									trackInfoTitle = title != null && title.length() > 0 ? title
											: item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					// Assets are opened relative to the playlist folder when it has one. Example:
					// folder "audio" and url "a.mp3" open "audio/a.mp3". If opening fails, the
					// progress dialog is removed and no info dialog appears.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							AssetManager assets = getAssets();
							String path = item.url;
							if (playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							AssetFileDescriptor afd = assets.openFd(path);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any other file is read from its url by RemoteTrackInfoTask, using the
						// same listener.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
								listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.url);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Marks the current shuffle and repeat choices in their submenus; both are read from
	 * preferences, and any unknown repeat mode checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
		if (repeatOptions != null) {
			SubMenu subMenu = repeatOptions.getSubMenu();
			if (subMenu != null) {
				int itemId = -1;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of the storage-permission prompt. The request code picks the ringtone type, and the
	 * stored row is set only when the first result is granted. The stored request is cleared
	 * whatever the outcome, including for codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Returning to an expandable playlist: if the manager reports it as expanded, expand again; if
	 * it was only saved, reload it with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio180248_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state and the menu flags that onCreate reads back. The dialog's scroll
	 * offset is captured only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent, unless already bound or binding, and binds the cache
	 * service every time; onStop undoes both. The three receivers are registered only when their
	 * fields are null, which pairs them with the unregister calls in onStop. updateSeekBar
	 * refreshes the controls from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startAudio = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
					null, this, AudioService.class);
			startAudio.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE",
					0);
			bindService(startAudio, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Connecting to the cache service starts a CacheSyncTask; see cacheConnection.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. The cached view references are cleared
	 * so they are looked up again, and the elapsed time is left visible with blinking stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// We always save unless we were saving anyway
			if (!Audio180248_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The player is unbound only once the connection has been made. serviceBinding is reset
		// too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheService = null;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Fills the info dialog for a live stream and shows it on the UI thread, after removing the
	 * progress dialog. The title gains the stream's song on its own paragraph: item "Station" with
	 * song "Tune" gives "Station", a blank line, then "Tune". The shoutcast section lists the
	 * status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * always cleared.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String lineSeparator = System
							.getProperty("line.separator");
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator
									+ metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Logs whether this url was free of a recorded failure when the dialog was
					// shown.
					boolean validTrackInfo = isNewBadHtml(item.url);
					if (validTrackInfo)
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
								"Valid 7.html");
					else
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
								"Invalid 7.html");
				}

			});
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. The LOADED and EXPANDED cases both adopt the
	 * manager's current playlist, apply the stored shuffle and repeat modes, sync it with the
	 * player and redraw the rows.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean isActivePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService
							.getPlaylist();
					// Computed before the playlist field is replaced. The new list is handed to
					// the player only if the player has no playlist or holds this one, so playback
					// of another screen's list is left alone.
					isActivePlaylist = servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio180248_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshRecyclerView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded list is saved straight back; an expanded one is not, since
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was loaded, so the playlist is built from the resource arrays by
				// expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isActivePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService
							.getPlaylist();
					isActivePlaylist = servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio180248_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshRecyclerView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status name must be a valid PlaylistStatus, because valueOf throws
					// otherwise. Only ERROR_EXPANDING has a reaction, which stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * When the cache service connects, its binder gives the instance, the cache is queued to save
	 * under this screen's file name, and a reconciliation task runs against the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio180248_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio180248.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * When the player connects, it refreshes the controls and agrees on one playlist instance. If
	 * the player already holds this playlist, that copy is adopted so both share one object. If it
	 * holds nothing, ours is handed over. A different non-empty playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(newPlaylist)) {
							playlist = newPlaylist;
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(newPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setShouldResume(false);
					}
					// A resume requested before the player was bound starts row 0 now.
					if (pendingResume) {
						playTrackAt(0);
						pendingResume = false;
					}
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * Each tick flips the elapsed-time text between visible and invisible; the Paused handlers
	 * start it and the other states stop it.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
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
	 * Polls the player's position once a second. Each run reschedules itself only while the player
	 * is playing, so pausing or stopping ends the loop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Publishes the current playlist through setCurrentPlaylist before starting the SAVE intent,
	 * so the manager can read the list it is asked to save.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.SAVE", null,
				this, Audio180248_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
				"Audio180248_playlist.json");
		Audio180248_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Looks the seek bar up again, then enables it only while the player is playing this playlist.
	 * When the player is prepared, the bar is set from its duration and position, and the
	 * once-a-second updater starts while it plays. A fresh change listener is installed each time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when no title view is cached; playTrackAt clears
					// the cache to force this.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek. Progress set by the updater or by
						// broadcasts reports fromUser false, so it never feeds back into a seek.
						// The elapsed text follows the drag even when the player is on another
						// playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Looks the view up lazily and caches it; a layout without that view is silently ignored.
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

	private void setTrackTitle(String text) {
		// Recorded even when the view is missing, so the text is still saved and restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Reuses one Toast, so rapid button taps replace the message instead of queueing several;
	 * empty or null messages are dropped.
	 */
	private void showToast(String message) {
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
	 * Selects the row, then plays it through the player, using the adapter's item at that
	 * position. Without an item or a bound player only the selection changes. If the player is not
	 * bound yet, the play intent is also used to bind it; otherwise the controls refresh at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setShouldResume(false);
				final Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists and the index is
	 * valid, that the item is not a live stream, and the ringtone condition on isNotCellular().
	 * Each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int id, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(id)) {
					item = playlist.getItem(id);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isNotCellular() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
							setRingtoneService.putExtra(
									"com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneService.putExtra(
									"com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setRingtoneService.putExtra(
									"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(setRingtoneService);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist. It scrolls to the
	 * saved list index, 0 when none is saved, and honours a pending resume.
	 */
	private void refreshRecyclerView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(
								this, this, this, playlist, R.layout.audio_list_row_audio180248));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingResume && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// Start from the top if the service is stopped, or if it is
				// paused on a different playlist
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingPlaylist)) {
					playTrackAt(0);
				}
				pendingResume = false;
			}
		}
	}

	/**
	 * Stores the request, then asks via a dialog. OK opens the system write-settings screen for
	 * this package, and the result arrives in onActivityResult under code 50. Cancel or dismiss
	 * clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showRationaleDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
							startActivityForResult(intent,
									REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}

				});
	}

	/**
	 * With storage permission already granted, the ringtone is set at once and the request is
	 * cleared. Otherwise the system prompt is shown, after an explanation dialog when the platform
	 * asks for one, and onRequestPermissionsResult finishes the job.
	 */
	private void requestRingtonePermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code is used as the prompt's request code, so the
									// result can be mapped back to a ringtone type.
									ActivityCompat
											.requestPermissions(
													Audio180248.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}

						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_ALARM_SOUND:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showRationaleDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private boolean isNotCellular() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
	 * builder with only the key and modes is published first through setCurrentPlaylist. The
	 * finished list arrives as a PLAYLIST_EXPANDED broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist() {

		Intent serviceIntent = new Intent(
				"com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio180248_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio180248/playlist_555936_531164_180248";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio180248_PlaylistManager.setCurrentPlaylist(newPlaylist);
		serviceIntent
				.putExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio180248_track_files);
		serviceIntent
				.putExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio180248_track_titles);
		serviceIntent
				.putExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio180248_track_descriptions);
		serviceIntent
				.putExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio180248_track_types);
		serviceIntent.putExtra(
				"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
				"Audio180248_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Puts the progress view on the refresh item. If the menu has not been created yet, it leaves
	 * a flag for onCreateOptionsMenu instead.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shared file for the shuffle and repeat modes. It is separate from getPreferences, which
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev531164.app555936.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A missing key defaults to SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs
					.getString("PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key defaults to OFF. A stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible. The playlist's player
	 * state and current index are stored alongside. commit writes synchronously, so the values are
	 * on disk before the activity goes further into the background.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play or pause. Pause appears only when the caller says playing and the
	 * player is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean enablePause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when turning shuffle on. The player's
	 * playlist is reshuffled only when its order differs from the local one, which leaves a shared
	 * instance shuffled once. The mode is persisted and the toast is shown only for a non-empty
	 * message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean reshuffle = playlist == null ? true
						: !servicePlaylist.hasSameOrder(playlist);
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps whatever icon is set and only switches the tint; the other modes reset the
	 * icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the player and the local playlist, updates the icon and persists it for
	 * loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the active tint, with the repeat-one icon for a single track.
	 * Other modes use the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * True only when both the player and a playlist exist and the player's playlist is the same
	 * one, by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands the freshly loaded playlist to the service, keeping the track
	 * the service is currently on selected.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Prepares Playlist for the equals comparison that follows.
				Playlist.beginComparison();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the player's current index when it still points at the player's
					// current item. Otherwise the item is searched for in the new list, first as
					// an item and then by url. Example: the player is on "b.mp3" at index 3, and
					// the new list has it at 1, so the new list's current index becomes 1. An
					// index that is not valid in the new list changes nothing.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.sameTrack(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's state, so rows draw the right play state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Before API 23 settings are writable without asking, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True for a non-null url that differs from the last failed one. It gates live-stream info
	 * requests and picks the analytics label.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A foreground of -1 takes the text color of the toolbar theme when one is set. The inactive
	 * tint is derived from the active one, or equals it without a toolbar theme. The play, pause,
	 * prev, next and time views get the active color. The shuffle and repeat icons start inactive,
	 * until their update methods tint them for the current modes.
	 */
	private void applyThemeColors(int fg) {
		if (fg != -1) {
			activeColor = fg;
		} else {
			int activeColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (activeColorId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeColorId));
			}
		}
		inactiveColor = activeColor;
		int inactiveMask = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (inactiveMask != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveMask), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

}
