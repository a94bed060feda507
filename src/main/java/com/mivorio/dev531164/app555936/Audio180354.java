/*
 * Drives a playlist screen for audio tracks: it binds to AudioService for playback and to
 * AudioCacheService for downloads, and keeps its own Playlist in step with the one the playback
 * service holds. Playlists arrive asynchronously: loadPlaylist and expandPlaylist start
 * Audio180354_PlaylistManager, and its broadcasts reach PlaylistManagerReceiver, which adopts the
 * manager's current playlist, applies the stored shuffle and repeat modes and hands it to the
 * service. AudioServiceReceiver turns playback broadcasts into seek bar, title and play/pause
 * updates while the service plays this screen's playlist. onCreate sets up views and starts the
 * load, onStart binds both services and registers the receivers, and onStop undoes those steps.
 * Track info, ringtone setting and cache actions start from the row context menu and run through
 * managed dialogs, permission requests and services.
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
import android.graphics.Color;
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
 * Handles its own button clicks and the adapter's row clicks and context menus, which is why
 * refreshPlaylistView passes this activity as the first three adapter arguments.
 */
public class Audio180354
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; shouldShowAds asks it with the fixed key "none".
	 */
	private static MivorioActivity.AdHelper sHelper = new MivorioActivity.AdHelper();
	
	/**
	 * Builds the same string on each call: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; } 
	
	@Override
	protected final String getActivityType() { return "Audio"; }
	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio180354_activity_title); }
	@Override
	protected final boolean shouldShowAds() { return sHelper.isEnabled(this, "none"); }
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * A white background leaves the highlight color and the controls bar untouched; any other
	 * color becomes highlightColor and paints the controls bar. The text color is applied in both
	 * cases.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor) {
		if(backgroundColor != Color.WHITE) {
			highlightColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(highlightColor);
			}
		}

		applyThemeColor(textColor);
	}
	
	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}



	/**
	 * Taken from the binder in audioConnection; null until the first connection and cleared again
	 * in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is requested and serviceBound when the connection
	 * arrives; onStart checks both so it does not request a second binding while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The receivers are created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so each start registers them once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set from the binder in cacheConnection; used for cache lookups, downloads and progress
	 * resets, with intents to the service as the route where it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * True when the track resources describe a playlist that is expanded through the playlist
	 * manager; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the audio connection starts track 0, and refreshPlaylistView does so if the
	 * service is stopped or paused on another list; both clear it afterwards.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh menu item is kept or removed.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh menu item, or null before the menu exists or when it was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation was requested before refreshItem existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * The playlist shown in the list; after the audio connection it may become the very object the
	 * service holds.
	 */
	private Playlist playlist;
	/**
	 * These flags gate both the context menu entries added in onCreateItemContextMenu and the
	 * handling of the matching groups in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;	
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls whether the share action is pinned to the action bar or removed from the options
	 * menu.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * The track whose info is being fetched; set before showing the progress dialog, read when
	 * that dialog is prepared, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancelable trackInfoTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener mediaWatcher;

	/**
	 * The last text given to setTitleText, kept so it can be saved and compared with the no-track
	 * string.
	 */
	private String statusText;
	private SeekBar seekBar;	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	
	/**
	 * Passed to StationNameResolver when a share has no other text to use.
	 */
	int lastTrackIndex = -1;
	/**
	 * Hold the requested sound kind as a request code (1 ringtone, 2 notification, 3 alarm) and
	 * the row index across the settings screen and permission prompts; -1 means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	
	/**
	 * Color.WHITE is 0xFFFFFFFF; clearing bit 29 gives 0xDFFFFFFF, white with alpha 0xDF, used
	 * until applyThemeColor sets real colors.
	 */
	private int primaryColor = Color.WHITE & ~0x20000000;
	private int secondaryColor = Color.WHITE & ~0x20000000;
	/**
	 * Set only from a non-white background in applyThemeColors.
	 */
	private int highlightColor;
	
	/**
	 * Texts for the track info dialog, read in onPrepareDialog and carried across recreation in
	 * the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The inflated track info layout; onPrepareDialog and onSaveInstanceState look up its child
	 * views.
	 */
	private View trackInfoView;
	/**
	 * Volatile so that a write made on another thread is visible here; isNewTrackHtml compares
	 * URLs with it so a live stream with this URL is not fetched again.
	 */
	volatile String lastBadTrackHtml;
	/**
	 * Vertical scroll of the description, saved in onSaveInstanceState and applied after the
	 * dialog's layout pass.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private boolean retainedConfig;

	/**
	 * Found in onCreate by the recycler id; later code reads it without a null check.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	
	/**
	 * White means use the theme: the primary color then comes from the toolbar theme's text color,
	 * and when that attribute does not resolve the previous primary color stays. The secondary
	 * color starts equal to primary and becomes the theme's inactive variant of it, used for
	 * shuffle and repeat while they are off. Every view lookup is null-checked since the controls
	 * come from an optional stub.
	 */
	private void applyThemeColor(int color) {
		if(color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		int secondaryTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(secondaryTheme != 0) {
			this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, secondaryTheme), this.primaryColor);
		}

		// Play, pause, title, time, previous and next all take the primary color.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView stationText = (TextView) findViewById(R.id.track_title);
		if (stationText != null)
			stationText.setTextColor(primaryColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(primaryColor);

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if(prevIcon != null)
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if(nextIcon != null)
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start with the secondary color; updateShuffleIndicator and
		// updateRepeatIndicator retint them by mode.
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setTextColor(primaryColor);
	}

	/**
	 * True only when both sides exist and the service holds the same playlist as this screen; the
	 * receivers and buttons use it to tell this screen's playback from another list's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis goes through as the max-age
	 * extra: onCreate sends one day or 0, onRestart one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.action.LOAD",
					   null, Audio180354.this, Audio180354_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180354_playlist.json");
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		Audio180354.this.startService(i);
	}

	/**
	 * Called with fetched metadata for an item; clears the fetch state at once, then posts the
	 * dialog work to the main-thread handler. Metadata that is null or the shared empty instance
	 * yields a dialog with only the item's title and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds a fresh one.
					Audio180354.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					String separator = System.getProperty("line.separator");					
					if(metadata != null && metadata != TrackMetadata2.empty()) {
						String status = "";
						String title = metadata.getSongTitle();
						// With a song title, the dialog title becomes the item title, a blank line
						// and the song: item "Radio One" and song "Tune" give "Radio One", an
						// empty line, then "Tune".
						if(title.length() > 0) {
							Audio180354.this.trackInfoTitle = item.title + separator + separator + title;
						}
						else {
							Audio180354.this.trackInfoTitle = item.title;
						}
						// Any nonzero online value counts as online.
						status += (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator;
						// Status lines are joined with the platform line separator; the bitrate
						// line gets none after it, so the text ends without a trailing newline.
						status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
						status += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
						status += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
						status += getString(R.string.metadata_bitrate, metadata.bitrate);
						Audio180354.this.trackInfoShoutcast = status;
					}
					else
					{
						Audio180354.this.trackInfoTitle = item.title;
						Audio180354.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so sections left from an earlier track
					// are hidden.
					Audio180354.this.trackInfoArtist = "";
					Audio180354.this.trackInfoAlbum = "";
					Audio180354.this.trackInfoYear = "";
					Audio180354.this.trackInfoDescription = item.description;
					// Reset so the new description starts at its top.
					Audio180354.this.trackInfoScrollY = 0;
					Audio180354.this.showingTrackInfo = true;
					Audio180354.this.showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the URL differs from the one stored
					// in lastBadTrackHtml.
					if(Audio180354.this.isNewTrackHtml(item.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else
					{
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});		
		}		
	}
	
	// The track-info callbacks end the fetch before they fill dialog 2.
	void dismissTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	// A newly filled dialog 2 starts at the top of its description.
	void cleanTrackInfo() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE only retints the current drawable with the primary color; SEQUENTIAL and any other
	 * mode restore the shuffle drawable in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}		
	}

	
	/**
	 * Applies the mode to both the screen's list and the service's list, updates the icon, stores
	 * the mode's name and shows msgOnChange when it is non-empty. Either list may be missing; each
	 * is updated only if present.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msgOnChange) {
		if(this.playlist != null)
		{
			// Choosing SHUFFLE reshuffles the screen's list on every call, even if it was already
			// shuffled.
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
	        {
				this.playlist.shuffle();
	        }
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
	        {
				// The service list is reshuffled only when there is no screen list or when its
				// order differs from the screen list's; when the orders already match it is left
				// as it is.
				if(this.playlist != null ? false == servicePlaylist.hasSameOrder(this.playlist) : true)
				{
					servicePlaylist.shuffle();
				}
	        }				
		}
		this.updateShuffleIndicator(mode);
		// Modes live in the SETTINGS_FILE preferences, separate from the activity preferences that
		// hold the list position.
		SharedPreferences settings = this.getPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null so no toast appears; the indicator buttons pass a message.
		if(msgOnChange != null && msgOnChange.length() > 0) {
			this.showToast(msgOnChange);
		}
	}
	
	/**
	 * OFF and unknown modes show the repeat drawable in the secondary color; ONE_TRACK switches to
	 * the repeat-one drawable and ALL_TRACKS to the plain repeat drawable, both in the primary
	 * color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
	    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
	    if(repeatIcon != null) {
	        switch(mode) {
	        	case OFF:
		            repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		            break;
	        	case ONE_TRACK:
	        		repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        		repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	        		break;
        
		        case ALL_TRACKS:
		            repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	        		repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		            break;
		        default:
		            repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		            break;
	        }
	    }
	}
	
	
	/**
	 * Sets the mode on the service and the screen's list where present, then updates the icon,
	 * stores the name under REPEAT_MODE_KEY and shows msgOnChange if non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msgOnChange) {
	    if(this.audioService != null)
	    {
	        this.audioService.setRepeatMode(mode);
	    }
	    if(this.playlist != null)
	    {
	        this.playlist.repeatMode = mode;
	    }
	    this.updateRepeatIndicator(mode);
	    SharedPreferences settings = this.getPrefs();
	    if(settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if(editor != null) {
	            editor.putString(REPEAT_MODE_KEY, mode.name());
	            editor.commit();
	        }
	    }
	    if(msgOnChange != null && msgOnChange.length() > 0) {
	        this.showToast(msgOnChange);
	    }	    
	}	

	/**
	 * Reads the stored name, defaulting to OFF when nothing is stored. A stored string that names
	 * no constant makes valueOf throw IllegalArgumentException. The fallbacks below run only when
	 * getPrefs returns null, since valueOf returns a constant or throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = this.getPrefs();
		if(settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle setting, defaulting to SEQUENTIAL; with no
	 * preferences it falls back to the screen's list, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = this.getPrefs();
		if(settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	
	/**
	 * One listener serves both buttons; it receives BUTTON_POSITIVE or BUTTON_NEGATIVE and
	 * branches on that. cancelListener covers back press or a tap outside.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, clickListener)
		        .setNegativeButton(android.R.string.cancel, clickListener)
		        .setOnCancelListener(cancelListener)
		        .create()
		        .show();
	}
	
	/**
	 * Play and pause are shown one at a time: pause only when the service is playing and the
	 * playing list is this screen's list, so another list playing leaves play visible. Both
	 * buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		
		if(this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} 
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * True for a non-null URL that differs from lastBadTrackHtml; with no stored URL any non-null
	 * URL counts as new. Example: URL "u" with lastBadTrackHtml "u" gives false, URL "v" gives
	 * true.
	 */
	private boolean isNewTrackHtml(String url) {
		boolean result = url != null &&
				(this.lastBadTrackHtml == null || !url.equals(this.lastBadTrackHtml));
		return result;
	}

	/**
	 * Requires the cache service and a non-empty URL, then checks that the file at the service's
	 * path for that URL exists on disk.
	 */
	private boolean hasCachedFile(String url) {
		return this.audioCacheService != null && url != null && url.length() > 0
				&& new File(this.audioCacheService.getPath(url)).exists();
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for the ringtone type; each failure shows its own toast. Only when all
	 * pass does it start SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(final int trackIndex, final int type)
	{
	    String storageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(storageState))
	    {
	        if (this.playlist != null)
	        {
	            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
	            if (item != null)
	            {
	            	if(item.type.isLiveStream()) {
                    	Toast.makeText(this, 
                    			getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                    			Toast.LENGTH_LONG).show();	            		
	            	}
	            	else {
	            		// Devices reporting no phone type can still get notification and alarm
	            		// sounds; only TYPE_RINGTONE is refused.
	            		if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        	Toast.makeText(this, 
                        			R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();	            			            		
	            		}
	            		else {
			                Intent setRingtoneIntent = 
			                		new Intent(Audio180354.this, SetRingtoneService.class);
			                setRingtoneIntent
			                		.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
			                setRingtoneIntent
			                		.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
			                setRingtoneIntent
			                		.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
			                Audio180354.this.startService(setRingtoneIntent);
	            		}
	            	}
	            }
	            else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } 
	        else
	        {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    } 
	    else
	    {
	        Toast.makeText(this, 
	        		getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
	        		Toast.LENGTH_LONG).show();
	    }		
	}

	/**
	 * From API 23 (M) writing system settings needs the user's grant, read through
	 * Settings.System.canWrite; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
		    if(this.toast == null)
		    {
		        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
		    if(this.toast != null)
		    {
		        this.toast.setText(message);
		        this.toast.show();
		    }
		}
	}
	
	/**
	 * Counts as telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager leaves the result true.
	 */
	private boolean hasTelephony() {
	    boolean result = true;
	    TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

	    if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
	    {
	        result = false;

	    }
	    return result;
	}	
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers pass one of the three types.
	 */
	private String getTypeName(int type) 
	{
		String result = "";
		
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}		
		return result;
	}
	
	
	/**
	 * First step when settings cannot be written: stores the request code and row, then asks for
	 * confirmation. OK opens the system write-settings screen for this package, and
	 * onActivityResult resumes with WRITE_SETTINGS_REQUEST. Cancel, back or any other button
	 * clears the pending values.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRingtoneType = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch(button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
								Audio180354.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:	
							default:
								Audio180354.this.pendingRingtoneType = -1;
								Audio180354.this.pendingTrackIndex = -1;
								break;
						}
					}
        		},
        		new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				Audio180354.this.pendingRingtoneType = -1;
        				Audio180354.this.pendingTrackIndex = -1;
        			}
        		});		
	}

	/**
	 * Second step: stores the code and row, then, if storage writing is not granted, either
	 * explains first (when the platform says a rationale should be shown) or requests the
	 * permission directly with the code as request code, and onRequestPermissionsResult finishes.
	 * If already granted it sets the sound at once and clears the pending values.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRingtoneType = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio180354.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio180354.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
		        		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								// The request code is read from the field when OK is pressed, not
								// from the outer parameter, so it reflects any later request that
								// replaced it.
								int type = 
										Audio180354.this.pendingRingtoneType;
								switch(button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio180354.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												type);										
										break;
									case DialogInterface.BUTTON_NEGATIVE:	
									default:
										Audio180354.this.pendingRingtoneType = -1;
										Audio180354.this.pendingTrackIndex = -1;
										break;
								}
							}
		        		},
		        		new DialogInterface.OnCancelListener() {
		        			@Override
		        			public void onCancel(DialogInterface dialog) {
		        				Audio180354.this.pendingRingtoneType = -1;
		        				Audio180354.this.pendingTrackIndex = -1;
		        			}
		        		});
			} 
			else
			{
				ActivityCompat.requestPermissions(Audio180354.this,
	                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                  requestCode);
			}
		} 
		else
		{
			// Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm; other codes
			// set nothing.
			switch(requestCode)
			{
				case 1:
					this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
	        this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}		
		
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if(this.audioService != null && loadedPlaylist != null)
		{
			Playlist svcPl = this.audioService.getPlaylist();
			if(svcPl != null)
			{
				// beginComparison is called before the equality checks below.
				Playlist.beginComparison();
				// When the service's list equals this screen's list there is no index to
				// reconcile, and only the player state is copied.
				if(!svcPl.equals(this.playlist)) {
					// A different playlist in the service is left untouched: the method returns
					// before setPlaylist.
					if(!svcPl.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					// The service's own index is trusted only if its item is the track the service
					// is playing; otherwise the playing item is looked up in the loaded list,
					// first as an item and then by URL. Example: the service sits at index 4 but
					// the loaded list has that track at 2, so indexOf gives 2 and the loaded
					// list's current index becomes 2.
					int trackIndex = svcPl.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.sameTrack(svcPl.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem loadedSvcItem = this.audioService.getCurrentItem();
						if(loadedSvcItem != null)
						{
							trackIndex = loadedPlaylist.indexOf(loadedSvcItem);
							if(trackIndex == -1)
							{
								trackIndex = loadedPlaylist.indexOfUri(loadedSvcItem.url);
							}
						}
						else
						{
							// With no playing item the index becomes -1 before the validity check
							// below.
							trackIndex = -1;
						}
					}
					if(loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes over the service's playback state so its rows show the
				// right state.
				loadedPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service had no list at all. Every setPlaylist call in this
			// class resets playerType along with it.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.playerType = 0;
		}
	}
	
	/**
	 * Handles the playlist manager's broadcasts: LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED triggers an expansion, and ERROR with status ERROR_EXPANDING stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			if("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
		        // Computed before this.playlist is replaced, so it compares the service with the
		        // old list; a service with no playlist counts as playing the current one.
		        boolean isPlayingCurrent = Audio180354.this.audioService != null && 
		                (Audio180354.this.audioService.getPlaylist() == null ||
		                        Audio180354.this.audioService.getPlaylist().isSamePlaylist(Audio180354.this.playlist));
		        
			    // Stored modes override whatever the loaded list carried.
			    Playlist.RepeatMode rm = Audio180354.this.getRepeatMode();
			    Playlist.ShuffleMode sm = Audio180354.this.getShuffleMode();
				Playlist loadedPlaylist = Audio180354_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					Audio180354.this.playlist = loadedPlaylist;
				    Audio180354.this.playlist.repeatMode = rm;
				    Audio180354.this.playlist.shuffleMode = sm;
				    // The list is first reconciled with the service's current track, then shown.
				    Audio180354.this.syncServicePlaylist(Audio180354.this.playlist);
				    Audio180354.this.refreshPlaylistView();
		            Audio180354.this.updateShuffleIndicator(Audio180354.this.getShuffleMode());
		            Audio180354.this.updateRepeatIndicator(Audio180354.this.getRepeatMode());
		            // A freshly loaded list is saved back through the manager; the expanded branch
		            // below does not save here, since expandPlaylist already asks the manager to
		            // save after expanding.
		            Audio180354.this.savePlaylist();
			        // Set again after syncServicePlaylist so a service that held this screen's old
			        // list follows the new one.
			        if(isPlayingCurrent)
			        {
					    Audio180354.this.audioService.setPlaylist(Audio180354.this.playlist);
					    Audio180354.this.audioService.playerType = 0;
			        }
		            Audio180354.this.updateSeekBar();
			        // A paused service on this list makes the elapsed time blink.
			        if(Audio180354.this.audioService != null && Audio180354.this.isPlayingCurrentPlaylist())
			        {
			            AudioService.PlaybackState currentPlaybackState = Audio180354.this.audioService.getState();
			            switch(currentPlaybackState) {
			                case Paused:
			                    if(Audio180354.this.blinkTimer != null) 
			                    {
			                        Audio180354.this.blinkTimer.start();
			                    }
			                    break;           
		                    default:
		                        break;
			            }
		            }
				}				
			}
			else if("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the track resources are expanded instead.
				Audio180354.this.expandPlaylist();
			}			
			else if("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingCurrent = Audio180354.this.audioService != null && 
		                (Audio180354.this.audioService.getPlaylist() == null ||
		                        Audio180354.this.audioService.getPlaylist().isSamePlaylist(Audio180354.this.playlist));
				
			    Playlist.RepeatMode rm = Audio180354.this.getRepeatMode();
			    Playlist.ShuffleMode sm = Audio180354.this.getShuffleMode();
				Playlist expandedPlaylist = Audio180354_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					Audio180354.this.playlist = expandedPlaylist;
				    Audio180354.this.playlist.repeatMode = rm;
				    Audio180354.this.playlist.shuffleMode = sm;
				    Audio180354.this.syncServicePlaylist(Audio180354.this.playlist);
				    Audio180354.this.refreshPlaylistView();
		            Audio180354.this.updateShuffleIndicator(Audio180354.this.getShuffleMode());
		            Audio180354.this.updateRepeatIndicator(Audio180354.this.getRepeatMode());
			        if(isPlayingCurrent)
			        {
					    Audio180354.this.audioService.setPlaylist(Audio180354.this.playlist);
					    Audio180354.this.audioService.playerType = 0;
			        }
				}			
				// Stops the animation whether or not a playlist was produced.
				Audio180354.this.stopRefreshAnimation();
			}
			else if(!"com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED gets no handling; only ERROR reaches this status check.
				String statusStr = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
			    if(statusStr != null)
			    {
			        // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has
			        // an effect, ending the refresh animation.
			        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
			        switch(status)
			        {
			            case ERROR_EXPANDING:
				            Audio180354.this.stopRefreshAnimation();
			                break;
			            default:
			                break;
			        }
			    }
			}
		}		
	}
	
	/**
	 * Reacts to playback broadcasts only while the service plays this screen's playlist, so
	 * broadcasts about another list leave the controls as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(isPlayingCurrentPlaylist()) {
		        if("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
		            String stateStr = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
		            intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
		            // The state extra names a PlaybackState constant.
		            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
		            switch(state) {
		                // Preparing shows the pause button at once and resets progress to 0:00
		                // before the track starts.
		                case Preparing:
		                    if(audioService != null)
		                    {
		                        setTitleText(audioService.getNowPlayingText());
		                    }
		                    updatePlayPauseButtons(true);
		                    if(blinkTimer != null && currentTimeView != null) 
		                    {
		                        blinkTimer.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                    if(seekBar != null)
		                    {
		                        seekBar.setProgress(0);
		                    } 
		                    setCurrentTimeText("0:00");
		                    break;
		                // Playing rereads duration and position from the service, and
		                // updateSeekBar restarts the once-a-second updater when the player is
		                // prepared.
		                case Playing: 
		                    updateSeekBar();
		                    updatePlayPauseButtons(true);
		                    if(blinkTimer != null && currentTimeView != null) 
		                    {
		                        blinkTimer.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                    break;
		                // Stopped resets progress, shows play, stops blinking and clears the title
		                // unless it already shows the no-track text.
		                case Stopped:
		                    if(seekBar == null)
		                    {
		                        seekBar = (SeekBar)findViewById(R.id.seekbar);
		                    }
		                    if(seekBar != null)
		                    {
		                        seekBar.setProgress(0);
		                    }
		                    setCurrentTimeText("0:00");
		                    updatePlayPauseButtons(false);
		                    if(blinkTimer != null && currentTimeView != null) 
		                    {
		                        blinkTimer.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
		                    {
		                        setTitleText("");
		                    }
		                    break;
		                // Paused shows play and starts the blinking elapsed time.
		                case Paused:
		                    updatePlayPauseButtons(false);
		                    if(blinkTimer != null) 
		                    {
		                        blinkTimer.start();
		                    }
		                    break;
		                default:
		                    break;                    
		            }
		            // Rows are redrawn after any state change so the playing row's state follows
		            // the service.
		            RecyclerView.Adapter adapter = playlistView.getAdapter();
		            if(adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
		        }
		        else if("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
		            if(seekBar != null) 
		            {
		                // The position extra sets both the bar and the elapsed time text; without
		                // the extra both go to 0.
		                int seekPos = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
		                seekBar.setProgress(seekPos);
		                setCurrentTimeText(TimeFormatter.format(seekPos));
		            }            
		        }
		        else if("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		            String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
		            // An empty title becomes the no-track string; while stopped, any other title
		            // is blanked unless the title already shows the no-track text.
		            if(nowPlaying == null || nowPlaying.length() == 0)
		            {
		                nowPlaying = getString(R.string.no_track);
		            }
		            else if(audioService != null)
		            {
		                AudioService.PlaybackState state = audioService.getState();
		                if(state == AudioService.PlaybackState.Stopped && statusText != null 
		                        && !statusText.equals(getString(R.string.no_track)))
		                {
		                    nowPlaying = "";
		                }
		            }
		            setTitleText(nowPlaying);
		        }
		        else if(!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
		        		&& "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
		            // TRACK_CHANGED falls through with no handling; ERROR shows its message in the
		            // title when one is sent.
		            String errMsg = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
		            if(errMsg != null)
		            {
		                setTitleText(errMsg);
		            }
		        }
	        }
	    }
	}	
	
	
	/**
	 * Brings cache entries in line with files on disk and with the player's state. It runs on a
	 * background thread, reading the activity's fields through the activity reference, and returns
	 * true when it changed any entry so onPostExecute redraws the list.
	 */
	final class CacheUpdateTask
	extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; cacheConnection assigns it.
		 */
		Audio180354 activity;
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// Nothing is done without both a playlist and the cache service; the result stays
			// false.
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				AudioService audioSvc = this.activity.audioService;
				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean storageWritable = NetworkUtils.isStorageWritable();
				AudioItem currentItem;
				if(this.activity.audioService != null) {
					// isCurrent is true when the service plays this list; currentItem is then the
					// service's item and AudioItem.empty() otherwise, and each row is compared
					// with it through isSameTrack.
					boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					currentItem = 
							isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					// The loop checks isCancelled on each row so the cancel from onStop ends it
					// early.
					for(int i=0;i<count && !this.isCancelled();++i) {
						AudioItem item = this.activity.playlist.getItem(i);					
						if(item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if(this.activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = 
										this.activity.audioCacheService.getItem(url);
								// An entry marked cached whose file is gone, or whose storage
								// cannot be read, is marked not cached.
								if(cacheItem.cached) {
									boolean fileExists = 
											storageReadable && this.activity.hasCachedFile(url);
									if(!fileExists) {
										this.activity.audioCacheService.setCached(url, false);
										result = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when storage is writable
								// and the item is cacheable and not a live stream.
								if(storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.url, false, false);
									}
								}
								// Clear playing states left on items that are not current
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Not current means either another list is playing or this row
									// is not the playing track.
									if(!isCurrent || !isCurrentItem) {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}								
							}
							// The playing row then gets STREAMING or PLAYING while the service
							// plays, depending on isStreaming, or PAUSED while it is paused; other
							// states leave the row as set above.
							if(isCurrent) {
								if(isCurrentItem) {
									if(audioSvc.isPlaying()) {
										if(audioSvc.isStreaming()) {
											this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
											result = true;
										}
										else
										{
											this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
											result = true;
										}
									}
									else if(audioSvc.isPaused()) {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the cached flags are checked against files.
					int count = this.activity.playlist.size();
					for(int i=0;i<count && !this.isCancelled();++i) {
						AudioItem item = this.activity.playlist.getItem(i);					
						if(item != null) {
							String url = item.url;
							if(this.activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = 
										this.activity.audioCacheService.getItem(url);
								if(cacheItem.cached) {
									boolean fileExists = storageReadable && 
											this.activity.hasCachedFile(url);
									if(!fileExists) {
										this.activity.audioCacheService.setCached(url, false);
										result = true;
									}
								}
							}
						}
					}				
				}
			}
			return new Boolean(result);
		}
		
		/**
		 * Redraws only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if(!this.isCancelled() && result && this.activity.playlistView != null) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}	
	
	/**
	 * Toggles the elapsed time's visibility on each tick of the RepeatingTask; started while
	 * paused and stopped on Preparing, Playing, Stopped and in onStop, which also make the time
	 * visible again. Built in an instance initializer, so it exists before onCreate runs.
	 */
	private RepeatingTask blinkTimer;
	{
		blinkTimer = new RepeatingTask(new Runnable() {
			@Override
			public void run() {
				if(currentTimeView != null)
				{
					// blinkVisible starts false, so the first tick hides the time and the next
					// shows it.
					if(blinkVisible) 
					{
						currentTimeView.setVisibility(View.VISIBLE);
					} 
					else 
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}		
		});
	}	
	private boolean blinkVisible = false;	
	
	/**
	 * Builds dialog 2 (track info) from a newly inflated layout and dialog 3 (progress while
	 * fetching). Their content is filled in onPrepareDialog, not here.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    			@Override
			    			public void onClick(DialogInterface dialog, int which) {
			                    // Both the OK button and cancelling clear showingTrackInfo so the
			                    // dialog is not refilled or saved as showing.
			                    Audio180354.this.showingTrackInfo = false;
			    			}
			    		})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    			@Override
			    			public void onCancel(DialogInterface dialog) {
			                    Audio180354.this.showingTrackInfo = false;
			    			}
			    		})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				result = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog;
						// with no task the cancel only dismisses it.
						if(Audio180354.this.trackInfoTask != null)
						{
							Audio180354.this.trackInfoTask.cancel(true);
							Audio180354.this.trackInfoTask = null;
							Audio180354.this.pendingTrackItem = null;
							Audio180354.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}						
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}	

	/**
	 * Runs before each display of a managed dialog. For dialog 2 it shows each section only when
	 * its text is non-empty; for dialog 3 it starts the fetch for pendingTrackItem, whose callback
	 * later leads to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO)
		{
            if(this.showingTrackInfo && this.trackInfoView != null) {
            	
            	TextView titleText = 
            			(TextView)trackInfoView.findViewById(R.id.title_text);
            	if(titleText != null)
            	{
            		// An empty or missing title shows the no-title string.
            		if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            			titleText.setText(this.trackInfoTitle);
            		}
            		else
            		{
            			titleText.setText(getString(R.string.track_has_no_title));
            		}
            	}
            	View artistHead = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			// Artist, album, year, status and description follow one pattern: heading, divider
    			// and text become visible with text, or all three GONE without it.
    			if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
    			{
    				if(artistHead != null)
    				{
    					artistHead.setVisibility(View.VISIBLE);
    				}
    				if(artistLine != null)
    				{
    					artistLine.setVisibility(View.VISIBLE);
    				}
    					
    				if(artistText != null)
    				{
    					artistText.setText(this.trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if(artistHead != null)
    				{
    					artistHead.setVisibility(View.GONE);
    				}
    				if(artistLine != null)
    				{
    					artistLine.setVisibility(View.GONE);
    				}
    				if(artistText != null)
    				{
    					artistText.setVisibility(View.GONE);
    				}
    			}
            	View albumHead = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
    				if(albumHead != null)
    				{
    					albumHead.setVisibility(View.VISIBLE);
    				}
    				if(albumLine != null)
    				{
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if(albumText != null)
    				{
    					albumText.setText(this.trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
				}
				else
				{
    				if(albumHead != null)
    				{
    					albumHead.setVisibility(View.GONE);
    				}
    				if(albumLine != null)
    				{
    					albumLine.setVisibility(View.GONE);
    				}
    				if(albumText != null)
    				{
    					albumText.setVisibility(View.GONE);
    				}
				}
            	View yearHead = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
    				if(yearHead != null)
    				{
    					yearHead.setVisibility(View.VISIBLE);
    				}
    				if(yearLine != null)
    				{
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if(yearText != null)
    				{
    					yearText.setText(this.trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
				}
				else
				{
    				if(yearHead != null)
    				{
    					yearHead.setVisibility(View.GONE);
    				}
    				if(yearLine != null)
    				{
    					yearLine.setVisibility(View.GONE);
    				}
    				if(yearText != null)
    				{
    					yearText.setVisibility(View.GONE);
    				}
				}
            	
            	
    			View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);    			
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
    				if(shoutcastHead != null)
    				{
    					shoutcastHead.setVisibility(View.VISIBLE);
    				}
    				if(shoutcastLine != null)
    				{
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if(shoutcastText != null)
    				{
    					shoutcastText.setText(this.trackInfoShoutcast);
    					shoutcastText.setVisibility(View.VISIBLE);
    				}
				}
				else
				{
    				if(shoutcastHead != null)
    				{
    					shoutcastHead.setVisibility(View.GONE);
    				}
    				if(shoutcastLine != null)
    				{
    					shoutcastLine.setVisibility(View.GONE);
    				}
    				if(shoutcastText != null)
    				{
    					shoutcastText.setVisibility(View.GONE);
    				}
				}            	
				
				View descHead = trackInfoView.findViewById(R.id.description_heading);
    			View descLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);    						
    			if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
    			{
    				if(descHead != null)
    				{
    					descHead.setVisibility(View.VISIBLE);
    				}
    				if(descLine != null)
    				{
    					descLine.setVisibility(View.VISIBLE);
    				}
    					
    				if(descText != null)
    				{
    					descText.setText(this.trackInfoDescription);
    					descText.setVisibility(View.VISIBLE);
                    	// Scrolling is posted so it runs after layout, when the new text's height
                    	// is known.
                    	ScrollView sv = 
                    			(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    	if(sv != null)
                    	{
                    		final ScrollView scrollView = sv;
                    		sv.post(new Runnable() {
                    			@Override
                    		    public void run() {
                    		    	scrollView.scrollTo(0, Audio180354.this.trackInfoScrollY);
                    		    }
                    		});
                    	}
    				}
    			}
    			else
    			{
    				if(descHead != null)
    				{
    					descHead.setVisibility(View.GONE);
    				}
    				if(descLine != null)
    				{
    					descLine.setVisibility(View.GONE);
    				}
    				if(descText != null)
    				{
    					descText.setVisibility(View.GONE);
    				}
    			}
            }
        }
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			// pendingTrackItem is set by the context menu or restored from saved state.
			final AudioItem item = this.pendingTrackItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// A live stream URL matching lastBadTrackHtml is not fetched again; the dialog
					// opens with empty metadata.
					if(this.isNewTrackHtml(item.url)) {
						this.pendingTrackItem = item;
						ShoutcastInfoCallback shoutcastCallback = new ShoutcastInfoCallback(this, item);
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(shoutcastCallback);
						this.trackInfoTask = task;
						task.execute(item.url);
					}
					else {
						this.showTrackInfo(item, TrackMetadata2.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoCallback callback = 
							new TrackInfoCallback(this, item);
					// Asset tracks are read through an AssetFileDescriptor at folder/url, or url
					// alone when the folder is null or empty; for example folder "audio" and url
					// "a.mp3" open "audio/a.mp3".
					if(item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						try {
							String filename = item.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String path = folder != null && !"".equals(folder) ?
									folder + "/" + filename : filename;
							AssetFileDescriptor descriptor = this.getAssets().openFd(path);
							task.execute(descriptor);
						}
						catch (IOException e) {
							// An asset that cannot be opened clears the fetch state and posts
							// ErrorTrackInfoTask to the handler.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if(this.handler != null) {
								this.handler.post(new ErrorTrackInfoTask(this, item));
							}					
						}						
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(item.url);
					}
				}
			}
			else {
				// With no pending item an ErrorToastTask is posted and the failure is logged to
				// analytics.
				if(this.handler != null) {
					this.handler.post(new ErrorToastTask(this));
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}						
		}
	}
	
	/**
	 * Stores the text in statusText even when the view is missing, so the saved state keeps it.
	 */
	private void setTitleText(String text) {
	    this.statusText = text;
	    if(this.titleView == null)
	    {
	        this.titleView = (TextView)findViewById(R.id.track_title);
	    }
	    if(this.titleView != null)
	    {
	        this.titleView.setText(text);	        
	    }
	}	
	
	/**
	 * Looked up lazily and cached like the other control views.
	 */
	private void setTotalTimeText(String text) {
	    if(this.totalTimeView == null)
	    {
	        this.totalTimeView = (TextView)findViewById(R.id.time_total);
	    }
	    if(this.totalTimeView != null)
	    {
	        this.totalTimeView.setText(text);
	    }	    
	}
	
	private void setCurrentTimeText(String text) {
	    if(this.currentTimeView == null)
	    {
	        this.currentTimeView = (TextView)findViewById(R.id.time_current);
	    }
	    if(this.currentTimeView != null)
	    {
	        this.currentTimeView.setText(text);
	    }
	}
	
	/**
	 * Marks the index current in the screen's list; then, only if the adapter returns an item and
	 * a service reference exists, gives the list to the service and starts it with a play intent
	 * carrying the index. Without a service nothing is started.
	 */
	private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null) {
		    if(this.audioService != null) 
		    {
				this.audioService.setPlaylist(this.playlist);
			    this.audioService.playerType = 0;
		        this.audioService.setShouldResume(false);
		        Intent i = new Intent(this.audioService.getPlayAction(), null, this, 
		        		this.audioService.getClass());
				i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
		        this.startService(i);
		        // Nulling titleView makes the next updateSeekBar reread the title from the
		        // service, since it sets the title only while titleView is null.
		        this.titleView = null;
		
		        // The play intent doubles as the binding intent when not bound; once bound,
		        // updateSeekBar refreshes the controls at once.
		        if(!serviceBound) 
		        {
		            serviceBinding = true;
		            this.bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		        } 
		        else 
		        {
		            this.updateSeekBar();
		        }
		    }
        }
	}	
	
	/**
	 * Registers a new playlist built from the expander with the stored modes as the manager's
	 * current list before starting the EXPAND service call. The intent names the resource arrays
	 * of files, titles, descriptions and types and asks the manager to save to the JSON file
	 * afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.action.EXPAND",
							   null, getApplicationContext(), Audio180354_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio180354/playlist_555936_531164_180354";

		Playlist.ExpandMode eMode = Playlist.ExpandMode.AUTOMATIC;
		pe.expandMode = eMode;
		pe.shuffleMode = this.getShuffleMode();
	    pe.repeatMode = this.getRepeatMode();
		String requestor = this.getClass().getName();
		pe.className = requestor;
		Playlist pl = pe.build();
		Audio180354_PlaylistManager.setCurrentPlaylist(pl);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 
				   R.array.Audio180354_track_files);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 
				   R.array.Audio180354_track_titles);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				   R.array.Audio180354_track_descriptions);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				   R.array.Audio180354_track_types);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", 
				   "Audio180354_playlist.json");
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				   true);
		Audio180354.this.startService(i);
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		this.startRefreshAnimation();
	}
	
	/**
	 * Created with the activity on the main thread, so work posted to it runs there; used to show
	 * track info and errors from fetch results.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
	 * to the saved list position. When pendingPlaylistRefresh is set and the service is known,
	 * track 0 starts if the service is stopped, or paused on another list.
	 */
	private void refreshPlaylistView() {
		if(this.playlistView != null) {
			if(this.playlistView.getAdapter() == null) {
				this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, 
						R.layout.audio_list_row_audio180354));
			}
			else {
	            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
	            if(adapter != null) {
	                adapter.setPlaylist(this.playlist);
	            }				
			}
	        // The list position lives in the activity preferences from getPreferences, not in
	        // SETTINGS_FILE used for modes; saveListPosition writes it.
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if(settings != null) {
	            int currentIndex = settings.getInt(LIST_INDEX_KEY, 0);
	            if(this.layoutManager != null) {
	                this.layoutManager.scrollToPosition(currentIndex);
	            }
	        }
	        if(this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
	            boolean isSamePlaylist = 
	            		this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	            if(this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)){
	                this.playTrack(0);
	            }
	            this.pendingPlaylistRefresh = false;
	        }
		}
	}
	
	/**
	 * Shared preferences file for shuffle and repeat modes, private to the app.
	 */
	private SharedPreferences getPrefs() {
        return this.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}
	
	private static final String SETTINGS_FILE = 
	        "com.mivorio.dev531164.app555936.AudioActivity";
	/**
	 * Keys in the activity preferences written by saveListPosition, plus the mode keys in
	 * SETTINGS_FILE.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYBACK_STATE_KEY = "playerState";

	/**
	 * Managed dialog ids: 2 shows track info, 3 shows progress while it is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	
	/**
	 * Stores the first fully visible row, or 0 when none is (the layout manager returns -1), plus
	 * the list's player state and current index. Called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if(this.layoutManager != null) {
			int viewIndex = 
					this.layoutManager.findFirstCompletelyVisibleItemPosition();
			viewIndex = viewIndex == -1 ? 0 : viewIndex;
			
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if(settings != null) {
	            SharedPreferences.Editor editor = settings.edit();
	            if(editor != null) {
	            	editor.putInt(LIST_INDEX_KEY, viewIndex);
	                if(this.playlist != null) 
	                {
	                    editor.putString(PLAYBACK_STATE_KEY, this.playlist.playerState.name());
	                    editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
	                }
	                editor.commit();
	            }
	        }	        
		}
	}
	
	/**
	 * Request code for the write-settings screen opened by requestSettingsPermission.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * After the write-settings screen, continues to the storage step if access was granted and a
	 * request is pending; otherwise clears the pending values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == WRITE_SETTINGS_REQUEST)
		{
			if(this.canWriteSettings())
			{
				if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
				{
					this.requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}					
			}
			else
			{
		        this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Codes 1, 2 and 3 set a ringtone, notification or alarm sound for the pending row when the
	 * first result is granted; an empty result array does nothing. Other codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
	    switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    // Pending values are cleared for every code, granted or not.
	    this.pendingRingtoneType = -1;
	    this.pendingTrackIndex = -1;
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}	
	
	/**
	 * On connect, takes the service from the binder's reference, marks it bound and queues a save
	 * to the cache data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Audio180354.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
			Audio180354.this.cacheServiceBound = true;
			Audio180354.this.audioCacheService.queueSave("Audio180354_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			Audio180354.this.cacheUpdateTask = new CacheUpdateTask();
			Audio180354.this.cacheUpdateTask.activity = Audio180354.this;
			Audio180354.this.cacheUpdateTask.execute();
		}

		// The service reference itself is kept; only the bound flag and mediaWatcher are reset.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio180354.this.cacheServiceBound = false;
			Audio180354.this.mediaWatcher = null;
		}
	};
	
	/**
	 * Finds the seek bar afresh, enables it only while the service plays this list, and when the
	 * player is prepared copies duration, position and total time into the controls. A position or
	 * duration of -1 shows 0:00. While playing it schedules progressUpdater one second later.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(this.seekBar != null)
		{
			if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);			
				if(this.audioService.isPrepared()) {
					// The bar's maximum is the service's duration, so positions from the service
					// map onto it directly.
					this.seekBar.setMax(this.audioService.getDuration());
		            if(this.titleView == null)
		            {
		                this.setTitleText(this.audioService.getNowPlayingText());
		            }
					int seekPos = this.audioService.getPosition();
					if(seekPos == -1)
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					
					int totalTime = this.audioService.getDuration();
					if(totalTime != -1)
					{
						this.setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}
					
					if(audioService.isPlaying()) 
					{
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				
				// A new listener replaces the previous one on each call; only user drags seek, and
				// only while this list is playing, though the time text follows the drag either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && Audio180354.this.audioService != null) 
						{
	                        if(Audio180354.this.isPlayingCurrentPlaylist())
	                        {
	                            Audio180354.this.audioService.seekTo(progress);                            
	                        }
                            Audio180354.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{				
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * If the menu item exists, its action view becomes the progress layout; otherwise the request
	 * is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);				
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}	
	
	/**
	 * Clears the action view and any remembered request.
	 */
	private void stopRefreshAnimation()
	{
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}
		this.startProgressWhenReady = false;		
	}	
	
	/**
	 * On connect, records the service, refreshes the controls and starts blinking if paused. Then
	 * the two playlists are joined: a non-empty service list for the same playlist replaces the
	 * screen's list so both share one object, and a null or empty service list is given the
	 * screen's list. A non-empty service list for another playlist keeps playing untouched.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Audio180354.this.audioService = (AudioService)binder.serviceReference.get();
			Audio180354.this.serviceBound = true;

			Audio180354.this.updateSeekBar();			
			if(Audio180354.this.audioService.getState() == 
					AudioService.PlaybackState.Paused)
			{
				if(Audio180354.this.blinkTimer != null) 
                {
                    Audio180354.this.blinkTimer.start();
                }
			}
			if(Audio180354.this.playlist != null && Audio180354.this.audioService != null)
            {
                Playlist svcPl = Audio180354.this.audioService.getPlaylist();
                if(svcPl != null && svcPl.size() != 0)
                {
                	if(Audio180354.this.playlist.isSamePlaylist(svcPl))
                	{
                		Audio180354.this.playlist = svcPl;
        			    Audio180354.this.audioService.playerType = 0;
        		        Audio180354.this.audioService.setShouldResume(false);
        		        PlaylistAdapter activityAdapter = 
        		        	(PlaylistAdapter)Audio180354.this.playlistView.getAdapter();
        		        if(activityAdapter != null)
        		        {
        		        	activityAdapter.setPlaylist(svcPl);
        		        }
                	}
                }
                else
                {
			        Audio180354.this.audioService.setPlaylist(Audio180354.this.playlist);
			        Audio180354.this.audioService.playerType = 0;
			        Audio180354.this.audioService.setShouldResume(false);
                }
    			// A refresh requested before the service connected starts track 0 now.
    			if(Audio180354.this.pendingPlaylistRefresh)
    			{
    				Audio180354.this.playTrack(0);
    				Audio180354.this.pendingPlaylistRefresh = false;
    			}
            }
			// Indicators are redrawn from the stored modes.
			Audio180354.this.updateShuffleIndicator(Audio180354.this.getShuffleMode());
		    Audio180354.this.updateRepeatIndicator(Audio180354.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio180354.this.serviceBound = false;
		}
	};	
	
	/**
	 * Copies the service position into the bar and time every second and reposts itself only while
	 * the service is still playing, so pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
	        if(Audio180354.this.audioService != null)
	        {
	    		if(Audio180354.this.seekBar != null) 
	    		{
	    			int trackPos = Audio180354.this.audioService.getPosition();
	    			if(trackPos != -1)
	    			{
	    				Audio180354.this.seekBar.setProgress(trackPos);
	    				Audio180354.this.setCurrentTimeText(TimeFormatter.format(trackPos));
	    			}
	    			else
	    			{
	    				// A -1 position goes to the bar as is, while the time text shows 0:00.
	    				Audio180354.this.seekBar.setProgress(trackPos);
	    				Audio180354.this.setCurrentTimeText("0:00");
	    			}
	    			if(Audio180354.this.audioService.isPlaying()) 
	    			{
	    				Audio180354.this.seekBar.postDelayed(progressUpdater, 1000);
	    			}
	    		}
	        }
		}		
	};
	
	/**
	 * Registers this screen's playlist as the manager's current list, then starts the SAVE action
	 * writing it to the JSON file; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
        Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.action.SAVE",
				   null, Audio180354.this, Audio180354_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180354_playlist.json");
        Audio180354_PlaylistManager.setCurrentPlaylist(this.playlist);
		Audio180354.this.startService(i);		
	}
	
	/**
	 * Reads the player type, binds the playback service unless it is bound or binding, binds the
	 * cache service, registers any receivers not yet registered, and updates the seek bar with
	 * whatever is bound already.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if(!Audio180354.this.serviceBound && !Audio180354.this.serviceBinding) {
	        Audio180354.this.serviceBinding = true;
	        Intent i = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
	        		              null, this, AudioService.class);
	        // The binding intent carries the START action and player type 0.
	        i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(i, Audio180354.this.audioConnection, Context.BIND_AUTO_CREATE);			
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	    if(this.audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
	    }
	    if(setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
	    }
	    if(this.playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
	    }
	    
		
		this.updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the receivers and resets the cached views and
	 * blinking.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && 
				!Audio180354_PlaylistManager.isSavingOrExpanding(this))
		{
	        this.savePlaylist();
		}
		if(Audio180354.this.cacheUpdateTask != null) {
			Audio180354.this.cacheUpdateTask.cancel(true);
			Audio180354.this.cacheUpdateTask = null;
		}
		if(serviceBound) {
			unbindService(this.audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		
		if(this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.setRingtoneReceiver != null)
		{
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if(this.playlistManagerReceiver != null)
		{
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		if(this.blinkTimer != null)
		{
			this.blinkTimer.stop();
		}
		if(this.currentTimeView != null)
		{
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * Builds the controls and list, restores the track info and menu state from a saved bundle,
	 * then decides how to get a playlist: load the saved one when the tracks are expandable, build
	 * it directly from resources when not, or start nothing new when the manager is already
	 * loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setActivityTitle(R.string.Audio180354_activity_title);
		
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlStub != null) {
        	controlStub.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated view keeps the id from its own layout rather than taking one
        	// from the stub.
        	controlStub.setInflatedId(View.NO_ID);
        	View controls = controlStub.inflate();
        	if(controls == null) {
        		controlStub.setVisibility(View.GONE);
        	}
        }	
        
        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        
        ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
        if(btnPrev != null)
        {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton)findViewById(R.id.next);
        if(btnNext != null)
        {
            btnNext.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
		// The list has fixed size and a vertical LinearLayoutManager, kept in layoutManager for
		// scrolling and saving the position.
		this.playlistView = (RecyclerView)findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		this.layoutManager = llm;
		this.playlistView.setLayoutManager(llm);
        
        boolean storedShowingTrackInfo = false;
		if(savedInstanceState != null)
		{
	        // A restored pending track also counts as showing track info, which affects the max
	        // age chosen below.
	        storedShowingTrackInfo =
	        		this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        this.lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
	        this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        storedShowingTrackInfo = this.pendingTrackItem != null || storedShowingTrackInfo;
	        this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        this.statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown straight away.
			if(this.statusText != null)
			{
				this.setTitleText(this.statusText);
			}
			
			this.startProgressWhenReady = 
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = 
					savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = 
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		

		// pendingPlaylistRefresh starts false on each creation.
		this.pendingPlaylistRefresh = false;
		// When the manager is already loading or expanding, no new request is started.
		boolean expanding = Audio180354_PlaylistManager.isLoadingOrExpanding(this);
		if(!expanding)
		{
			this.playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio180354_track_types,
							R.array.Audio180354_track_files);
			if(this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// Max age is one day normally and 0 when track info was showing or being fetched
				// before recreation.
				long cacheAgeMs = !this.showingTrackInfo && !storedShowingTrackInfo ?
									DateUtils.DAY_IN_MILLIS : 0L;
				
				this.loadPlaylist(cacheAgeMs);
			}
			else
			{
				// Non-expandable tracks are built straight from the resource arrays with the
				// stored modes and shown at once, with no manager round trip.
				Playlist.PlaylistExpander staticPLX = new Playlist.PlaylistExpander(Audio180354.this);
				staticPLX.key = "Audio180354/playlist_555936_531164_180354";
				Playlist.PlaylistExpander loadedPLX = staticPLX.withTracks(Audio180354.this, R.array.Audio180354_track_files, 
						    R.array.Audio180354_track_titles, 
						    R.array.Audio180354_track_descriptions, 
						    R.array.Audio180354_track_types);
				loadedPLX.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedPLX.shuffleMode = this.getShuffleMode();
				loadedPLX.repeatMode = this.getRepeatMode();
				loadedPLX.className = Audio180354.this.getClass().getName();
				Audio180354.this.playlist = loadedPLX.build();
				this.refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start during a load, the flags come from the resources; after recreation
			// they were restored from the bundle.
			if(savedInstanceState == null)
			{
				this.playlistExpandable = 
						needRefreshAction = Playlist.isExpandable(this, R.array.Audio180354_track_types,
								R.array.Audio180354_track_files);
			}
			// The refresh animation resumes only for an expand, not for a load.
			if(Audio180354_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}			
		
		// Hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		
		// White makes applyThemeColor take its colors from the toolbar theme.
		this.applyThemeColor(Color.WHITE);
	}	
	
	@Override
	protected void onUserLeaveHint() {
	}	
	
    /**
     * Saves the pending fetch item, the stored URL, the track info texts and scroll, and the menu
     * flags; onCreate reads the same keys.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);			
		}
        outState.putString("LastBad7Html", this.lastBadTrackHtml);	
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no TrackInfoScrollY is written and onCreate defaults it to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
        	View scrollViewVert = 
        			this.trackInfoView.findViewById(R.id.scrollview);
        	if(scrollViewVert != null) {
		       this.trackInfoScrollY = scrollViewVert.getScrollY();
		       outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);   
        
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
	}	
	
	
	
	@Override
	protected void onRestoreInstanceState(Bundle save) {
		super.onRestoreInstanceState(save);
	}
	
	/**
	 * For expandable playlists, refreshes the banner and re-requests by the manager's status:
	 * EXPANDED expands again, SAVED reloads with a one-day max age; other statuses start nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(this.playlistExpandable)
		{	
	        AdManager.refresh();
			
	        PlaylistStatus status = 
	        		Audio180354_PlaylistManager.readStatus(Audio180354.this);
	        if(status == PlaylistStatus.EXPANDED)
	        {
        		Audio180354.this.expandPlaylist();
	        }
	        else if(status == PlaylistStatus.SAVED)
	        {
        		Audio180354.this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
	        }
		}
	}	
	
	/**
	 * retainedConfig stays true from a configuration retain until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	
	
	/**
	 * The list position is saved on every pause.
	 */
	@Override 
	protected void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainedConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Share is pinned to the action bar with its icon when enabled, else removed. The refresh item
	 * is kept and remembered only when needRefreshAction is set, and a remembered animation
	 * request starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(this.shareActionEnabled) {
			
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if(shareItem != null) {
            		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if(this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
            {
            	this.startRefreshAnimation();
            }
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Cancels any running info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) 
            {
                int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                		? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode mode = 
                        this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share builds its text from the prepared service (now playing title plus a shareable URL),
	 * else from the screen's current item, else a station name. Shuffle items return false so the
	 * superclass also sees them; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch(item.getItemId()) {
	        case R.id.share:
	        {
	            String text = "";
	            if(this.audioService != null && this.audioService.isPrepared()) {
	                String trackTitle = audioService.getNowPlayingText();
	                if(trackTitle != null && 
	                        trackTitle.length() > 0 &&
	                        !trackTitle.equals(getString(R.string.no_track)))
	                {
	                	text = getString(
	                			R.string.listening_to, trackTitle);	                    
	                }
	                AudioItem item2 = audioService.getCurrentItem();
	                if(item2 != null && item2.shouldShareUrl())
	                {
	                    // A space separates title text and URL only when there is title text; text
	                    // "T" and URL "u" give "T u", while no title gives just "u".
	                    text = text.length() > 0 ? text + " " : text;
	                    text += item2.url;
	                }
	            }
	            else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
	            	text = getNowPlayingText(this.playlist.getCurrentItem());
	            }
	            // No text from either source falls back to the station name for lastTrackIndex.
	            if(text.length() == 0) {
	                text = getString(R.string.listening_to, 
	                		StationNameResolver.resolve(this, this.lastTrackIndex));
	            }
	            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	            startActivity(sendIntent);	        
	        }
			result = true;
			break;	        
	        case R.id.refresh:
	        {
	        	// The position is saved first so the refreshed list can scroll back to it.
	        	Audio180354.this.saveListPosition();
	        	Audio180354.this.expandPlaylist();	
	        	Audio180354.getAnalyticsEvent();
	        	getString(R.string.Audio180354_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180354");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);			
			}
	        result = true;
	        break;
	        case R.id.goto_current_track:
	        {
	        	PlaylistAdapter.scrollToCurrentTrack(this, isPlayingCurrentPlaylist(), audioService, layoutManager);
	        }
	        result = true;
	        break;
	        // Stop goes to the service as a stop intent, only when a service reference exists.
	        case R.id.stop:
	        {
	        	if(this.audioService != null) {
	        		Intent i = new Intent(this.audioService.getStopAction(), null, 
	        				this, this.audioService.getClass());	        		
		        	startService(i);
	        	}
	        }
	        result = true;
	        break;
	        case R.id.shuffle_mode_off:
	            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            result = false;
	            break;
	        case R.id.shuffle_mode_on:
	            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            result = false;
	            break;
	        case R.id.repeat_mode_off:
	            if(this.playlist != null) {
	                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
	                result = true;
	            }
	            break;
	        case R.id.repeat_mode_single:
	            if(this.playlist != null) {
	                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	                result = true;
	            }
	            break;
	        case R.id.repeat_mode_all:
	            if(this.playlist != null) {
	                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	                result = true;
	            }
	            break;
	        default:
	        	break;
	        }
		if(!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	

	/**
	 * Play hands the screen's list to the service and starts it at the list's current index (0
	 * without a list). Next and previous go to the service when it plays this list; otherwise they
	 * move the screen's own current index and redraw. The indicators cycle repeat OFF to ONE_TRACK
	 * to ALL_TRACKS to OFF and toggle shuffle, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		switch(view.getId())
		{
			case R.id.play:
			    if(this.audioService != null) 
			    {
			        this.audioService.setPlaylist(this.playlist);
			        this.audioService.playerType = 0;
			        Intent i = new Intent(this.audioService.getPlayAction(), null, this, 
			        		this.audioService.getClass());
					i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			        this.startService(i);			
			        
			        getAnalyticsEvent();
			        getString(R.string.Audio180354_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180354");
			    }				
				break;
			// Pause and stop act only when a service reference exists.
			case R.id.pause:
			    if(this.audioService != null) 
			    {
			        Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			        this.startService(i);
			    }
				break;
			case R.id.stop:
			    if(this.audioService != null) 
			    {
			        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			        this.startService(i);
			    }
				break;
			case R.id.next:
	            if(this.isPlayingCurrentPlaylist())
	            {
		            Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
		            this.startService(i);
	            } else if(this.playlist != null) 
	            {
	                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter a = this.playlistView.getAdapter();
	                if(a != null)
	                {
	                    a.notifyDataSetChanged();
	                }
	            } 
	            else
	            {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
				break;
			case R.id.prev:
	            if(this.isPlayingCurrentPlaylist()) 
	            {
	                Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
	                this.startService(i);
	            } else if(this.playlist != null) 
	            {
	                this.playlist.previous();
	                RecyclerView.Adapter a = this.playlistView.getAdapter();
	                if(a != null)
	                {
	                    a.notifyDataSetChanged();
	                }
	            }
	            else
	            {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
				break;
			case R.id.indicator_repeat:
	            Playlist.RepeatMode repeatMode = this.getRepeatMode();
	            switch (repeatMode) {
	                case OFF:
	                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                    break;
	                case ONE_TRACK:
	                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                    break;
	                case ALL_TRACKS:
	                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                    break;
	                default:
	                    break;
	            }
				break;
			case R.id.indicator_shuffle:
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));					
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));					
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The menu item's id carries the row index and its group id the action, as set up in
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		final int groupId = item.getGroupId();
		boolean result = true;
		// RecyclerView.NO_POSITION (-1) is left to the superclass.
		if(trackIndex != RecyclerView.NO_POSITION) {
	        switch(groupId) {
		        // Groups 1 to 3 request a ringtone, notification or alarm sound; with
		        // write-settings access they go straight to the storage step, otherwise to the
		        // settings step first. Each acts only when its menu flag is set.
		        case 1:
		        	if(this.ringtoneMenuEnabled) {
				        if(this.canWriteSettings())
				        {
				        	this.requestStoragePermission(1, trackIndex);
				        }
				        else
				        {
				        	this.requestSettingsPermission(1, trackIndex);
				        }
		        	}
		        	break;
		        case 2:
		        	if(this.notificationMenuEnabled) {
				        if(this.canWriteSettings())
				        {
				        	this.requestStoragePermission(2, trackIndex);
				        }
				        else
				        {
				        	this.requestSettingsPermission(2, trackIndex);
				        }
		        	}
		        	break;
		        case 3:
		        	if(this.alarmMenuEnabled) {
				        if(this.canWriteSettings())
				        {
				        	this.requestStoragePermission(3, trackIndex);
				        }
				        else
				        {
				        	this.requestSettingsPermission(3, trackIndex);
				        }
		        	}
		        	break;
		        // Share uses the row's now-playing text, falling back to the station name when it
		        // is empty.
		        case 4:
		        	if(this.shareMenuEnabled) {
			        	final Intent sendIntent;
		            	if(this.playlist != null) {
		                    AudioItem audioItem = this.playlist.getItem(trackIndex);
		                    if(audioItem != null) {
				                String trackStr = getNowPlayingText(audioItem); 
				                if(trackStr.length() == 0) {
				                    trackStr = getString(R.string.listening_to, 
				                    		StationNameResolver.resolve(this, this.lastTrackIndex));
				                }
		                        final Intent intent = 
		                        		new Intent(android.content.Intent.ACTION_SEND);
		                        intent.setType("text/plain");
		                        intent.putExtra(android.content.Intent.EXTRA_TEXT, trackStr);
		                        sendIntent = intent;
		                    }
		                    else {
		                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                    	sendIntent = null;
		                    }
		            	}
		            	else {
		                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		                    sendIntent = null;
		            	}
		            	if(sendIntent != null)
		            	{
		            		startActivity(sendIntent);
		            	}
	    			}
	                break;
	    		// Track info stores the row's item and shows the progress dialog, whose
	    		// preparation starts the fetch.
	    		case CM_GROUP_TRACK_INFO:
	            	if(this.playlist != null) {
	                    AudioItem audioItem = this.playlist.getItem(trackIndex);
	                    if(audioItem != null) {
	                    	audioItem.type.isLiveStream();
                        	this.pendingTrackItem = audioItem;
                        	this.showDialog(DIALOG_GETTING_TRACK_INFO);
	                    }
	            	}
	    			break;
		        // Download-and-play and cache apply only to downloadable items that are not live
		        // streams. Each uses the bound cache service when present, otherwise starts it
		        // with a DOWNLOAD intent carrying the URL and the AUTOPLAY flag (true here, false
		        // for plain caching).
		        case CM_GROUP_DOWNLOAD_AND_PLAY:
		        	if(this.playlist != null) {
		                AudioItem audioItem = this.playlist.getItem(trackIndex);
		                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	                        if(this.audioCacheService != null) 
	                        {
	                            this.audioCacheService.download(audioItem.url, false, true);
	                        }
	                        else
	                        {
	                            Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", 
	                                                  null, 
	                                                  this.getApplicationContext(), 
	                                                  AudioCacheService.class);
	                            i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
	                            i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
	                            this.startService(i);
	                        }
	                        getAnalyticsEvent();
	                        getString(R.string.Audio180354_activity_title);
	                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180354");
		                }
		        	}
		        	break;
		        case CM_GROUP_CACHE:
		        	if(this.playlist != null) {
		                AudioItem audioItem = this.playlist.getItem(trackIndex);
		                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	                        if(this.audioCacheService != null) 
	                        {
	                            this.audioCacheService.download(audioItem.url, false, false);
	                        }
	                        else
	                        {
	                            Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", 
	                                                  null, 
	                                                  this.getApplicationContext(), 
	                                                  AudioCacheService.class);
	                            i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
	                            i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
	                            this.startService(i);
	                        }
		                }
		        	}
		        	break;
		        // Cancels the row's download; needs both a playlist and the bound cache service.
		        case CM_GROUP_AUTOPLAY:
		        	if(this.playlist != null && this.audioCacheService != null) 
		        	{
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
		                if(audioItem != null) {
		                	this.audioCacheService.cancelDownload(audioItem.url);
		                }
		        	}
		        	break;
		        // Play and stream both go through playTrack.
		        case CM_GROUP_PLAY:
		        	this.playTrack(trackIndex);
		        	getAnalyticsEvent();
		        	getString(R.string.Audio180354_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180354");	
		        	break;
		        case CM_GROUP_STREAM:
		        	this.playTrack(trackIndex);
		        	getAnalyticsEvent();
		        	getString(R.string.Audio180354_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180354");	
		        	break;
			    // Pause and stop act only on the row that is current in the list the service is
			    // playing.
			    case CM_GROUP_PAUSE:
			    	if(this.audioService != null && this.playlist != null
			    			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
			    			&& this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 0;
                        this.audioService.setShouldResume(false);
                        Intent i = new Intent(this.audioService.getPauseAction(), null, 
	        			this, this.audioService.getClass());
                        this.startService(i);
			    	}
    			    break;
			    case CM_GROUP_STOP:
			    	if(this.audioService != null && this.playlist != null
			    			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
			    			&& this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 0;
                        this.audioService.setShouldResume(false);	                        
                        Intent i = new Intent(this.audioService.getStopAction(), null, 
	        						this, this.audioService.getClass());
                        this.startService(i);
				    }
    			    break;
			    // Reload resets the row's stored progress to 0; for the playing row it also seeks
			    // to 0. The list is redrawn only when something was reset.
			    case CM_GROUP_RELOAD:
			    	if(this.audioService != null && this.playlist != null) {
	                    boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						boolean refreshed = false;
	                    if(isPlaying && this.playlist.isCurrentIndex(trackIndex))
	                    {
	                        this.audioService.playerType = 0;
	                        this.audioService.setShouldResume(false);
							this.audioService.seekTo(0);
							if(this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
							}
							refreshed = true;
	                    }
	                    else if(this.audioCacheService != null)
	                    {
	        				this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
	        				refreshed = true;
	                    }			    
    					if(refreshed) {
							RecyclerView.Adapter a = this.playlistView.getAdapter();
							if(a != null) {
								a.notifyDataSetChanged();
							}
    					}
	                }
					break;
		        // Delete removes the row's cache entry through the bound service or a DELETE
		        // intent.
		        case CM_GROUP_DELETE:
		        	if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
		                if(audioItem != null)
		                {
		                	if(this.audioCacheService != null)
		                	{
		                		this.audioCacheService.deleteItem(audioItem.url);
		                	}
		                	else
		                	{
	                            Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", 
                                        null, 
                                        this.getApplicationContext(), 
                                        AudioCacheService.class);
		                		i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
		                		this.startService(i);
		                	}
		                }
		        	}
		        	break;
				// Unknown groups return the superclass result directly.
				default:
	        		return super.onContextItemSelected(item);
	        	}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Builds the share text: title, then album, artist and year in parentheses joined by commas
	 * and skipping empty ones, then the URL when the item says to share it; an item without a
	 * title uses its URL. Example: title "Song", album "", artist "Band", year "1999" gives "Song
	 * (Band, 1999)". The result is formatted into listening_to, also for a null item, where the
	 * argument is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
	    String text = "";
	    if(item != null) {
	        text = item.title;
	        if(text != null && text.length() > 0) {
	            boolean hasAlbum = item.album != null && item.album.length() > 0;
	            boolean hasArtist = item.artist != null && item.artist.length() > 0;
	            boolean hasYear = item.year != null && item.year.length() > 0;
	            if(hasAlbum || hasArtist || hasYear) {
	                text += " (";
	                if(hasAlbum) {
	                    text += item.album;
	                    if(hasArtist) {
	                        text += ", " + item.artist;
	                    }
	                    if(hasYear) {
	                        text += ", " + item.year;
	                    }
	                } else {
	                    if(hasArtist) {
	                        text += item.artist;
	                        if(hasYear) {
	                            text += ", " + item.year;
	                        }
	                    } else {
	                        if(hasYear) {
	                            text += item.year;
	                        }
	                    }
	                }
	                text += ")";
	            }
	            if(item.shouldShareUrl()) {
	                text = text.length() > 0 ? text + " " : text;
	                text += item.url;
	            }
	        } else {
	        	String uri = item.url;
	            text = uri != null && uri.length() > 0 ? item.url : "";
	        }
	    }
	    return getString(R.string.listening_to, text);
	}	

	/**
	 * Context menu group ids; groups 1 to 4 are the ringtone, notification, alarm and share
	 * entries.
	 */
	private static final int CM_GROUP_TRACK_INFO = 6;
	private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_GROUP_CACHE = 12;
	private static final int CM_GROUP_AUTOPLAY = 13;
	private static final int CM_GROUP_PLAY = 14;
	private static final int CM_GROUP_STREAM = 15;
	private static final int CM_GROUP_PAUSE = 16;
	private static final int CM_GROUP_STOP = 17;
	private static final int CM_GROUP_RELOAD = 18;
	private static final int CM_GROUP_DELETE = 19;
	
	/**
	 * Adds entries only for a valid row: track info when the item exists, then ringtone (also
	 * requiring telephony), notification, alarm and share by their flags. Each entry carries the
	 * row as item id and the action as group id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	    if(this.playlist != null && this.playlist.isValidIndex(position)) {
	    	AudioItem item = this.playlist.getItem(position);
	    	if(item != null) {
		    	menu.setHeaderTitle(item.title);
                menu.add(CM_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
	    	}
	    	else
	    	{
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    
	    	if(this.ringtoneMenuEnabled && hasTelephony()) {
		        menu.add(1, position, 0,
		        		R.string.audio_context_menu_ringtone);
	    	}
	    	
	    	if(this.notificationMenuEnabled) {
		        menu.add(2, position, 0,
		        		R.string.audio_context_menu_notification_sound);
	    	}
	    	
	    	if(this.alarmMenuEnabled) {
		        menu.add(3, position, 0,
		        		R.string.audio_context_menu_alarm_sound);
	    	}
	    	
	    	if(this.shareMenuEnabled) {
		        menu.add(4, position, 0,
		        		R.string.audio_context_menu_share);
	    	}	    	
	    }
	}

	/**
	 * Row taps play the tapped track; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if(trackIndex >= 0)
		{
	        this.playTrack(trackIndex);
	        getAnalyticsEvent();
	        getString(R.string.Audio180354_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180354");
		}
	}	
	
}
