/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with cache state
 * kept by a bound AudioCacheService. onCreate either builds the playlist from bundled track
 * resources or asks the playlist manager service to load or expand a saved copy. onStart binds
 * both services and registers three broadcast receivers, and onStop saves the playlist and undoes
 * all of that. The service connection callbacks reconcile the activity's playlist with the
 * service's and start a background CacheSyncTask. Playlist manager broadcasts swap in new
 * playlists, and player broadcasts drive the seek bar, play/pause buttons and title. Shuffle and
 * repeat modes are stored in shared preferences and copied into both the activity's playlist and
 * the service's playlist.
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

public class Audio180249 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; shouldShowAds asks it about the "none" key.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	/**
	 * Set by applyThemeColors only when it gets a main color other than -1, then painted onto the
	 * music controls layout.
	 */
	private int backgroundColor;
	/**
	 * The activity's own list of tracks. onServiceConnected may replace it with the service's
	 * instance, and playlist manager broadcasts may replace it with a loaded or expanded list.
	 * Almost every method null-checks it because loading is asynchronous.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected and set back to null only in onDestroy;
	 * onServiceDisconnected only clears serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop after unbinding; CacheSyncTask and
	 * several context commands fall back to intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * The three receivers below are created and registered in onStart and unregistered and nulled
	 * in onStop, so a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheListener cacheLoader;
	/**
	 * Started each time the cache service connects and cancelled in onStop so it stops walking the
	 * playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
	 * restored across recreation.
	 */
	private String statusText;

	/**
	 * True when the track resources say the playlist can be refreshed; decides between loading a
	 * saved copy and building from resources, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or the player connection starts track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists or when refresh is hidden; startRefreshAnimation uses
	 * startProgressWhenReady to defer the spinner until it exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * These views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so they
	 * are found again on the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	// Restored states
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for the progress dialog; onPrepareDialog for dialog 3
	 * reads it to start the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	Cancelable trackInfoTask;
	/**
	 * URL of the last stream whose status fetch failed; isNewHtml compares against it so the same
	 * stream is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Passed to StationNameResolver when a share message has no track text; stays -1 in this code.
	 */
	int stationId = -1;

	/*
	 * A code indicating which permission we're requesting. We use this within
	 * onRequestPermissionResult.
	 */
	private int permissionRequestCode = -1;

	/* A position, used in onRequestPermissionResult. */
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is created and reused, so a new message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as the same value and are replaced by applyTheme, which derives the
	 * inactive color from the active one.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	// Indicates we're currently bound to the service
	private boolean serviceBound = false;
	// Indicates we're trying to bind to the service
	private boolean bindRequested = false;
	
	/**
	 * These flags gate the entries in the track context menu and their handlers. With these
	 * initial values only the share entry is added, next to track info.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Toggled by each blinkTimer run to alternate the current-time label between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the UI
	 * thread, where the dialog calls in showTrackInfo must happen.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	// Blinks the current time while playback is paused
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipped after each run so the next run does the opposite, which produces the
				// blink.
				blinkVisible = !blinkVisible;
			}
		}
	});

	public Audio180249() {
	}

	/**
	 * Returns a standard message in the form
	 * "Listening to [track name] ([album], [artist], [year])".
	 * <p>
	 * This is used for sharing. Any fields that are empty or null are left out.
	 * 
	 * @param item
	 *            The audio item
	 * @return A standard form message
	 */
	private String listeningText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);

				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)". With only a year it gives "Song (1999)", and with none of the three the
				// parentheses are left out.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += item.album;
						if (hasArtist) {
							title += ", " + item.artist;
						}
						if (hasYear) {
							title += ", " + item.year;
						}
					} else if (hasArtist) {
						title += item.artist;
						if (hasYear) {
							title += ", " + item.year;
						}
					} else if (hasYear) {
						title += item.year;
					}
					title += ")";
				}
				// The URL is added after any parenthesised details, separated by one space, only
				// when the item asks for it.
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				// Without a title the URL is used alone; if that is also missing the formatted
				// message gets an empty track part.
				title = item.url;
				if (title == null || title.length() <= 0) {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file if it is no older than
	 * maxAgeMillis. The answer arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, where NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.LOAD",
				null, this, Audio180249_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
				"Audio180249_playlist.json");
		intent.putExtra(
				"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the fetch callbacks with the result of a live stream status fetch, or with the
	 * empty metadata when the fetch failed or was skipped. It clears the fetch state right away,
	 * then posts the dialog work to the UI thread. That work closes the progress dialog (3) and
	 * opens the info dialog (2).
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String lineSep = System.getProperty("line.separator");

					// Null and the empty metadata both fall to the else branch, which shows only
					// the item's title with no stream status section.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						// When the stream reports a current song, the title becomes the station
						// title, a blank line, then the song title.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds the status block line by line: online or offline, current and
						// unique listeners, peak, maximum and bitrate, each separated by the
						// platform line separator.
						trackInfoShoutcast = 
								(metadata.online != 0 ? 
										getString(R.string.metadata_status_online) : 
											getString(R.string.metadata_status_offline));
						trackInfoShoutcast += lineSep;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += lineSep;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += lineSep;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += lineSep;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams have no artist, album or year here, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					
					// onError sets lastBadHtml to this URL before calling showTrackInfo, so a
					// failed fetch is logged as "Invalid 7.html" and a successful one as "Valid
					// 7.html".
					if (isNewHtml(item.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", 
								"Valid 7.html");
					} else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", 
								"Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the button to the active color and keeps its current image. Every other
	 * mode restores the shuffle image and the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it, and
	 * shows the message when one is given. Shuffling reorders the activity list first; the service
	 * list is shuffled only when its order differs from the activity list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist serviceList = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the same order as the activity list, for example after
				// onServiceConnected adopted the service's list, it is not shuffled again, so both
				// lists keep one order.
				if (playlist == null || serviceList.hasSameOrder(playlist) == false) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back
				// with valueOf; commit writes synchronously.
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int tintColor = ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary);
				// The tint set here is replaced by the active-color filter on the next line, so
				// ALL_TRACKS ends up in the active color.
				repeatIndicator.setColorFilter(tintColor);
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter first, then the activity's playlist, the
	 * indicator and the REPEAT_MODE preference, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * the dialog any other way goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown only when playback is running and the service holds this
	 * activity's playlist; in every other case the play button is shown, so exactly one of the two
	 * is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean thisPlayerPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (thisPlayerPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (thisPlayerPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or with a null or empty uri.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null URL that differs from the last failed stream URL, so null URLs and the
	 * last failure both count as not new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);

	}

	/**
	 * Last step before setting a sound: it stores the request code and row so the permission
	 * result and the settings screen result can resume the flow. If storage permission is denied
	 * and the platform says to explain, a confirm dialog comes first; if denied without
	 * explanation, the system prompt is shown directly. If already granted, setSound runs at once.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingIndex = position;

		if (android.support.v4.content.ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel, back and any other button clear the pending request; only OK
						// asks the system again, reusing the stored code so
						// onRequestPermissionsResult can match it.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The user has seen the explanation, so request
							// the permission again.
							ActivityCompat
									.requestPermissions(
											Audio180249.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							pendingIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, negListener, onCancelListener);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// Request codes: 1 = ringtone, 2 = notification, 3 = alarm
			switch (requestCode) {
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingIndex = -1;
		}

	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service on the
	 * track it is currently playing. When the service's list differs from the activity's but is
	 * the same playlist as newList, the current track index is carried over. A different playlist
	 * makes the method return without touching the service.
	 */
	private void updateAdvance(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Called just before the equals comparison on the next line.
				Playlist.beginComparison();
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// Keep the track the service is on selected in the new list
					int index = serviceList.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played. Otherwise the item is looked up in the new list, first as the same
					// item and then by URL. Example: the index reads 4 but the playing item now
					// sits at position 5, so indexOf finds 5.
					if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves newList's own current index
					// unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state, so the adapter can show it.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	/**
	 * Skips null or empty messages; otherwise it replaces the text of the single reused toast and
	 * shows it again.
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
	 * Used when the app may not write system settings. On OK it opens the system screen for this
	 * package with request code 50, and onActivityResult continues to the storage permission step
	 * once writing is allowed. Cancel or back clears the pending request.
	 */
	private void requestSettingsPermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingIndex = position;

		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.mivorio.dev531164.app555936"));
					startActivityForResult(intent, 50);
					break;
				default:
					permissionRequestCode = -1;
					pendingIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, negListener, onCancelListener);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Passing -1 takes the active color from the text color of the toolbar theme; any other value
	 * is used directly. The inactive color starts equal to the active one and is replaced by a
	 * value ThemeUtils derives from the toolbar theme. Without a toolbar theme attribute both keep
	 * their previous values.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		// Colorize the buttons and corresponding labels
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage must be mounted, a playlist must exist, the row must be
	 * valid, the item must not be a live stream, and ringtones also need a phone. Each failure
	 * shows its own long toast. Only when all pass is SetRingtoneService started, with the item,
	 * the playlist folder and the sound type.
	 */
	private void setSound(int position, int type) {

		// Make sure there's external storage before even trying
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								soundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(intent);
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
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					soundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * The playlist's current index is set before anything else, even when no service is bound. The
	 * item is taken from the adapter at the same position to confirm the row exists.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}
		if (audioService == null) {
			// Without the service the requested item can't be played.
		} else {
			// Pushes the activity's playlist to the service so the index in the intent refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);

			// Started as well as bound, so playback can continue after onStop unbinds the
			// connection.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra(
					"com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar look it up again and
			// refresh the title from the service, since it only sets the title when the view is
			// null.
			trackTitleView = null;

			// While no binding is in progress, the same intent is used to bind; once bound, the
			// seek bar is refreshed at once, and the connection callback refreshes it otherwise.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop drops it. It is enabled only when the
	 * service holds this playlist. When the track is prepared it shows the position and duration,
	 * with -1 shown as 0:00. While playing it starts the one-second progressRunnable loop.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only when this playlist is loaded; programmatic
				// progress updates from progressRunnable and broadcasts pass fromUser false and
				// are ignored here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three constants.
	 */
	private String soundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the bundled track resources through the playlist manager service.
	 * An expander carrying only the key and the current modes is built and set as the manager's
	 * current playlist. The EXPAND intent then passes the resource array ids, the file name and
	 * SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING, and both stop the refresh spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio180249_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio180249/playlist_555936_531164_180249";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio180249_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio180249_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio180249_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio180249_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio180249_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
				"Audio180249_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
	 * row savePlaybackState stored under listIndex (default 0).
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio180249));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist; it is cleared either way once a playlist and service exist.
			if (this.pendingRefresh && playlist != null && audioService != null) {
				boolean thisPlaylistLoaded = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistLoaded)) {
					// Play the first track
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * A main color of -1 leaves the controls background unchanged; the permanent color always goes
	 * through applyTheme, where -1 means use the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int mainColor, int permanentColor) {
		if (mainColor != -1) {
			backgroundColor = mainColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyTheme(permanentColor);
	}

	/**
	 * Negative indexes are ignored; otherwise the row starts playing and a Play event is logged.
	 */
	@Override
	public final void onItemClick(int listIndex) {
		if (listIndex >= 0) {
			playTrack(listIndex);

			String eventName = eventName();
			String label = getString(R.string.Audio180249_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio",
					"Play", "Audio180249");
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Shuffle and repeat modes live in this named preference file, while the list scroll position
	 * uses the activity's own preferences from getPreferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev531164.app555936.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name. The playlist, the service and then OFF are used only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default, which
	 * setShuffleMode writes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index. Nothing is written when the layout manager does not exist
	 * yet.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Writing to the device's settings database only requires the
		// permission itself for
		// versions earlier than Marshmallow.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}
	/**
	 * Only a reported phone type of NONE counts as no phone; a missing telephony service is
	 * treated as available.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the options menu has not been created yet, the request is remembered and
	 * onCreateOptionsMenu starts the spinner when the refresh item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start a spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing. The loop ends when playback
	 * stops or when onStop drops seekBar. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Tracks the binding to the player service; onStart and playTrack bind through it, and onStop
	 * unbinds it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service instance, so the activity calls it
			// directly instead of sending intents.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			updateSeekBar();
			// A service already paused at connect time starts the blinking time label, as the
			// Paused broadcast would.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Get the latest state of the service's playlist
				Playlist serviceList = audioService.getPlaylist();
				// If the service holds a non-empty copy of the same playlist, the activity adopts
				// that instance so both share one index and order. If the service holds a
				// different non-empty playlist, both are left alone.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no playlist. Push our current
					// activity playlist to the service instead.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);

				}

				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Indicators are set from the persisted modes, not from whichever playlist was
			// adopted.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Bound in every onStart and unbound in every onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			// Queues a save of the cache state under this activity's cache file name.
			cacheService.queueSave("Audio180249_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio180249.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Codes 1 to 3 are the ones requestStoragePermission passes for ringtone, notification and
	 * alarm, and a grant finishes the stored row with setSound. Other codes go to the superclass.
	 * The pending request is cleared afterwards in every case, so a denial or cancel also ends the
	 * flow.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Each entry uses the track index as its item id and a command number as its group id, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || playlist.isValidIndex(index) == false) {
			// No context menu when we don't have a playlist
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			String title = item.title;
			menu.setHeaderTitle(title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone, matching the check setSound makes before starting
		// the service.
		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180249_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If writing
	 * is now allowed and a request is pending, the flow continues to the storage permission step,
	 * which may prompt again; otherwise the pending request is dropped. Every result still reaches
	 * the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingIndex != -1) {
					requestStoragePermission(permissionRequestCode, pendingIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the controls and list, restores the saved dialog and menu state, then gets the
	 * playlist one of three ways. If the playlist manager is idle, an expandable list is loaded
	 * from its saved file and any other list is built straight from resources. If the manager is
	 * already loading or expanding, no new request is made and the result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio180249_activity_title);
		// The controls come from a stub; if inflation yields no view, the stub is hidden so no
		// empty space is left.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking a
			// new one.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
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
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) this
				.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Fixed size lets the RecyclerView skip relayout when only row contents change, which the
		// many notifyDataSetChanged calls rely on.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keys match those written in onSaveInstanceState; missing strings come back null and
		// missing booleans and ints fall back to their defaults.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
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
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable", false);
		}

		pendingRefresh = false;
		if (Audio180249_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio180249_track_types,
							R.array.Audio180249_track_files);

			if (playlistExpandable) {
				// The playlist can be refreshed, so enable the 'refresh'
				// action and load the saved copy.
				needRefreshAction = true;
				// Passes a maximum age of 0 while the track info dialog or its fetch is being
				// restored; otherwise one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
				loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0
						: 24 * 60 * 60 * 1000);
			} else {
				// Build the playlist from the bundled track resources.
				Playlist.PlaylistExpander _expander = new Playlist.PlaylistExpander(
						this);
				_expander.key = "Audio180249/playlist_555936_531164_180249";
				_expander = _expander.withTracks(this,
						R.array.Audio180249_track_files,
						R.array.Audio180249_track_titles,
						R.array.Audio180249_track_descriptions,
						R.array.Audio180249_track_types);
				_expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				_expander.shuffleMode = getShuffleMode();
				_expander.repeatMode = getRepeatMode();
				_expander.className = this.getClass().getName();
				playlist = _expander.build();
				refreshList();
			}
		} else {

			// After recreation the restored flags are kept; on a fresh start they are computed
			// from the resources so the refresh item appears correctly.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio180249_track_types,
								R.array.Audio180249_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio180249_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the button colors from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog whose contents onPrepareDialog fills; dialog 3 is the
	 * indeterminate progress shown while metadata is fetched. Both clear their state when
	 * dismissed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog cancels the fetch and removes the
								// dialog only when a fetch is running; removeDialog makes the next
								// showDialog(3) build a fresh one.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon, or removed from the menu when
		// sharing is off.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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

		// Hide or show the 'refresh' menu option:
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * The fetch is cancelled so its callback does not open dialogs after the activity is gone; the
	 * service reference is dropped last.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
			handled = true;
			break;
		// Share text comes from the service's now playing text when a track is prepared, unless
		// that text equals the no_track message, with the item's URL appended when it asks for it.
		// Without a prepared track it comes from the activity's current item. Empty text falls
		// back to the station name.
		case R.id.share:
			String sharedText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !(title.equals(Audio180249.this.getString(R.string.no_track)))) {
					sharedText = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.shouldShareUrl()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += item2.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				sharedText = listeningText(item2);
			}
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to,
						StationNameResolver.resolve(this, stationId));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(sendIntent);

			handled = true;
			break;

		// The scroll position is saved before expanding, so refreshList can scroll back after the
		// expanded list arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			eventName();
			getString(R.string.Audio180249_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio",
					"Refresh", "Audio180249");
			AnalyticsHelper.trackGoogleEvent("Audio", "Refresh",
					null);

			handled = true;
			break;
		// Repeat items are handled only when a playlist exists.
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
		// Shuffle items leave handled false, so they are also passed to the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The list position and playback state are stored on every pause, so refreshList can restore
	 * the scroll on return.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;

	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the title and each section,
	 * hiding the heading, divider and text of any empty section. For dialog 3 it starts the
	 * metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (trackInfoTitleText != null) {
					// An empty title falls back to the track_has_no_title text rather than a blank
					// header.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitleText.setText(trackInfoTitle);
					} else {
						trackInfoTitleText
								.setText(getString(R.string.track_has_no_title));
					}
				}
				View trackInfoHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoArtist);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}
				trackInfoHeading = trackInfoView
						.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoYear);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				// SHOUTcast metadata
				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoShoutcast);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				trackInfoHeading = trackInfoView
						.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoDescription);
						trackInfoText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the text has been laid out;
							// trackInfoScrollY is 0 for a new dialog and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoHeading != null)
						trackInfoHeading.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}
			}

		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch their status only when the URL has not already failed; a
				// known failure opens the dialog at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.url)) {
						pendingTrackItem = item;
						RemoteTrackInfoTask2.DownloadListener2 callback2 = new RemoteTrackInfoTask2.DownloadListener2() {
							@Override
							public void onTrackInfoLoaded(final TrackMetadata2 metadata) {
								Audio180249.this.showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// The failing uri is remembered, so later requests for the same
								// stream don't fetch again (see isNewHtml). The dialog opens
								// without stream status.
								lastBadHtml = item.url;
								Audio180249.this.showTrackInfo(item, TrackMetadata2.empty());
							}
						};
						RemoteTrackInfoTask2 task2 = new RemoteTrackInfoTask2(
								callback2);
						trackInfoTask = task2;
						task2.execute(item.url);
					} else {
						Audio180249.this.showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					// Non-stream items read their tags: assets from the app package, anything else
					// from its URL. Both report to the same callback.
					pendingTrackItem = item;
					// The file's tags fill the dialog; a file that could not be read opens it with
					// empty metadata.
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataLoaded(final TrackMetadata metadata) {
							// A null result counts as unreadable and is shown through the same
							// path as an empty stream status.
							if (metadata == null) {
								showTrackInfo(item, TrackMetadata2.empty());
								return;
							}
							// This path fills the dialog from the tags itself instead of going
							// through showTrackInfo, so it clears the fetch state and closes the
							// progress dialog here. Tag title wins unless it is empty.
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = metadata.title.length() > 0 ? metadata.title : item.title;
							trackInfoArtist = metadata.artist;
							trackInfoAlbum = metadata.album;
							trackInfoYear = metadata.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask aTask = new AssetInfoTask(callback);
						trackInfoTask = aTask;
						try {
							// Asset paths are prefixed with the playlist folder when one is set.
							// Example: folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
							String fileName = item.url;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !("".equals(folderName))) {
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor descriptor = getAssets()
									.openFd(fileName);
							aTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata2.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask rTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = rTask;
						rTask.execute(item.url);
					}
				}
			} else {
				// Without a pending item the progress dialog has nothing to wait for, so its
				// removal is posted to run once the dialog has finished showing.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the submenu entry matching the persisted mode each time the menu opens; unknown
	 * repeat modes check Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeItem = subMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem modeItem = null;
				switch (mode) {
					case OFF:
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						modeItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						modeItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed when coming back from the background. An EXPANDED
	 * status triggers expandPlaylist again, and SAVED reloads the file with a one-day limit. Other
	 * statuses leave the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio180249_PlaylistManager
					.getStatus(Audio180249.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Enforce the 24-hour limit on listings
				loadPlaylist(24 * 60 * 60 * 1000);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the mark
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The scroll offset is taken from the live dialog view
	 * only while the info dialog is showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds the player service unless a binding exists or is in progress, binds the cache service,
	 * registers the receivers that are not yet registered, then updates the seek bar with whatever
	 * service reference is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending; onStop
		// clears both flags.
		if (serviceBound == false && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					"com.mivorio.dev531164.app555936.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is made on every start and released on every stop, which keeps the two
		// calls paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter audioIntent = new IntentFilter(
					"com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			audioIntent
					.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntent
					.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			audioIntent
					.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			audioIntent
					.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioIntent);
			}

		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntent = new IntentFilter(
					"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			ringtoneIntent
					.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			ringtoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntent);
			}
		}

		// Receive broadcasts from the Playlist Manager background service
		if (playlistReceiver == null) {
			IntentFilter plIntent = new IntentFilter(
					"com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plIntent.addAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plIntent.addAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plIntent.addAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plIntent.addAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.ERROR");
			plIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, plIntent);
			}
		}

		// Runs before the connection callback, which refreshes the bar again once the service is
		// bound.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding. It then cancels
	 * the sync task, releases both bindings and all three receivers, and resets views, the spinner
	 * and the blink so the next start begins clean.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio180249_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Only a completed binding is unbound; the cache connection is always unbound, matching
		// its bind in every onStart.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheService = null;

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

		// Dropping the seek bar stops the progress updates
		seekBar = null;

		// Stop the menu ActionBar indeterminate progress indicator if it's
		// running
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
	 * The playlist reaches the manager through its static current-playlist setter, not through the
	 * intent, so it must be set before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.SAVE", null,
				this, Audio180249_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
				"Audio180249_playlist.json");
		Audio180249_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Play starts the service on the playlist's current index, or 0 when no playlist exists.
	 * Previous and next go to the service only when it holds this playlist. Otherwise they just
	 * move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev531164.app555936.extra.PLAYER_TYPE",
							0);
					startService(intent);

					eventName();
					getString(R.string.Audio180249_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio",
							"Play", "Audio180249");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio180249.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio180249.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio180249.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio180249.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				default:
					break;
				}


			}
		}
	}

	/**
	 * Decodes the entries built by onCreateItemContextMenu: the group id picks the command and the
	 * item id is the track row. Every known group marks the selection handled, even when its
	 * feature flag or preconditions stop it from acting. An item id of -1 goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the track index; the group id selects the command
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog, because onPrepareDialog for dialog
						// 3 reads it to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			}

			case 1: {
				if (ringtoneEnabled) {
					// Groups 1 to 3 use their group number as the request code. When settings can
					// be written they go straight to the storage permission step; otherwise the
					// settings screen comes first.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				handled = true;
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				handled = true;
				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				handled = true;
				break;
			}

			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String sharedText = listeningText(item2);
							// listeningText returns the listening_to message with the item text
							// inserted.
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to,
										StationNameResolver.resolve(this,
												stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio180249.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			}

			// Groups 11 and 12 queue a download of a downloadable, non-live item, through the
			// bound service or else through a DOWNLOAD intent; the intent path sends AUTOPLAY true
			// for 11 and false for 12.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.mivorio.dev531164.app555936.extra.FROM_URI",
											audioItem.url);
							downloadIntent.putExtra(
									"com.mivorio.dev531164.app555936.extra.AUTOPLAY",
									true);
							startService(downloadIntent);

						}
						String eventName = eventName();
						String label = getString(R.string.Audio180249_activity_title);
						AnalyticsHelper.logLabeledEvent(
								"Audio", "Play", "Audio180249");
					}
				}
				handled = true;
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.mivorio.dev531164.app555936.extra.FROM_URI",
											audioItem.url);
							downloadIntent.putExtra(
									"com.mivorio.dev531164.app555936.extra.AUTOPLAY",
									false);
							startService(downloadIntent);

						}
					}
				}
				handled = true;
				break;
			}

			// Cancelling a download needs the bound cache service; there is no intent fallback.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				handled = true;
				break;
			}

			case 14: {
				playTrack(index);
				String eventName = eventName();
				String label = getString(R.string.Audio180249_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play",
						"Audio180249");
				handled = true;
				break;
			}

			case 15: {
				playTrack(index);
				String eventName = eventName();
				String label = getString(R.string.Audio180249_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play",
						"Audio180249");
				handled = true;
				break;

			}
			case 16: {
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean thisPlaylist = playlist.isSamePlaylist(serviceList);
					// Pause (16) and stop (17) act only when the chosen row is the current track
					// of the playlist the service holds.
					if (thisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, Audio180249.this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean thisPlaylist = playlist.isSamePlaylist(serviceList);
					if (thisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, Audio180249.this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean updated = false;
					Playlist serviceList = audioService.getPlaylist();
					boolean thisPlaylist = playlist.isSamePlaylist(serviceList);
					// Restarting the current track seeks the player to 0 and resets the cached
					// progress. For any other row only the cached progress is reset, which needs
					// the cache service. Rows are redrawn only when something changed.
					if (thisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updated = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				handled = true;
				break;
			}

			// Deleting a cached item goes through the bound service or, when it is not bound, a
			// DELETE intent carrying the item URL.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev531164.app555936.extra.FROM_URI",
									audioItem.url);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Matches the two broadcasts registered in onStart; neither branch acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles each playlist row's cache record with the files on storage and with what the
	 * player is doing. It reads the activity's fields directly from the background thread. It
	 * returns whether any record changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio180249 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;
			AudioCacheService cacheService = activity.cacheService;
			if (activity.playlist != null && cacheService != null) {
				// Storage is checked once per run. If storage cannot be read, fileExists is false
				// for every row below, so every cached record is marked not cached.
				boolean checkCachedFiles = NetworkUtils.isStorageReadable();
				boolean checkQueuedDownloads = NetworkUtils.isStorageWritable();
				if (activity.audioService != null) {
					Playlist serviceList = activity.audioService.getPlaylist();
					boolean thisPlaylist = activity.playlist
							.isSamePlaylist(serviceList);
					// When the service holds another playlist, no row counts as current, so the
					// status updates for the current track below are skipped.
					AudioItem currentItem = thisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each row, so onStop's cancel stops it between
					// rows.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.url;
							boolean currentTrack = item
									.isSameTrack(currentItem);
							if (cacheService.contains(filename)) {
								CacheItem cacheItem = cacheService
										.getItem(filename);
								if (cacheItem.cached) {
									boolean fileExists = checkCachedFiles ? activity
											.cachedFileExists(cacheService, filename)
											: false;
									if (!fileExists) {
										// File should exist but doesn't
										cacheService.setCached(
												filename, false);
										listChanged = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are only restarted while storage is
								// writable, and never for live streams or items that aren't
								// downloadable.
								if (checkQueuedDownloads
										&& status == CacheItem.CacheState.QUEUED) {
									// File should be downloading
									if (item.isDownloadable()
											&& !item.type
													.isLiveStream()) {
										cacheService.download(
												item.url, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!thisPlaylist || !currentTrack)) {
									// File is playing but shouldn't be
									cacheService.setStatus(
											filename,
											CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (thisPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService
												.setStatus(
														filename,
														CacheItem.CacheState.STREAMING);
										listChanged = true;
									} else {
										cacheService
												.setStatus(
														filename,
														CacheItem.CacheState.PLAYING);
										listChanged = true;
									}

								} else if (activity.audioService.isPaused()) {
									cacheService
											.setStatus(
													filename,
													CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the missing-file check runs; play states are
					// left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.url;
							if (cacheService.contains(filename)) {
								CacheItem status = cacheService
										.getItem(filename);
								if (status.cached) {
									boolean fileExists = checkCachedFiles ? activity
											.cachedFileExists(cacheService, filename)
											: false;
									if (!fileExists) {
										// File should exist but doesn't
										cacheService.setCached(
												filename, false);
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object values) {
			Boolean listChanged = (Boolean) values;
			// Cancelled runs and runs without changes leave the list as it is.
			if (!isCancelled() && listChanged) {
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
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests this activity
	 * sends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Use the loaded playlist
				boolean thisPlaylist = audioService != null ? audioService
						.getPlaylist() != null ? audioService.getPlaylist()
						.isSamePlaylist(playlist) : true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio180249_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					// The loaded list takes the persisted modes, inherits the service's current
					// track through updateAdvance, and is shown. It is then written back with
					// savePlaylist and handed to the service when that one was playing this
					// playlist.
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateAdvance(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					if (thisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					// A paused service on this playlist restarts the blinking time label, since
					// the list swap does not send a new Paused broadcast.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the bundled resources.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, but without savePlaylist, since expandPlaylist asks the
				// manager to save after expanding; the refresh spinner is stopped at the end.
				boolean thisPlaylist = audioService != null ? audioService
						.getPlaylist() != null ? audioService.getPlaylist()
						.isSamePlaylist(playlist) : true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio180249_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateAdvance(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (thisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status travels as an enum name; valueOf throws IllegalArgumentException for
				// a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING acts,
				// stopping the spinner and keeping the current list.
				String statusName = intent
						.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING: {
						// Stop the refresh progress indicator and continue
						// with what we have
						stopRefreshAnimation();
					}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Its onReceive ignores every broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from player broadcasts, but only while the service holds this
	 * activity's playlist. State changes drive the buttons, seek bar, blinking and title, and then
	 * redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about other playlists are ignored
				return;
			}
			if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button, and resets the time to 0:00
				// before the duration is known.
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
					setCurrentTime("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Pausing shows the play button and starts blinking the current time; the seek bar
				// keeps its position.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// When stopped, the title is cleared unless it already shows the no_track
					// message.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0 when missing; nothing is updated while the
				// seek bar is dropped between onStop and the next lookup.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track message. When the player is stopped the title is
				// cleared instead, unless it already shows no_track, which matches the Stopped
				// case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
				// A missing error message leaves the title unchanged.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
}
