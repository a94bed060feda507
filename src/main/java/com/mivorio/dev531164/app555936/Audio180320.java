/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService keeping per-track download and play status. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by the Audio180320_PlaylistManager service. The manager hands the result back through its
 * static loaded-playlist slot and announces it with broadcasts that PlaylistManagerReceiver
 * handles. Service state reaches the controls through AudioServiceReceiver broadcasts. Shuffle and
 * repeat modes live in shared preferences and are pushed to both the activity's playlist and the
 * service's. Bindings and receivers are set up in onStart and released in onStop, and per-row
 * context actions cover caching, a track info dialog and setting a track as ringtone behind two
 * permission gates.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;
import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.mivorio.dev531164.app555936.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

/**
 * Serves as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Audio180320 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean defaultFlag = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
	 * with the argument "none".
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	
	@Override
	protected final void applyThemeColors(int primaryDarkColor, int accentColor) {
		if (primaryDarkColor != -1) {
			backgroundColor = primaryDarkColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(accentColor);
	}
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180320_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The same file name goes with every load, save and expand request, so all three work on one
	 * saved playlist.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio180320_playlist.json";
	
	/**
	 * The list shown by the adapter. It is null until built or loaded, is replaced by
	 * PlaylistManager results, and may become the service's own instance when playbackConnection
	 * finds both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle; saved in the instance state and shown again on recreation.
	 */
	private String statusText;
	/**
	 * Passed to StationNameResolver.resolve to build the fallback share text.
	 */
	int stationIndex = -1;
	
	/**
	 * When true, the first track is played once both a playlist and the service are available;
	 * playbackConnection and refreshPlaylistView each clear it after acting, and onCreate resets
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the activity hands over a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean retainingInstance;
	
	private int backgroundColor;

	/**
	 * ARGB tints for the controls; 0xdf alpha is 223 of 255. Shuffle and repeat use inactiveColor
	 * when off and activeColor when on.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding stops onStart from issuing a second bindService while the first connection is
	 * still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set from the binder in cacheConnection; the context-menu actions fall back to sending
	 * intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private CacheListener cacheLoader;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Chooses how the playlist is obtained: true routes through the PlaylistManager service (load,
	 * expand, save), false builds it inline in onCreate. Kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * One Toast is reused so a quick run of mode changes replaces the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * These three flags gate both the context-menu entries and their handling in
	 * onContextItemSelected; all start false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled gates the per-row share entry; shareInMenu pins the share action to the toolbar
	 * or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	
	/**
	 * Hold a ringtone request across the settings screen, the permission dialogs and the
	 * permission callback. The type uses this class's own kinds 1, 2 and 3, not RingtoneManager
	 * constants; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private Audio180320.SyncCacheTask syncCacheTask;
	
	/**
	 * A non-null receiver means it is registered; onStart registers only null ones and onStop
	 * unregisters and nulls them, keeping each registration paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * View references are looked up lazily; onStop nulls trackTitleView and seekBar so they are
	 * found again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread; dialog changes
	 * from task callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * URL of the last live stream whose status fetch failed with code -1 or -3; differsFromLastBad
	 * compares against it so that stream is not fetched again. volatile makes a write from one
	 * thread visible to reads on another.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * The track info dialog's content and state; all of it is saved in onSaveInstanceState and
	 * read back in onCreate so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Its presence in the restored state tells onCreate that a
	 * fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	Cancelable trackInfoTask;

	/**
	 * A named preference file, mode 0 being private, holding REPEAT_MODE and PLAYLIST_MODE. It is
	 * separate from getPreferences, which holds the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", 0);
	}
	
    /**
     * Ids for the managed showDialog and onCreateDialog pair.
     */
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system screen that grants WRITE_SETTINGS.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// permission not granted, clear pending values
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public final String[] getActivityClasses() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play needs a bound service. The activity's playlist is given to the service
				// first, so TRACK_INDEX names a position in this list; with no playlist, index 0
				// is sent.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getString(R.string.Audio180320_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180320");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this list, previous goes through the service so
				// playback moves. Otherwise only the local current index moves and the rows are
				// redrawn.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.previous();
					@SuppressWarnings("rawtypes")
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}				
				}
				else {
					Toast.makeText(Audio180320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Same split as previous: through the service when it plays this list, otherwise a
				// manual local advance.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					@SuppressWarnings("rawtypes")
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}				
				}
				else {
					Toast.makeText(Audio180320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Two-state toggle between SEQUENTIAL and SHUFFLE, each with a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast at each
				// step.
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int menuItemIndex = item.getItemId();
		// INVALID_POSITION is -1; such items are passed straight to the superclass.
		if (menuItemIndex != AdapterView.INVALID_POSITION) {
			int menuGroupId = item.getGroupId();
			switch (menuGroupId) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a ringtone needs WRITE_SETTINGS. With it, the flow continues to the
					// storage check; without it, the confirmation dialog leads to the system
					// settings screen. The 1, 2 and 3 passed in these cases are the ringtone,
					// notification and alarm kinds.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, menuItemIndex);
					}
					else {						
						requestWriteSettingsPermission(1, menuItemIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, menuItemIndex);
					}
					else {						
						requestWriteSettingsPermission(2, menuItemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, menuItemIndex);
					}
					else {						
						requestWriteSettingsPermission(3, menuItemIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem ao = playlist.getItem(menuItemIndex); 
						if (ao != null) {
							String shareText = getNowPlayingText(ao); 
							// An empty result falls back to a listening_to message naming the
							// station from StationNameResolver.
							if (shareText.length() == 0) {
								String stationName = StationNameResolver.resolve(this, stationIndex);
								shareText = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(Audio180320.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio180320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Only records the item and opens the progress dialog; onPrepareDialog for that
				// dialog starts the real fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// play from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					// Only downloadable items that are not live streams qualify. A bound service
					// is called directly; otherwise a DOWNLOAD intent starts the service with
					// AUTOPLAY true, mirroring the third argument of download.
					boolean isplayable = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
					if (isplayable) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						}
						else {
							Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
							startService(i);
						}
						getEventName();
						getString(R.string.Audio180320_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180320");
					}	
				}
				break;
			case 12:
				// force cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					boolean isplayable = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
					if (isplayable) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						}
						else {
							Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
							startService(i);
						}
					}	
				}
				break;
			case 13:
				// stop caching
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}	
				}
				break;
			case 14:
				// Groups 14 and 15 both play the row's track.
				playTrack(menuItemIndex);
				getEventName();
				getString(R.string.Audio180320_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180320");
				break;
			case 15:
				playTrack(menuItemIndex);
				getEventName();
				getString(R.string.Audio180320_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180320");
				break;
			case 16:
				// pause
				if (audioService != null && playlist != null) {
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex);
					if (match) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 17:
				// stop
				if (audioService != null && playlist != null) {
					// Same match rule as pause, then sends the stop action.
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex);
					if (match) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 18:
				// clear
				boolean needUpdate = false;
				if (audioService != null && playlist != null) {
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex);
					if (match) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
						}
						needUpdate = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							needUpdate = true;
						}
					}
					if (needUpdate) {
		            	@SuppressWarnings("rawtypes")
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (adapter != null) {
		            		adapter.notifyDataSetChanged();
		            	}
					}
				}
				break;
			case 19:
				// delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						}
						else {
							Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
							startService(i);
						}
					}	
				}
				break;
			default:
				// Unknown groups return the superclass result at once.
				return super.onContextItemSelected(item);
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180320_activity_title);
		
		// The stub is replaced by the music_controls layout. Buttons are searched for only after
		// inflation, so views from that layout can be found.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View result = viewStub.inflate();
			if (result == null) {
				viewStub.setVisibility(View.GONE);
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
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		boolean hadOrGettingTrackInfo = false;

		// Restores the dialog fields and flags. hadOrGettingTrackInfo becomes true when the dialog
		// was showing or a fetch was pending.
		if (savedInstanceState != null) {
	        // restore track info dialog
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	hadOrGettingTrackInfo = showingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				hadOrGettingTrackInfo = true;
			}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	// restore other instance state
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; its result
		// arrives later through the receiver registered in onStart.
		boolean isLoadingOrExpanding = Audio180320_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Audio180320_track_types, R.array.Audio180320_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist file may be up to DateUtils.DAY_IN_MILLIS, 86,400,000 ms, old
				// on a normal start; when the track info dialog was showing or being fetched, 0 is
				// passed instead.
				long maxAge = !showingTrackInfo && !hadOrGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0; 
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built right away from the four resource arrays,
				// carrying the stored shuffle and repeat modes.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same key string, so both paths identify the same
				// playlist.
				pe.key = "Audio180320/playlist_555936_531164_180320";
				final Playlist.PlaylistExpander pe2 = pe.withTracks(this, R.array.Audio180320_track_files, R.array.Audio180320_track_titles, R.array.Audio180320_track_descriptions, R.array.Audio180320_track_types);
				pe2.expandMode = ExpandMode.AUTOMATIC;
				pe2.shuffleMode = getShuffleMode();
				pe2.repeatMode = getRepeatMode();
				pe2.className = getClass().getName();
				playlist = pe2.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the flags are recomputed; on recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio180320_track_types, R.array.Audio180320_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only an expansion shows the refresh spinner; a load in progress does not.
			final boolean isExpanding = Audio180320_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		
		// -1 makes the colors come from the toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
	    	{
	    		LayoutInflater inflater = LayoutInflater.from(this);  
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder
	                .setCancelable(true)
	            	.setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface di, int i) {
	                    	showingTrackInfo = false;
	                    }
	            	})
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	public void onCancel(DialogInterface di) {
	                		showingTrackInfo = false;
	                	}
	                })
	                ;
	            dialog = builder.create();
	    	}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface paramDialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}		
		return dialog;
	}
	
	@SuppressWarnings("unused")
	private int lastRotation = -1;
	
	/**
	 * With -1 the active color is the toolbar theme's text color; any other value is used as
	 * given. The inactive color is derived from the active one. Play, pause, previous, next and
	 * the times get the active tint, while shuffle and repeat start inactive until the indicator
	 * updates retint them.
	 */
	protected void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			activeColor = accentColor;
		}
		// inactiveColor stays equal to activeColor when no toolbar theme attribute resolves.
		inactiveColor = activeColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

    	ImageView iv = (ImageView)findViewById(R.id.play);
    	if (iv != null) {
    		iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}
		
    	iv = (ImageView)findViewById(R.id.pause);
    	if (iv != null) {
    		iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}
		
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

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
		
		return super.createOptionsMenu(menuInflater, menu);
	}
	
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
		case R.id.goto_current_track:
			PlaylistAdapter.scrollToCurrentTrack(Audio180320.this, isPlayingThisPlaylist(), audioService, layoutManager);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);			
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is stored first, so refreshPlaylistView can scroll back to it
			// after the expansion.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio180320_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180320");
			AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.share:
			// Text comes first from the service when it is prepared, skipping the no_track
			// placeholder and adding the item's URL when allowed. Next comes the playlist's
			// current item. Last comes the station name.
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String status = audioService.getNowPlayingText();
				if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, status);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.shouldShareUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += ai.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, stationIndex));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				View view;
				TextView currentTextView;
				
				currentTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (currentTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						currentTextView.setText(trackInfoTitle);
					}
					else {
			   			// An empty or missing title shows the track_has_no_title text instead of
			   			// hiding the section.
			   			currentTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				currentTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (currentTextView != null) {
						currentTextView.setText(trackInfoArtist);
						currentTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (currentTextView != null) {
						currentTextView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				currentTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (currentTextView != null) {
						currentTextView.setText(trackInfoAlbum);
						currentTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (currentTextView != null) {
						currentTextView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				currentTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (currentTextView != null) {
						currentTextView.setText(trackInfoYear);
						currentTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (currentTextView != null) {
						currentTextView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				currentTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (currentTextView != null) {
						currentTextView.setText(trackInfoShoutcast);
						currentTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (currentTextView != null) {
						currentTextView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				currentTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (currentTextView != null) {
						currentTextView.setText(trackInfoDescription);
						currentTextView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the newly set description has
							// been laid out.
							scrollView.post(new Runnable() {
								public void run() {
						            scrollView.scrollTo(0, trackInfoScrollY);
								}								
							});
						}
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (currentTextView != null) {
						currentTextView.setVisibility(View.GONE);
					}
				}
			}
		} 
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams fetch stream status with RemoteTrackInfoTask2 unless the URL equals
				// the last one that failed; in that case the dialog opens at once with empty
				// metadata.
				if (audioItem.type.isLiveStream()) {
					String url = audioItem.url;
					boolean differs = differsFromLastBad(url);
					if (differs) {
						pendingTrackInfoItem = audioItem;
						RemoteTrackInfoTask2.DownloadListener2 trackInfoHandler = new RemoteTrackInfoTask2.DownloadListener2() {
							
							public void onTrackInfoLoaded(TrackMetadata2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
							
							public void onError(String html, int code) {
								// Codes -1 and -3 mean an unusable status page: the url is not
								// fetched again, and the dialog opens without stream statistics.
								if (code == -1 || code == -3) {
									lastBadTrackInfoHtml = audioItem.url;
								}
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						};
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(trackInfoHandler);
						trackInfoTask = task;
						task.execute(new String[] { url });
					}
					else {
						TrackMetadata2 bad = TrackMetadata2.empty();
						showTrackInfo(audioItem, bad);
					}
				}
				else {
					// Other items read their tags: assets through AssetInfoTask on an asset file
					// descriptor, everything else through RemoteTrackInfoTask on the URL.
					pendingTrackInfoItem = audioItem;
					MetadataListener trackInfoHandler = new MetadataListener() {
						
						public void onMetadataLoaded(TrackMetadata metadata) {
							// The tags fill the artist, album and year sections and the stream
							// section stays blank. Without tags only the item's own title shows.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : audioItem.title;
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
						trackInfoTask = task;
						try {
							String filePath = audioItem.url;
							String baseFolder = playlist != null ? playlist.folder : null; 
							// The asset path is prefixed with the playlist folder; folder "music"
							// and URL "a.mp3" open "music/a.mp3", while a null or empty folder
							// opens the URL as is.
							if (baseFolder != null && !"".equals(baseFolder)) {
								filePath = baseFolder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
				            task.execute(new AssetFileDescriptor[] { afd });
						} 
						catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// dialog's removal is posted to the handler instead of being done
							// inside onPrepareDialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
					            handler.post(new Runnable() {
					            	public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
					            	}
					        	});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoHandler);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.url });
					}
				}
			}
			else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed through the handler.
				if (handler != null) {
		            handler.post(new Runnable() {
		            	public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
		            	}
		        	});
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {
			SubMenu sm = m.getSubMenu();
			if (sm != null) {
				ShuffleMode sm2 = getShuffleMode();
				MenuItem mi = sm.findItem(sm2 == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			SubMenu sm = m.getSubMenu();
			if (sm != null) {
				RepeatMode rm = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (rm) {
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
				MenuItem mi = sm.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       	switch (requestCode) {
        case 1:
        	// handle only single permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            } 
            break;
        case 2:
        	// handle only single permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } 
            break;
        case 3:
        	// handle only single permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            } 
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		// For expandable playlists the manager's saved status decides: EXPANDED starts a new
		// expansion, and SAVED loads the file with a one-day maximum age.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio180320_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS; 
				loadPlaylist(maxAge);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
		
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

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Paired with the unconditional unbindService of cacheConnection in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");  
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");  
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");  
			intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");  
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}

		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio180320_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (syncCacheTask != null) {
			syncCacheTask.cancel(true);
			syncCacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = serviceBinding = false;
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
	 * A null URL yields false, so it is treated like the known-bad URL; a URL equal to
	 * lastBadTrackInfoHtml also yields false.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadTrackInfoHtml);
	}

	/**
	 * The binder carries a reference to the service. On connection a save to
	 * "Audio180320_cache.dat" is queued, and SyncCacheTask reconciles the rows; its activity field
	 * must be set before execute because doInBackground reads it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService)sBinder.serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio180320_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			syncCacheTask = new SyncCacheTask();
			syncCacheTask.activity = Audio180320.this;
			syncCacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; the first tick hides
	 * it. startBlinking runs it while paused.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		private boolean blinkVisible = false;
		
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
	
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// After refreshing the UI, the service's playlist is adopted when it is non-empty and the
		// same playlist, so both sides share one current index and state. When the service has
		// none or an empty one, the activity's playlist is handed over. A different non-empty
		// playlist leaves both untouched.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			audioService = (AudioService)sBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null) {
				if (audioService != null) {
					// get latest service playlist
					Playlist latestPlaylist = audioService.getPlaylist();
					if (latestPlaylist != null && latestPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(latestPlaylist)) {
							playlist = latestPlaylist;
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(latestPlaylist);					
							}
						}
					}
					else {
						// update service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setShouldResume(false);
					}
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateModeIndicators();
		}

		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
    };

	/**
	 * statusText is recorded even when the view cannot be found, so the text is still saved and
	 * restored.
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

    private Runnable progressUpdater = new Runnable() {
    	// Reschedules itself through the seek bar once a second while the service is playing. It
    	// stops when playback stops or when onStop has nulled seekBar. A position of -1 shows
    	// "0:00".
    	public void run() {
       		if (audioService != null) {
       			if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
       			}
       		}
       	}
    };
    
	/**
	 * Builds "title (artist, year, album)" from the non-empty names only. Then
	 * it adds a space and the uri when the item has a url, and wraps the result in listening_to.
	 * For example, title "Song", artist "A" and album "C" give "Song (A, C)". With no title,
	 * the uri alone is used.
	 */
	private String getNowPlayingText(AudioItem ao) {
		String playingText = "";
		if (ao != null) {
			String songTitle = ao.title;
			if (songTitle != null && songTitle.length() > 0) {
				String artist = ao.artist;
				String year = ao.year;
				String album = ao.album;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				// With no artist, year "1999" and album "C" give "Song (1999, C)"; year alone
				// gives "Song (1999)".
				if (hasArtist || hasYear || hasAlbum) {
					String fullTitle = songTitle + " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasYear) {
							fullTitle += ", " + year;
						}
						if (hasAlbum) {
							fullTitle += ", " + album;
						}
					}
					else {
						if (hasYear) {
							fullTitle += year;
							if (hasAlbum) {
								fullTitle += ", " + album;
							}
						}
						else {
							if (hasAlbum) {
								fullTitle += album;
							}
						}
					}
					fullTitle += ")";
					songTitle = fullTitle;
				}
				if (ao.shouldShareUrl()) {
					if (songTitle.length() > 0) {
						songTitle += " ";
					}
					songTitle += ao.url;
				}
				playingText = songTitle;
			}
			else {
				String songFilename = ao.url;
				if (songFilename != null && songFilename.length() > 0) {
					playingText = ao.url;
				}
			}
		}
		String listeningToMsg = getString(R.string.listening_to, playingText);
		return listeningToMsg;
	}

	private void expandPlaylist() {
		// The manager receives, through the static loaded-playlist slot, a playlist built without
		// tracks that carries the key, modes and class name. The intent carries the resource array
		// ids, the file name and a request to save after expanding. The result arrives as
		// PLAYLIST_EXPANDED, and the spinner runs until then.
		Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180320_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio180320/playlist_555936_531164_180320";
		pe.expandMode = ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();
		Audio180320_PlaylistManager.setLoadedPlaylist(pe.build());
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180320_track_files);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180320_track_titles);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180320_track_descriptions);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180320_track_types);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}
	
	private void loadPlaylist(long maxAgeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
		// latter into an expansion.
		Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.action.LOAD", null, this, Audio180320_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}
	
	private void savePlaylistFile() {
		// The intent carries only the file name, so the playlist is handed over through the static
		// slot before the service starts.
		Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.action.SAVE", null, this, Audio180320_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		Audio180320_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}
	
	private void saveListPosition() {
		// The first fully visible row is stored as listIndex for refreshPlaylistView; -1, meaning
		// no row is fully visible, is stored as 0. The player state and current index are stored
		// along with it.
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == -1) {
				firstPos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void setRepeatMode(RepeatMode newRepeatMode, String msg) {
		// The mode goes to the service, the local playlist, the indicator and preferences. A toast
		// appears only when msg is non-empty, and the options menu passes null.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private RepeatMode getRepeatMode() {
		// The preference value always decides when preferences exist, defaulting to OFF; valueOf
		// never returns null and throws on an unknown stored name. The fallbacks below apply only
		// without a preferences object.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
 			if (toast == null) {
				toast = Toast.makeText(Audio180320.this, "", Toast.LENGTH_SHORT);
 			}
 			if (toast != null) {
 				toast.setText(msg);
 				toast.show();
 			}
 		}
	}
	
	private void setShuffleMode(ShuffleMode newShuffleMode, String msg) {
		// Turning shuffle on reorders the local playlist. The service's playlist is shuffled only
		// if its order differs from the new local one, so a shared instance is not shuffled twice.
		// Switching to SEQUENTIAL changes only the mode field.
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			// This local variable shadows the field; this.playlist below is the activity's list.
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				playlist.shuffleMode = newShuffleMode;
				if (newShuffleMode == ShuffleMode.SHUFFLE) {
					boolean isSameList = this.playlist != null ? playlist.hasSameOrder(this.playlist) : false;
					if (!isSameList) {
						playlist.shuffle();
					}
				}
			}
		}		
		updateShuffleIndicator(newShuffleMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private ShuffleMode getShuffleMode() {
		// Works like getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showTrackInfo(final AudioItem ao, final TrackMetadata2 metadata) {
		// Called from the live-stream fetch callbacks. The fetch state is cleared, then the dialog
		// work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
            	public void run() {
            		removeDialog(DIALOG_GETTING_TRACK_INFO);
        			String lineSeparator = System.getProperty("line.separator");
            		// Metadata other than the instance returned by empty(), compared by reference,
            		// fills the title and stream statistics. Item title "Radio" and song "Tune"
            		// give "Radio", a blank line, then "Tune". The statistics are online status,
            		// listeners, peak, maximum and bitrate, one per line.
            		if (metadata != null && metadata != TrackMetadata2.empty()) {
            			String displayText = "";
            			if (metadata.getSongTitle().length() > 0) {
            				displayText = ao.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            			}
            			else {
            				displayText = ao.title;
            			}
            			trackInfoTitle = displayText;
            			String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            			String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            			String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            			String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            			
            			displayText = status + lineSeparator;
            			displayText += currentListeners + lineSeparator;
            			displayText += peakListeners + lineSeparator;
            			displayText += maxListeners + lineSeparator;
            			displayText += bitrate;
            			
            			trackInfoShoutcast = displayText;
            		}
            		else {
            			trackInfoTitle = ao.title;
	            		trackInfoShoutcast = "";
	            	}
        			// Artist, album and year stay blank for live streams.
        			trackInfoArtist = "";
        	    	trackInfoAlbum = "";
        	    	trackInfoYear = "";
        			trackInfoDescription = ao.description;
        			
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					if (differsFromLastBad(ao.url)) {
						String label = "Valid 7.html";
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", label);
					}
					else {
						String label = "Invalid 7.html";
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", label);
					}
            	}
        	});
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service plays this list; exactly one of the two
		// buttons is visible.
		boolean showPauseButton = playing && isPlayingThisPlaylist(); 
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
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
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
	    
		@Override
		public void onReceive(Context context, Intent intent) {
	        String intentAction = intent.getAction();
	        if (!isPlayingThisPlaylist()) {
	        	return;
	        }
	        
	        if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(intentAction)) {
		        String stateText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
		        intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
		        // A missing or unknown STATE extra makes valueOf throw.
		        PlaybackState state = PlaybackState.valueOf(stateText);
				switch(state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
	        		updatePlayPauseButtons(true);
	    			stopBlinking();
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
	        		updatePlayPauseButtons(true);
	    			stopBlinking();
					break;
				case Paused:
	        		updatePlayPauseButtons(false);
	    			startBlinking();
					break;
				case Stopped:
					resetProgress();
	        		updatePlayPauseButtons(false);
	    			stopBlinking();
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle("");
	    			}
					break;
				default:
					break;
				}
				@SuppressWarnings("rawtypes")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        }
	        else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) { 
					int pos = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
	        }
	        else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
	    		// Empty text shows no_track. Non-empty text is blanked while the service is
	    		// stopped and the title is not already no_track.
	    		String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
	    		if (nowPlayingText != null && nowPlayingText.length() != 0) {
	    			if (audioService != null && audioService.getState() == PlaybackState.Stopped
	    					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    				nowPlayingText = "";
	    			}
	    		}
	    		else {
	    			nowPlayingText = getString(R.string.no_track);
	    		}
				setTrackTitle(nowPlayingText);
	        }
	        else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(intentAction)) {
	        	
	        }
	        else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(intentAction)) {
	        	String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
	        }
		}		
	};

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the
		// active tint, and ALL_TRACKS the plain icon in the active tint.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
	    	switch (repeatMode) {
	    	case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ONE_TRACK:
			   	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ALL_TRACKS:
		    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
		    	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	default:
		    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	}	    	
		}
	}

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
	    	switch (shuffleMode) {
	    	case SEQUENTIAL:
		    	imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case SHUFFLE:
		    	imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	default:
		    	imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	}			
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
    	@Override
 	    public void onReceive(Context context, Intent intent) {
	        String intentAction = intent.getAction();
	        if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
	        }
	        else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(intentAction)) {
	        }
		}
    };

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	        String intentAction = intent.getAction();
	        if ("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
	        	boolean isActualPlaylist = false;
	        	if (audioService != null) {
					Playlist playing = audioService.getPlaylist();
					isActualPlaylist = playing == null || playing.isSamePlaylist(playlist);
	        	}
	    		
	    		// params for merge into subsequent saved playlist
	    		RepeatMode rm = getRepeatMode();
	    		ShuffleMode sm = getShuffleMode();	    		
	    		
				Playlist loadedplaylist = Audio180320_PlaylistManager.getLoadedPlaylist();
				if (loadedplaylist != null) {
	            	playlist = loadedplaylist;
	            	playlist.repeatMode = rm;
	    			playlist.shuffleMode = sm;
	    			syncServicePlaylist(playlist);

					refreshPlaylistView();
		    		updateModeIndicators();

		    		savePlaylistFile();
					
		    		// isActualPlaylist can be true only inside the null check above, so
		    		// audioService is non-null here.
		    		if (isActualPlaylist) {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 0;
		    		}
		    		
	        		updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
	        }
	        else if ("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
	        	// No usable saved file, so the tracks are expanded afresh.
	        	expandPlaylist();
	        }
	        else if ("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
	        	boolean isActualPlaylist = false;
	        	if (audioService != null) {
					Playlist playing = audioService.getPlaylist();
					isActualPlaylist = playing == null || playing.isSamePlaylist(playlist);
	        	}
	    		
	    		// params for merge into new saved playlist
	    		RepeatMode rm = getRepeatMode();
	    		ShuffleMode sm = getShuffleMode();	    		
	    		
				Playlist loadedplaylist = Audio180320_PlaylistManager.getLoadedPlaylist();
				if (loadedplaylist != null) {
	            	playlist = loadedplaylist;
	            	playlist.repeatMode = rm;
	    			playlist.shuffleMode = sm;
	    			syncServicePlaylist(playlist);
				
		        	refreshPlaylistView();
		    		updateModeIndicators();

		    		if (isActualPlaylist) {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 0;
		    		}
				}
		            
				// The spinner stops even if the manager's slot held no playlist.
				stopRefreshAnimation();
			}
	        else if ("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
	        }
	        else if ("com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
	        	String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
	        	if (status != null) {
	        		// PlaylistStatus.valueOf throws on a name that is not one of its constants.
	        		PlaylistStatus ps = PlaylistStatus.valueOf(status);
	        		switch (ps) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
	        		}
				}
	        }
		}
	};

	private void syncServicePlaylist(Playlist loadedplaylist) {
		// When the service holds a different object of the same playlist, its current track is
		// carried into the new list. The service's index is used if it still names the current
		// item; otherwise the item is searched, then its URI. For example, a stale index 3 with
		// the item found at 5 sets index 5. A different playlist in the service is left alone.
		if (audioService != null && loadedplaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.beginComparison();
				if (!playing.equals(playlist)) {
					if (!playing.isSamePlaylist(loadedplaylist)) {
						return;
					}
					int trackIndex = playing.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(playing.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem ao = audioService.getCurrentItem();
						if (ao != null) {
							trackIndex = loadedplaylist.indexOf(ao);
							if (trackIndex == -1) {
								trackIndex = loadedplaylist.indexOfUri(ao.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (loadedplaylist.isValidIndex(trackIndex)) {
						loadedplaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied so rows can show the service's current state.
				loadedplaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedplaylist);
			audioService.playerType = 0;
		}
	}
	
	private void refreshPlaylistView() {
       	// The adapter is created once and afterwards only given the new playlist; the list then
       	// scrolls back to the stored listIndex.
       	if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180320));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);					
				}	
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean isActualPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as stopped, or paused on another playlist; a paused service on this same
				// list does not restart from track 0.
				if (audioService.isStopped() || audioService.isPaused() && !isActualPlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}		
	}
	
	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getString(R.string.Audio180320_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180320");
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isTelephonyAvailable()) {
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

	private void startRefreshAnimation() {
		// Swaps the refresh item's view for a progress layout; without the item yet, the request
		// is kept in startProgressWhenReady.
		if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clears any pending request as well, so a later menu creation does not restart the
		// spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until currentTimeView has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Background pass that lines up cache records with files on storage and with the service's
	 * state. It reads the activity's fields from the worker thread and reports whether any row
	 * changed.
	 */
	final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {

		Audio180320 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
            boolean needUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
            	boolean storageReadable = NetworkUtils.isStorageReadable();
            	boolean storageWritable = NetworkUtils.isStorageWritable();
            	// With a service, every cached item whose file is gone or whose storage is
            	// unreadable loses its cached flag. QUEUED downloads restart only when storage is
            	// writable. PLAYING or STREAMING marks are set to STOPPED on every item except the
            	// current track of the playing list.
            	if (activity.audioService != null) {
    	            boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    	            // When the service plays another list, AudioItem.empty() stands in for its
    	            // item in the comparison.
    	            AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    	            int count = activity.playlist.size();
    	            for (int i = 0; i < count; i++) {
    	            	if (isCancelled()) {
    	            		break;
    	            	}
    	            	AudioItem ao = activity.playlist.getItem(i);
    	            	if (ao != null) {
    		                String url = ao.url;
    		                boolean isCurrent = ao.isSameTrack(currentAudioItem);
    		                if (activity.cacheService.contains(url)) {
    		                	CacheItem cacheItem = activity.cacheService.getItem(url);
   		            		    // The cached flag is cleared unless storage is readable and the
   		            		    // file still exists. With storage unreadable, every item is marked not cached.
   		            		    if (cacheItem.cached && !(storageReadable && activity.cacheService != null && (url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists()))) {
   		            		    	activity.cacheService.setCached(url, false);
   		            		    	needUpdate = true;
			                	}
   		            		    CacheState cacheState = cacheItem.state;
   		            		    // Queued downloads are restarted only when storage is
   		            		    // writable.
   		            		    if (storageWritable && cacheState == CacheState.QUEUED) {
   		            		    	if (ao.isDownloadable() && !ao.type.isLiveStream()) {
   		            		    		activity.cacheService.download(ao.url, false, false);
   		            		    	}
   		            		    }
   		            		    else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
   		            		    	if (!isPlayingThisPlaylist || !isCurrent) {
   		            		    		activity.cacheService.setStatus(url, CacheState.STOPPED);
   		            		    		needUpdate = true;
   		            		    	}
   		            		    }
    		                }
    		            	// Runs for the current track whether or not the cache holds it,
    		            	// setting STREAMING or PLAYING while playing and PAUSED while paused.
    		            	if (isPlayingThisPlaylist && isCurrent) {
    	                		boolean isPlaying = activity.audioService.isPlaying();
    	                		if (isPlaying) {
    	                			if (activity.audioService.isStreaming()) {
        				            	activity.cacheService.setStatus(url, CacheState.STREAMING);
        		    	            	needUpdate = true;
    	                			}
    	                			else {
        				            	activity.cacheService.setStatus(url, CacheState.PLAYING);
        		    	            	needUpdate = true;
    	                			}
    	                		}
    	                		else {
    	                    		boolean isPaused = activity.audioService.isPaused();
    	                    		if (isPaused) {
	    			                	activity.cacheService.setStatus(url, CacheState.PAUSED);
	    			                	needUpdate = true;
    	                    		}
    	                		}
    		                }
    		            }
    	            }
            	}
            	else {
    	            // Without a service only the cached flags are checked.
    	            int count = activity.playlist.size();
    	            for (int i = 0; i < count; i++) {
    	            	if (isCancelled()) {
    	            		break;
    	            	}
    	            	AudioItem ao = activity.playlist.getItem(i);
    	            	if (ao != null) {
    		                String url = ao.url;
    		                if (activity.cacheService.contains(url)) {
    		                	CacheItem cacheItem = activity.cacheService.getItem(url);
   		            		    if (cacheItem.cached && !(storageReadable && activity.cacheService != null && (url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists()))) {
   		            		    	activity.cacheService.setCached(url, false);
   		            		    	needUpdate = true;
			                	}
    		                }
    	            	}
    	            }       		
            	}
            }
			return needUpdate;
		}
	
		@Override
		protected final void onCancelled() {
		}
	
		@Override
	    protected final void onPostExecute(Boolean needUpdate) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
		        if (needUpdate && activity.recyclerView != null) {
		        	@SuppressWarnings("rawtypes")
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
		        }
            }
        }
	}

	private void setAsRingtone(int trackIndex, int ringtoneType) {
    	// Requires mounted external storage and an item that is not a live stream. The phone
    	// ringtone type is refused on devices without telephony, while notification and alarm
    	// sounds go ahead. Accepted requests go to SetRingtoneService with the item, folder and
    	// type.
    	boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	if (isExternalStorageAvailable) {
			if (playlist != null) {
				AudioItem ao = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (ao != null) {
					boolean isStreaming = ao.type.isLiveStream();
					if (!isStreaming) {
						boolean isMobileNetwork = isTelephonyAvailable();
						if (isMobileNetwork || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", ao);
							i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
						else {
							Toast.makeText(Audio180320.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String msg = getString(R.string.unable_to_set_live_stream, typeName(ringtoneType));
						Toast.makeText(Audio180320.this, msg, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio180320.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio180320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	}
    	else {
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType));
			Toast.makeText(Audio180320.this, msg, Toast.LENGTH_LONG).show();
    	}		
	}
	
	private String typeName(int ringtoneType) {
		// Only RingtoneManager ringtone, notification and alarm types are accepted; any other
		// value throws IllegalArgumentException.
		String s;
		switch(ringtoneType){
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return s;
	}
	
	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing.
		boolean isPlayingThis = false;
		if (audioService != null && playlist != null) {
			Playlist listBeingPlayed = audioService.getPlaylist();
			isPlayingThis = playlist.isSamePlaylist(listBeingPlayed);
		}
		return isPlayingThis;
	}
	
	private boolean canWriteSettings() {
		// Before Android M, WRITE_SETTINGS is granted at install, so true is returned without
		// asking.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           	result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isTelephonyAvailable() {
		// A missing telephony manager counts as available; PHONE_TYPE_NONE marks a device with no
		// phone radio.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String confirmationMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	builder
    		.setMessage(confirmationMessage)
    		.setPositiveButton(android.R.string.ok, onClickListener)
    		.setNegativeButton(android.R.string.cancel, onClickListener)
    		.setOnCancelListener(onCancelListener);
		builder.create().show();
	}
	
	private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
		// The request is stored before the dialog. OK opens the system WRITE_SETTINGS page for
		// this package, and the answer arrives in onActivityResult. Cancel, back or dismissal
		// clears the pending request.
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = index;

		String confirmationMessage = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(
			confirmationMessage, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
 						Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
 						intent1.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
 						Audio180320.this.startActivityForResult(intent1, REQUEST_MANAGE_WRITE_SETTINGS);
 						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// fall through
					default:
						Audio180320.this.pendingRingtoneType = -1;
						Audio180320.this.pendingTrackIndex = -1;
						break;
					}
				}
			},
	 	    new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Audio180320.this.pendingRingtoneType = -1;
					Audio180320.this.pendingTrackIndex = -1;
				}
	    	}
		);
	}
	
	private void setRingtoneWithPermission(final int ringtoneType, final int index) {
		// Second gate: the storage permission. The request code passed to requestPermissions is
		// the kind 1, 2 or 3, which onRequestPermissionsResult maps back to a RingtoneManager
		// type. With the permission held, the kind is mapped here and the pending request cleared.
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.
				WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// write permission denied
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation as to why the permission is needed
				String confirmationMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(
					confirmationMessage, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
		     					// request permission
		    					ActivityCompat.requestPermissions(
			    						Audio180320.this, 
			    						new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
			    						Audio180320.this.pendingRingtoneType);
		    					break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								Audio180320.this.pendingRingtoneType = -1;
								Audio180320.this.pendingTrackIndex = -1;
								break;
							}
						}
					},
			 	    new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Audio180320.this.pendingRingtoneType = -1;
							Audio180320.this.pendingTrackIndex = -1;
						}
		    	    }
				);
			} 
			else {
				// request permission
				ActivityCompat.requestPermissions(
					    this, 
					    new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					    ringtoneType);
			}
		}
		else {
			// write permission found
			switch(ringtoneType){
			case 1:
		    	setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
		    	setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
		    	setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void playTrack(int index) {
		// The item is taken through the adapter, so nothing plays without an adapter or a bound
		// service. trackTitleView is nulled so updatePlaybackUi reads the title again from the
		// service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ao = adapter != null ? adapter.getItem(index) : null;
		if (ao != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
			startService(i);
			trackTitleView = null;
			// Reached only with a non-null audioService, so this rebinds after
			// onServiceDisconnected has cleared serviceBound.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	private void updatePlaybackUi() {
		// The seek bar is enabled only while the service plays this list. Once prepared, its
		// maximum is the duration and the times are shown, with -1 values shown as "0:00". The
		// progress updater is scheduled while playing, and user drags seek the service only for
		// this list.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));					
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");						
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");						
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);		
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
	
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
}
