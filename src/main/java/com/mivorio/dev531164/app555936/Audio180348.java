/*
 * Runs an audio playlist screen: it lists tracks, drives AudioService for playback and
 * AudioCacheService for caching, and mirrors the player in a seek bar, play/pause buttons, a title
 * line and shuffle and repeat indicators. onStart binds both services and registers three
 * broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters, so handlers
 * must cope with audioService or cacheService being null. The playlist is built from resource
 * arrays, or loaded and expanded by Audio180348_PlaylistManager, whose broadcasts replace it and
 * push it to the service. Shuffle and repeat modes persist in shared preferences; row context
 * menus offer track info, downloads and ringtone setting behind permission prompts.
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
 *
 * This is the main Android Activity for an Audio app.
 *
 * It inherits from MivorioActivity.
 *
 */
public class Audio180348 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; shouldShowAds asks it whether ads are enabled for this activity
	 * under the "none" key.
	 */
	private static AdHelper adHelper = new AdHelper();

	// Identifiers for the dialogs used by this Activity.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown while metadata is fetched; its onPrepareDialog starts the lookup, and the lookup's
	 * completion removes it and shows DIALOG_TRACK_INFO instead.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Last action bar color other than -1 passed to applyThemeColors, used as the background of
	 * the controls layout.
	 */
	private int controlsBackground;
	
	/**
	 * Tint for the active controls and the time and title text; applyColorTheme overwrites this
	 * starting value from the toolbar theme or from the title color it is given.
	 */
	private int themeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when they are inactive; applyColorTheme derives
	 * it from themeColor.
	 */
	private int tintColor = -536870913;
	/**
	 * Assigned in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
	 * still hold the service object; playback code checks isServicePlayingThisPlaylist where the
	 * playlist must match.
	 */
	private AudioService audioService;

	/**
	 * True between onServiceConnected and onStop or a disconnect; onStop unbinds playerConnection
	 * only when this is set.
	 */
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	/**
	 * Stops a second bindService call for the player while a bind is pending and serviceBound is
	 * still false; onStop resets it after unbinding.
	 */
	private boolean bindRequested = false;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background pass started when the cache service connects; onStop cancels it so it stops
	 * walking the playlist once the activity is no longer visible.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Switches for row context menu actions: each of the first three gates both adding its
	 * ringtone, notification or alarm entry and acting on it, and shareItemEnabled does the same
	 * for sharing.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareItemEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareActionVisible = true;
	
	// Track info dialog variables
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState while it is shown
	 * and re-applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog's sections; a null or empty value hides that section's
	 * heading, line and text view, except the title, which falls back to a no-title string.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details are being fetched; while non-null the progress dialog is meant to be up,
	 * and it is saved as a parcelable so onCreate knows track info is still needed after
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once results arrive.
	 */
	Cancelable trackInfoTask;
	/**
	 * URL of the last live stream whose remote lookup failed with code -1 or -3; isNewBadHtml
	 * compares against it so that URL is not queried again. It is written from the lookup
	 * callback, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True while DIALOG_TRACK_INFO is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Whether the resource arrays describe a playlist that goes through
	 * Audio180348_PlaylistManager instead of being built directly; onRestart and onStop act on the
	 * playlist only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist refresh starts track 0; onCreate clears
	 * it.
	 */
	private boolean pendingPlaylistUpdate;
	
	/**
	 * Set while the activity is being retained across a configuration change, and cleared again by
	 * the next onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Last text passed to setTrackTitle, saved across recreation and compared with the no-track
	 * string when playback stops.
	 */
	private String statusText;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh item of the options menu, or null when the menu is not built or has no refresh
	 * entry; enableRefreshAction and disableRefreshAction swap a progress view in and out of it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress should show once refreshMenuItem exists, because an
	 * expansion can start before onCreateOptionsMenu runs; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Index handed to StationNameResolver to build the fallback "listening to" text when no item
	 * text is available.
	 */
	int lastTrackIndex = -1;
	
	/**
	 * Ringtone request waiting on a permission: code 1, 2 or 3 (ringtone, notification, alarm) and
	 * the row index; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	
	/**
	 * List the screen shows; replaced by onServiceConnected when the service already holds the
	 * same playlist, and by the playlist manager's LOADED and EXPANDED broadcasts.
	 */
	private Playlist playlist;
	private CacheListener playlistSource;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;

	private TextView currentTimeView;
	
	private Toast toast = null;
	
	private TextView totalTimeView;
	
	private TextView titleView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	/**
	 * Visibility phase for blinkTicker: each tick shows the elapsed time when true, hides it when
	 * false, then flips the flag.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread; the
	 * metadata callbacks use it to close the progress dialog and show toasts.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Connection for AudioService: on connect it adopts the service object, reconciles playlists
	 * and refreshes the controls; on disconnect it only clears serviceBound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object itself, so the activity calls
			// AudioService methods directly and uses intents only for play, pause, stop and skip
			// commands.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService) (serviceBinder.serviceReference.get());

			serviceBound = true;

			updateSeekBar();

			// A paused player makes the elapsed time blink until a Playing, Stopped or Preparing
			// broadcast stops the ticker.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTicker != null) {
					blinkTicker.start();
				}
			}

			// Check if the current service playlist is the same as our current one
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three outcomes: an empty service list receives ours; an equivalent list replaces
				// ours so both sides share one object and its current index; a different list
				// keeps playing and ours stays local.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service playlist is empty, so update it with our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Our playlist matches the service playlist, so use the service's one
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				if (pendingPlaylistUpdate) {
					// Play the first item in the updated playlist
					playTrack(0);
					
					pendingPlaylistUpdate = false;
				}
			}
			
			// The indicators follow the stored preferences, not the modes of the service's
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connection for AudioCacheService; connecting queues a cache save and starts a CacheSyncTask,
	 * disconnecting also drops playlistSource.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService) (serviceBinder.serviceReference.get());

			cacheBound = true;
			
			// Queues a save of the cache index under this activity's own file name.
			cacheService.queueSave("Audio180348_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio180348.this;
			cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			playlistSource = null;
		}
	};

	/**
	 * Toggles the elapsed time's visibility on each tick to mark a paused player; started on
	 * pause, stopped when playback resumes, stops or prepares, and in onDestroy.
	 */
	private RepeatingTask blinkTicker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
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
	 * Polls the service position once a second and posts itself again only while the service
	 * reports playing, so it ends on its own after a pause or stop. A position of -1 means none is
	 * known and the label then reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			
			if (audioService != null) {
				
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Keep updating if we are playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles the control bar. Play hands our playlist to the service and starts it at the current
	 * index; pause and stop go to the service; prev and next go to the service only when it plays
	 * this playlist, otherwise they move the local cursor and redraw the rows; the shuffle and
	 * repeat buttons step through the stored modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play always makes our playlist the service's playlist, even when the service
					// was playing another one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the track index falls back to 0.
					intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getString(R.string.Audio180348_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180348");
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
				if (isServicePlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null){
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode mode = getShuffleMode();

				// Shuffle toggles between two modes; any mode other than SEQUENTIAL turns it off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode mode = getRepeatMode();

				// Repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches row context menu picks. The group id selects the action and the item id carries
	 * the row's adapter position, as set up by onCreateItemContextMenu; unknown groups and
	 * NO_POSITION go to the superclass, and every handled group returns true even when its guard
	 * skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		final int index = item.getItemId();
		
		if (index != RecyclerView.NO_POSITION) {
			final int groupId = item.getGroupId();

			switch (groupId) {
				case 1:
					// Set this item as the phone's ringtone
					if (ringtoneMenuEnabled) {
						// Ringtone-type groups first need the write-settings grant on API 23 and
						// above; without it the settings screen is offered and the request resumes
						// in onActivityResult. Groups 2 and 3 follow the same path.
						if (canWriteSettings()) {
							requestRingtonePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;
				case 2:
					// Set this item as the notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;
				case 3:
					// Set this item as the alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;
				case 4:
					// Share this item
					if (shareItemEnabled) {
						Intent share = null;
						
						if (playlist != null) {
							AudioItem sharedItem = playlist.getItem(index);
							
							if (sharedItem != null) {
								String sharedText = describeItem(sharedItem);
								
								if (sharedText.length() == 0) {
									// Falls back to a station name when the item produced no text.
									sharedText = getString(R.string.listening_to, StationNameResolver.resolve(this, lastTrackIndex));
								}
								
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, sharedText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (share != null) {
							startActivity(share);
						}
					}

					break;
				case 6:
					// Show Track Info
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(index);
						
						if (infoItem != null) {
							boolean infoItemIsLive = infoItem.type.isLiveStream();

							pendingTrackInfoItem = infoItem;
							// The lookup itself starts in onPrepareDialog, which reads
							// pendingTrackInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				case 11:
					// Download and play a track if the URL is downloadable
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null && audioItem.isDownloadable()) {
							boolean audioItemIsLive = audioItem.type.isLiveStream();
							
							// Live streams are never downloaded.
							if (!audioItemIsLive) {
								// Downloads go straight to the bound cache service; before it is
								// bound the same request is sent as a DOWNLOAD intent. The third
								// argument matches the intent's AUTOPLAY extra: true here, false
								// for group 12.
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
									startService(intent);
								}
								
								eventName();
								getString(R.string.Audio180348_activity_title);
								AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180348");
							}
						}
					}
					
					break;
				case 12:
					// Download a track if the URL is downloadable
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null && audioItem.isDownloadable()) {
							boolean audioItemIsLive = audioItem.type.isLiveStream();
							
							if (!audioItemIsLive) {
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					
					break;
				case 13:
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					
					break;
				case 14:
					// Load the selected track
					playTrack(index);
					
					eventName();
					getString(R.string.Audio180348_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180348");

					break;
				case 15:
					// Load and play the selected track
					playTrack(index);
					
					eventName();
					getString(R.string.Audio180348_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180348");
					
					break;
				case 16:
					// Pause
					if (audioService != null) {
						if (playlist != null){
							// Pause and stop apply only when the service holds this playlist and
							// the row is its current track; other rows are ignored.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.playerType = 0;
								audioService.setShouldResume(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					
					break;
				case 17:
					// Stop
					if (audioService != null) {
						if (playlist != null){
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.playerType = 0;
								audioService.setShouldResume(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					
					break;
				case 18:
					// Reset service seek point and cache
					if (audioService != null && playlist != null) {
						boolean handled = false;
						
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							handled = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								handled = true;
							}
						}
						
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				case 19:
					// Delete the item from the cache
					if (playlist != null) {
						final AudioItem deletedItem = playlist.getItem(index);
						if (deletedItem != null) {
							// Deletes through the bound cache service or, when it is not bound,
							// through a DELETE intent to it.
							if (cacheService != null) {
								cacheService.deleteItem(deletedItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", deletedItem.url);
								startService(intent);
							}
						}
					}

					break;
				default:
					return super.onContextItemSelected(item);
			}

			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the controls stub, wires the buttons, restores saved fields, then either asks the
	 * playlist manager for the playlist, builds it from resource arrays, or waits for a load
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio180348_activity_title);

		// Inflate the music controls layout
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root's own id in place instead of overriding it.
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if (view == null) {
				controlsStub.setVisibility(View.GONE);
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

		boolean needTrackInfo = false;

		if (savedInstanceState != null) {
			// Restoring state after reconfiguration
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is needed when a lookup was pending or the info dialog was showing.
			needTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
		
		pendingPlaylistUpdate = false;

		// Check if we need to create a playlist
		if (!Audio180348_PlaylistManager.isLoadingOrExpanding(this)) {
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180348_track_types, R.array.Audio180348_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// Saved playlists up to one day old are accepted (24 * 3600 * 1000 = 86,400,000
				// ms); with a track info dialog pending or open the age limit passed is 0.
				final int maxAgeMilliSecs =  !showingTrackInfo && !needTrackInfo ? (24 * 3600 * 1000) : 0;

				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same key string that expandPlaylist gives its template playlist.
				builder.key = "Audio180348/playlist_555936_531164_180348";
				Playlist.PlaylistExpander pe = builder.withTracks(this, R.array.Audio180348_track_files, R.array.Audio180348_track_titles, R.array.Audio180348_track_descriptions, R.array.Audio180348_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.className = getClass().getName();

				playlist = pe.build();
				
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the saved flags are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio180348_track_types, R.array.Audio180348_track_files);
				
				needRefreshAction = playlistExpandable;
			}

			// If we are in the middle of expanding, show the progress
			if (Audio180348_PlaylistManager.isExpanding(this)) {
				// Shows refresh progress, deferred through startProgressWhenReady if the menu does
				// not exist yet.
				enableRefreshAction();
			}
		}

		// Volume Control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColorTheme to take colors from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Creates the two dialogs on the first showDialog for each id. The info dialog's OK and cancel
	 * clear showingTrackInfo; cancelling the progress dialog cancels a running lookup and removes
	 * the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Track information dialog
				
				// Create the dialog's view tree
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						showingTrackInfo = false;
					}
				}).create();
				
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Progress dialog shown while the track info is retrieved
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Only a running lookup is cancelled; with no task, cancelling leaves
						// pendingTrackInfoItem as it is.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Keeps the refresh action only when needRefreshAction is set, and applies a deferred
	 * startProgressWhenReady here because refreshMenuItem only now exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// This share menu item shows on the action bar
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				enableRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Returns through the superclass's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any metadata lookup, stops the blink ticker and drops the service reference; binding
	 * and receivers are released earlier in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		if (blinkTicker != null) {
			blinkTicker.stop();
		}
		
		audioService = null;
	}

	/**
	 * Options menu actions. Shuffle choices leave result false, so those items also reach
	 * super.onOptionsItemSelected; repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				PlaylistAdapter.scrollToCurrentTrack(this, isServicePlayingThisPlaylist(), audioService, layoutManager);
				result = true;
				break;
			case R.id.refresh:
				// The list position is saved before expansion replaces the list, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();

				eventName();
				getString(R.string.Audio180348_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180348");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);

				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, unless it is the no-track
				// string, plus the item URL when the item allows sharing it; without a prepared
				// player it describes our current row; as a last resort it names the station.
				Intent share = null;
		
				String sharedText = "";
				
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.shouldShareUrl()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						
						sharedText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem shareItem = playlist.getCurrentItem();
					sharedText = describeItem(shareItem);
				}
				
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, StationNameResolver.resolve(this, lastTrackIndex));
				}
				
				share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, sharedText);
				
				startActivity(share);
				
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Saves list position and playback state on every pause, so they are stored before the
	 * activity can be stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Runs each time a dialog is shown. For DIALOG_TRACK_INFO it copies the trackInfo fields into
	 * the view, hiding empty sections; for DIALOG_GETTING_TRACK_INFO it starts the lookup that
	 * later closes this dialog and opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				View layout;
				TextView titleText;
				
				// Title
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				layout = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				// Album
				layout = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				// Year
				layout = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoYear);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				// Shoutcast metadata box
				layout = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoShoutcast);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				// Description layout
				layout = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoDescription);
						titleText.setVisibility(View.VISIBLE);

						// The saved scroll is applied in a posted runnable so the ScrollView has
						// laid out the new text first.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackInfoItem = pendingTrackInfoItem;
			if (trackInfoItem != null) {
				final boolean trackInfoItemIsLive = trackInfoItem.type.isLiveStream();

				// Live streams query remote metadata unless their URL is the one that last failed
				// as invalid html, in which case the dialog opens at once with empty metadata.
				if (trackInfoItemIsLive) {
					if (isNewBadHtml(trackInfoItem.url)) {
						// Get online track information
						pendingTrackInfoItem = trackInfoItem;
						
						RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {

							@Override
							public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
								showTrackInfo(trackInfoItem, metadata);
							}

							@Override
							public final void onError(String html, int code) {
								// Codes -1 and -3 mean invalid html: the URL is not queried again,
								// and the dialog opens with empty metadata.
								if (code == -1 || code == -3) {
									lastBadHtml = trackInfoItem.url;
								}
								showTrackInfo(trackInfoItem, TrackMetadata2.empty());
							}
							
						};
						
						RemoteTrackInfoTask2 newTask = new RemoteTrackInfoTask2(callback);
						trackInfoTask = newTask;
						newTask.execute(new String[] { trackInfoItem.url });
					} else {
						showTrackInfo(trackInfoItem, TrackMetadata2.empty());
					}
				} else {  // file item
					pendingTrackInfoItem = trackInfoItem;
					
					// For files, artist, album and year come from the metadata; a null result
					// leaves them empty, and the progress dialog is replaced by the info dialog.
					MetadataListener callback = new MetadataListener() {

						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							String artist = metadata != null ? metadata.artist : "";
							String album = metadata != null ? metadata.album : "";
							String year = metadata != null ? metadata.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							// Artist, album and year come from the metadata. Title and
							// description come from the playlist item itself.
							trackInfoTitle = trackInfoItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = null;
							trackInfoDescription = trackInfoItem.description;
							showingTrackInfo = true;
							
							trackInfoScrollY = 0;

							showDialog(DIALOG_TRACK_INFO);
						}

					};
					
					// Asset files are read through a descriptor from the app's assets, under
					// playlist.folder when it is set: folder "music" and url "a.mp3" open
					// "music/a.mp3".
					if (trackInfoItem.isAsset()) {
						AssetInfoTask newTask = new AssetInfoTask(callback);
						trackInfoTask = newTask;
						try {
							String filename = trackInfoItem.url;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							newTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										// Show toast message
										Toast toast = Toast.makeText(Audio180348.this, getString(R.string.metadata_asset_error, trackInfoItem.url), Toast.LENGTH_LONG);
										if (toast != null) {
											toast.show();
										}				
									}
								});
							}
						}
					} else {
						// Non-asset files are looked up by URL.
						RemoteTrackInfoTask newTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = newTask;
						newTask.execute(new String[] { trackInfoItem.url });
					}
				}
			} else {
				// Without an item there is nothing to look up, so only a toast and an analytics
				// event follow.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Show toast message
							Toast toast = Toast.makeText(Audio180348.this, getString(R.string.error_track_info_not_available), Toast.LENGTH_LONG);
							if (toast != null) {
								toast.show();
							}				
						}
					});
				}
				
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens; a repeat mode outside the three known ones shows as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenu != null) {
			final SubMenu subMenu = shuffleMenu.getSubMenu();
			
			if (subMenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem menuItem = subMenu.findItem(id);
				
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		
		if (repeatMenu != null) {
			final SubMenu subMenu = repeatMenu.getSubMenu();
			
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int id = 0;
				
				switch (mode) {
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

				final MenuItem menuItem = subMenu.findItem(id);
				
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of a WRITE_EXTERNAL_STORAGE request; codes 1, 2 and 3 map to ringtone, notification
	 * and alarm for pendingTrackIndex. The pending values are cleared afterwards, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to the screen refreshes an expandable playlist: an EXPANDED status starts a fresh
	 * expansion, a SAVED one reloads the saved file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio180348_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000);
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

	/**
	 * Marks retention across a configuration change; the next onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores. The dialog scroll is read from the view only while it is
	 * shown; otherwise TrackInfoScrollY is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save state so that it is available in onCreate when we return
		
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	/**
	 * Binds the player unless it is already bound or a bind is pending, binds the cache service,
	 * registers the three receivers, then syncs the controls. The player's START intent doubles as
	 * the bind intent.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Receivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateSeekBar();
	}

	/**
	 * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds, unregisters, and drops cached views so later
	 * lookups find them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio180348_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Services
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		
		// Receivers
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
		
		// Nulling titleView also makes the next updateSeekBar rewrite the title from the service.
		titleView = null;
		seekBar = null;
		
		disableRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the "listening to" text. With a title, any artist, album and year follow in
	 * parentheses, comma separated: title "Intro", artist "Band", album "Live" gives "Intro (Band,
	 * Live)". The URL is appended after a space when the item allows sharing it; without a title
	 * the URL alone is used, or an empty string.
	 */
	private String describeItem(final AudioItem item) {
		String itemText = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					itemText = title + " (";
					
					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasAlbum) {
						itemText += album;
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasYear) {
						itemText += year;
					}
					
					itemText += ")";
	
					title = itemText;
				}
				
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					
					title += item.url;
				}

				itemText = title;
			} else {
				String url = item.url;
	
				if (url != null && url.length() > 0) {
					itemText = item.url;
				}
			}
		}
			
		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Builds a row's context menu. Group ids name the action (6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share) and the item id is the row position, which onContextItemSelected reads
	 * back. An invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int adapterPosition) {

		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			final AudioItem item = playlist.getItem(adapterPosition);
	
			if (item != null) {
				
				menu.setHeaderTitle(item.title);
				
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);

			} else {
				
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				
			}
			
			if (ringtoneMenuEnabled) {
				// The ringtone entry is offered only when isNotGsmPhone returns true.
				if (isNotGsmPhone()) {
					menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationMenuEnabled) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareItemEnabled) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A row tap plays that track; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			// Load and play this track
			playTrack(index);
			
			eventName();
			getString(R.string.Audio180348_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180348");
		}
	}


	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
	    return getString(R.string.Audio180348_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * An action bar color of -1 keeps the current controls background; the title color goes to
	 * applyColorTheme, where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int actionBarColor, int titleColor) {
		if (actionBarColor != -1) {
			controlsBackground = actionBarColor;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackground);
			}
		}
		
		applyColorTheme(titleColor);
	}
	
	/**
	 * Looks the view up on first use and caches it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Looks the seek bar up again each time, since onStop drops it. The bar is enabled only when
	 * the service plays this playlist; for a prepared track it gets the duration as max, the
	 * position, both time labels and, while playing, a progressUpdater tick. It also installs the
	 * drag listener and sets the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when titleView is null, which is
					// the case after onStop or playTrack.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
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
						// Start the progress updater
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Reset the seek bar if the current track is not prepared
					seekBar.setProgress(0);
				}

				// Update the seek position when the seek bar changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is on this playlist; the
						// time label follows the drag whenever the service object exists.
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingThisPlaylist()) {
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

				boolean playing = audioService.isPlaying();

				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
	}
	
	/**
	 * Pause shows only when playing and the service holds this playlist; in every other case play
	 * shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isServicePlayingThisPlaylist()) {
			// We are playing, so show the pause button
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			// We are not playing, so show the play button
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service holds this playlist,
	 * so playback of another list does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isServicePlayingThisPlaylist()) {

				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
	
					// Update the play and pause buttons
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Playing resyncs the seek bar and stops blinking; Paused starts blinking;
						// Stopped resets the time to 0:00 and clears the title unless it reads
						// no-track; Preparing shows the new title and zero time. The rows redraw
						// after any state change.
						case Playing:
							updateSeekBar();
	
							updatePlayPauseButtons(true);
	
							if (blinkTicker != null && currentTimeView != null) {
								blinkTicker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
	
							break;
						case Paused:
							updatePlayPauseButtons(false);
	
							if (blinkTicker != null) {
								blinkTicker.start();
							}
	
							break;
						case Stopped:
							// Reset the time
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
	
							updatePlayPauseButtons(false);
	
							if (blinkTicker != null && currentTimeView != null) {
								blinkTicker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
	
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinkTicker != null && currentTimeView != null) {
								blinkTicker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
					String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					
					// An empty text becomes the no-track string; a text arriving while stopped is
					// blanked unless the title already reads no-track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}

					setTrackTitle(text);

				} else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					// Only ERROR broadcasts reach this branch; TRACK_CHANGED passes the filter but
					// changes nothing here.
					final String error = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");

					if (error != null) {
						setTrackTitle(error);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Takes results from the playlist manager. LOADED and EXPANDED replace the playlist with the
	 * manager's current one, keep the stored modes, sync with the service and redraw; NOT_LOADED
	 * starts an expansion; an ERROR with ERROR_EXPANDING status stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPlaying = false;
			
			final String action = intent.getAction();

			if ("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced: the service counts as ours when it has
				// no list or its list matches the old one, and then it receives the new list.
				isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio180348_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					loadPlaylistState();

					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// A loaded list is saved back; the expanded branch does not save because the
					// EXPAND request asks the manager to save after expanding.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					updateSeekBar();

					if (audioService != null) {
						if (isServicePlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTicker != null) {
									blinkTicker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio180348_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					loadPlaylistState();

					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				
				// Refresh progress stops after EXPANDED even when the manager had no playlist.
				disableRefreshAction();
			} else if (!"com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");

				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							disableRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	
	/**
	 * Background pass that brings each row's cache entry in line with the disk and the player,
	 * returning Boolean true when anything changed so onPostExecute redraws the rows. It reads the
	 * playlist and services through the activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio180348 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();

			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null) {
				// Unreadable storage counts every cached file as missing; writable storage lets
				// queued downloads start.
				boolean storageAvailable = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isStorageWritable();

				if (activity.audioService != null) {
					// Update the cache status based on the current audio service state
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// so no row matches as current.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);

								// Clear the cached flag if the cached file is no longer available
								if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(key))) {
									activity.cacheService.setCached(key, false);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								
								// Queued items start downloading when storage is writable and the
								// item is downloadable and not live; rows marked PLAYING or
								// STREAMING that are not the service's current track become
								// STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current row is set to STREAMING, PLAYING or PAUSED and
							// counted as a change on every pass, so the list redraws whenever a
							// track is active.
							if (currentPlaylist && isCurrentItem) {
								// Same playlist and same item as the audio service
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Clear the cached flag of items whose cached file is no longer available
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							
							if (activity.cacheService.contains(key) && activity.cacheService.getItem(key).cached
									&& !(storageAvailable && activity.isCachedFileAvailable(key))) {
								activity.cacheService.setCached(key, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				changed = false;
			}

			return Boolean.valueOf(changed);
		}
	}

	/**
	 * True only when the cache service is bound, the key is non-empty and a file exists at the
	 * cache path for that key.
	 */
	private boolean isCachedFileAvailable(String key) {
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getPath(key)).exists();
	}

	/**
	 * Carries the service's position and player state into a freshly loaded playlist, then hands
	 * that list to the service. If the service holds a list that is neither equal to nor the same
	 * playlist as the new one, it returns early and the service keeps its own list.
	 */
	private void loadPlaylistState() {
		Playlist loaded = playlist;

		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.beginComparison();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}

					// A service index still pointing at the playing track is kept; otherwise that
					// track is searched in the loaded list by item, then by URL, and an index that
					// is not valid there leaves the loaded list's index unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// If the service's current item is not the one it is playing, look it up in the loaded playlist
					if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = loaded.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loaded.indexOfUri(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (loaded.isValidIndex(currentIndex)) {
						loaded.setCurrentIndex(currentIndex);
					}
				}

				// Copied whenever the service has a list, whether or not the lists were equal.
				loaded.playerState = audioService.getState();
			}

			// Inform the service that we have updated the list
			audioService.setPlaylist(loaded);
			audioService.playerType = 0;
		}
	}

	/**
	 * Named preferences for the shuffle and repeat modes, separate from getPreferences, which
	 * holds list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; the fallbacks to the playlist, the service or OFF
	 * apply only when no preferences object is returned. An unknown stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Creates the adapter on first use or gives the existing one the new playlist, then scrolls to
	 * the saved listIndex, 0 if none was saved. With pendingPlaylistUpdate set it starts track 0
	 * when the service is stopped, or paused on another list.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Audio180348.this, this, Audio180348.this, playlist, R.layout.audio_list_row_audio180348));
			} else {									
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);	
				}
			}

			SharedPreferences preferences = Audio180348.this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (pendingPlaylistUpdate && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				
				pendingPlaylistUpdate = false;
			}
		}
	}

	/**
	 * Moves the cursor to index, then, if the adapter has an item there and the service object
	 * exists, gives the service this playlist and sends a play intent for that index. The item
	 * comes from the adapter, so adapter and playlist must agree on positions.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio180348.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);

			startService(intent);

			// Dropping titleView makes the next updateSeekBar rewrite the title from the service.
			titleView = null;

			// When not bound, the play intent is also used to bind, and updateSeekBar then runs
			// from onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when there is none, plus the playlist's player state
	 * and current index in the activity's preferences, committed synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the current list index position so we can restore it later
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			
			SharedPreferences preferences = Audio180348.this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor ed = preferences.edit();
				
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleIndex);
					
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
	
					ed.commit();
				}
			}
		}
	}

	/**
	 * True when the service object and a playlist both exist and the service's list is the same
	 * playlist, even if playback is stopped.
	 */
	private boolean isServicePlayingThisPlaylist() {
		boolean running = false;

		if (audioService != null && playlist != null) {
			running = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return running;
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than the given age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.action.LOAD", null, this, Audio180348_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180348_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}
	
	/**
	 * Hands the manager a template playlist carrying key, modes and class name, then asks it to
	 * fill it from the four resource arrays and save it. Refresh progress runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180348_PlaylistManager.class);
		
		Playlist.PlaylistExpander pB = new Playlist.PlaylistExpander(this);
		pB.key = "Audio180348/playlist_555936_531164_180348";
		pB.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pB.shuffleMode = getShuffleMode();
		pB.repeatMode = getRepeatMode();
		pB.className = getClass().getName();
		
		Audio180348_PlaylistManager.setCurrentPlaylist(pB.build());
		
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180348_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180348_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180348_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180348_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180348_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		enableRefreshAction();
	}

	/**
	 * If the menu item exists the progress view goes in now; otherwise the flag defers it to
	 * onCreateOptionsMenu.
	 */
	private void enableRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void disableRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Publishes the current playlist to the manager and asks it to write the JSON file;
	 * PLAYLIST_SAVED needs no handling here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180348.PlaylistManager.action.SAVE", null, Audio180348.this, Audio180348_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180348_playlist.json");
		
		Audio180348_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when
	 * hasSameOrder says its order differs, so one shared list is not shuffled twice. The mode
	 * is stored under PLAYLIST_MODE, the key getShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist gets the same mode
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
				currentPlaylist.shuffle();	
			}
		}

		// Indicator, stored preference and optional toast follow the new mode even when there is
		// no playlist or service.
		updateShuffleIndicator(shuffleMode);

		// Remember the shuffle mode
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps whichever drawable is set and tints it with themeColor; the other modes reset
	 * the drawable and use the inactive tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service, the local playlist, the indicator and the
	 * REPEAT_MODE preference, then shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeaMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeaMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeaMode;
		}

		updateRepeatIndicator(repeaMode);

		// Remember the repeat mode
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeaMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF uses the inactive tint, ONE_TRACK and ALL_TRACKS
	 * end with themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Returns "audio_event": the lower-cased type followed by the suffix.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reuses one Toast, so quick successive messages replace its text instead of queueing new
	 * toasts.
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
	 * Finishes a live stream lookup. It clears the task and pending item at once, then on the
	 * handler closes the progress dialog and fills the fields: with real metadata the song title
	 * goes two lines below the item title and a status block lists online state, listeners and
	 * bitrate; with the empty result only title and description remain.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String newline = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, metadata.bitrate);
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
	 * True for any non-null URL other than the last one that failed as invalid html; a null URL
	 * gives false.
	 */
	private boolean isNewBadHtml(String newUrl) {
		return newUrl != null && !newUrl.equals(lastBadHtml);
	}
	
	/**
	 * Records the text in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}

	/**
	 * Checks that external storage is mounted, the index is valid and the item is not a live
	 * stream, then passes item, folder and type to SetRingtoneService; each failed check shows a
	 * toast instead. A ringtone on a device where isNotGsmPhone returns false is refused.
	 */
	private void setRingtone(int ringtoneTrackIndex, int ringtoneType) {
		boolean ready = true;

		if (!"mounted".equals(Environment.getExternalStorageState())) {
			ready = false;

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

		if (ready) {
			if (playlist != null) {
				AudioItem audioItem = null;
				
				if (playlist.isValidIndex(ringtoneTrackIndex)) {
					audioItem = playlist.getItem(ringtoneTrackIndex);
				}

				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							startService(ringtoneIntent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Records the pending request, then without WRITE_EXTERNAL_STORAGE asks for it, after a
	 * rationale dialog if the system suggests one, and finishes in onRequestPermissionsResult;
	 * with the permission it sets the sound at once and clears the pending values.
	 */
	private void requestRingtonePermission(int permissionRequestCode, int ringtoneTrackIndex) {
		pendingRequestCode = permissionRequestCode;
		pendingTrackIndex = ringtoneTrackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously, then request the permission
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, so the 1, 2 or 3 reaches
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio180348.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		} else {
			// We have permission, so perform the ringtone operation
			switch (permissionRequestCode) {
				case 1:
					// Set this item as the phone's ringtone
					setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);

					break;

				case 2:
					// Set this item as the phone's notification sound
					setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

					break;
				case 3:
					// Set this item as the phone's alarm sound
					setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_ALARM);

					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a confirm dialog; OK opens the system write-settings screen for this package with
	 * request code 0x32, handled in onActivityResult. The negative button and cancel clear the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int ringtoneTrackIndex) {
		pendingRequestCode = permissionRequestCode;
		pendingTrackIndex = ringtoneTrackIndex;

		// Request permission to set the ring tone
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
						startActivityForResult(writeSettingsIntent, 0x32);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * After the write-settings screen, continues the stored request through
	 * requestRingtonePermission if the grant is now present and a request is pending; otherwise
	 * discards it. Every request code is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int callingRequestCode, int resultCode, Intent data) {

		switch (callingRequestCode) {
			// Check if user granted the write settings permission
			case 0x32:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(callingRequestCode, resultCode, data);
	}
	
	/**
	 * Before API 23 (M) writing settings needs no runtime grant, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean value = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			value = Settings.System.canWrite(this);
		}

		return value;
	}
	
	final private boolean isNotGsmPhone() {
		// True unless the device has no phone radio (e.g. a WiFi-only device)
		boolean isNotGsmPhone = false;
		
		String serviceName = Context.TELEPHONY_SERVICE;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(serviceName);
		// A missing TelephonyManager also gives true.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isNotGsmPhone = true;
		}
		
		return isNotGsmPhone;
	}
	
	/**
	 * The negative button uses okListener too: it receives BUTTON_NEGATIVE, which the listeners
	 * treat as a refusal by clearing the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * -1 means take themeColor from the toolbar theme's text color, keeping the current value if
	 * the theme attribute is absent; any other value is used directly. tintColor is the theme's
	 * inactive variant of themeColor, or themeColor itself without a toolbar theme. Play, pause,
	 * prev, next and the text views use themeColor; shuffle and repeat start with tintColor.
	 */
	private void applyColorTheme(int titleColor) {
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.themeColor = titleColor;
		}
		
		// Get the indicator tint color
		this.tintColor = this.themeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
		}
		
		// Set the tint color on all the icon views
		ImageView iconView = null;
		
		iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.themeColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.themeColor);
		}

		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.themeColor);
		}
	}
}
