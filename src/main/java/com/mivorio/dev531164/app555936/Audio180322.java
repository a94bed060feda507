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
 * Implements the adapter's click and context-menu callbacks so PlaylistAdapter reports row taps
 * and long presses back to this activity with the row position.
 */
public class Audio180322 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Set in serviceConnection.onServiceConnected and cleared in onDestroy; most callers check it
	 * for null because it is still null during the first onStart.
	 */
	private AudioService audioService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Background of the music controls; changed only when applyThemeColors receives a value other
	 * than -1.
	 */
	private int bgColor;
	/**
	 * Initial colors are replaced by applyTheme, which onCreate calls with -1 to take the toolbar
	 * theme's text color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Non-null only while the options menu keeps the refresh item; startRefreshAnimation and
	 * stopRefreshAnimation act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it once refreshMenuItem is known; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is open; saved in instance state so a recreated activity
	 * reopens the info and loads the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * These four flags gate the context menu; onCreateItemContextMenu only adds, and
	 * onContextItemSelected only acts on, the entries whose flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Both hold -1 when nothing is pending; otherwise they keep a context action (1 ringtone, 2
	 * notification, 3 alarm) and its row across the permission dialogs and the system settings
	 * screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed in every onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown
	 * instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts the playlist at track 0;
	 * onCreate resets it to false.
	 */
	private boolean needsPlaylistReload;
	private final static AdHelper adGate = new AdHelper();
	private static boolean autoLoadEnabled = true;

	/**
	 * Passed to StationNameResolver when the share text needs a fallback; -1 until changed.
	 */
	int currentSourceIndex = -1;

	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect;
	 * serviceBindRequested stops onStart from binding again while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * cacheBound and audioCacheService are set by cacheConnection; menu actions fall back to
	 * starting AudioCacheService with intents while audioCacheService is null.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Toggled by blinkTimer on every run to flash the current-time text while paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; task callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
	 * found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text put in the track title, saved in instance state and compared with the no-track
	 * string to decide when to blank the title.
	 */
	private String statusText;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reconciles cache entries with the rows; started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheListener cacheListener;
	private int displayRotation = -1;

	/**
	 * A bgColor of -1 leaves the background unchanged; fgColor goes to applyTheme, where -1 means
	 * the toolbar theme's text color.
	 */
	@Override
	protected void applyThemeColors(int bgColor, int fgColor) {
		if (bgColor != -1) {
			this.bgColor = bgColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.bgColor);
			}
		}

		applyTheme(fgColor);
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio180322_activity_title);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
	 * while that info is fetched; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								// Both OK and cancel clear the flag so a later save does not
								// reopen the dialog after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and drops the pending
				// item so its callback has nothing to show; removeDialog discards the cached
				// dialog instance.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved state and then either asks the
	 * playlist manager for the playlist or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio180322_activity_title);

		// The controls come from a ViewStub; NO_ID leaves the inflated root with the id from its
		// own layout, and the stub is hidden if inflation yields nothing.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other buttons are only wired to onClick.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since this and later code use recyclerView
		// without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean retrieveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// retrieveTrackInfo is true when the info dialog was open or a fetch was still pending
			// when the old instance saved its state.
			retrieveTrackInfo = showingTrackInfo;
			// The stored value is the last live-stream URL whose info page failed, so it is not
			// fetched again after recreation.
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				retrieveTrackInfo = true;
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
				// Puts the saved title text back into the track title view.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistReload = false;

		// If the manager is already loading or expanding, no new request is started; its broadcast
		// will deliver the playlist.
		boolean loadingOrExpanding = Audio180322_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			// Whether the playlist is expandable is decided from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio180322_track_types, R.array.Audio180322_track_files);
			boolean loadPlaylist = playlistExpandable;
			if (loadPlaylist) {
				needRefreshAction = true;
				// With the info dialog open or pending the maximum age passed to the manager is 0
				// ms; otherwise it is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
				long timeoutMillis = showingTrackInfo || retrieveTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(timeoutMillis);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays, with
				// the stored shuffle and repeat modes, and shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio180322/playlist_555936_531164_180322";
				Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this,
						R.array.Audio180322_track_files, R.array.Audio180322_track_titles,
						R.array.Audio180322_track_descriptions, R.array.Audio180322_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy the flags are computed here; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio180322_track_types, R.array.Audio180322_track_files);

			}
			// The menu may not exist yet, in which case startRefreshAnimation only records the
			// request in startProgressWhenReady.
			if (Audio180322_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyTheme take the primary color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Stores the first fully visible row and the player state in the activity's preferences before
	 * the activity may be stopped.
	 */
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}


	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys match those read back in onCreate.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is open; otherwise the last stored
		// trackInfoScrollY is written.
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

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returning to an expandable playlist: an EXPANDED status triggers a new expansion, a SAVED
	 * status reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio180322_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Returns true for actions handled here; others, and the shuffle items, also reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				// With a prepared service the text comes from its now-playing text, e.g. "Song"
				// becomes the listening_to string for "Song", followed by a space and the item URL
				// when the item allows sharing it.
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						if (!trackName.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackName);
						}
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.shouldShareUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.url;
					}

				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = formatNowPlaying(playlist.getCurrentItem());
					}
				}

				// Falls back to the station name when nothing else produced text.
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							StationNameResolver.resolve(this, currentSourceIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first because the expansion replaces the list.
				savePlaybackState();
				expandPlaylist();

				eventName();
				getString(R.string.Audio180322_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180322");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				PlaylistAdapter.scrollToCurrentTrack(this, isPlayingCurrentPlaylist(), audioService, layoutManager);
				handled = true;
				break;
			}
			// handled stays false here, so the shuffle items are passed on to
			// super.onOptionsItemSelected as well.
			case R.id.shuffle_mode_off: {
				String msg = null;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				String msg = null;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				handled = false;
				break;
			}
			// Repeat items are handled only when a playlist exists; otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					String msg = null;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					String msg = null;
					setRepeatMode(Playlist.RepeatMode.OFF, msg);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					String msg = null;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
					handled = true;
				}
				break;
			}
			// Stop is sent to the service as an intent with its stop action rather than through a
			// direct call.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs before each display of the menu so the checked shuffle and repeat items match the
	 * stored modes.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
		if (subMenu != null) {
			SubMenu submenu = subMenu.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the repeat-off item.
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

				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is pinned to the action bar with its icon or removed; refresh is kept only when
	 * needRefreshAction is true.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh that began before the menu existed gets its spinner now.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's own createOptionsMenu with the inflater, not to
		// onCreateOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * For dialog 2 it fills the info view from the trackInfo fields; for dialog 3 it starts the
	 * fetch that will later fill them.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);

					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, listener info, description) shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out; a
						// value of 240 saved before rotation puts the view back 240 pixels down.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams query their info page unless the same URL failed before, in which
				// case the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewTrackInfoHtml(audioItem.url)) {
						pendingTrackInfoItem = audioItem;
						RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
							public void onTrackInfoLoaded(TrackMetadata2 metadata) {
								showTrackInfo(audioItem, metadata);
							}

							public void onError(String html, int code) {
								// Codes -1 and -3 mean invalid html: the URI is not fetched again,
								// and the dialog opens without the listener section.
								if (code == -1 || code == -3) {
									lastBadTrackInfoHtml = audioItem.url;
								}
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						};
						// Stored so the progress dialog's cancel listener and onDestroy can cancel
						// it.
						trackInfoTask = new RemoteTrackInfoTask2(callback);
						((RemoteTrackInfoTask2) trackInfoTask).execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata2.empty());
					}

				} else {
					// Files and other non-live items read their embedded tags instead of an info
					// page.
					pendingTrackInfoItem = audioItem;
					MetadataListener callback = new MetadataListener() {
						public void onMetadataLoaded(TrackMetadata metadata) {
							// The tags fill the artist, album and year sections and the listener
							// section stays blank. Without tags only the item's own title shows.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : audioItem.title;
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};

					// Asset items are opened from the APK assets; other items are read remotely
					// from their URL.
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(callback);
						try {
							String path = audioItem.url;

							// A non-empty playlist folder prefixes the asset path, so folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							// If the asset cannot be opened the dialog is still shown, with only
							// the item's title and description, posted to run after the current
							// preparation.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(audioItem, TrackMetadata2.empty());
									}
								});
							}
						}
					} else {
						trackInfoTask = new RemoteTrackInfoTask(callback);
						((RemoteTrackInfoTask) trackInfoTask).execute(new String[]{audioItem.url});
					}
				}

			} else {
				// Without a pending item the progress dialog is removed on the next loop pass,
				// after onPrepareDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}

				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Binds the audio service once per start, binds the cache service and registers the three
	 * receivers if they are not registered yet.
	 */
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested keeps a second bind from being issued while the first is still
		// connecting.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// The bind intent names the START action and player type 0.
			Intent serviceIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop, so the two calls
		// stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered once here and unregistered and nulled in onStop, so the null
		// check marks whether it is registered.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service is not connected yet the seek bar is disabled until onServiceConnected
		// calls this again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is still working, then releases services,
	 * receivers and cached views.
	 */
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio180322_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The flags are reset with the unbind so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Cleared so the next start finds the views again and updateSeekBar resets the title from
		// the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// Blinking restarts from onServiceConnected after the next onStart binds again.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Leaves the time visible in case the blink stopped while it was hidden.
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels an info fetch still running so its callback does not open dialogs after destruction.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	protected void onUserLeaveHint() {
	}


	/**
	 * Request codes 1, 2 and 3 are the ringtone, notification and alarm actions; when storage
	 * permission is granted the sound is set for the stored row, and pending state is cleared for
	 * every request code.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission; if the
	 * permission is now granted the stored action continues to the storage-permission step,
	 * otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					handleStoragePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The group id selects the action and the item id is the playlist position; an item id of -1
	 * goes straight to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;
		if (id == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			Intent intent;
			handled = true;

			switch (item.getGroupId()) {
				case 1:
					// Ringtone-type actions need write-settings access first, then storage access,
					// and both steps keep the group and row in the pending fields.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(1, id);
						} else {
							requestSettingsPermission(1, id);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(2, id);
						} else {
							requestSettingsPermission(2, id);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(3, id);
						} else {
							requestSettingsPermission(3, id);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String nowPlaying = formatNowPlaying(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											StationNameResolver.resolve(this, currentSourceIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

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
				case 6: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							item2.type.isLiveStream();
							// onPrepareDialog(3) reads this item and fetches its info.
							pendingTrackInfoItem = item2;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// Downloads only downloadable items that are not live streams; with a
						// bound cache service it is called directly, otherwise the same request
						// goes as a DOWNLOAD intent with autoplay set.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
								startService(intent);
							}

							eventName();
							getString(R.string.Audio180322_activity_title);
							AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180322");
						}
					}
					break;
				// Same as group 11 but with autoplay off.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14: {
					// Both groups start the chosen row and log a play event.
					playTrackAt(id);
					eventName();
					getString(R.string.Audio180322_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180322");
					break;
				}
				case 15: {
					playTrackAt(id);
					eventName();
					getString(R.string.Audio180322_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180322");
					break;
				}
				// Pausing acts only when the row is the current track of the playlist the service
				// is playing.
				case 16: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Resets playback progress: the current row is also rewound in the player, while
				// other rows only get their stored cache progress set to 0, and the list is
				// redrawn when anything changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							} else {
								intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}

		return handled;
	}

	/**
	 * Adds entries whose item id is the row position and whose group id onContextItemSelected
	 * switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also requires a phone radio, checked through hasTelephony.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Records the action, then asks for storage permission, showing a rationale first when the
	 * system suggests one; when permission is already held the sound is set at once and pending
	 * state is cleared.
	 */
	private void handleStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode so
										// onRequestPermissionsResult maps the answer back to the
										// right sound type.
										ActivityCompat.requestPermissions(
												Audio180322.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			switch (requestCode) {
				case 1:
					setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Reports a phone radio when the phone type is not PHONE_TYPE_NONE, and assumes one when no
	 * TelephonyManager is available.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}

		return result;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			eventName();
			getString(R.string.Audio180322_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180322");
		}
	}

	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			String showToastMessage;
			// Play hands the service this playlist and its current index, or index 0 without a
			// playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getString(R.string.Audio180322_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180322");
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
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local current index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					showToastMessage = null;
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					showToastMessage = null;
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					showToastMessage = null;
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					showToastMessage = null;
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					showToastMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, showToastMessage);

				} else {
					showToastMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, showToastMessage);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						showToastMessage = this.getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, showToastMessage);
						break;
					case ONE_TRACK:
						showToastMessage = this.getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, showToastMessage);
						break;
					case ALL_TRACKS:
						showToastMessage = this.getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, showToastMessage);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs on a background thread over the activity's fields set before execute, reconciling each
	 * row's cache entry with the files on disk and with the player state; its result says whether
	 * the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio180322 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isStorageWritable();
				if (activity.audioService != null) {
					boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item is used, so no row
					// counts as current.
					AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry whose file is gone, or whose storage is not
								// readable, is marked uncached.
								if (cacheItem.cached) {
									boolean isMissing = !cacheAllowed ||
											activity.audioCacheService == null ||
											uri == null ||
											uri.length() <= 0 ||
											!new File(activity.audioCacheService.getPath(uri)).exists();
									if (isMissing) {
										activity.audioCacheService.setCached(uri, false);
										needRefresh = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued entries resume downloading when storage is writable and
								// the item is a downloadable non-live track.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url, false, false);
									}

								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
										(!thisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							// The current row gets STREAMING, PLAYING or PAUSED from the service's
							// state.
							if (thisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needRefresh = true;

									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}

				} else {
					// Without a connected service only the file-existence check is made.
					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean isMissing = !cacheAllowed ||
											activity.audioCacheService == null ||
											uri == null ||
											uri.length() <= 0 ||
											!new File(activity.audioCacheService.getPath(uri)).exists();
									if (isMissing) {
										activity.audioCacheService.setCached(uri, false);
										needRefresh = true;

									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			return new Boolean(needRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					String playerState = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant, since valueOf rejects
					// anything else.
					switch (AudioService.PlaybackState.valueOf(playerState)) {
						// Preparing shows the new title, shows the pause button, stops blinking
						// and resets the seek bar and time to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeCurrent("0:00");
							break;

						// Stopped resets progress, shows play and blanks the title unless it
						// already shows the no-track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Paused shows play and starts flashing the current time.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
						default:
							break;
					}

					// Rows are redrawn after every state change so their playing marks follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					// The position is in the same units as the duration used for the seek bar's
					// maximum and is also shown as text.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newNowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no-track string; while stopped, any other text
					// blanks a title that is not already the no-track string.
					if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
						newNowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newNowPlayingText = "";
						}
					}
					setTrackTitle(newNowPlayingText);

				} else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					// Error broadcasts put their message in the title; TRACK_CHANGED matches no
					// branch and changes nothing.
					String msg = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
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
	 * Adopts playlists the manager loaded or expanded, starts an expansion when loading failed and
	 * stops the spinner when expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			Playlist receivedPlaylist;
			boolean samePlaylist;
			if ("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one; a service with no playlist also counts.
				samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The user's stored modes override the modes read with the loaded playlist.
				Playlist.RepeatMode repeatModeReceiver = getRepeatMode();
				Playlist.ShuffleMode shuffleModeReceiver = getShuffleMode();
				receivedPlaylist = Audio180322_PlaylistManager.getLoadedPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatModeReceiver;
					playlist.shuffleMode = shuffleModeReceiver;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back right away; the expanded branch below does
					// not save it.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();
					// Restarts the time flashing if the service was already paused on this
					// playlist.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatModeReceiver = getRepeatMode();
				Playlist.ShuffleMode shuffleModeReceiver = getShuffleMode();
				receivedPlaylist = Audio180322_PlaylistManager.getLoadedPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatModeReceiver;
					playlist.shuffleMode = shuffleModeReceiver;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach here, and only an ERROR_EXPANDING status acts, by
				// stopping the spinner; a missing status is ignored.
				status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected when both lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.beginComparison();
				// Callers in this class pass the playlist field itself, so this checks whether the
				// service already holds an equal list.
				if (!current.equals(playlist)) {
					// A list that is not the same playlist is left out entirely, without handing
					// it to the service.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept while it still points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by URL, e.g. an item at index 3 in the old list found at index 5 makes
					// 5 current.
					int index = current.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {

						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * -1 takes the toolbar theme's text color as primary; the secondary color is the theme's
	 * inactive shade of it, used for the shuffle and repeat icons while those modes are off.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeToolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeToolbarResId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, themeToolbarResId);
				primaryColor = ThemeUtils.getTextColor(toolbarContext);
			}

		} else {
			primaryColor = color;
		}

		this.secondaryColor = primaryColor;
		int themeToolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeToolbarResId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, themeToolbarResId);
			this.secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, primaryColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * True only when the service is connected and playing a list that isSamePlaylist with this
	 * activity's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}

		return allowed;
	}

	/**
	 * Recording the text in statusText lets it survive recreation and lets the receivers tell
	 * whether the title is the no-track text.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setTimeCurrent(String format) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(format);
		}
	}

	private void setTimeTotal(String format) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(format);
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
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

	/**
	 * Removes the spinner action view and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Records the action and asks to open the system write-settings screen for this package; the
	 * answer comes back to onActivityResult with request code 50, and declining or cancelling
	 * clears the pending action.
	 */
	private void requestSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
								startActivityForResult(permissionIntent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Throws IllegalArgumentException for anything other than the ringtone, notification or alarm
	 * types.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Requires mounted external storage, refuses live streams and refuses a ringtone on a device
	 * without a phone radio; otherwise SetRingtoneService receives the item, the playlist folder
	 * and the sound type.
	 */
	private void setItemAsRingtone(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share line: title "Song" with artist "A", no album and year "1999" gives "Song
	 * (A, 1999)", plus the URL when the item allows sharing it; with no title the URL alone is
	 * used.
	 */
	private String formatNowPlaying(AudioItem nowPlayingItem) {
		String title;
		if (nowPlayingItem != null) {
			title = nowPlayingItem.title;
			if (title != null && title.length() > 0) {
				String artist = nowPlayingItem.artist;
				String album = nowPlayingItem.album;
				String year = nowPlayingItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if (nowPlayingItem.shouldShareUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + nowPlayingItem.url;
				}
			} else {
				String uri = nowPlayingItem.url;
				if (uri != null && uri.length() > 0) {
					title = nowPlayingItem.url;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Reads the mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; the stored text must
	 * name a ShuffleMode constant, and the playlist and service fallbacks apply only when getPrefs
	 * returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;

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
	 * Same as getShuffleMode for REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;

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
	 * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps its current drawable; other modes reset the
	 * shuffle icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service, the playlist, the icon and the stored preference; commit writes
	 * synchronously so the next getRepeatMode reads the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the activity's playlist, then reshuffles the service's list only if its order now
	 * differs, so a list shared by both is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist existingPlaylist = null;
		if (audioService != null) {
			existingPlaylist = audioService.getPlaylist();
		}

		if (existingPlaylist != null) {
			existingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean changed;
				if (playlist != null) {
					changed = !existingPlaylist.hasSameOrder(playlist);
				} else {
					changed = true;
				}

				if (changed) {
					existingPlaylist.shuffle();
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows the spinner now if the refresh item exists; otherwise marks it to start when the menu
	 * is created.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Moves the current index, reads the row from the adapter, which must be a PlaylistAdapter,
	 * and sends the service a play intent for that index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = ((PlaylistAdapter) adapter).getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = index;
			playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Cleared so updateSeekBar takes the title from the service for the new track.
			trackTitleView = null;
			// If the service is not bound yet the play intent is also used to bind it, and
			// onServiceConnected updates the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Enables the seek bar only while the service plays this playlist, sets its maximum to the
	 * duration and shows position and total, with -1 shown as 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled one second later and keeps
						// rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service plays this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrentTrack = false;
		if (playing) {
			isCurrentTrack = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager replies through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long timeoutMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.LOAD", null, this,
				Audio180322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180322_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed to the manager through a static setter before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.SAVE", null, this,
				Audio180322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180322_playlist.json");
		Audio180322_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Places a playlist built with only the key, modes and class name with the manager, passes the
	 * resource array ids, asks for a save after expanding and starts the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio180322_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio180322/playlist_555936_531164_180322";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio180322_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio180322_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio180322_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio180322_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio180322_track_types);

		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180322_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later gives it the new playlist, then scrolls to the row stored
	 * by savePlaybackState, 0 by default.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180322));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null) {
				int index = sharedPref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (needsPlaylistReload && playlist != null && audioService != null) {
				boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist; a service paused on this
				// playlist keeps its track.
				boolean needPlaylistReload = audioService.isStopped() || audioService.isPaused() && !isSameAsCurrent;
				if (needPlaylistReload) {
					playTrackAt(0);
				}
				needsPlaylistReload = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
	 * current index; the playlist's playerState must be non-null here.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}

			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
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
	 * A named preferences file holds the shuffle and repeat modes, separate from the
	 * activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// A playlist the service already holds that matches this one is adopted, so both share one
		// instance; an empty or missing service playlist is replaced by the activity's.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
				blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				}

				// A pending reload starts track 0 once the service is available.
				if (needsPlaylistReload) {
					playTrackAt(0);
					needsPlaylistReload = false;
				}
			}

			// Indicators are redrawn after connecting because the modes can now come from the
			// service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Queues the cache save under this activity's file name and starts reconciliation;
	 * disconnecting only clears flags.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueSave("Audio180322_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio180322.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible; it is started while
	 * paused and stopped on other states and in onStop.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {

		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Runs on the seek bar's thread, updates position and time, and reposts itself one second
	 * later only while the service is still playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Filled by showTrackInfo or the metadata callback, read by onPrepareDialog(2) and saved in
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancelable trackInfoTask;
	/**
	 * The last live-stream URL whose info page was invalid; it is written from a task callback,
	 * and isNewTrackInfoHtml compares against it to skip another fetch.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
	 * info fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// Compared by identity with TrackMetadata2.empty(); the empty value gives the
					// plain title and no listener section.
					if (trackMetadata != null && trackMetadata != TrackMetadata2.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							// With a song title the dialog title becomes the item title, two line
							// separators and the song, e.g. "Station", a blank line, then "Song".
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// The listener section lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);

					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Streams carry no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewTrackInfoHtml(audioItem.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");

					} else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * A null URL, or the URL that last failed, counts as not new.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		return uri != null && !uri.equals(lastBadTrackInfoHtml);
	}
}
