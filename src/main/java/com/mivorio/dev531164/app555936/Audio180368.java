/*
 * Shows a list of audio tracks, drives a bound AudioService through start-service intents, and
 * keeps each row's download and playback state in step with a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks Audio180368_PlaylistManager to
 * load or expand it, and the manager's broadcasts then replace the playlist, merge it into the
 * service and refresh the list. Player broadcasts move the seek bar, the play/pause buttons and
 * the title only while the service holds this same playlist. Shuffle and repeat modes live in
 * shared preferences, and pendingType with pendingTrackIndex carry a set-as-sound request across
 * the write-settings screen, the permission dialog and their results. onStart binds both services
 * and registers the receivers, and onStop undoes all of it.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own context-menu and
 * row-click listener for PlaylistAdapter, so the row callbacks arrive in onCreateItemContextMenu
 * and onItemClick below.
 */
public class Audio180368 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Managed dialog ids passed to showDialog and removeDialog: the lookup dialog is a spinner
	 * shown while tags load, and the info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_LOOKUP = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-as-sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance of this screen shares one helper; shouldShowAds asks it whether
	 * ads are on.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	/**
	 * Item whose info is being looked up. It is set before showDialog(DIALOG_TRACK_LOOKUP), saved
	 * in instance state so a recreated activity starts the lookup again, and cleared once results
	 * are shown or the lookup is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup; the spinner's cancel listener and onDestroy cancel it.
	 */
	Cancelable trackInfoTask;
	/**
	 * URL of the last live stream whose status page the lookup callback could not read;
	 * isNewInvalidHtml returns false for it, so the lookup for that stream is skipped. Volatile so
	 * the write made in the callback is seen by later reads.
	 */
	volatile String lastInvalidHtml;

	/**
	 * Set from the binder in audioConnection and nulled in onDestroy; audioBound drops on unbind
	 * or disconnect while this reference can stay set.
	 */
	private AudioService audioService;
	private boolean audioBound = false;

	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, so one registration exists at a time.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects; until then context-menu cache actions fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	/**
	 * Reconciliation task started on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for the info dialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Passed to StationNameResolver for the fallback share text when no track text is available.
	 */
	int appTitleIndex = -1;
	/**
	 * -1 means no request. Values 1, 2 and 3 stand for ringtone, notification and alarm, and
	 * double as the permission request code that onRequestPermissionsResult switches on.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The recycler and its layout manager are created in onCreate; savePlaybackState and
	 * refreshTrackList use the manager to store and restore the scroll row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These views are looked up lazily on first use. seekBar and trackTitleView are nulled in
	 * onStop so the next start finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Only set while the refresh item is kept in the options menu; the spinner helpers do nothing
	 * to it while null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Mirrors the last text given to setTrackTitleText and is saved in instance state so the title
	 * survives recreation.
	 */
	private String statusText;

	private int controlsColor;

	/**
	 * Vertical scroll of the info dialog's description, saved on rotation and restored in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The six sections of the info dialog. A null or empty value hides that section's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True from the moment the info dialog is shown until OK or cancel; saved so a recreated
	 * activity knows the dialog is up.
	 */
	boolean showingTrackInfo;
	
	private boolean retainingInstance;
	/**
	 * When true, the next refreshTrackList or service connection starts track 0; onCreate clears
	 * it.
	 */
	private boolean resumeRefresh;
	/**
	 * Guards against a second bindService while one is pending; onStop clears it together with
	 * audioBound.
	 */
	private boolean bindRequested = false;

	/**
	 * True when the track arrays need the playlist manager to expand them; such playlists are
	 * loaded, saved and refreshed through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * A spinner was asked for before the refresh menu item existed; onCreateOptionsMenu starts it
	 * when the item appears.
	 */
	private boolean startProgressPending;

	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it.
	 */
	private boolean refreshPending;

	/**
	 * Both colours start at the same value until applyToolbarColor replaces them from the theme or
	 * the toolbar colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Feature switches for the context menu: ringtone, notification and alarm items are off,
	 * sharing is on, and shareMenuEnabled keeps the share action in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The visibility the blink timer applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	private Playlist playlist;

	/**
	 * Created with the activity, so posts from the lookup callbacks run on the thread that built
	 * the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * While paused, each tick shows or hides the current-time text in turn, making it blink;
	 * stopBlinking and onStop stop it and leave the text visible.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time text, then reposts itself after 1000
	 * ms only while the service reports playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int duration = audioService.getPosition();
					// A position of -1 shows "0:00" in the time text.
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTimeText(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(duration);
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
	 * Identity comparison with TrackMetadata2.empty() treats the shared empty instance as no data. The
	 * now-playing text goes under the title after a blank line. Artist, album and year are always
	 * cleared, so those dialog sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 info) {
		if (info != null && info != TrackMetadata2.empty()) {
			// The platform line separator builds the blank line between the station title and the
			// song, e.g. "Jazz FM" plus "Blue" gives "Jazz FM", an empty line, then "Blue".
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Five lines: online or offline, current and unique listeners, peak listeners, max
			// listeners and bitrate, each from a format string filled with the metadata numbers.
			trackInfoShoutcast = 
					(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ newLine +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					newLine +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					newLine +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					newLine +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Builds the share text for one item. Title "Song" with album "A", no artist and year "1999"
	 * gives "Song (A, 1999)"; with no album, artist or year it is just "Song". A URL is appended
	 * after a space when the item asks for it. With an empty title the URL alone is used, or "" if
	 * there is none, and the result is then wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem currentItem) {
		String status = "";
		if (currentItem != null) {
			status = currentItem.title;
			if (status != null && status.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String extra = status + " (";
					if (hasAlbum) {
						extra += album;
						if (hasArtist) {
							extra += ", " + artist;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasArtist) {
						extra += artist;
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasYear) {
						extra += year;
					}
					status = extra + ")";
				}
				if (currentItem.shouldShareUrl()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentItem.url;
				}
			} else {
				String url = currentItem.url;
				if (url != null && url.length() > 0) {
					status = currentItem.url;
				} else {
					status = "";
				}
			}
		}
		return getString(R.string.listening_to, status);
	}

	/**
	 * Asks the playlist manager to read the saved JSON file, passing the age limit as an extra.
	 * onCreate passes one day, or 0 while an info dialog or lookup is being restored. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.LOAD", null, this, Audio180368_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180368_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the lookup state at once so onSaveInstanceState stops saving the item, then posts the
	 * dialog work to the handler. The spinner is removed before the info dialog is filled and
	 * shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_LOOKUP);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Read when the runnable runs. onError records the URL before calling here, so
					// a failed status page is counted as invalid, while a success or a stream that
					// did not fail stays valid.
					if (isNewInvalidHtml(audioItem.url)) {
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
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog drops the managed spinner entirely, so the next lookup gets a
					// fresh one from onCreateDialog and onPrepareDialog starts a new task.
					removeDialog(DIALOG_TRACK_LOOKUP);
					trackInfoTitle = audioItem.title;
					trackInfoArtist = (metadata != null) ? metadata.artist : "";
					trackInfoAlbum = (metadata != null) ? metadata.album : "";
					trackInfoYear = (metadata != null) ? metadata.year : "";
					trackInfoShoutcast = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
				}
			});
		}
	}

	/**
	 * Only SHUFFLE is tinted with the active colour. That branch only recolours and keeps the
	 * drawable already set; every other mode resets the shuffle drawable and uses the inactive
	 * colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode oldShuffleMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (oldShuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy, redraws the icon, stores
	 * the mode under PLAYLIST_MODE for getSavedShuffleMode and toasts a non-empty message. The
	 * menu paths pass null, so they show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service's copy is shuffled again only when there is no local playlist or
			// hasSameOrder says the two differ, so a copy that already matches the fresh local
			// order is not shuffled a second time.
			if (audioServicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the getSavedShuffleMode calls that follow read
				// the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain icon in the inactive colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the active colour; unknown values fall back to the OFF look.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode oldRepeatMode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (oldRepeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeatButton.setColorFilter(color);
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service gets the mode through its setter, the local
	 * playlist through its field, then the icon, the REPEAT_MODE preference and an optional toast
	 * follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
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
	 * Both buttons share one click listener, which tells them apart by the button id it receives;
	 * dismissing the dialog goes to the separate cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is shown. Pause is visible only when forceState is true and
	 * the service holds this playlist; callers pass the service's playing flag or a fixed state
	 * from a broadcast. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean forceState) {
		boolean audioPlaying = forceState && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audioPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and the file at the cache
	 * path for that URL exists on disk.
	 */
	private boolean isFileCached(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * False for a null URL and for the stream whose status page last failed, which makes the
	 * lookup skip that stream.
	 */
	private boolean isNewInvalidHtml(String url) {
		return url != null && !url.equals(lastInvalidHtml);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so playback started from
	 * another screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					// The state extra must be the exact name of a PlaybackState constant, since
					// valueOf throws for any other string.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					switch (playerState) {
					// A new track is loading: take its now-playing text from the service, show
					// pause, stop blinking and reset the position to 0:00.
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
						refreshSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blink timer, which the other
					// states stop.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// The title is cleared unless it already shows the no_track text, which stays
					// as the idle message.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
					}
					// Rows show each track's playback state, so every state change redraws the
					// list.
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								status = "";
							}
						}
					}
					setTrackTitleText(status);
				} else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitleText(error);
					}
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the current track. If the
	 * service holds another object that is not the same playlist as the new one, it returns and
	 * leaves the service alone. Otherwise the current index is carried over, the player state is
	 * copied, and the new list is installed. A service without a playlist just receives the new
	 * one.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.beginComparison();
				if (!audioServicePlaylist.equals(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if its item is the track the service
					// is playing. Otherwise that track is searched in the new list by equality,
					// then by URL, e.g. index 4 no longer matching but the track found at 7 gives
					// 7.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(
							audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or one out of range leaves the new playlist's own current
					// index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's answers: a loaded or expanded playlist becomes the screen's
	 * playlist, a missing one triggers an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the local playlist is replaced, so it compares the service's
				// list with the old one. When the service has none or holds the same playlist, the
				// new list is pushed to it below even if mergePlaylist returned early.
				boolean force = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						force = true;
					}
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio180368_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved preference modes win over whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded list is written back through the manager at once.
					savePlaylistFile();
					if (force) {
						// force is only true when audioService was non-null above, so this call
						// has a service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshSeekBar();
					// A reconnect while paused restarts the blink that onStop stopped.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean force = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						force = true;
					}
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio180368_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (force) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText is the manager's status name and hides the title field of
				// the same name.
				String statusText = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * -1 means take the active colour from the toolbar theme's text colour; any other value is
	 * used as is. The inactive colour is derived from the active one through the same theme.
	 * Transport buttons, title and times get the active colour, and shuffle and repeat start
	 * inactive until their update methods recolour them.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.activeColor = toolbarColor;
		}
		
		// Falls back to the active colour when the theme has no toolbar theme.
		this.inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Finds the seek bar again each time and enables it only while the service holds this
	 * playlist. When the player is prepared it sets the range to the duration, shows the position
	 * and total time, starts the per-second updater if playing and syncs play/pause; otherwise the
	 * bar is disabled.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// playTrack nulls trackTitleView, so the first refresh after starting a track
					// copies the service's now-playing text into the title.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTimeText(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh. Only changes made by the user
				// seek, and only while the service holds this playlist; the time text follows the
				// thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			}
		}
	}

	/**
	 * Despite the name, true whenever the service holds the same playlist, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Marks the row current, pushes the whole playlist to the service and starts playback at that
	 * index. A null adapter item or a null service does nothing past the index change. When not
	 * bound, the play intent is also used to bind, and the seek bar refreshes in
	 * onServiceConnected instead.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter is read without a null check on the recycler, so this must run after
		// onCreate set it up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null;
			if (!audioBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Keeps statusText in step with the view so the title is saved on rotation even when the view
	 * is not found.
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
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		String soundTypeName;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String activityName = "Audio";
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. The manager is seeded
	 * with a playlist built from the same key and saved modes, but without withTracks, and the
	 * four track arrays travel as resource ids instead. The manager answers with PLAYLIST_EXPANDED
	 * or ERROR, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180368_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio180368/playlist_555936_531164_180368";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		Audio180368_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180368_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180368_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180368_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180368_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180368_playlist.json");
		// Makes the manager write the expanded list to the JSON file, which is why the EXPANDED
		// branch of the receiver does not save.
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePlaybackState.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter audioAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180368);
				recyclerView.setAdapter(audioAdapter);
			} else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (resumeRefresh && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist; a pause on this same playlist is kept.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
				resumeRefresh = false;
			}
		}
	}

	/**
	 * Class names come from a string-array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		Resources res = getResources();
		String[] classNames = res.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * The group id carries the action and the item id carries the row position, which
	 * onContextItemSelected decodes. Group 6 is track info and groups 1 to 4 are ringtone,
	 * notification, alarm and share; the ringtone item also needs a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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

	/**
	 * Negative positions are ignored; any other row starts playing and logs a play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getString(R.string.Audio180368_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180368");
		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A bgColor of -1 leaves the control bar background as it is; the toolbar colour is handed to
	 * applyToolbarColor either way.
	 */
	@Override
	protected final void applyThemeColors(int bgColor, int toolbarColor) {
		if (bgColor != -1) {
			controlsColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180368_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Puts the bar and the time text back to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Only acts once the time view has been found; the text is forced visible so it never stays
	 * hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Back from the system write-settings screen: if writing is now allowed, a pending request
	 * moves on to the storage permission step with the same type and row; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Walks the playlist off the UI thread and brings the cache records in line with the disk and
	 * the player. The activity field must be set before execute, which cacheConnection does. It
	 * returns true when any record changed, and onPostExecute then redraws the rows. The loops
	 * stop early once cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio180368 activity;

		@Override
		protected final void onCancelled() {
			// Nothing to do
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean storageWritable = NetworkUtils.isStorageWritable();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a different playlist the comparison item is AudioItem.empty(); the
					// currentPlaylist checks below keep it from counting as the current track.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem audioRecord = activity.cacheService.getItem(url);
								if (audioRecord.cached) {
									// A record stays marked cached only while storage is readable and its
									// file exists on disk. With storage unreadable, every cached record is
									// reset.
									boolean fileExists = storageReadable && activity.isFileCached(url);
									if (!fileExists) {
										activity.cacheService.setCached(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState status = audioRecord.state;
								// With storage writable, queued downloadable tracks that are
								// not live are started. Otherwise, a PLAYING or
								// STREAMING status left over on a track that is not the service's
								// current one is reset to STOPPED.
								if (storageWritable && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else {
									if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
											(!currentPlaylist || !isCurrentItem)) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the record as it is.
							if (currentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service there is no current track, so only the cached-file check
					// runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.contains(url)) {
								CacheItem audioRecord = activity.cacheService.getItem(url);
								if (audioRecord.cached) {
									boolean fileExists = storageReadable && activity.isFileCached(url);
									if (!fileExists) {
										activity.cacheService.setCached(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A task cancelled in onStop leaves the list alone.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index (0 without a playlist) after pushing the playlist to the
	 * service. Prev and next go to the service when it holds this playlist; otherwise they only
	 * move the local current row and redraw it. Shuffle and repeat toggle from the saved modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					startService(playIntent);	
					getEventName();
					getString(R.string.Audio180368_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180368");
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
				if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, not the
				// playlist's field.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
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
	 * The item id is the row position and the group id the action, as set up in
	 * onCreateItemContextMenu. An id of -1 and any unknown group go to the superclass, whose
	 * result is returned; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			switch (item.getGroupId()) {
			// Groups 1 to 3 first need write-settings access: with it the request goes to the
			// storage permission step, without it the user is sent to the system screen and
			// onActivityResult continues.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							// When the text is empty the share falls back to the station name.
							String status = formatNowPlaying(currentItem);
							if (status.length() == 0) {
								status = getString(R.string.listening_to, StationNameResolver.resolve(this, appTitleIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);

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
			case 6: // track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						// The spinner's onPrepareDialog starts the lookup for this item.
						pendingTrackItem = item2;
						showDialog(DIALOG_TRACK_LOOKUP);
					}
				}
				break;
			// Download-and-play and plain download differ only in the autoplay flag. A bound cache
			// service is called directly; otherwise an intent carries the URL and the flag. Live
			// streams and items that are not downloadable are skipped.
			case 11: // download and play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.url, false, true);
						} else {
							intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
							intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getString(R.string.Audio180368_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180368");
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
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
			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				playTrack(position);
				getEventName();
				getString(R.string.Audio180368_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180368");
				break;
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio180368_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180368");
				break;
			case 16: // pause
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Pause, stop and restart act on the player only when this row is the current
					// track of the playlist the service holds.
					boolean doAction = playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(position);
					if (doAction) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean doAction = playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(position);
					if (doAction) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18: // restart from the beginning
				if (audioService != null && playlist != null) {
					boolean doRefresh = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean doAction = playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(position);
					if (doAction) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							// The saved progress for the row's URI is zeroed as well. For a row
							// that is not playing only that reset happens, and only with a bound
							// cache service.
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						doRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							doRefresh = true;
						}
					}
					if (doRefresh) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete from cache
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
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
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Before Android M writing system settings needs no grant, so this is true.
	 */
	private boolean canWriteSettings() {
		boolean allow;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allow = Settings.System.canWrite(this);
		} else {
			allow = true;
		}
		return allow;
	}

	/**
	 * Records the request, then sets the sound at once when storage permission is already held.
	 * Otherwise it asks the system, either directly or after an explanation dialog, using the type
	 * as the request code, and onRequestPermissionsResult finishes the job with the stored row.
	 * The pending pair is cleared here only on the direct path.
	 */
	private void requestStoragePermission(int type, final int position) {
		pendingType = type;
		pendingTrackIndex = position;
		boolean granted = true;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			granted = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType still holds this request's type, so the result arrives
							// under the same code as the direct request.
							ActivityCompat.requestPermissions(Audio180368.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}

		if (granted) {
			switch (type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;

			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and asks the user before opening the system write-settings screen for
	 * this package; declining or cancelling drops the request, and the result arrives in
	 * onActivityResult.
	 */
	private void requestWriteSettings(int type, final int position) {
		pendingType = type;
		pendingTrackIndex = position;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Inflates the control bar, wires the buttons, builds the list, restores the dialog and title
	 * state, then decides where the playlist comes from. When the manager is idle, an expandable
	 * playlist is loaded from the saved file and a plain one is built from the arrays at once.
	 * When the manager is busy, only the flags are set and the spinner shown, and the broadcast
	 * brings the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio180368_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View v = viewStub.inflate();
			if (v == null) {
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		boolean hadPendingTags = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null) {
			// Restores the dialog and title state; a saved lookup item marks hadPendingTags so the
			// playlist load below uses an age limit of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				hadPendingTags = true;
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
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		resumeRefresh = false;
		if (!Audio180368_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180368_track_types, R.array.Audio180368_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// One day normally, 0 while an info dialog or a lookup is being restored.
				loadPlaylist(!showingTrackInfo && !hadPendingTags ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio180368/playlist_555936_531164_180368";
				expander = expander.withTracks(
						this, 
						R.array.Audio180368_track_files, 
						R.array.Audio180368_track_titles, 
						R.array.Audio180368_track_descriptions,
						R.array.Audio180368_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only on a fresh start are the flags recomputed; a restored instance keeps the
				// values it saved.
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180368_track_types, R.array.Audio180368_track_files);
			}
			if (Audio180368_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}

	/**
	 * The lookup spinner is cancelable; cancelling it stops the task and forgets the item. The
	 * info dialog is an alert around the inflated info view, and both OK and cancel clear
	 * showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_LOOKUP:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACK_LOOKUP);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } })
			.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } })
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs every time showDialog is called, including when a recreated activity shows its managed
	 * dialogs again. For the info dialog it fills the sections; for the spinner it starts the
	 * lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each of artist, album, year, status and description shows its heading, divider and
			// text only when non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText!= null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText!= null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText!= null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scDivider != null) {
						scDivider.setVisibility(View.VISIBLE);
					}
					if (scText != null) {
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scDivider != null) {
						scDivider.setVisibility(View.GONE);
					}
					if (scText != null) {
						scText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll happens after the dialog is laid out; at once
							// the view would not yet be tall enough to scroll.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText!= null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_LOOKUP) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams get the remote status lookup unless their page failed before, in
				// which case empty metadata is shown at once. Other items read tags from the
				// packaged asset or the remote file, and both paths end in a showTrackInfo call.
				if (audioItem.type.isLiveStream()) {
					if (isNewInvalidHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
							@Override
							public void onTrackInfoLoaded(TrackMetadata2 info) {
								showTrackInfo(audioItem, info);
							}

							// An unreadable status page (codes -1 and -3) is not asked again.
							@Override
							public void onError(String html, int code) {
								if (code == -1 || code == -3) {
									lastInvalidHtml = audioItem.url;
								}
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						};
						RemoteTrackInfoTask2 infoTask = new RemoteTrackInfoTask2(callback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata2.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					// Tag lookups report through the TrackMetadata overload, which fills artist,
					// album and year.
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata info) {
							showTrackInfo(audioItem, info);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String url = audioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is put in front, e.g. folder "tracks" with
							// "a.mp3" opens "tracks/a.mp3"; a null or empty folder opens the URL
							// alone.
							String assetUrl = folder != null && !"".equals(folder) ? (folder + "/" + url) : url;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
						} catch (IOException e) {
							// A missing asset still closes the spinner and shows the info dialog
							// with empty metadata.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, TrackMetadata2.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{audioItem.url});
					}
				}
			} else {
				// Without an item there is nothing to look up, so the removal of the spinner is
				// posted to the handler and the failure is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_LOOKUP);
						}
					});
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Share is forced into the action bar when enabled and removed otherwise. Refresh is kept only
	 * when refreshPending is set, and a spinner requested before the menu existed starts now that
	 * the item does.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running lookup and drops the service reference after the superclass has run.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) { 
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Share text comes from the service when it is prepared: "listening to" plus the now-playing
	 * text unless that is the placeholder, plus the URL when the item asks for it. Otherwise it
	 * comes from the playlist's current item, and last from the station name. Shuffle items report
	 * false so the superclass also sees them; repeat items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String trackInfo = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUrl()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				trackInfo = formatNowPlaying(currentItem);
			}
			if (trackInfo.length() == 0) {
				trackInfo = getString(R.string.listening_to, StationNameResolver.resolve(this, appTitleIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll row and player state are saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio180368_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180368");
			AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			// Nothing to do
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when nothing is stored; a stored name that is not a
	 * RepeatMode constant makes valueOf throw. The playlist and service fallbacks apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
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
	 * Same as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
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
	 * A named file shared by every instance, unlike getPreferences, which holds this activity's
	 * scroll row and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id;
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				id = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pendingType values used when asking; a grant sets the sound for
	 * pendingTrackIndex. The pending pair is cleared afterwards in every case, including codes
	 * handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

		}
		break;
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

		}
		break;
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

		}
		break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingTrackIndex = -1;

	}

	/**
	 * Needs mounted external storage. Live streams are refused, as are ringtones on a device
	 * without telephony; otherwise SetRingtoneService gets the item, the playlist folder and the
	 * sound type, and reports through SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedItem = null;
			boolean isStream = false;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					isStream = selectedItem.type.isLiveStream();
					if (isStream) {
						String soundTypeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing telephony manager counts as having telephony; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tel == null || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, e.g. a list scrolled so
	 * row 12 is the first complete one stores 12. The player state and current index are stored
	 * too when there is a playlist.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Only expandable playlists are refreshed on return: an EXPANDED status expands again and a
	 * SAVED one reloads the file with a one-day age limit; other statuses leave the list as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio180368_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live info view when the dialog is up; otherwise the
	 * earlier value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start with a START intent, binds the cache service,
	 * registers the three receivers and refreshes the seek bar, which stays disabled until the
	 * service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			final Intent playIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. It then drops the cached views and
	 * stops the spinner and blink, leaving the time text visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio180368_PlaylistManager.isBusySaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

	/**
	 * On connect the service reference comes from the binder's stored reference. If the service
	 * holds the same non-empty playlist, that object is adopted so the screen and the service
	 * share one instance; if it holds none or an empty one, it is given this one. The icons then
	 * follow the stored modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			refreshSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist;
				if ((currentPlaylist = audioService.getPlaylist()) != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				}
				if (resumeRefresh) {
					playTrack(0);
					resumeRefresh = false;
				}
			}

			Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
			updateShuffleIcon(savedShuffleMode);
			Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
			updateRepeatIcon(savedRepeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * Each connection queues a save of the cache index to the given file and starts a fresh sync
	 * task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio180368_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio180368.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Also clears startProgressPending, so a spinner requested before the menu existed is not
	 * started later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * With no menu item yet, the request is remembered and onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private CacheListener cacheBinding;

	/**
	 * The intent carries only the file name, so the playlist is handed to the manager through its
	 * static setter before the SAVE request starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.SAVE", null, this, Audio180368_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180368_playlist.json");
		Audio180368_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
