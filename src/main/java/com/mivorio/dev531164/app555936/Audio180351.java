/*
 * Shows a playlist of tracks defined in resource arrays in a RecyclerView and controls its
 * playback through a bound AudioService, while a bound AudioCacheService downloads, cancels or
 * deletes cached copies of the tracks. onCreate either builds the playlist straight from the
 * arrays or, when the arrays make it expandable, asks Audio180351_PlaylistManager to load or
 * expand it; PlaylistManagerReceiver later installs the result and hands it to the player. onStart
 * binds both services and registers three broadcast receivers, and onStop unbinds and unregisters
 * them. Player broadcasts update the seek bar, time labels, title and play/pause buttons, but only
 * while the service is playing this screen's playlist. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both this playlist and the service's playlist. Ringtone,
 * notification and alarm actions pass through write-settings and storage permission steps before
 * SetRingtoneService is started.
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

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;
import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.mivorio.dev531164.app555936.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio180351 extends MivorioActivity implements
View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Context-menu group ids. Each menu item's id is the row index, so onContextItemSelected gets
	 * the track from getItemId and picks the action from getGroupId. The ringtone, notification
	 * and alarm values are also used as permission request codes in handleWriteStoragePermission
	 * and are matched again in onRequestPermissionsResult. Any other code is passed to the
	 * superclass, so these values must not clash with request codes that the superclass handles.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_PLAY_CACHED = 11;
	private static final int MENU_GROUP_CACHE_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_CACHED_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CANCEL = 18;
	private static final int MENU_GROUP_DELETE_ITEM = 19;

	/**
	 * Ids for the managed-dialog flow. Showing the progress dialog makes onPrepareDialog start the
	 * metadata fetch. The info dialog displays whatever showTrackInfo left in the trackInfo
	 * fields.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private int backgroundColor;
	/**
	 * Only passed to StationNameResolver.resolve to build the fallback share text. This class
	 * never assigns it after this initializer.
	 */
	int currentIndex = -1;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;

	private Toast toast = null;

	/**
	 * Starting tint colors, used until applyThemeColor runs at the end of onCreate. That method
	 * sets themeColor to the toolbar text color and accentColor to its inactive variant.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
	 * serviceStarting marks a bind that has been requested but has not connected yet, so onStart
	 * does not issue a second bind while one is pending. onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound = false;
	/**
	 * These flags decide both which rows onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a selection. With the values given here, only sharing is
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * True when the track arrays describe a playlist that Audio180351_PlaylistManager loads or
	 * expands instead of one built here. It decides whether onStop saves the playlist and whether
	 * onRestart reloads it. It is saved in the instance state under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	private boolean blinkVisible = false;
	/**
	 * When set, the first track is played as soon as the service connects or refreshList runs, and
	 * the flag is then cleared. onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * pendingTrackInfoItem is the item whose info is being fetched, and it is saved across
	 * recreation under "GettingTrackInfo". lastBadHtml remembers the last live-stream URL whose
	 * status page could not be read, so that item's dialog shows without a new request.
	 * pendingTrackInfoTask is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	AudioItem pendingTrackInfoItem;
	volatile String lastBadHtml;
	Cancelable pendingTrackInfoTask;
	private CacheListener cacheHelper;
	private CacheRefreshTask cacheRefreshTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * progressRunning records that the refresh animation was asked for before the options menu
	 * existed, so onCreateOptionsMenu can start it once refreshMenuItem is found.
	 * needRefreshAction decides whether the refresh menu item is kept at all. Both are saved with
	 * the instance state.
	 */
	private boolean progressRunning;
	private boolean needRefreshAction;
	private int displayRotation = -1;

	private static boolean firstRun = true;

	/**
	 * Appends "_event" to the lower-cased type name and returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A single static AdHelper shared by every instance. shouldShowAds asks it with the "none"
	 * key.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	/**
	 * True only when the service reference is set, this playlist exists, and isSamePlaylist
	 * matches it against the service's playlist. This test gates the broadcast receiver, the
	 * prev/next routing, seek-bar enabling and the play/pause button state.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null) {
			return false;
		}

		if (playlist == null) {
			return false;
		}

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * In SHUFFLE mode the current drawable is tinted with themeColor. SEQUENTIAL and any other
	 * value reload the shuffle drawable and tint it with the inactive accentColor. As a result the
	 * icon looks active only while shuffling.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		final ImageButton indicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
			case SHUFFLE:
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS shows the plain repeat icon, both in
	 * themeColor. OFF shows the plain repeat icon in the inactive accentColor. The final
	 * setColorFilter call in each case decides the tint that is seen.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry uses the row index as its item id. An
	 * index the playlist rejects gets no entries at all. The header shows the track title when the
	 * item exists, and only then is the Info entry added. The ringtone entry also requires
	 * telephony, because a ringtone cannot be set on a device without a phone.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other click starts
	 * playback at that row and logs a Play analytics event.
	 */
	@Override
	public void onItemClick(final int index) {
		if (index >= 0) {
			this.playTrackAt(index);
			getEventName();
			getString(R.string.Audio180351_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180351");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds an empty keyed playlist that carries the stored shuffle and repeat modes and this
	 * class name. It registers that playlist with Audio180351_PlaylistManager.setLoadedPlaylist
	 * before starting the EXPAND service call with the four resource array ids, the JSON file name
	 * and a save-after flag. The key matches the one used in onCreate. The spinner started here
	 * stops on PLAYLIST_EXPANDED or on ERROR_EXPANDING in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio180351_PlaylistManager.class);
		final Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.key = "Audio180351/playlist_555936_531164_180351";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist playlistKey = builder.build();
		Audio180351_PlaylistManager.setLoadedPlaylist(playlistKey);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio180351_track_files);

			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio180351_track_titles);

			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio180351_track_descriptions);

			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio180351_track_types);

		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180351_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAgeMillis through. onRestart
	 * passes one day. onCreate passes one day, or 0 when the info dialog is open or being
	 * restored. A PLAYLIST_NOT_LOADED reply makes the receiver fall back to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.action.LOAD", null,
				this, Audio180351_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180351_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its localized name for the error toasts. Any other value
	 * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Shows the live-stream status result. The pending fields are cleared on the calling thread,
	 * and the dialog work is posted to the main-thread handler. For example, item title "Station"
	 * with song title "Song" gives a dialog title of "Station", a blank line, then "Song". The
	 * status block lists online state, current and unique listeners, peak, maximum and bitrate,
	 * one per line. Artist, album and year are cleared so those sections are hidden.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never appear together.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// A null result and the TrackMetadata2.empty() instance (compared by reference)
					// both show only the item title.
					if ((info == null) || (info == TrackMetadata2.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero online value counts as online. The lines are joined with
						// the platform line separator, matching the title above.
						StringBuffer sb = new StringBuffer();
						sb.append((info.online != 0) ?
						getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					// The analytics label depends on whether this URL differs from lastBadHtml.
					if (isNewBadHtml(item.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * The tag result of the asset and remote tasks: title and description come from the item,
	 * artist, album and year from the tags. A null result leaves those three blank.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing these first means onSaveInstanceState no longer stores the item, so recreating
		// the activity does not start the fetch again.
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					trackInfoTitle = item.title;
					trackInfoArtist = (metadata != null) ? metadata.artist : "";
					trackInfoAlbum = (metadata != null) ? metadata.album : "";
					trackInfoYear = (metadata != null) ? metadata.year : "";
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
				}
			});
		}
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * handleWriteSettingsPermission. If writing is now allowed and an action is pending, the flow
	 * continues to the storage-permission step with the saved type and row. Otherwise the pending
	 * request is dropped. The result is always passed on to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) &&
						(pendingTrackIndex != -1)) {
					handleWriteStoragePermission(
							pendingRequestType, pendingTrackIndex);
				}
			} else {
				// clear saved values
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * When the player connects, the service is read from the binder, the progress view is enabled,
	 * and the blink timer starts if playback is paused. If the service has no playlist, it is
	 * given this one. If it holds the same playlist, this activity adopts the service's instance
	 * and rebinds the adapter, so the current index and order are shared with the player. A
	 * different playlist in the service is left untouched.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when we connect to the service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference. The cast relies on
			// AudioService returning a ServiceBinder from its bind.
			audioService =
					(AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;
			updateProgressView();
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					final Playlist currPlaylist = audioService.getPlaylist();
					if (currPlaylist == null || currPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// Player type 0 matches the PLAYER_TYPE extra sent by onStart and onClick.
						// setShouldResume(false) is applied on every path in which this screen
						// hands its playlist to the service.
						audioService.playerType = 0;
						audioService.setShouldResume(false);
					} else {
						// If the service holds this same playlist, adopt the service's copy.
						if (playlist.isSamePlaylist(currPlaylist)) {
							playlist = currPlaylist;
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							// Update the adapter.
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currPlaylist);
							}
						}
					}

					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}

			// The indicators are redrawn after connecting so they match the stored modes once the
			// controls and service are both available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it queues a save of the cache data file. A fresh
	 * CacheRefreshTask then reconciles every row with both the cache and the player. onStart binds
	 * this connection each time, so the reconciliation runs on every start. On disconnect
	 * cacheBound and cacheHelper are cleared, but cacheService keeps its reference.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when we connect to the service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio180351_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio180351.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Checks whether the cached file for the given URI exists on disk.
	private boolean cachedFileExists(String uriString) {
		// Returns false when the cache service is not bound or the URI is null or empty. Otherwise
		// the cache service supplies the local path and the disk is checked for that file.
		return (cacheService != null) && (uriString != null) && (uriString.length() > 0)
				&& new File(cacheService.getPath(uriString)).exists();
	}

	/**
	 * Background reconciliation of cache entries. It reads the activity's fields off the UI thread
	 * and returns Boolean true when any entry was changed, and onPostExecute then redraws the
	 * list. onStop cancels the task, and onPostExecute skips the redraw after a cancel.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio180351 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a non-null Boolean on every path, so unboxing here cannot
			// fail.
			final Boolean showRefresh = (Boolean) result;

			if (!isCancelled()) {
				// If showRefresh is true, tell the RecyclerView's
				// adapter that the data has changed.
				if (showRefresh && (activity.recyclerView != null)) {
					final RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result;
			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if ((activity.playlist != null) &&
					(activity.cacheService != null)) {
				// When storage cannot be read, every entry marked cached is reset, because the
				// file check short-circuits to "missing". Queued downloads start only when storage
				// is writable.
				boolean doCacheCheck =
						NetworkUtils.isStorageReadable();
				boolean doDownload =
						NetworkUtils.isStorageWritable();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item counts only when it is playing this playlist. The
					// current-track branches below also require isPlayingThisPlaylist.
					AudioItem currentItem = isPlayingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int s = activity.playlist.size();
					result = false;
					// The loop stops early after a cancel, so entries can be partly updated. The
					// result then reports the changes made so far.
					for (int i = 0; (i < s) && (!this.isCancelled()); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}

						final String uriString = track.url;
						boolean isCurrentTrack = track.isSameTrack(currentItem);
						if (activity.cacheService.contains(uriString)) {
							final CacheItem cacheItem =
									activity.cacheService.getItem(uriString);
							// A cached flag whose file is gone, or cannot be checked, is cleared
							// so the row no longer offers cached playback.
							if (cacheItem.cached) {
								if (!doCacheCheck || !activity.cachedFileExists(uriString)) {
									activity.cacheService.setCached(uriString, false);
									result = true;
								}
							}

							final CacheState status = cacheItem.state;
							// QUEUED entries start downloading, unless the track is not
							// downloadable or is a live stream. A PLAYING or STREAMING status left
							// on a row that is not the current track of this playlist is reset to
							// STOPPED.
							if (doDownload && (status == CacheState.QUEUED)) {
								// Only start a download if this is not an internet station.
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									activity.cacheService.download(track.url, false, false);
								}
							} else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
								if (!isPlayingThisPlaylist || !isCurrentTrack) {
									activity.cacheService.setStatus(uriString, CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current track's status mirrors the player. For example, if the
						// service is streaming row 3 of this playlist, row 3 becomes STREAMING and
						// a stale PLAYING on row 1 was already set to STOPPED above. A paused
						// player gives PAUSED. A stopped player leaves the status as it is.
						if (isPlayingThisPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uriString, CacheState.STREAMING);
									result = true;
								} else {
									activity.cacheService.setStatus(uriString, CacheState.PLAYING);
									result = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uriString, CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without a player reference, only the cached-file check runs for each row.
					final int s = activity.playlist.size();
					result = false;
					for (int i = 0; (i < s) && (!this.isCancelled()); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							final String uriString = track.url;
							if (activity.cacheService.contains(uriString)
									&& activity.cacheService.getItem(uriString).cached
									&& (!doCacheCheck || !activity.cachedFileExists(uriString))) {
								activity.cacheService.setCached(uriString, false);
								result = true;
							}
						}
					}
				}
			} else {
				result = false;
			}

			return new Boolean(result);
		}
	}

	/**
	 * Created with the activity on the main thread, so the Runnables posted from task callbacks
	 * touch dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ticks once a second by re-posting itself on the seek bar, and only while the service reports
	 * playing. Pausing or stopping ends the chain. So does onStop nulling seekBar, because the
	 * next tick then does nothing. A position of -1 shows "0:00", and setProgress clamps -1 to the
	 * bar's minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Every second,
		// see if we need to update the display and if so, do it.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Come back and run this again later.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The view is looked up lazily and cached. A layout without time_current makes the call do
	 * nothing.
	 */
	private void setCurrentTimeText(String theText) {
		if (timeCurrentView == null) {
			timeCurrentView =
					(TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(theText);
		}
	}
	
	/**
	 * Same lazy lookup as the current-time label, for time_total.
	 */
	private void setTotalTimeText(String theText) {
		if (timeTotalView == null) {
			timeTotalView =
					(TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(theText);
		}
	}
	
	/**
	 * statusText is also stored so it can be saved with the instance state and compared with the
	 * no_track string by the broadcast receiver.
	 */
	private void setTrackTitle(String theText) {
		statusText = theText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(theText);
		}
	}

	/**
	 * The seek bar is looked up again on each call, because onStop drops the cached reference. It
	 * is enabled only while this playlist is playing. Once the player is prepared, the maximum
	 * becomes the duration, times are filled in (-1 shows "0:00"), and the one-second ticker
	 * starts if playing. The title is loaded only when trackTitleView is null, which playTrackAt
	 * arranges before each new track.
	 */
	private void updateProgressView() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Come back in a second and update the slider's progress.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
						// Only user drags seek the player. The ticker's own setProgress calls
						// arrive with fromUser false and are ignored. While another playlist
						// plays, only the label moves.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons are updated only on the enabled path. A disabled bar leaves them as
				// they were.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the player is playing and
	 * the playlist is this one. For example, another playlist playing still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play hands this playlist to the service and sends the play action with the playlist's
	 * current index, or 0 without a playlist. The service is started, not just bound, so it keeps
	 * running after onStop unbinds. Prev and next go to the service only when it plays this
	 * playlist. Otherwise they just move this playlist's cursor and redraw the rows without
	 * starting playback. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View theView) {
		if (theView != null) {
			int id = theView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
						this.audioService.setPlaylist(
								playlist);
						this.audioService.playerType = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int index = 0;
						if (playlist != null) {
							index = playlist.getCurrentIndex();
						}
						intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getString(R.string.Audio180351_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180351");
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						
					default:
						break;
				}
			}
		}
	}
	
	 /**
	  * The item id is the row index set in onCreateItemContextMenu, and -1 goes to the superclass.
	  * The three sound-setting groups first need write-settings access, then storage access. Each
	  * step stores the type and row in the pending fields so the flow can resume from
	  * onActivityResult or onRequestPermissionsResult.
	  */
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
	        boolean result = true;
	        int index = item.getItemId();

	        if (index != -1) {
	            Intent intent = null;
	            switch (item.getGroupId()) {
	                case MENU_GROUP_RINGTONE:
	                    if (ringtoneAllowed) {
	                        if (canWriteSettings()) {
	                            handleWriteStoragePermission(MENU_GROUP_RINGTONE, index);
	                        } else {
	                            handleWriteSettingsPermission(
	                                    MENU_GROUP_RINGTONE, index);
	                        }
	                    }
	                    break;
	                case MENU_GROUP_NOTIFICATION_SOUND:
	                    if (notificationAllowed) {
	                        if (canWriteSettings()) {
	                            handleWriteStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, index);
	                        } else {
	                            handleWriteSettingsPermission(
	                                    MENU_GROUP_NOTIFICATION_SOUND, index);
	                        }
	                    }
	                    break;
	                case MENU_GROUP_ALARM:
	                    if (alarmAllowed) {
	                        if (canWriteSettings()) {
	                            handleWriteStoragePermission(MENU_GROUP_ALARM, index);
	                        } else {
	                            handleWriteSettingsPermission(
	                                    MENU_GROUP_ALARM, index);
	                        }
	                    }
	                    break;
	                // The share text comes from buildNowPlayingText for the chosen row. A missing
	                // row or playlist shows an error toast instead, and nothing is shared.
	                case MENU_GROUP_SHARE:
	                    if (shareAllowed) {
	                        intent = null;
	                        if (playlist != null) {
	                            AudioItem item2 = playlist.getItem(index);
	                            if (item2 != null) {
	                                String shareText =
	                                        buildNowPlayingText(item2);
	                                if (shareText.length() == 0) {
	                                    shareText = getString(R.string.listening_to,
											StationNameResolver.resolve(this, currentIndex));
								}
	                                intent = new Intent(Intent.ACTION_SEND);
	                                intent.setType("text/plain");
	                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
	                            } else {
	                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                            }
	                        } else {
	                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                        }
	                        if (intent != null) {
	                            startActivity(intent);
	                        }
	                    }
	                    break;
	                case MENU_GROUP_PLAY:
	                    playTrackAt(index);
						getEventName();
						getString(R.string.Audio180351_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180351");
	                    break;
	                case MENU_GROUP_PLAY_CACHED_STREAM:
	                    playTrackAt(index);
						getEventName();
						getString(R.string.Audio180351_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180351");
	                    break;
	                // Downloads the row for cached playback. The bound service is called directly.
	                // If it is not bound, the same request goes by intent with AUTOPLAY true,
	                // which the third download argument mirrors. Rows that are not downloadable
	                // and live streams are ignored.
	                case MENU_GROUP_PLAY_CACHED:
	                    if (playlist != null) {
	                        AudioItem item2 = playlist.getItem(index);
	                        if ((item2 != null) &&
	                                item2.isDownloadable() &&
	                                (!item2.type.isLiveStream())) {
	                            if (cacheService != null) {
	                                cacheService.download(item2.url, false, true);
	                            } else {
	                                intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
	                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
	                                startService(intent);
	                            }
	                            getEventName();
	                            getString(R.string.Audio180351_activity_title);
	                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180351");
	                        }
	                    }
	                    break;
	                // Same as cached playback, but with autoplay off, so the track is only
	                // downloaded.
	                case MENU_GROUP_CACHE_ONLY:
	                    if (playlist != null) {
	                        AudioItem item2 = playlist.getItem(index);
	                        if ((item2 != null) &&
	                                item2.isDownloadable() &&
	                                (!item2.type.isLiveStream())) {
	                            if (cacheService != null) {
	                                cacheService.download(item2.url, false, false);
	                            } else {
	                                intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
	                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
	                                startService(intent);
	                            }
	                        }
	                    }
	                    break;
	                case MENU_GROUP_CANCEL_DOWNLOAD:
	                    if (playlist != null) {
	                        if (cacheService != null) {
	                            AudioItem item2 = playlist.getItem(index);
	                            if (item2 != null) {
	                                cacheService.cancelDownload(item2.url);
	                            }
	                        }
	                    }
	                    break;
	                // Pause and stop act only on the row that is current in the playlist the
	                // service is playing. A long-press on any other row does nothing.
	                case MENU_GROUP_PAUSE:
	                    if (audioService != null) {
	                        if (playlist != null) {
	                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	                                if (playlist.isCurrentIndex(index)) {
										audioService.playerType = 0;
										audioService.setShouldResume(false);
	                                    intent = new Intent(audioService.getPauseAction(), null,
	                                            this, audioService.getClass());
	                                    startService(intent);
	                                }
	                            }
	                        }
	                    }
	                    break;
	                case MENU_GROUP_STOP:
	                    if (audioService != null) {
	                        if (playlist != null) {
	                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	                                if (playlist.isCurrentIndex(index)) {
	                                    audioService.playerType = 0;
	                                    audioService.setShouldResume(false);
	                                    intent = new Intent(audioService.getStopAction(), null,
	                                            this, audioService.getClass());
	                                    startService(intent);
	                                }
	                            }
	                        }
	                    }
	                    break;
	                // For the current playing row the player is rewound to 0 and the stored
	                // progress is cleared. For other rows only the stored progress is cleared,
	                // which needs the cache service. The list is redrawn only if something
	                // changed.
	                case MENU_GROUP_CANCEL:
	                    if ((audioService != null) && (playlist != null)) {
	                        boolean refreshList = false;
	                        if (playlist.isSamePlaylist(audioService.getPlaylist())
	                                && playlist.isCurrentIndex(index)) {
	                            audioService.playerType = 0;
	                            audioService.setShouldResume(false);
	                            audioService.seekTo(0);
	                            if (cacheService != null) {
	                                cacheService.setProgress(playlist.getUri(index), 0);
	                            }
	                            refreshList = true;
	                        } else if (cacheService != null) {
	                            cacheService.setProgress(playlist.getUri(index), 0);
	                            refreshList = true;
	                        }

	                        if (refreshList) {
	                            final RecyclerView.Adapter adapter =
	                                    recyclerView.getAdapter();
	                            if (adapter != null) {
	                                adapter.notifyDataSetChanged();
	                            }
	                        }
	                    }
	                    break;
				// Removes the cached copy, directly when the cache service is bound and by intent
				// otherwise.
				case MENU_GROUP_DELETE_ITEM:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item2.url);
							} else {
								intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
								startService(intent);
							}
						}
					}
					break;
				// Only stores the item and shows the progress dialog. onPrepareDialog then picks
				// and starts the fetch.
				case MENU_GROUP_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.type.isLiveStream();
							pendingTrackInfoItem = item2;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	 
	/**
	 * True for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml null
	 * any non-null URL gives true, and a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * The ringtone action and row that are waiting on a permission dialog or screen. -1 means
	 * nothing is pending. REQUEST_WRITE_SETTINGS is the activity-result code for the
	 * write-settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Stores the action, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is not, the
	 * permission is requested with the group value as request code, after a rationale dialog when
	 * Android asks for one, and onRequestPermissionsResult finishes the job. If it is already
	 * granted, the sound is set at once and the pending fields are cleared.
	 */
	private void handleWriteStoragePermission(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
			// Permission need to be requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio180351.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio180351.this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
				case MENU_GROUP_RINGTONE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a confirm dialog. OK opens the system screen for changing system settings for this
	 * package, and the answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel,
	 * or dismissing the dialog, clears the pending action.
	 */
	private void handleWriteSettingsPermission(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
								"package:com.mivorio.dev531164.app555936"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside tap calls cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create().show();
	}

	/**
	 * The request codes are the menu group values passed to requestPermissions. The sound is set
	 * only when the first result is granted. The pending fields are cleared in every case,
	 * including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before API 23 (M) this is always true. From M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Checks that external storage is mounted, the playlist exists, the row is valid, the track is
	 * not a live stream, and, for ringtones only, that the device has telephony. Each failure
	 * shows its own long toast. When all checks pass, SetRingtoneService is started with the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. The answer is false only when the
	 * phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Moves the playlist cursor, then reads the row from the adapter, so the position must be
	 * valid there. Nothing is played without a service reference. audioService keeps its reference
	 * after onStop unbinds, so serviceBound can be false here, and then the bind is made again
	 * with the play intent.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setShouldResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes updateProgressView load the now-playing title
				// again on its next call.
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateProgressView();
				}
			}
		}
	}

	/**
	 * The contents of the info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they are saved and restored so an open dialog shows the same data after recreation.
	 * trackInfoScrollY keeps the description's scroll position.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
	private View trackInfoView;
	int trackInfoScrollY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio180351_activity_title);

		// Inflates the playback controls into the stub before any control is looked up, since
		// every findViewById below depends on that layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout, which applyThemeColors
			// looks up as music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress or the info dialog was open before recreation. In
			// that case the playlist load below uses a max age of 0.
			restoringTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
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
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingRefresh = false;
		// When the manager is idle, an expandable list is loaded through it and the refresh action
		// is shown, and any other list is built here from the four arrays and displayed at once.
		// While the manager is busy, only a fresh start recomputes expandability, and the spinner
		// resumes if expanding. The playlist then arrives through PlaylistManagerReceiver.
		if (!Audio180351_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180351_track_types,
					R.array.Audio180351_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio180351/playlist_555936_531164_180351";
				final Playlist.PlaylistExpander loaded = builder.withTracks(this,
						R.array.Audio180351_track_files,
						R.array.Audio180351_track_titles,
						R.array.Audio180351_track_descriptions,
						R.array.Audio180351_track_types);
				loaded.expandMode = ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio180351_track_types, R.array.Audio180351_track_files);
			}
			if (Audio180351_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means the color is taken from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * The info dialog inflates audio_track_info and keeps the view in trackInfoView for
	 * onPrepareDialog. OK and cancel both clear showingTrackInfo so the dialog is not restored
	 * later. The progress dialog is indeterminate, and cancelling it cancels the pending fetch
	 * task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater factory =
						LayoutInflater.from(this);
				trackInfoView =
						factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
							DialogInterface dialog) {
						// With no task running, cancelling leaves the pending item as it is.
						if (pendingTrackInfoTask != null) {
							pendingTrackInfoTask.cancel(true);
							pendingTrackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * The info dialog gets its title, or track_has_no_title when the title is empty. It then gets
	 * artist, album, year, status and description sections. Each section's heading, divider and
	 * text are shown together when the value is non-empty, and hidden together otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleTextView =
							(TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0)) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(
								getString(R.string.track_has_no_title));
						}
					}

					View artistLabel =
									trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
									trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
									(TextView) trackInfoView
									.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0)) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumLabel =
									trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
									trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)
									trackInfoView
									.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) &&
							(trackInfoAlbum.length() > 0)) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearLabel =
									trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
									trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)
									trackInfoView
									.findViewById(R.id.year_text);
					if ((trackInfoYear != null) &&
							(trackInfoYear.length() > 0)) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel =
									trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
									trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)
									trackInfoView
									.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) &&
							(trackInfoShoutcast.length() > 0)) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionLabel =
									trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
									trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)
									trackInfoView
									.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0)) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// This is necessary to restore the
							// description scroll position from before.
							final ScrollView scrollView =
									(ScrollView) trackInfoView
											.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text has been laid
							// out. Scrolling before layout would be limited by the old content
							// height.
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
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Chooses the fetch for the progress dialog. A live stream uses RemoteTrackInfoTask2
			// unless its URL is the last unreadable one. An asset opens a file descriptor under
			// the playlist folder for AssetInfoTask. Anything else uses RemoteTrackInfoTask. Every
			// result goes through showTrackInfo, which removes this dialog. A null item just
			// removes the dialog and logs an error event.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						// We'll come back to this when the task
						// receives more info about this track.
						pendingTrackInfoItem = item;
						IcyTransmissionListener2 listener = 
								new IcyTransmissionListener2(item);
						RemoteTrackInfoTask2 task =
								new RemoteTrackInfoTask2(listener);
						pendingTrackInfoTask = task;
						task.execute(item.url);
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else  {
					// We'll come back to this when the task finishes.
					pendingTrackInfoItem = item;
					MetadataListener listener =
							new MetadataListener() {
						@Override
						public void onMetadataLoaded(
								final TrackMetadata info) {
							showTrackInfo(item, info);
						}
					};

					if (item.isAsset()) {
						// Local file.
						AssetInfoTask task =
								new AssetInfoTask(listener);
						pendingTrackInfoTask = task;
						try {
							// For example, folder "music" and url "a.mp3" give "music/a.mp3". A
							// null or empty folder leaves the name unchanged.
							String fileName = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) &&
									(!"".equals(folder))) {
								fileName = folder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										// Show the Track Info dialog with
										// an empty result.
										showTrackInfo(item, TrackMetadata2.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task =
								new RemoteTrackInfoTask(listener);
						pendingTrackInfoTask = task;
						task.execute(item.url);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
    }

	/**
	 * With the menu item present, the refresh progress layout replaces its icon. Otherwise
	 * progressRunning records the request so onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * Clears the progress layout and the deferred flag, so a later menu build does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRunning = false;
	}

	/**
	 * The share item is forced into the action bar when shareMenuVisible is set, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a deferred
	 * animation starts as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater =
				getMenuInflater();
		menuInflater.inflate(
				R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any running fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * A named private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * the per-activity getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, with SEQUENTIAL as default. An unknown stored name makes valueOf
	 * throw. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object
	 * is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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
	 * Same pattern as getShuffleMode, with OFF as default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on this playlist and reshuffles it when turning shuffle on. The service's
	 * playlist gets the same mode. It is shuffled only if its order differs from this one, so the
	 * instance that onServiceConnected shares is not shuffled twice. The mode is then drawn,
	 * committed to preferences and announced.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!currentPlaylist.hasSameOrder(playlist)) {
						currentPlaylist.shuffle();
					}
				} else {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}

	/**
	 * Applies the mode to the service and to this playlist, redraws the indicator, commits the
	 * mode and shows the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}

	/**
	 * Reuses one Toast so quick toggles replace its text instead of queuing several messages. Null
	 * or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * The shuffle items return false, and the repeat items return false without a playlist, so the
	 * superclass also sees those. Refresh saves the scroll position and player state before
	 * expanding. Share starts from the player's now-playing text plus the URL when allowed, or the
	 * playlist's current item when the player is not prepared. The station-name text is the last
	 * fallback.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track:
			PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio180351_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180351");
			AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
			break;
		case R.id.share:
			String shareText = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) &&
						(!trackTitle.equals(
								getString(R.string.no_track)))) {
					shareText = getString(
							R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.shouldShareUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item2.url;
					}
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						final AudioItem item2 =
								playlist.getCurrentItem();
						shareText = buildNowPlayingText(item2);
					}
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					StationNameResolver.resolve(this, currentIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		default:
			result = false;
			break;
		}

		// The superclass is asked only when this method did not handle the item.
		result = result || super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes, with any unknown
	 * repeat value shown as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem subMenuItemShuffle = menu.findItem(R.id.shuffle_mode);
		if (subMenuItemShuffle != null) {
			final SubMenu subMenuShuffle = subMenuItemShuffle.getSubMenu();
			if (subMenuShuffle != null) {
				final ShuffleMode result = getShuffleMode();
				int itemId;
				if (result == ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				final MenuItem selectedMode =
						subMenuShuffle.findItem(itemId);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}

		final MenuItem subMenuItemRepeat = menu.findItem(R.id.repeat_mode);
		if (subMenuItemRepeat != null) {
			final SubMenu subMenuRepeat = subMenuItemRepeat.getSubMenu();
			if (subMenuRepeat != null) {
				final RepeatMode result = getRepeatMode();
				int itemId;
				switch (result) {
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
				final MenuItem selectedMode =
						subMenuRepeat.findItem(itemId);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the first fully visible row and the playlist state whenever the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	private boolean retainingInstance;

	/**
	 * Marks that the framework is keeping a non-configuration instance. onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * For expandable lists, refreshes the ad and acts on the manager's stored status. EXPANDED
	 * expands again, and SAVED loads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio180351_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds the player with the START action and player type 0 unless a bind is active or pending.
	 * The cache service is bound on every start. Each receiver is registered only if it is not
	 * already held, and updateProgressView runs before the player connects, so the seek bar may
	 * stay disabled until then.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateProgressView();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds, and unregisters all three receivers. The cached views are
	 * dropped so they are found again. The spinner and blink stop, and the time label is left
	 * visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio180351_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheConnection);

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
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: title "Song", artist "A", album "B", year "C" gives "Song (A, B,
	 * C)". With no title the URI is used instead. The result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(final AudioItem item2) {
		// A null item gives an empty inner text. With a title, the parts present are joined. For
		// example, album "B" and year "C" with no artist give "Song (B, C)", and only year "C"
		// gives "Song (C)". When shouldShareUrl is true, the URL follows after a space. Without a
		// title the URL alone is used.
		String nowPlayingText = "";
		if (item2 != null) {
			final String trackTitle = item2.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				nowPlayingText = trackTitle;
				final String artist = item2.artist;
				boolean hasArtist = 
						((artist != null) &&
								(artist.length() > 0));
				final String album = item2.album;
				boolean hasAlbum = 
						((album != null) &&
								(album.length() > 0));
				final String year = item2.year;
				boolean hasYear = 
						((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = nowPlayingText + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				if (item2.shouldShareUrl()) {
					// Add the URI.
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item2.url;
				}
			} else {
				// Use the url as the title.
				final String uriString = item2.url;
				if ((uriString != null) && (uriString.length() > 0)) {
					nowPlayingText = item2.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The scroll position is read only while the info dialog is showing. Otherwise the key is
	 * absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html",
				lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Retrieve the track info view's scroll view's current scroll position,
		// if there is a track info view at the time.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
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
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				progressRunning);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText",
			statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Registers the current playlist with the manager through setLoadedPlaylist and starts the
	 * SAVE action for the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.action.SAVE", null, this, Audio180351_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180351_playlist.json");
		Audio180351_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the per-activity preferences,
	 * where refreshList scrolls back to it. The playlist's player state and current index are
	 * stored with it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each tick flips the current-time label between visible and invisible. It starts when
	 * playback pauses, and everything that stops it also makes the label visible again.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Tied to one item, so a late result still shows the track it was requested for.
	 */
	private class IcyTransmissionListener2 implements
			RemoteTrackInfoTask2.DownloadListener2 {
		private AudioItem item;
		public IcyTransmissionListener2(final AudioItem item) {
			this.item = item;
		}

		// Update the displayed dialog if we're still
		// waiting for that info to display.
		@Override
		public void onTrackInfoLoaded(final TrackMetadata2 info) {
			showTrackInfo(item, info);
		}

		// An unreadable status page (codes -1 and -3) is remembered so it is not asked again;
		// the dialog then shows the item alone.
		@Override
		public void onError(final String html, final int code) {
			// Any other error code also ends in the title-only dialog, but it leaves lastBadHtml
			// unchanged, so the next request for that URL fetches again.
			if ((code == -1) || (code == -3)) {
				lastBadHtml = item.url;
			}
			showTrackInfo(item, TrackMetadata2.empty());
		}
	}

	/**
	 * A background of -1 keeps the current one. Otherwise the controls root found by its
	 * music_controls id is recolored, and the accent color goes through applyThemeColor.
	 */
	@Override
	protected void applyThemeColors(final int newBackgroundColor, int newAccentColor) {
		if (newBackgroundColor != -1) {
			backgroundColor = newBackgroundColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColor(newAccentColor);
	}

	/**
	 * With -1, themeColor becomes the toolbar theme's text color. If no toolbar theme is set,
	 * themeColor keeps its value. accentColor is the theme's inactive variant of themeColor.
	 * Playback buttons and time and title text use themeColor, while both mode indicators start in
	 * accentColor and their update methods tint them again for active modes.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = color;
		}

		accentColor = themeColor;

		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		play = (ImageView) findViewById(R.id.pause);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		play = (ImageView) findViewById(R.id.prev);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		play = (ImageView) findViewById(R.id.next);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		play = (ImageView) findViewById(R.id.indicator_shuffle);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		play = (ImageView) findViewById(R.id.indicator_repeat);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * The activity class list comes from the activity_000_classes string array.
	 */
	@Override
	public String[] getActivityClasses() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio180351_activity_title);
	}

	/**
	 * Ads show only when the shared AdHelper enables them for the "none" key.
	 */
	@Override
	protected boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. Stopped resets the bar,
	 * times and buttons, stops the blink, and clears the title unless it reads no_track. Playing
	 * restarts the progress view. Paused starts the blink. Preparing shows the new title and the
	 * pause button and resets the times. Every state change redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Nothing we care about.
				return;
			}
			if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
				final PlaybackState state = PlaybackState.valueOf(stateString);

				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((blinkTimer != null) && (timeCurrentView != null)) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}

					break;
				case Playing:
					updateProgressView();
					updatePlayPauseButtons(true);
					if ((blinkTimer != null) && (timeCurrentView != null)) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					if ((blinkTimer != null) && (timeCurrentView != null)) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;
				default:
					break;
				}

				// Update the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and the label to the position the service reports, with 0 when the
				// extra is missing.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the player is stopped, new text is blanked
				// unless the title currently reads no_track. For example, a stopped player with
				// title "" keeps "", while a title of no_track is replaced by the new text.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
					boolean nowPlaying = true;
					if (statusText != null) {
						nowPlaying = statusText.equals(getString(R.string.no_track));
					}
					if (!nowPlaying) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title, and a null message is ignored.
				final String errorMessage = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the current track
	// and player state when the service holds the same playlist.
	private void applyPlaylistToService(final Playlist newPlaylist) {
		// Nothing happens without a service reference or a new playlist. A service with no
		// playlist simply receives the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist currentPlaylist =
					audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.beginComparison();
				// If the service's playlist equals the activity's field, only the player state is
				// copied. If it is neither equal to that field nor the same playlist as
				// newPlaylist, the method returns without touching the service.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the current status.
					int currIndex = currentPlaylist.getCurrentIndex();
					// The service playlist's index is reused when it still points at the service's
					// current item. Otherwise the item is searched in newPlaylist, first by item
					// and then by URL. For example, index -1 with the item at position 5 of
					// newPlaylist gives 5. An index newPlaylist rejects leaves its cursor as it
					// was.
					if (((currIndex == -1) ||
							(!AudioItem.sameTrack(
								currentPlaylist.getItem(currIndex),
								audioService.getCurrentItem())))) {
						AudioItem item =
								audioService.getCurrentItem();
						if (item != null) {
							currIndex = newPlaylist.indexOf(item);
							if (currIndex == -1) {
								currIndex = newPlaylist.indexOfUri(item.url);
							}
						} else {
							currIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currIndex)) {
						newPlaylist.setCurrentIndex(currIndex);
					}
				}
				// The player state is copied so the rows show whether the service is playing,
				// paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// audioServicePlaylistMatches is computed against the old playlist before it is
			// replaced. So the service gets the new list only if it had none or was on the old
			// one. The loaded list takes the stored modes, is redrawn and saved, and the blink
			// restarts if this playlist is paused.
			if ("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean audioServicePlaylistMatches =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode mode = getRepeatMode();
				ShuffleMode smode = getShuffleMode();
				Playlist loadedPlaylist = Audio180351_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = smode;
					// Set the playlist.
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (audioServicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateProgressView();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the playlist by expanding it.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but the list is not saved here, since the expand
				// request already asked for a save, and the refresh spinner stops afterwards.
				boolean audioServicePlaylistMatches =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode mode = getRepeatMode();
				ShuffleMode smode = getShuffleMode();
				Playlist loadedPlaylist = Audio180351_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = smode;
					// Set the playlist.
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (audioServicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner. Other statuses are ignored, and an
				// unknown status name makes valueOf throw.
				final String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	/**
	 * Creates the adapter on the first call, with this activity as context and as both listeners.
	 * Later calls only swap its playlist. The list then scrolls to the row stored by
	 * savePlaybackState. A pending refresh plays track 0 when the player is stopped, or when it is
	 * paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio180351));
			} else {
				final PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Go to the current track.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}
}
