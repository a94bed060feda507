/*
 * An Android screen that lists one fixed set of audio tracks and drives their playback, downloads
 * and track details. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio180260_PlaylistManager service, which reports back through broadcasts that
 * replace the playlist field and rebuild the list adapter. Playback runs in a bound AudioService
 * that is sent play, pause, stop and skip intents; its state and position broadcasts update the
 * seek bar, the buttons and the title. A bound AudioCacheService holds download state, which a
 * background task reconciles with the files on disk and with the player each time that service
 * connects. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so every service call checks for a null reference first.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps on rows and on the control bar both end up in the playTrack and
 * onContextItemSelected paths below.
 */
public class Audio180260 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * One ad helper shared by every instance of this screen; it is read only by shouldShowAds.
	 */
	private static MivorioActivity.AdHelper defaultAction = new MivorioActivity.AdHelper();
	private static boolean firstLaunch = true;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
	 * expandable and is carried through the saved-state bundle so a recreated screen keeps the
	 * same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, and null again whenever the refresh action is removed;
	 * showRefreshing falls back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request that arrived before the refresh item existed; onCreateOptionsMenu applies
	 * it once the menu is built, and showRefreshing and hideRefreshing clear it.
	 */
	private boolean startProgressWhenReady;

	private CacheListener cacheLoader;
	private boolean cacheBound;
	/**
	 * Set when the cache service connects and cleared in onStop; while it is null, download and
	 * delete actions go to the service as intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;

	private AudioService audioService;
	/**
	 * Receives the playback service once binding completes, which can be well after onCreate, so
	 * every path that uses audioService tolerates null.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			// The binder carries a reference to the service object, which is read directly instead
			// of going through an IPC interface.
			audioService = (AudioService) ((ServiceBinder) baseBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A track already paused when we bind gets the blinking elapsed-time cue at once,
			// because no STATE_CHANGED broadcast arrives for a state that is not changing.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (repeatingTask != null)
					repeatingTask.start();
			}

			// Align our playlist to the service's playlist
			if (playlist != null && audioService != null) {
				// Three cases: the service has no tracks, so it takes ours; the service already
				// plays this same playlist, so we adopt its instance so the rows show its current
				// index and state; or it plays another playlist, which is left untouched.
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					// Service has no playlist
					audioService.setPlaylist(playlist);
					// playerType is set to 0 here and at every other point where this screen hands
					// the service a playlist.
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				if (scrollPending) {
					playTrack(0);
					scrollPending = false;
				}
			}

			// Make sure indicators are synced
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	/**
	 * Each connection to the cache service queues a save of its state under this screen's own file
	 * name and then starts a fresh reconciliation pass over the rows.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueSave("Audio180260_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			trackInfoSyncTask = new TrackInfoSyncTask();
			// The task reads all of its inputs through this field inside doInBackground, so it has
			// to be set before execute.
			trackInfoSyncTask.activity = Audio180260.this;
			trackInfoSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Kept so that onStop can cancel a pass still running when the screen leaves the foreground.
	 */
	private TrackInfoSyncTask trackInfoSyncTask;

	private boolean retaining;
	/**
	 * Whether the track-info dialog (id 2) is open; it is saved in the bundle so a recreated
	 * screen knows it is restoring that dialog, and either button or a cancel sets it back to
	 * false.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The six trackInfo strings plus the scroll offset are the full content of dialog 2;
	 * onPrepareDialog reads them, and onSaveInstanceState stores them so a rotation shows the same
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Set only while a metadata lookup is running behind the progress dialog (id 3);
	 * onPrepareDialog reads it to know which row to look up, and a non-null value in the saved
	 * bundle means the lookup has to start again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The metadata task that is running, if any; a cancel of the progress dialog and onDestroy
	 * both cancel it through this field.
	 */
	Cancelable currentTask;
	/**
	 * The URL of the last stream whose status page failed to load; it is written from a task
	 * callback and read on the UI thread, which is why it is volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text put in the title view, kept so it can be saved and restored and compared with
	 * the no_track text in the receivers.
	 */
	private String statusText;
	/**
	 * True when the track list has to be built by the playlist manager rather than directly from
	 * resources; it is saved so a recreated screen does not have to check again.
	 */
	private boolean playlistExpandable;

	// Play the first track once the list and the service are ready
	private boolean scrollPending;

	// List state
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows; the load and expand broadcasts can replace it, and so can the
	 * service's own instance when both hold the same playlist.
	 */
	private Playlist playlist;

	// Playback controls
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Passed to StationNameResolver to build the fallback share text when no track text is
	 * available.
	 */
	int stationId = -1;

	/**
	 * Background colour of the control bar; applyThemeColors only changes it when the colour
	 * passed in is not -1.
	 */
	private int barColor;
	/**
	 * Blinks the elapsed time while playback is paused; the Paused state starts it, and every
	 * other state, plus onStop, stops it and leaves the text visible.
	 */
	private RepeatingTask repeatingTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The ringtone request code (1 to 3) and row index of a ringtone action that is waiting on a
	 * permission, with -1 meaning none; they carry the request across the system settings screen
	 * and the runtime permission prompt.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// True if we've called BindService and are waiting for a callback.
	private boolean bindRequested;

	// True once we're bound to AudioService.
	private boolean serviceBound;

	/**
	 * A single toast is reused so a quick run of mode changes replaces the visible message instead
	 * of stacking new ones.
	 */
	private Toast toast = null;

	/**
	 * Starting colours, used until applyThemeColors replaces both from the toolbar theme or from
	 * the colour passed in.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Each flag controls both whether the matching context-menu entry is added and whether its
	 * selection is acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	/**
	 * Which visibility the next blink step sets; it flips on every run of the repeating task.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so task callbacks that may arrive on another
	 * thread can post their dialog and toast work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	public Audio180260() {
		// Each run flips the elapsed-time view between visible and invisible, so when it runs at a
		// steady interval the time blinks; it only does anything once currentTimeView has been
		// found.
		repeatingTask = new RepeatingTask(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					// Blink the elapsed time
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again one second later only while
	 * the service still reports playing, so the loop ends by itself on pause or stop, and also
	 * once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null)
				return;

			// Update progress
			if (seekBar != null) {
				int progress = audioService.getPosition();
				// A position of -1 means there is no position to show; the text falls back to
				// 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				// Repeat
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the share and now-playing text. For example, title "Song", album "A" and year
	 * "C" give "Song (A, C)". Remote items get " " plus the URL appended. With no title, the URL
	 * alone is used.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String songTitle = "";
		if (currentItem != null) {
			if (currentItem.title != null && currentItem.title.length() > 0) {
				songTitle = currentItem.title;
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined with ", " inside one pair of brackets: album A, artist
				// B and year C give "Song (A, B, C)", and an artist alone gives "Song (B)".
				if (hasAlbum || hasArtist || hasYear) {
					String extra = " (";
					if (hasAlbum)
						extra += album;
					if (hasArtist) {
						if (hasAlbum)
							extra += ", " + artist;
						else
							extra += artist;
					}
					if (hasYear) {
						if (hasAlbum || hasArtist)
							extra += ", " + year;
						else
							extra += year;
					}
					extra += ")";
					songTitle += extra;
				}
				// The URL is appended only in the titled branch; an item without a title already
				// uses the URL itself.
				if (currentItem.shouldShareUrl()) {
					if (songTitle.length() > 0)
						songTitle += " ";
					songTitle += currentItem.url;
				}
			} else if (currentItem.url != null && currentItem.url.length() > 0) {
				songTitle = currentItem.url;
			}
		}
		// The text is always wrapped in the listening_to resource, so a null item, or one with
		// neither title nor URL, is formatted with an empty argument.
		String title = getString(R.string.listening_to, songTitle);
		return title;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, with maxAgeMillis passed
	 * on as its age limit; the result arrives later as a broadcast to PlaylistManagerReceiver, and
	 * a NOT_LOADED reply leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.action.LOAD", null, this, Audio180260_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180260_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A colour of -1 means the active colour is read from the toolbar theme; if that theme
	 * attribute resolves to 0, activeColor keeps its previous value. The inactive colour is always
	 * derived from the active one and is used only for the shuffle and repeat icons, which
	 * updateShuffleIndicator and updateRepeatIndicator later recolour to match their mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyThemeColors(int backgroundColor, int controlColor) {
		if (backgroundColor != -1) {
			barColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(barColor);
			}
		}
		applyThemeColors(controlColor);
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws, so callers pass
	 * only the types that setAsRingtone receives.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = "";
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by ensureWriteSettingsPermission. Its
		// result code is not used; the permission is checked again instead, and if it is now
		// granted the saved ringtone request moves on to the storage-permission step.
		if (requestCode == 50) {
			// Returning from settings request
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// User didn't grant the permission, cancel pending action
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Start playing the current track
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				// The action comes from the service, and the intent targets the service's own
				// class, so startService delivers it to the same instance that is bound.
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio180260.this, audioService.getClass());
				int startAt = 0;
				// With no playlist the service is told to start at index 0.
				if (playlist != null)
					startAt = playlist.getCurrentIndex();
				intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", startAt);
				int type = 0;
				intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", type);
				startService(intent);
				getEventName();
				getString(R.string.Audio180260_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180260");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause
				startService(new Intent(audioService.getPauseAction(), null, Audio180260.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				// Stop
				startService(new Intent(audioService.getStopAction(), null, Audio180260.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Audio180260.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(Audio180260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Audio180260.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(Audio180260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycle: off -> current song -> all songs -> off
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

	/**
	 * The view is looked up on first use and then cached; onStop does not clear it.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1: // Set as ringtone
				// Request codes 1, 2 and 3 stand for ringtone, notification and alarm; the
				// write-settings check comes first, then the storage-permission check, and each
				// step stores the pending code and row so a step that returns later can carry on.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						ensureStoragePermission(1, position);
					else
						ensureWriteSettingsPermission(1, position);
				}
				break;
			case 2: // Set as notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings())
						ensureStoragePermission(2, position);
					else
						ensureWriteSettingsPermission(2, position);
				}
				break;
			case 3: // Set as alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings())
						ensureStoragePermission(3, position);
					else
						ensureWriteSettingsPermission(3, position);
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							// A share with empty text falls back to the station name from
							// stationId.
							if (message.length() == 0)
								message = getString(R.string.listening_to, StationNameResolver.resolve(Audio180260.this, stationId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio180260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(Audio180260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// onPrepareDialog for dialog 3 reads trackInfoItem to start the lookup, so
						// it must be set before showDialog.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable items that are not live streams can be cached; other rows
					// are left as they are.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// The two boolean arguments match the AUTOPLAY extra of the intent
							// path: true here means play after downloading, and the plain download
							// below passes false.
							audioCacheService.download(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getString(R.string.Audio180260_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180260");
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Stop downloading
				// A download can only be cancelled through the bound cache service; no intent is
				// sent when it is not bound.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15: // Play
				playTrack(position);
				getEventName();
				getString(R.string.Audio180260_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180260");
				break;
			case 16: // Pause
				// Pause and stop act only when the row is the track the service is on in our
				// playlist, so a stale menu on another row cannot stop unrelated playback.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio180260.this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					startService(new Intent(audioService.getStopAction(), null, Audio180260.this, audioService.getClass()));
				}
				break;
			case 18: // Rewind
				if (audioService != null && playlist != null) {
					boolean updated;
					// For the track playing now, the player seeks to 0 as well as resetting the
					// stored progress; for any other row only the cache's saved position is reset.
					// The list is refreshed only when one of these happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					} else {
						updated = false;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Remove download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private void ensureStoragePermission(final int requestCode, final int trackIndex) {
		// The pending values are stored first so that the dialog callback and
		// onRequestPermissionsResult know which ringtone type and row to use.
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog comes before the
			// prompt; declining or cancelling it clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType is the same value as requestCode at this
								// point, so the permission result arrives with request code 1, 2
								// or 3.
								ActivityCompat.requestPermissions(Audio180260.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio180260.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Once the action has run the pending request is cleared, so a later settings result
			// cannot repeat it.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Writing system settings needs a per-app grant only from Android 6.0 (API 23); on older
		// versions it is treated as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Explains why write access is needed, then opens the system screen for this package with
	 * request code 50; onActivityResult checks the grant again when that screen closes.
	 */
	private void ensureWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent setIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own toggle.
						setIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
						startActivityForResult(setIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio180260_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, so the later lookup
			// of R.id.music_controls finds the control bar.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the screen was recreated while a metadata lookup was running; it makes the
		// playlist load below use an age limit of 0.
		boolean waitingForTrackInfo = false;
		// Restore state
		boolean firedExpandedStateCheck = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				waitingForTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// Marks that playlistExpandable came from the bundle, so the busy-manager branch below
			// does not check it again.
			firedExpandedStateCheck = true;
		}

		scrollPending = false;
		// When the manager is not already loading or expanding, an expandable playlist is
		// requested from the saved file and a plain one is built in place; otherwise the broadcast
		// that ends the running job will deliver the playlist.
		if (!Audio180260_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180260_track_types, R.array.Audio180260_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// Normally a saved playlist up to one day old is accepted; while the track info is
				// being restored the limit passed is 0.
				if (!showingTrackInfo && !waitingForTrackInfo)
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				else
					maxAgeMillis = 0;
				// Load and set current playlist
				loadPlaylist(maxAgeMillis);
			} else {
				// Create playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The same key and modes are used in expandPlaylist, so the playlists built on
				// both paths count as the same playlist in isSamePlaylist checks.
				playlistExpander.key = "Audio180260/playlist_555936_531164_180260";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withTracks(this, R.array.Audio180260_track_files, R.array.Audio180260_track_titles, R.array.Audio180260_track_descriptions, R.array.Audio180260_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				setupList();
			}
		} else {
			// The playlist is still being loaded or expanded
			if (!firedExpandedStateCheck) {
				// Without saved state the flag is worked out from the resources; the refresh
				// action exists only for expandable playlists.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180260_track_types, R.array.Audio180260_track_files);
			}
			// If the menu is not built yet, showRefreshing only records the request, and
			// onCreateOptionsMenu shows the spinner later.
			if (Audio180260_PlaylistManager.isExpanding(this))
				showRefreshing();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup ads
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the active colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								// Clearing the flag on OK or cancel stops a recreated screen from
								// opening the dialog again.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel with no running task does nothing. Otherwise the lookup is
						// dropped and the dialog removed, not just dismissed, so the next
						// showDialog(3) builds a new one and runs onPrepareDialog again.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							trackInfoItem = null;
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem = null;
		// When visible, the share action is always shown in the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuVisible) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner that showRefreshing
		// could not show earlier is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshing();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	protected void onDestroy() {
		// The running lookup is cancelled and the service reference dropped here; unbinding was
		// already done in onStop.
		super.onDestroy();

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;
		int id = item.getItemId();
		// The repeat items need a playlist, or they go on to the superclass.
		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rv = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rv = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rv = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			rv = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			rv = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.goto_current_track) {
			rv = true;
			PlaylistAdapter.scrollToCurrentTrack(this, isPlayingCurrentPlaylist(), audioService, layoutManager);
		} else if (id == R.id.stop) {
			rv = true;
			if (audioService != null) {
				// Stop
				startService(new Intent(audioService.getStopAction(), null, Audio180260.this, audioService.getClass()));
			}
		} else if (id == R.id.share) {
			rv = true;
			String message = "";
			// Share text comes first from the service's now-playing text if it has a prepared
			// track, then from the current item of our playlist, and last from the station name.
			// The no_track placeholder is never shared as a title.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.shouldShareUrl()) {
					if (message.length() > 0)
						message += " ";
					message += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to, StationNameResolver.resolve(Audio180260.this, stationId));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
		} else if (id == R.id.refresh) {
			rv = true;
			// The scroll position is saved before expanding so setupList can return the list to it
			// once the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio180260_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180260");
			AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
		}
		return rv || super.onOptionsItemSelected(item);
	}

	/**
	 * Selects the row locally, then asks the service to play it. It returns early when the adapter
	 * has no item at that index or the service is not bound; the selection change stays in both
	 * cases.
	 */
	private void playTrack(int id) {
		if (playlist != null)
			playlist.setCurrentIndex(id);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(id);
		if (audioItem == null)
			return;

		if (audioService == null)
			return;

		// The service gets our playlist instance before the play intent, so the TRACK_INDEX extra
		// refers to rows in this list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setShouldResume(false);
		Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio180260.this, audioService.getClass());
		startIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", id);
		startService(startIntent);
		// Look up the track title view again
		trackTitleView = null;
		// If the service is not bound yet, the same intent is used to bind, and the connection
		// callback updates the seek bar once it arrives.
		if (!serviceBound) {
			bindRequested = true;
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and current track are saved every time the screen pauses, so setupList
		// can restore them later.
		saveListPosition();

		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The dialog can be prepared while no details are meant to show; the views keep
			// whatever they had.
			if (!showingTrackInfo)
				return;
			if (trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						textView.setText(getString(R.string.track_has_no_title));
					else
						textView.setText(trackInfoTitle);
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view2 != null)
						view2.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view2 != null)
						view2.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view2 != null)
						view2.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view2 != null)
						view2.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog has laid out the new
						// text; otherwise the restored offset could exceed the height not yet
						// measured.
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
					if (view != null)
						view.setVisibility(View.GONE);
					if (view2 != null)
						view2.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams query the stream's status page, unless this same URL failed last
				// time, in which case the basic info is shown without trying again.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.url)) {
						trackInfoItem = audioItem;
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.DownloadListener2() {
							@Override
							public void onTrackInfoLoaded(TrackMetadata2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}

							@Override
							public void onError(String url, int code) {
								// Remember the stream whose 7.html could not be read and show the basic info
								lastBadHtml = audioItem.url;
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						});
						currentTask = task;
						task.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata2.empty());
					}
				} else {
					// Other tracks read their embedded tags, from the APK assets for bundled files
					// and over the network otherwise; both paths report to the same listener.
					trackInfoItem = audioItem;
					MetadataListener callbacks = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata tags) {
							// A null result is handled like a failure: the progress dialog closes
							// and an error toast is shown.
							if (tags == null) {
								onTaskFailed();
								return;
							}
							currentTask = null;
							trackInfoItem = null;
							removeDialog(3);
							// An empty tag title falls back to the playlist title; the other tag
							// fields are used as they are, and the text for trackInfoShoutcast is
							// left empty for files.
							trackInfoTitle = tags.title.length() > 0 ? tags.title : audioItem.title;
							trackInfoArtist = tags.artist;
							trackInfoAlbum = tags.album;
							trackInfoYear = tags.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}

						// Runs from the task callback, so the dialog and the toast are posted to
						// the UI thread.
						private void onTaskFailed() {
							currentTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio180260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callbacks);
						currentTask = task;
						try {
							String filename = audioItem.url;
							// Asset names are relative to the playlist folder: a folder of
							// "album1" and a URL of "a.mp3" open "album1/a.mp3".
							String albumFolder = playlist != null ? playlist.folder : null;
							if (albumFolder != null && !"".equals(albumFolder)) {
								filename = albumFolder + '/' + filename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio180260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
						currentTask = task;
						task.execute(new String[]{audioItem.url});
					}
				}
			} else {
				// With no item to look up, for example after the lookup was cancelled, the
				// progress dialog closes with an error.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio180260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	private void setTrackTitle(String s) {
		// The text is stored even when the view cannot be found, so it is still saved and can be
		// restored later.
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item1 = menu.findItem(R.id.shuffle_mode);
		if (item1 != null) {
			SubMenu subMenu = item1.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item1 = subMenu.findItem(itemId);
				if (item1 != null)
					item1.setChecked(true);
			}
		}
		item1 = menu.findItem(R.id.repeat_mode);
		if (item1 != null) {
			SubMenu subMenu = item1.getSubMenu();
			if (subMenu != null) {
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
				item1 = subMenu.findItem(itemId);
				if (item1 != null)
					item1.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result, for other request codes as well.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable)
			return;

		AdManager.refresh();

		PlaylistStatus status = Audio180260_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	private void expandPlaylist() {
		// The manager gets an empty playlist carrying the key and modes through the static
		// setCurrentPlaylist before the intent is sent, so the service can fill it from the
		// resource ids. It saves the result to the JSON file, and PLAYLIST_EXPANDED brings it
		// back.
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180260_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio180260/playlist_555936_531164_180260";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio180260_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180260_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180260_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180260_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180260_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180260_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
		showRefreshing();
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being recreated for a configuration change; onPause clears the
		// flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save state
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// A START intent with player type 0 is used for the binding.
			Intent startIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// The service is often not bound yet, in which case this only disables the seek bar until
		// the connection callback calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio180260_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (trackInfoSyncTask != null) {
			trackInfoSyncTask.cancel(true);
			trackInfoSyncTask = null;
		}

		// Unbind from Service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is unbound without a check because onStart always binds it.
		unbindService(cacheServiceConnection);
		audioCacheService = null;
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
		trackTitleView = null;
		// Clearing seekBar also stops the one-second progress loop, which ends when it finds
		// seekBar null.
		seekBar = null;
		hideRefreshing();
		if (repeatingTask != null) {
			repeatingTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds the same playlist as this screen, as
		// isSamePlaylist decides; the receivers, skip buttons and seek bar all depend on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
	 * the index saved by saveListPosition, which defaults to 0.
	 */
	private void setupList() {
		if (recyclerView == null) return;

		// Create or update the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180260));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (scrollPending && playlist != null && audioService != null) {
			boolean serviceInstance = playlist.isSamePlaylist(audioService.getPlaylist());
			// The first track is played only if the service is stopped, or paused on another
			// playlist; the flag is cleared either way so this happens at most once.
			if (audioService.isStopped() || (audioService.isPaused() && !serviceInstance)) {
				playTrack(0);
			}
			scrollPending = false;
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes, separate from the
	 * activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Stored names are read with valueOf, which throws on a name that is not in the enum. The
		// fallback to the playlist, the service and then OFF is used only when no preferences
		// object is returned.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Updates the service, the playlist, the icon and the stored value in that order; commit
	 * writes at once, so a getRepeatMode call right after sees the new mode. A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Update service
		if (audioService != null)
			audioService.setRepeatMode(mode);
		// Update current playlist
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		// Save repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF and ALL_TRACKS share the plain repeat icon and differ only in colour; ONE_TRACK uses
		// the single-track icon.
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only recolours the button and keeps its current drawable; every other mode
		// resets the shuffle icon in the inactive colour.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Update current playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceInstance = null;
		if (audioService != null)
			serviceInstance = audioService.getPlaylist();
		if (serviceInstance != null) {
			serviceInstance.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceInstance.hasSameOrder(playlist)))
				serviceInstance.shuffle();
		}
		updateShuffleIndicator(mode);
		// Save playlist playback mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	@Override
	public final String[] getActivityClasses() {
		// The list of screen classes comes from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180260_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown when the shared helper reports them enabled for the "none" key.
		return defaultAction.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", index);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.action.SAVE", null, this, Audio180260_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180260_playlist.json");
		// The manager reads the playlist through the static setCurrentPlaylist, so it is set
		// before the SAVE intent starts the service.
		Audio180260_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist differs from ours but is the same playlist, the service's
		// current track is found in the new list: by its own index if that still points at the
		// playing item, otherwise by item and then by URL. For example, a track at index 4 in the
		// service that sits at index 2 in the new list leaves the new list on 2. Another playlist
		// in the service returns without a hand-over; an empty service simply takes the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.beginComparison is called before equals on each hand-over.
				Playlist.beginComparison();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.url);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list copies the service's playback state so its rows show the same
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getString(R.string.Audio180260_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180260");
		}
	}

	private void setAsRingtone(final int trackIndex, int ringtoneType) {
		// External storage must be mounted. The row must be valid and must not be a live stream,
		// and the ringtone type also needs telephony. If all checks pass, SetRingtoneService gets
		// the item, the playlist folder and the type; each failed check shows a toast instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem fileItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					fileItem = playlist.getItem(trackIndex);
				}
				if (fileItem != null) {
					if (fileItem.type.isLiveStream()) {
						Toast.makeText(Audio180260.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio180260.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", fileItem);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio180260.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
				Toast.makeText(Audio180260.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays our playlist, so playback from another
		 * screen does not change these controls. State changes reset or restart the seek bar,
		 * buttons and blink, and every state change refreshes the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					final String status = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(status)) {
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							// Preparing already shows the pause button, so a second tap cannot
							// send another play while the track loads.
							updatePlayPauseButtons(true);
							// Stop blinking the elapsed time
							if (repeatingTask != null && currentTimeView != null) {
								repeatingTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							// Reset seek bar thumb to the start
							if (seekBar != null)
								seekBar.setProgress(0);
							// Reset current elapsed time
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (repeatingTask != null && currentTimeView != null) {
								// Make sure current elapsed time is visible
								repeatingTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// After a stop the title is blanked unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (repeatingTask != null && currentTimeView != null) {
								repeatingTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (repeatingTask != null)
								repeatingTask.start();
							break;
						default:
							break;
					}
					// Rows show each track's playback state, so every state change redraws the
					// whole list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. While the service is stopped, a real title is
					// blanked instead of shown, in line with the Stopped case above.
					String title = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				} else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both results are received and nothing is done with either.
		 */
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both take the manager's playlist, apply the stored modes, sync it
		 * with the service, rebuild the list and redraw the indicators. LOADED also saves the
		 * playlist and updates the seek bar, and EXPANDED hides the spinner. NOT_LOADED falls back
		 * to expanding, and ERROR hides the spinner only for an expansion error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the loaded playlist only if it has none or plays ours
				boolean activePlaylistIsAligned = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio180260_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded playlist
					savePlaylist();

					// A true value implies audioService is not null, so it can be used here
					// without another check.
					if (activePlaylistIsAligned) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();

					// A track already paused gets the blinking cue, since no state broadcast will
					// arrive to start it.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (repeatingTask != null)
							repeatingTask.start();
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service takes the expanded playlist only if it has none or plays ours
				boolean activePlaylistIsAligned = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio180260_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (activePlaylistIsAligned) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner is hidden even when no playlist came back, so a failed expansion
				// does not leave it running.
				hideRefreshing();
			} else if ("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.ERROR".equals(action)) {
				String section = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (section != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(section);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private boolean hasPhoneService() {
		// A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE, as on
		// Wi-Fi-only devices, returns false.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showToast(String message) {
		// Empty messages are dropped; otherwise the one toast is created once and then only given
		// new text.
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				// Set title and track info option
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				// No AudioItem, just set title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant; back or
		// an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackInfo) {
		// This may be called from a task callback, so only plain fields are cleared here; the
		// dialog work is posted to the UI thread.
		currentTask = null;
		trackInfoItem = null;

		final Handler handler = Audio180260.this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// With no status data only the stream's title is shown. Otherwise the current
					// song is added below it after a blank line, so "Station" and "Song" give
					// "Station", an empty line, then "Song". The status text lists online state,
					// listeners, peak, maximum and bitrate on separate lines.
					if (trackInfo == null || trackInfo == TrackMetadata2.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						String onlineStatusText;
						if (trackInfo.online != 0)
							onlineStatusText = getString(R.string.metadata_status_online);
						else
							onlineStatusText = getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineStatusText + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A URL that is not the last failing one is recorded as a valid status page,
					// and one that matches is recorded as invalid.
					if (isNewBadHtml(audioItem.url))
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True for any URL other than the last failing one, and false for null. With no failure
	 * recorded yet every URL returns true, so the first lookup of a stream always goes to the
	 * network.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private void showRefreshing() {
		// Show progress on the refresh action
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshing() {
		// Hide progress on the refresh action
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	// Brings the cache state of every playlist item in line with the files and the player
	final class TrackInfoSyncTask extends AsyncTask {
		Audio180260 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean anyIsCached = false;
			final AudioCacheService cache = activity.audioCacheService;
			if (activity.playlist != null && cache != null) {
				// When storage cannot be read, exists stays false, so every entry marked cached is
				// marked uncached in this pass.
				boolean canRemove = NetworkUtils.isStorageReadable();
				boolean canDownload = NetworkUtils.isStorageWritable();

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, an empty placeholder item is
						// used for the comparison with each row.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked once per row, so onStop stops the pass between
						// items.
						if (isCancelled())
							return anyIsCached;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (cache.contains(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.cached) {
									boolean exists = false;
									if (canRemove && cache != null && url != null && url.length() > 0) {
										File cacheFile = new File(cache.getPath(url));
										exists = cacheFile.exists();
									}
									if (!exists) {
										cache.setCached(url, false);
										anyIsCached = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when storage is writable and the
								// item is a downloadable file that is not a live stream.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											cache.download(audioItem.url, false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row left playing or streaming is reset to STOPPED unless
									// it is the track the service is on in our playlist.
									if (!playingCurrentPlaylist || !isCurrent) {
										cache.setStatus(url, CacheItem.CacheState.STOPPED);
										anyIsCached = true;
									}
								}
							}
							if (playingCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache.setStatus(url, CacheItem.CacheState.STREAMING);
										anyIsCached = true;
									} else {
										cache.setStatus(url, CacheItem.CacheState.PLAYING);
										anyIsCached = true;
									}
								} else if (activity.audioService.isPaused()) {
									cache.setStatus(url, CacheItem.CacheState.PAUSED);
									anyIsCached = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the file check is made.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							return anyIsCached;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (cache.contains(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.cached) {
									boolean exists = false;
									if (canRemove && cache != null && url != null && url.length() > 0) {
										File cacheFile = new File(cache.getPath(url));
										exists = cacheFile.exists();
									}
									if (!exists) {
										cache.setCached(url, false);
										anyIsCached = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The flag is returned boxed because the task is untyped and onPostExecute unboxes it.
			return new Boolean(anyIsCached);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean anyIsCached = (Boolean) result;
			if (!isCancelled()) {
				if (anyIsCached && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		// Seeking is enabled only when the service plays our playlist. A prepared track sets the
		// range, position, times and title, and starts the one-second updater while it plays; an
		// unprepared one resets the bar to 0.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
		} else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// Show the track title if it hasn't been set yet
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
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user move playback; changes made by the code also fire
					// this callback and are ignored here.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing our playlist; in every other case play
		// shows, so exactly one of the two buttons is visible.
		boolean enablePausePlay = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (enablePausePlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (enablePausePlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
}
