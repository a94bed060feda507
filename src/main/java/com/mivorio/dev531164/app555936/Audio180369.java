/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * per-row context actions for ringtones, sharing, track info and the download cache. Each onStart
 * binds AudioService for playback and AudioCacheService for cache state, and registers three
 * receivers that onStop unregisters again. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio180369_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver; that receiver hands the new list to the service through
 * syncServicePlaylist and redraws the RecyclerView. Shuffle and repeat modes live in shared
 * preferences and are applied to both the activity's playlist and the service's playlist. Track
 * info is fetched by background tasks and shown in managed dialogs whose contents are kept in
 * fields, so they survive recreation through the saved-state bundle.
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
import android.graphics.drawable.Drawable;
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
 * PlaylistAdapter calls back into onItemClick and onCreateItemContextMenu for row taps and long
 * presses, while onClick serves the transport buttons wired up in onCreate.
 */
public class Audio180369 extends MivorioActivity implements
				View.OnClickListener, PlaylistAdapter.ContextMenuListener,
				PlaylistAdapter.ItemClickListener {
	/**
	 * Only read here as the argument to StationNameResolver.resolve, which supplies the share text
	 * when no track text could be built.
	 */
	int appIndex = -1;
	
	/**
	 * Static, so every instance asks the same helper in shouldShowAds.
	 */
	private static AdHelper sharedHelper = new AdHelper();

	/**
	 * Pending ringtone request kind: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
	 * pendingTrackIndex it carries the request across the permission dialog and the system
	 * settings screen, and both are reset to -1 on every outcome.
	 */
	private int permissionRequest = -1;
	/**
	 * Playlist position the pending ringtone request applies to, or -1.
	 */
	private int pendingTrackIndex = -1;
	private boolean configRetained;
	
	private static boolean enabled = true;
	
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioServiceReceiver serviceReceiver;

	/**
	 * One Toast is reused by showToast, so a quick second message replaces the first one's text
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
		
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private Playlist playlist;
	
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int backgroundColor;
	/**
	 * Tint for controls in their on state. applyThemeColors recomputes it from the toolbar theme
	 * or from a colour passed in.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off. It is derived from
	 * activeColor in applyThemeColors and equals it when no toolbar theme is found.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Most callers check it for null because
	 * the connection arrives asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called, so a second onStart before the connection arrives does not
	 * bind again. onStop clears it together with serviceBound.
	 */
	private boolean serviceStarted = false;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheTask;

	/**
	 * True when the playlist comes through Audio180369_PlaylistManager rather than being built
	 * directly. It decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
	 * once refreshItem is known. It is kept in the saved-state bundle.
	 */
	private boolean startProgressOnReady;
	/**
	 * When true, the next point where both the playlist and the service are ready starts the first
	 * track; onServiceConnected and refreshList clear it after acting.
	 */
	private boolean pendingExpand;
	
	/**
	 * These flags gate the context-menu entries in onCreateItemContextMenu and are checked again
	 * in onContextItemSelected before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Current phase of the paused-time blink, flipped on each blinkTimer tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on its main thread, so runnables posted from the info-task
	 * callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Ids for showDialog/removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True while the track info dialog is open. It is saved across recreation and makes onCreate
	 * load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * URL of the last live stream whose remote info came back empty. isNewBadHtml compares against
	 * it so that stream is not queried again; volatile because the task listener writes it.
	 */
	volatile String lastBadHtml;

	/**
	 * Content of the track info dialog. onPrepareDialog reads these and onSaveInstanceState saves
	 * them, so a rotated dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
	 * parcelled into saved state while non-null.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	Cancelable infoTask;

	private View trackInfoView;

	private CacheListener cacheSession;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service, so the activity calls
			// AudioService methods directly from here on.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			serviceBound = true;
			updateSeekBar();
			
			// If playback is already paused when the activity reconnects, the time label starts
			// blinking at once instead of waiting for the next state broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// Reconciles the two playlists. A service with no tracks simply receives the
			// activity's list. When both hold the same playlist, the activity adopts the service's
			// instance so current index and order are shared, and the adapter is pointed at it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);						
					}
				}
				
				// A pending autoplay request waits for the service. Once connected, the first
				// track starts and the flag is cleared so it fires only once.
				if (pendingExpand) {
					playTrack(0);
					pendingExpand = false;
				}
			}

			// Indicators are redrawn from the persisted modes, which getShuffleMode and
			// getRepeatMode prefer over the service's own values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();								
			cacheBound = true;
			
			// Asks the cache service to persist its state under this activity's own file name.
			cacheService.queueSave("Audio180369_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio180369.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			
			cacheSession = null;
		}};

	// Toggles the current time display while playback is paused
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility, so the label alternates on and off at the timer's
			// interval until stopBlinking forces it visible.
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
	 * Polls the service once a second while playing to move the seek bar and time label. It
	 * re-posts itself only while isPlaying is true, so a pause or stop ends the loop without any
	 * cancel call.
	 */
	private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
    		if (audioService == null) {
    			return;
    		}
    		
    		if (seekBar == null) {
    			return;
    		}
    		
    		// Despite the local name this is the playback position in the service's units; -1
    		// means the service has no position, and the label then falls back to 0:00.
    		int duration = audioService.getPosition();
    		if (duration != -1) {
    			seekBar.setProgress(duration);
    			setCurrentTimeText(TimeFormatter.format(duration));
    		} else {
    			seekBar.setProgress(duration);
    			setCurrentTimeText("0:00");
    		}
    		
    		if (audioService.isPlaying()) {
    			seekBar.postDelayed(seekRunnable, 1000);
    		}
        }
    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}	
		
	/**
	 * Before Android M the write-settings permission is granted at install time, so only M and
	 * later ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		
		return granted;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, that is, a
	 * device with no phone radio. A missing manager counts as true. The ringtone menu entry and
	 * setRingtone both rely on this result.
	 */
	private boolean isNotGsmPhone() {
		TelephonyManager telephonyManager =
				((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}

		return false;
	}	
	
	/**
	 * Both buttons share one listener that switches on which, while dismissing by back or outside
	 * touch goes to cancelListener instead. Callers therefore must reset their pending state in
	 * both.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}
	
	/**
	 * Records type and trackIndex first, because the permission answer arrives later in
	 * onRequestPermissionsResult. The request code equals type, so results 1, 2 and 3 map straight
	 * back to ringtone, notification and alarm. When the permission is already held, the ringtone
	 * is applied at once.
	 */
	private void requestWriteStoragePermission(int type, int trackIndex) {
		permissionRequest = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request is made only after the
			// user confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
			            switch (which){
			            case DialogInterface.BUTTON_POSITIVE:
			            	// permissionRequest still holds the type stored above, so it serves as
			            	// the request code here.
			            	ActivityCompat.requestPermissions(Audio180369.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			            	break;

			            case DialogInterface.BUTTON_NEGATIVE:
			            	permissionRequest = -1;
			            	pendingTrackIndex = -1;
			                break;
			            default:
			            	permissionRequest = -1;
			            	pendingTrackIndex = -1;
			            	                
			            }
						
					}}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
			            	permissionRequest = -1;
			            	pendingTrackIndex = -1;
						}});
			} else {
            	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission already held: the stored type picks the RingtoneManager constant, so type
			// 2 calls setRingtone with TYPE_NOTIFICATION. Unknown types do nothing.
			switch (type) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);				
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
				default:				
			}		
			
			// The request finished synchronously, so the pending state is cleared here rather than
			// in onRequestPermissionsResult.
			permissionRequest = -1;
        	pendingTrackIndex = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        
	        case 2: {
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }

	        case 3: {
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }

	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    
    	// Cleared after every result, including codes handled by the superclass, so a stale
    	// pending request never survives a permission answer.
    	permissionRequest = -1;
    	pendingTrackIndex = -1;
	}

	/**
	 * Opens the system screen where the user can allow this app to modify settings, using request
	 * code 50. onActivityResult checks the permission again and then continues into
	 * requestWriteStoragePermission with the stored type and index.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		permissionRequest = type;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings entry for this application rather than
					// the generic list.
					intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
					Audio180369.this.startActivityForResult(intent, 50);
	            	
	            	break;

	            case DialogInterface.BUTTON_NEGATIVE:
	            	permissionRequest = -1;
	            	pendingTrackIndex = -1;
	                break;
	            default:
	            	permissionRequest = -1;
	            	pendingTrackIndex = -1;
	            	                
	            }
				
			}}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
	            	permissionRequest = -1;
	            	pendingTrackIndex = -1;
				}});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio180369_activity_title); 

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout, which
			// applyThemeColors looks up as music_controls.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The lazy lookups here and in the setters let these fields be cleared in onStop and found
		// again later.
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

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
		    imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
		    imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
		    imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
		    imageButton.setOnClickListener(this);
		}
			
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes never alter the RecyclerView's own size, which lets it skip relayout when
		// the adapter notifies changes.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
				
		boolean fetchingTrackInfo = false;
		// Keys mirror those written in onSaveInstanceState. The info fields let the dialogs
		// reappear with the same content after rotation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A non-null pending item means a fetch was in progress, which also forces the zero
			// max age below.
			if (pendingInfoItem != null) {
				fetchingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restores the title text that was showing, even before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingExpand = false;		
		
		if (!Audio180369_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180369_track_types, R.array.Audio180369_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age goes to the manager as MAX_AGE_MILLISECS. It is 0 while a track info
				// dialog is showing or being fetched, and DateUtils.DAY_IN_MILLIS (86,400,000 ms)
				// otherwise.
				loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Fixed playlists are built synchronously from the four resource arrays with the
				// persisted modes, so the list can be shown at once without any broadcast round
				// trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio180369/playlist_555936_531164_180369";
				expander = expander.withTracks(this, 
						R.array.Audio180369_track_files,
						R.array.Audio180369_track_titles, 
						R.array.Audio180369_track_descriptions,
						R.array.Audio180369_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				
				playlist = expander.build();
				
				refreshList();
			}
		} else {
			// On a fresh start the flags are recomputed from resources, whereas after recreation
			// the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio180369_track_types, R.array.Audio180369_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio180369_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); 
        
        View view = findViewById(R.id.contentAdLayout);
        LinearLayout adLayout = (LinearLayout)view;
        AdManager.showBanner(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// Passing -1 makes applyThemeColors take the foreground from the toolbar theme.
		applyThemeColors(-1);
	}
	
    /**
     * Looks the view up only once and ignores layouts that lack it.
     */
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}    	
    }

	@Override
	protected final void applyThemeColors(int background, int foreground) {
		if (background != -1) {
			backgroundColor = background;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		
		applyThemeColors(foreground);
	}

	/**
	 * Resolves activeColor either from the argument or from the toolbar theme's text colour, then
	 * derives inactiveColor from it. Play, pause, prev, next and both time labels get the active
	 * tint, while shuffle and repeat start inactive until their update methods retint them by
	 * mode.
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
		
		// Without a toolbar theme the inactive tint equals the active one, so the indicators then
		// show no on/off difference in colour.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);					
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);					
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);					
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);					
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);					
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(activeColor);
        }
	}
	
    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null) {
			currentTimeView.setText(text);
    	}    	
    }
	
	/**
	 * Stores the text as well as showing it, so it can be saved in the bundle and compared against
	 * the no_track placeholder by the service receiver.
	 */
	private void setTitleText(String text) {
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(text);
		}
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
	 * Request code 50 comes back from the write-settings screen. The result code says nothing
	 * about the grant, so canWriteSettings is asked again. On success the stored request continues
	 * into the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
        	if (canWriteSettings()) {
    			if ((permissionRequest != -1) && (pendingTrackIndex != -1)) {
    				requestWriteStoragePermission(permissionRequest, pendingTrackIndex);
    			}        		
			} else {
            	permissionRequest = -1;
            	pendingTrackIndex = -1;
			}
            
        	break;
        }

		// Called for every request code, so results for other codes still reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
        	AdManager.refresh();

        	PlaylistStatus status = Audio180369_PlaylistManager.readStatus(this);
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
	protected void onStop() {
		super.onStop();

    	if (playlistExpandable && !Audio180369_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
		
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Unbound without a flag check because onStart binds the cache service every time.
		unbindService(cacheConnection);
		
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing titleView makes the next updateSeekBar refresh the title from the service.
		// Clearing seekBar makes broadcasts that arrive before onStart skip the seek bar.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The blink may have stopped in its hidden phase, so the label is forced visible.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		saveListIndex();
		
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the first fully visible row to listIndex, where refreshList reads it back to restore
	 * scrolling. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
	 * such as an empty list, and that is stored as 0. The playlist's player state and current
	 * index are stored beside it.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// goes further into the background.
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	
	    	break;

	    case R.id.shuffle_mode_off:
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

	    	break;

	    case R.id.goto_current_track:
			PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
			
	        handled = true;
	    	
	        break;
	        
	    case R.id.repeat_mode_off:
	    	// Repeat changes are applied only when a playlist exists; otherwise the item falls
	    	// through to the superclass.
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
	    	
	    // Builds the share text. When the service is prepared, it uses the service's now-playing
	    // text, skipping the no_track placeholder, plus the current URL if the item allows sharing
	    // it. Otherwise it uses the activity's current item through getNowPlayingText, and with no
	    // text at all it falls back to the station name.
	    case R.id.share:
	    	Intent sendIntent = null;
			
			String text = "";

			if (audioService != null && 
					audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();

				if ((title != null) && (title.length() > 0) && 
						!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
		    		if (audioItem.shouldShareUrl()) {
						// A space separates the listening text from the URL, and the URL alone is
						// used when there was no title text.
						if (text.length() > 0) {
							text += " ";
						}
						
						text += audioItem.url;
					}						
				}							
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem audioItem = playlist.getCurrentItem();
				
				text = getNowPlayingText(audioItem);				
			}

			if (text.length() == 0) {
    			text = getString(R.string.listening_to, StationNameResolver.resolve(this, appIndex));
			}
			
			sendIntent = new Intent(Intent.ACTION_SEND);
        	sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			
			startActivity(sendIntent);
	        
	        handled = true;
	    	
	        break;

	    // The scroll position is saved first so refreshList can restore it when the expanded
	    // playlist arrives.
	    case R.id.refresh:
			saveListIndex();
			
	    	expandPlaylist();
	    	
	    	getAnalyticsEvent();
	    	getString(R.string.Audio180369_activity_title);
	    	
	    	AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180369");
	       	AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
			
	       	handled = true;
	       	
	    	break;

		// Stopping goes through a service intent built from the service's own stop action, like
		// the stop button in onClick.
		case R.id.stop:
	        if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
	        }
		
			handled = true;
			
			break;
			
	    default:
			break;
		}
		
		// Short-circuits, so the superclass sees the item only when nothing above handled it.
		handled = handled || super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		        // Sets the share item to show as an action if there is room and gives it the share
		        // icon.
		        if (menuItem != null) {
		    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		    		menuItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenu != null) {
    		SubMenu subMenu = shuffleMenu.getSubMenu();
    		if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
						if (subMenuItem != null) {
							subMenuItem.setChecked(true);
						}
					}
    	}

    	MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
					break;

				// Any repeat mode other than the three listed checks the off item.
				default:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
				}

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
    	}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	  {
	    super.onSaveInstanceState(savedInstanceState);

	    // Saved only while a fetch is pending, so after recreation a non-null restored value means
	    // a fetch was interrupted.
	    if (pendingInfoItem != null) {
	    	savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
	    }
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    
	    if (showingTrackInfo && (trackInfoView != null)) {
	    	View view = trackInfoView.findViewById(R.id.scrollview);
	    	if (view != null) {
	    		trackInfoScrollY = view.getScrollY();
	    		
	    		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
	    }
	    
	    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

	    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
	    
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    savedInstanceState.putString("StatusText", statusText);
	  }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
    	playerMode = PodcastPreferences.getPlayerType(this);
		
    	if (!serviceBound && !serviceStarted) {
    		serviceStarted = true;

			Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the value this activity also assigns to audioService.playerType
			// everywhere it hands over the playlist.
			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (serviceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	
		    serviceReceiver = new AudioServiceReceiver();
		    if (serviceReceiver != null) {
		    	registerReceiver(serviceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
		    }
		}

		// The service may not be connected yet. In that case the seek bar stays disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}
	
	/**
	 * Formats an item as the share and listening text. Title T with album A, artist B and year Y
	 * gives T (A, B, Y); with only artist and year it gives T (B, Y); a shareable URL is appended
	 * after a space. An item without a title uses its URL alone, and the result is always wrapped
	 * in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {			
			    String album = item.album;
			    String artist = item.artist;
			    String year = item.year;
			    
			    boolean hasAlbum = (album != null) && (album.length() > 0);
			    boolean hasArtist = (artist != null) && (artist.length() > 0);
			    boolean hasYear = (year != null) && (year.length() > 0);

			    if (hasAlbum || hasArtist || hasYear) {
			    	title += " (";
			    	
			    	if (hasAlbum) {
			    		title += album;
			    		
			    		if (hasArtist) {
				    		title += ", "; 
				    		title += artist; 
			    		}
			    		
			    		if (hasYear) {
				    		title += ", "; 
				    		title += year; 
			    		}
				    } else if (hasArtist) {
			    		title += artist;

			    		if (hasYear) {
				    		title += ", "; 
				    		title += year; 
			    		}
				    } else if (hasYear) {
				    	title += year;
				    }
			    	
			    	title += ")"; 
			    }
				
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					
					title += item.url;
				}	
				
				text = title;
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					text = item.url;
				}
			}
		}
		
		text = getString(R.string.listening_to, text);
		
		return text;
	}
	
    /**
     * The pause button shows only while the service is playing this activity's playlist; any other
     * case shows play, so another playlist's playback does not make the controls look active.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	playing = playing && isPlayingThisPlaylist();
    	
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
	 * Compares playlist identity through isSamePlaylist, not playback state; a paused or stopped
	 * service holding this playlist still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Re-finds the seek bar and enables it only while the service holds this playlist. With a
	 * prepared player it sets max to the duration, shows position and total time, and starts the
	 * one-second poll if playing. The change listener is reinstalled on every call.
	 */
	private void updateSeekBar() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	        if ((audioService != null) && isPlayingThisPlaylist()) {
		        seekBar.setEnabled(true);
		        
		        if (audioService.isPrepared()) {
			        seekBar.setMax(audioService.getDuration());
			        
			        // titleView is null after onStop or playTrack, so the title is taken from the
			        // service once it is prepared.
			        if (titleView == null) {
			        	setTitleText(audioService.getNowPlayingText());
			        }
			        
			        int currentTime = audioService.getPosition();
			        if (currentTime != -1) {
			        	seekBar.setProgress(currentTime);
			        	setCurrentTimeText(TimeFormatter.format(currentTime));
			        } else {
			        	seekBar.setProgress(0);
			        	setCurrentTimeText("0:00");
			        }
			        
			        int totalTime = audioService.getDuration();
			        if (totalTime != -1) {
				        setTotalTimeText(TimeFormatter.format(totalTime));
			        } else {
				        setTotalTimeText("0:00");
			        }
			        
			        // Starts the seekRunnable loop, which keeps itself going only while playing.
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(seekRunnable, 1000);
			        }	        
		        } else {
		        	seekBar.setProgress(0);
		        }
		        
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            /**
		             * Seeks the player when the user drags the seek bar.
		             */
		            @Override
		            public final void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
		        		if (audioService == null) {
		        			return;
		                }
		        	
		            	// Only drags by the user seek. The progress set by seekRunnable and the
		            	// broadcasts also fires this callback, and seeking on it would restart
		            	// playback at the polled position.
		            	if (fromUser == true) {
		            		if (isPlayingThisPlaylist()) {
		            			audioService.seekTo(progress);
		            		}
		            		
		            		// The label follows the thumb even when the service holds another
		            		// playlist and the seek is not sent.
		            		setCurrentTimeText(TimeFormatter.format(progress));
		            	}
		            }

		            @Override
		            public final void onStartTrackingTouch(SeekBar _seekBar) {
		            }

		            @Override
		            public final void onStopTrackingTouch(SeekBar _seekBar) {
		            }
		        });
		        
		        updatePlayPauseButtons(audioService.isPlaying());
	        } else {
		        seekBar.setEnabled(false);
	        }
	    }		
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
		        if (audioService != null) {
		        	audioService.setPlaylist(playlist);
					audioService.playerType = 0;

			        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	// With no playlist the track index falls back to 0.
			    	int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
		    		intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
		    		intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);          	
		    		startService(intent);

		    		getAnalyticsEvent();
		    		getString(R.string.Audio180369_activity_title);
					
		    		AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180369");
		        }
		        
		        break;
				
			case R.id.pause:
		        if (audioService != null) {
		        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    		startService(intent);
		        }				
				
				break;
		        
			case R.id.stop:
		        if (audioService != null) {
		        	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(intent);
		        }
				
				break;
				
	        case R.id.prev:
	        	if (isPlayingThisPlaylist()) {
	    	        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    	    	startService(intent);
	        	} else if (playlist != null) {
		        	playlist.previous();
		        	
		        	RecyclerView.Adapter adapter = playlistView.getAdapter();
		        	if (adapter != null) {
			        	adapter.notifyDataSetChanged();		        	
		        	}
	        	} else {
	    			Toast.makeText(this, 
	    					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
				
	        	break;
	        	
	        case R.id.next:
	        	if (isPlayingThisPlaylist()) {
	    	        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    	    	startService(intent);
	        	} else if (playlist != null) {
	        		playlist.advance(Playlist.AdvanceReason.MANUAL);

		        	RecyclerView.Adapter adapter = playlistView.getAdapter();
		        	if (adapter != null) {
		          		adapter.notifyDataSetChanged();
		        	}
	        	} else {
	    			Toast.makeText(this, 
	    					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}

				break;
				
	        // The shuffle indicator toggles between the two modes and confirms the change with a
	        // toast.
	        case R.id.indicator_shuffle:
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}	        	
		        
		        break;
				
	        // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	        case R.id.indicator_repeat:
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
	    	    
	    	    break;
				
			}
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist file. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
	 * the playlist from resources.
	 */
	private void loadPlaylist(long expiration) {
    	Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.LOAD", null, this, Audio180369_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180369_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}
	
	/**
	 * Shows the progress view in the refresh item. Before the menu exists, the request is only
	 * recorded in startProgressOnReady for onCreateOptionsMenu to replay.
	 */
	private void showRefreshSpinner() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    		
    		startProgressOnReady = false;
    	} else {
    		startProgressOnReady = true;
    	}
	}
    
	/**
	 * Also clears the recorded request, so a later menu creation does not show a stale spinner.
	 */
	private void hideRefreshSpinner() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    	}
    	
    	startProgressOnReady = false;
	}
   
	/**
	 * Points the list at the current playlist, creating the adapter on first use and swapping its
	 * playlist afterwards, then scrolls to the position saveListIndex stored. A pending autoplay
	 * starts the first track only if the service is stopped, or paused on a different playlist, so
	 * a paused position in this playlist is kept.
	 */
	private void refreshList() {
		if (playlistView != null) {	
			RecyclerView.Adapter currAdapter = playlistView.getAdapter();
			
			if (currAdapter == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, 
						playlist, R.layout.audio_list_row_audio180369);
				playlistView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);						
				}
			}
			
        	SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
        	if (settings != null) {
        		int index = settings.getInt("listIndex", 0);
        		
        		if (layoutManager != null) {
        			layoutManager.scrollToPosition(index);
        		}
        	}
			
			if (pendingExpand && playlist != null && audioService != null) {
				boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
					playTrack(0);
				}
				
				pendingExpand = false;
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist, not the intent, so
	 * it must be set before the service starts. The PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio180369_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180369_playlist.json");
		
		Audio180369_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Builds a playlist carrying only the key, modes and class name, without withTracks as used in
	 * onCreate, and passes the four resource array ids in the intent for the manager to fill it.
	 * The manager is asked to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180369_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio180369/playlist_555936_531164_180369";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
        
		Audio180369_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio180369_track_files);

		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio180369_track_titles);

		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio180369_track_descriptions);

		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio180369_track_types);

		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180369_playlist.json");
    	intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
		startService(intent);
		
		showRefreshSpinner();
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180369_activity_title);
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
	 * holds the scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		String prefsFilename = "com.mivorio.dev531164.app555936.AudioActivity";
		
		return getSharedPreferences(prefsFilename, 
				MODE_PRIVATE);
	}
	
	/**
	 * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when nothing was stored. The
	 * chain through the playlist and the service applies only when no preferences object is
	 * available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	    	mode = Playlist.ShuffleMode.valueOf(playlistMode);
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
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it and
	 * shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    	if (playlist != null) {    		
    		playlist.shuffleMode = shuffleMode;
    		
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
    		}
    	}
    	
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    		
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		// Without an activity playlist the service's list is shuffled. When both lists
        		// already have the same order, as when they are the same instance after
        		// onServiceConnected, the second shuffle is skipped because it would scramble the
        		// list just shuffled.
        		boolean shuffleServicePlaylist = true;
        		if (playlist != null) {
        			if (!servicePlaylist.hasSameOrder(playlist)) {
        				shuffleServicePlaylist = true;
        			} else {
        				shuffleServicePlaylist = false;
        			}
        		}
        		
        		if (shuffleServicePlaylist) {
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

    	if ((toast != null) && (toast.length() > 0)) { 
			showToast(toast);
    	}
	}
	
	/**
	 * Empty or null messages are ignored. The reused toast only gets new text before each show.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and only tints it active; any other mode resets the icon and
	 * tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			Resources res;
			Drawable drawable;
    		switch (shuffleMode) {
    		case SEQUENTIAL:
    			res = getResources();
    			drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);					
				imageButton.setImageDrawable(drawable);
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
    		
    		case SHUFFLE:
    			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);			
    			break;
    			
    		default:
    			res = getResources();
    			drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
				imageButton.setImageDrawable(drawable);
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);			
    			break;
    		}
		}						
	}
	
	/**
	 * Same lookup as getShuffleMode, with OFF as the default stored value.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeString);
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
	 * The service receives the mode through its setter, the local playlist through its field, and
	 * the choice is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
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

    	if ((toast != null) && (toast.length() > 0)) { 
			showToast(toast);
    	}
	}
	
	/**
	 * ONE_TRACK uses its own icon, ALL_TRACKS uses the plain repeat icon tinted active, and OFF or
	 * any other value uses the plain icon tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			Resources res;
			Drawable drawable;
    		switch (repeatMode) {
    		case OFF:
				res = getResources();
				drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);			
				imageView.setImageDrawable(drawable);
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
    		case ONE_TRACK:
				res = getResources();
				drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);			
				imageView.setImageDrawable(drawable);
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
    		case ALL_TRACKS:
				res = getResources();
				drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);			
				imageView.setImageDrawable(drawable);
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
    		default:
				res = getResources();
				drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
    			imageView.setImageDrawable(drawable);
    			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
		}
	}
    
	/**
	 * Called when the user clicks on a playlist row.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position >= 0) {
			playTrack(position);			
			
			getAnalyticsEvent();
			getString(R.string.Audio180369_activity_title);
			
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180369");
		}
	}
	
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
			
			// The ringtone entry also requires isNotGsmPhone, so devices that report no phone
			// radio never see it.
			if (ringtoneAllowed && isNotGsmPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 14:
				playTrack(position);
				
				getAnalyticsEvent();
				getString(R.string.Audio180369_activity_title);
				
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180369");
			
				break;
				
			case 15:
				playTrack(position);
				
				getAnalyticsEvent();
				getString(R.string.Audio180369_activity_title);
				
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180369");
	
				break;
	
			// The ringtone kinds need the write-settings permission first and the storage
			// permission second; requestWriteSettingsPermission resumes the chain after the
			// settings screen returns.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(1, position);						
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}			
	
				break;
	
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}			
	
				break;
	
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(3, position);											
					} else {
						requestWriteSettingsPermission(3, position);
					} 
				}			
	
				break;
	
			// Shares the chosen row's formatted text rather than the playing track, falling back
			// to the station name when it is empty.
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
					
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
			    			
			    			if (text.length() == 0) {
		    	    			text = getString(R.string.listening_to, StationNameResolver.resolve(this, appIndex));
		    				}
			    			
			    			sendIntent = new Intent(Intent.ACTION_SEND);
				        	sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
			    			Toast.makeText(this, 
			    					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
		    			Toast.makeText(this, 
		    					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				
				break;
	
			// Stores the row's item and shows the progress dialog; onPrepareDialog for that dialog
			// reads pendingInfoItem and starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
			    	
					if (item2 != null) {
						boolean isRemote = item2.type.isLiveStream();
												
						if (isRemote) {
							pendingInfoItem = item2;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						} else {
							pendingInfoItem = item2;
				    		
				    		showDialog(DIALOG_GETTING_TRACK_INFO);
			    		}
					} 
				}		
				
				break;
				
			// Downloads the row's file and plays it when done. It talks to the bound cache service
			// directly, or otherwise starts AudioCacheService with a DOWNLOAD intent carrying the
			// same URL and autoplay flag. Live streams and items that are not downloadable are
			// skipped.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
			    	
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLiveStream()) {							
							if (cacheService != null) {
								cacheService.download(item2.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);	
								
								startService(intent);								
							}
							
							getAnalyticsEvent();
							getString(R.string.Audio180369_activity_title);
							
				           	AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180369");
						}
					} 
				}		
				
				break;
				
			// Same download path as group 11, but with autoplay off.
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
			    	
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLiveStream()) {							
							if (cacheService != null) {
								cacheService.download(item2.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);	
								
								startService(intent);
							}
						}
					} 
				}		
				
				break;
	
			// Cancelling needs a bound cache service; without one the selection does nothing.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							cacheService.cancelDownload(item2.url);
						}
					}
				}			
				
				break;

			// Pauses only when the row is the current track of the playlist the service holds, so
			// other rows cannot pause unrelated playback.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						
				        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    	startService(intent);					
					}
				}
				
				break;
	
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						
				        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    	startService(intent);					
					}
				}
				
				break;

			// Restarts a track from zero. The current track is also seeked to 0, and the cached
			// progress for the row's URI is reset. The rows are redrawn only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refreshList = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
												
						audioService.seekTo(0);
						
						refreshList = true;

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}						
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							refreshList = true;
						}
					}

					if (refreshList) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}					
					}
				}
				
				break;
				
			// Deletes the row's cached file, starting the cache service with a DELETE intent when
			// it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
			    	
					if (item2 != null) {
						if (cacheService != null) {						
							cacheService.deleteItem(item2.url);
						} else {
					    	Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);					
					    	startService(intent);
						}
					} 
				}		
				
				break;

			default:
				// Returns directly, so unknown groups skip the handled flag set after the switch.
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Makes position current in the activity's playlist, then hands the whole playlist to the
	 * service and starts the play action at that index. Nothing is sent when the adapter has no
	 * item there or the service is not connected yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = null;
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
			
		if (item != null && audioService != null) {
	        audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);
			
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
	    	startService(intent);
	    	
			// Cleared so updateSeekBar takes the new track's title from the service.
			titleView = null;
			
			// Binding with the same play intent means the connection callback later runs the usual
			// playlist reconciliation; an already bound service only needs the seek bar refreshed.
			if (!serviceBound) {
	    		serviceStarted = true;
	    		
	    		int bindMode = Context.BIND_AUTO_CREATE;
				bindService(intent, serviceConnection, bindMode);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The timer may stop during its hidden phase, so the label is forced visible afterwards.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Applies the service's broadcasts to the controls, ignoring every broadcast while the service
	 * holds another playlist. State changes set the buttons, blinking and seek bar and then redraw
	 * the rows; position, title and error broadcasts update just their own view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					String data = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(data)) {
					// On Stopped the seek bar and time reset to zero and the title is cleared,
					// unless it is already the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");							
						updatePlayPauseButtons(false);
						stopBlinking();

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						
						break;
					
					// updateSeekBar restarts the one-second poll that stops itself while not
					// playing.
					case Playing:
		            	updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						
						break;
						
					// While Preparing the pause button already shows, the title is taken from the
					// service and the time is reset to 0:00.
					case Preparing:
						if (audioService != null) {							
							setTitleText(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);						
						}
						setCurrentTimeText("0:00");							
						
						break;

					default:
						break;
					}

					// Redrawing lets each row reflect the new playback state.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
		          		adapter.notifyDataSetChanged();
		        	}
				} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					// seekBar is null between onStop and the next onStart, so late position
					// updates are dropped.
					if (seekBar != null) {
						int currentTime = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					
					setTitleText(nowPlayingText);					
				} else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
	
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
     * Checks that external storage is mounted, that a playlist exists and that position is valid,
     * then refuses live streams and refuses a ringtone on a device without a phone radio.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Every refusal is reported with a toast.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        	
        	return;
        }
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			
			return;
		}
        
        AudioItem audioItem = playlist.isValidIndex(position) ? 
				playlist.getItem(position) : null;

		if (audioItem != null) {
    		if (audioItem.type.isLiveStream()) {
    			String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
    			
				Toast.makeText(Audio180369.this, 
						message, 
						Toast.LENGTH_LONG).show();
    		} else {
	            // isNotGsmPhone is false only when the device reports PHONE_TYPE_NONE, so this
	            // branch blocks ringtones there while notification and alarm sounds still go
	            // ahead.
	            if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio180369.this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
	            } else {	
	    			Intent intent = new Intent(this, SetRingtoneService.class);
	    			intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
	    			intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    			intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
	    			
	    			startService(intent);
	            }
	        }
		} else {
			Toast.makeText(Audio180369.this, 
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();		
		}
    }
    
    /**
     * Callers pass only the three RingtoneManager constants; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

	/**
	 * Hands the reloaded playlist to the audio service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginComparison();
				
				// When the service's playlist equals the activity's current one, index matching is
				// skipped and the service's state is simply copied.
				if (!servicePlaylist.equals(playlist)) {
					// A different playlist in the service is left untouched, and the service keeps
					// playing its own list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The service's index is trusted only if the track there is still the one
					// playing. Otherwise the new list is searched by item, then by URL. For
					// example, a reload that inserts a row at the top moves the playing track from
					// index 3 to 4, and indexOf finds it.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.url);
							}
						} else {
							currentTrack = -1;
						}
					}
					
					// A track that cannot be found (-1) leaves the new playlist's own current
					// index as it is.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, so the new list is simply
			// handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * the persisted modes, sync it into the service, redraw the list and indicators. LOADED also
	 * re-saves and refreshes the seek bar and blinking, while EXPANDED ends the spinner.
	 * NOT_LOADED falls back to expansion, and only an ERROR_EXPANDING status ends the spinner on
	 * errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. A service with no
				// playlist counts as holding this one.
				boolean isSameAsService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio180369_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				
					// Saving here relies on setCurrentPlaylist having been given the new list,
					// which savePlaylist does again before starting the manager.
					savePlaylist();
					
					// Hands the playlist to the service even where syncServicePlaylist returned
					// early, as long as the service held the old playlist or none.
					if (isSameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();

					// A paused service on this playlist resumes the blinking that onStop stopped.
					if (audioService != null && isPlayingThisPlaylist() && 
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
    		    }
			} else if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameAsService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio180369_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				
					if (isSameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				
				hideRefreshSpinner();
			} else if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING ends the
				// spinner started by expandPlaylist.
				String data = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (data != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(data);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshSpinner();
					}
				}
			}
		}
	}
	
	/**
	 * Returns audio_event, the lower-cased activity type plus a suffix.
	 */
	private static String getAnalyticsEvent() {
		String event = "Audio".toLowerCase() + "_event";
		
		return event;
	}

	@Override
	protected final boolean shouldShowAds() {
		String promptCampaign = "none";

		return sharedHelper.isEnabled(this, promptCampaign);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Fills the dialog fields for a live stream and shows the info dialog. The title gets two line
	 * separators and the song title when one is reported, and the listener block gets online
	 * status, listeners, peaks, maximum and bitrate. Artist, album and year are always blanked.
	 * The work is posted to handler so the dialog calls run on the activity's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		infoTask = null;
		pendingInfoItem = null; 
		
		if (handler != null) {
			handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				
	    		// An empty result is recognised by identity with the TrackMetadata2.empty()
	    		// sentinel, so only the item's title is shown and the listener block is left out.
	    		if ((metadata == null) || (metadata == TrackMetadata2.empty())) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
		    	} else {
			    	String vbCrLf = System.getProperty("line.separator");			    	
			    	
			    	String title = metadata.getSongTitle();
			    	if (title.length() > 0) {
			    		trackInfoTitle = item.title + vbCrLf + vbCrLf + title;
			    	} else {
			    		trackInfoTitle = item.title;
			    	}
			    	
			    	String status;
			    	// An online value of 0 reports offline; any other value reports online.
			    	if (metadata.online == 0) {
			    		status = Audio180369.this.getString(R.string.metadata_status_offline);
			    	} else {
			    		status = Audio180369.this.getString(R.string.metadata_status_online);
					}

			    	trackInfoShoutcast = status; 
					
			    	trackInfoShoutcast += vbCrLf + Audio180369.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			    	trackInfoShoutcast += vbCrLf + Audio180369.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			    	trackInfoShoutcast += vbCrLf + Audio180369.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
			    	trackInfoShoutcast += vbCrLf + Audio180369.this.getString(R.string.metadata_bitrate, metadata.bitrate);
		    	}

	    		trackInfoArtist = "";
	    		trackInfoAlbum = "";
	    		trackInfoYear = "";
	    		
	    		trackInfoDescription = item.description;
	    		
	    		trackInfoScrollY = 0;
	    		
	    		showingTrackInfo = true;			    	
	    	
				showDialog(DIALOG_SHOWING_TRACK_INFO);

				// The analytics label follows isNewBadHtml. The listener stores lastBadHtml before
				// calling here, so an empty result for a stream is logged with the Invalid label.
				if (isNewBadHtml(item.url)) {
					AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
    			} else {
    				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");				    				
    			}
			}});
		}
	}

	/**
	 * The tag result of the asset and remote tasks: title and description come from the item,
	 * artist, album and year from the tags. A null result leaves those three blank.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = item.title;
				trackInfoArtist = (metadata != null) ? metadata.artist : "";
				trackInfoAlbum = (metadata != null) ? metadata.album : "";
				trackInfoYear = (metadata != null) ? metadata.year : "";
				trackInfoShoutcast = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_SHOWING_TRACK_INFO);
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
			}});
		}
	}
	
	/**
	 * Handles dialog creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
	    LayoutInflater inflater;
	    switch (id) {
	    case DIALOG_SHOWING_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		    dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
		    		.setView(trackInfoView)
		    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    			@Override
						public final void onClick(DialogInterface dialog, int which) {
		    				showingTrackInfo = false;
		    			}})
		    		 .setOnCancelListener(new DialogInterface.OnCancelListener() {
		    			@Override
						public final void onCancel(DialogInterface dialog) {
		    				showingTrackInfo = false;
		    			}})
		            .create();
			
			break;
	        
	    case DIALOG_GETTING_TRACK_INFO:
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	@Override
					public final void onCancel(DialogInterface dialog) {
	            		if (infoTask != null) {
	            			infoTask.cancel(true);
	            			infoTask = null;
	            			
	            			pendingInfoItem = null;
	            			// removeDialog drops the managed instance, so the next showDialog
	            			// builds it anew through onCreateDialog and runs onPrepareDialog
	            			// again.
	            			removeDialog(DIALOG_GETTING_TRACK_INFO);
	            		}
					}});
	        
	        dialog = progressDialog;
	        
			break;
	
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

	    switch (id) {
	    case DIALOG_SHOWING_TRACK_INFO:
	    	// Nothing is filled unless the dialog is meant to be showing and its view exists.
	    	if (!showingTrackInfo || (trackInfoView == null)) {
	    		return;
	    	}
	    		    	
	    	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    	if (textView != null) {
	    		// An empty title shows the track_has_no_title string instead.
	    		if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	    			textView.setText(trackInfoTitle);
	    		} else {
	    			textView.setText(getString(R.string.track_has_no_title));
	    		}
	    	}
	    	
	    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    	
	    	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    		if (artistHeading != null) {
	    			artistHeading.setVisibility(View.VISIBLE);
	    		}
	    		if (artistLine != null) {
	    			artistLine.setVisibility(View.VISIBLE);
	    		}
	    		if (textView != null) {
	    			textView.setText(trackInfoArtist);	    			
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (artistHeading != null) {
	    			artistHeading.setVisibility(View.GONE);
	    		}
	    		if (artistLine != null) {
	    			artistLine.setVisibility(View.GONE);
	    		}
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}				    		

	    	}
	    	
	    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    	View albumLine = trackInfoView.findViewById(R.id.album_line);
	    	textView = (TextView) trackInfoView.findViewById(R.id.album_text);	    	
	    	
	    	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    		if (albumHeading != null) {
	    			albumHeading.setVisibility(View.VISIBLE);
	    		}
	    		if (albumLine != null) {
	    			albumLine.setVisibility(View.VISIBLE);
	    		}
	    		if (textView != null) {
	    			textView.setText(trackInfoAlbum);	    			
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (albumHeading != null) {
	    			albumHeading.setVisibility(View.GONE);
	    		}
	    		if (albumLine != null) {
	    			albumLine.setVisibility(View.GONE);
	    		}
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}				    		

	    	}

	    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    	View yearLine = trackInfoView.findViewById(R.id.year_line);
	    	textView = (TextView) trackInfoView.findViewById(R.id.year_text);	    	
	    	
	    	if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    		if (yearHeading != null) {
	    			yearHeading.setVisibility(View.VISIBLE);
	    		}
	    		if (yearLine != null) {
	    			yearLine.setVisibility(View.VISIBLE);
	    		}
	    		if (textView != null) {
	    			textView.setText(trackInfoYear);	    			
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (yearHeading != null) {
	    			yearHeading.setVisibility(View.GONE);
	    		}
	    		if (yearLine != null) {
	    			yearLine.setVisibility(View.GONE);
	    		}
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}				    		

	    	}

	    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    	
	    	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    		if (shoutcastHeading != null) {
	    			shoutcastHeading.setVisibility(View.VISIBLE);
	    		}
	    		if (shoutcastLine != null) {
	    			shoutcastLine.setVisibility(View.VISIBLE);
	    		}
	    		if (textView != null) {
	    			textView.setText(trackInfoShoutcast);	    			
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (shoutcastHeading != null) {
	    			shoutcastHeading.setVisibility(View.GONE);
	    		}
	    		if (shoutcastLine != null) {
	    			shoutcastLine.setVisibility(View.GONE);
	    		}
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}				    		

	    	}
	    	
	    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    	textView = (TextView) trackInfoView.findViewById(R.id.description_text);	    	
	    	
	    	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    		if (descriptionHeading != null) {
	    			descriptionHeading.setVisibility(View.VISIBLE);
	    		}
	    		if (descriptionLine != null) {
	    			descriptionLine.setVisibility(View.VISIBLE);
	    		}
	    		if (textView != null) {
	    			textView.setText(trackInfoDescription);	    			
	    			textView.setVisibility(View.VISIBLE);
	    			
	    			// The scroll is restored in a posted runnable, so it runs after the new text
	    			// is laid out and the target offset exists.
	    			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    	    	if (scrollView != null) {
	    	    		scrollView.post(new Runnable() {
	    	    	        @Override
	    	    	        public final void run() {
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
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}				    		

	    	}
	    	
			break;
	    case DIALOG_GETTING_TRACK_INFO:
	    	final AudioItem audioItem = pendingInfoItem;
	    	if (audioItem != null) {
	    		// Live streams go to RemoteTrackInfoTask2 unless the URL is the one last found
	    		// empty, in which case empty data is shown at once without a request. Other items
	    		// use a MetadataListener with AssetInfoTask for bundled assets or
	    		// RemoteTrackInfoTask otherwise.
	    		if (audioItem.type.isLiveStream()) {	    			
	    			if (isNewBadHtml(audioItem.url)) {
	    				pendingInfoItem = audioItem;
	    	    		RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
	    	    			@Override
	    	    			public void onTrackInfoLoaded(TrackMetadata2 metadata) {
	    	    				// Remember streams whose 7.html gave no data so they are not queried again
	    	    				if ((metadata == null) || (metadata == TrackMetadata2.empty())) {
	    	    					lastBadHtml = audioItem.url;
	    	    				}
	    	    				showTrackInfo(audioItem, metadata);
	    	    			}

	    	    			// A 7.html that could not be read counts as no data.
	    	    			@Override
	    	    			public void onError(String html, int code) {
	    	    				onTrackInfoLoaded(TrackMetadata2.empty());
	    	    			}
	    	    		};
	    				RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
	    		    	infoTask = task;
	    		    	task.execute(audioItem.url);

	    			} else {
	    				showTrackInfo(audioItem, TrackMetadata2.empty());
	    			}
	    		} else {
	    			pendingInfoItem = audioItem;
	    			
		    		MetadataListener listener = new MetadataListener() {
		    			@Override
		    			public void onMetadataLoaded(TrackMetadata metadata) {
		    				showTrackInfo(audioItem, metadata);
		    			}
		    		};
		    		if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						AssetFileDescriptor assetFd;
						try {
							String filename = audioItem.url;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; folder audio and
							// URL a.mp3 open audio/a.mp3. An empty or null folder uses the URL as
							// is.
							if ((folder != null) && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}	
			    			assetFd = getAssets().openFd(filename);
							
			    			task.execute(assetFd);
						} catch (IOException ex) {
							ex.printStackTrace();
							
							infoTask = null;
							pendingInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
								@Override
								public final void run() {
									// TrackMetadata2.empty() selects the live-stream overload, so
									// a missing asset still shows a dialog with the item's title
									// and description.
									showTrackInfo(audioItem, TrackMetadata2.empty());
								}});
							}
						}
		    		} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(audioItem.url);
		    		}
				}
	    	} else {    		
				// Without an item there is nothing to fetch, so the progress dialog is removed in
				// a posted runnable and the case is logged.
				if (handler != null) {
					handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}});
				}
				
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	    	}
			
	    	break;
		}
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml(String currentHtml) {
		boolean isNew = currentHtml != null && !currentHtml.equals(lastBadHtml);
		
		return isNew;
	}

	/**
	 * Checks the file at the cache service's path for url. It returns false when the service is
	 * unbound or the URL is empty, and it is called from CacheSyncTask's background thread.
	 */
	private boolean cacheFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}
	
	/**
	 * Reconciles the cache service's records with the playlist off the main thread and reports
	 * whether any record changed. The activity field must be set before execute, since every step
	 * reads the activity's fields through it. onStop cancels the task, and the row loops stop at
	 * the next item once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio180369 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				// When storage is not readable, file existence cannot be confirmed, so every
				// cached flag in the playlist is cleared. Prefetching of queued downloads needs
				// writable storage.
				boolean okToDelete = NetworkUtils.isStorageReadable();
				boolean okToPrefetch = NetworkUtils.isStorageWritable();
				
				if (activity.audioService != null) {
					boolean playlistIsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
					// When the service holds another playlist, the empty placeholder stands in for
					// its item; stopCache below is then true for every row regardless of the
					// comparison.
					AudioItem serviceItem = playlistIsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = activity.playlist.size();
										
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {							
							String url = item.url;
							
							boolean isServiceItem = item.isSameTrack(serviceItem);
															
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								
								// A cached entry stays only while its file can be verified to exist
								if (cacheItem.cached && !(okToDelete && activity.cacheFileExists(url))) {
									activity.cacheService.setCached(url, false);
									changed = true;
								}
												
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// Queued downloads resume only on writable storage and only for
								// downloadable items that are not live streams.
								if (okToPrefetch && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || 
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current item is left over from earlier playback and is
									// marked STOPPED.
									boolean stopCache = !playlistIsService || !isServiceItem;
									
									if (stopCache) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}							    					
								}						
							}
							
							// The service's current item gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change when stopped.
							if (playlistIsService && isServiceItem) {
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
					// Without a connected audio service only the cached flags are checked, and
					// playback states are left alone.
					int itemCount = activity.playlist.size();
					
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached
									&& !(okToDelete && activity.cacheFileExists(url))) {
								activity.cacheService.setCached(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				
				changed = false;
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = ((Boolean)result).booleanValue();
			
			// Cancellation in onStop suppresses the redraw, since the views may be gone; otherwise
			// the rows are redrawn only when a record changed.
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
