/*
 * Shows one fixed playlist of audio tracks in a RecyclerView under a bar of transport controls,
 * and drives playback by binding to AudioService and sending it action intents, while a bound
 * AudioCacheService tracks per-track downloads. The playlist is either built straight from
 * resource arrays in onCreate or loaded, expanded and saved by Audio180420_PlaylistManager, whose
 * results come back as broadcasts to PlaylistManagerReceiver and replace the playlist field. The
 * playlist, audioService and cacheService fields are shared by every handler, and most UI updates
 * first check isPlayingThisPlaylist so the controls only mirror the service while it plays this
 * same list. onStart binds both services and registers the receivers; onStop saves, cancels the
 * cache task, unbinds and unregisters. Long-press menus set ringtones behind a two-step permission
 * flow, share text, manage downloads and open a track info dialog filled by background metadata
 * tasks.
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

public class Audio180420 extends MivorioActivity
    implements
        View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{

    /**
     * Dialog ids passed to showDialog: TRACKINFO_DIALOG is the track details dialog, and
     * SHOW_TRACK_INFO_DIALOG is the indeterminate progress dialog whose preparation in
     * onPrepareDialog starts the metadata fetch.
     */
    private static final int TRACKINFO_DIALOG = 2;
    private static final int SHOW_TRACK_INFO_DIALOG = 3;

	/**
	 * Station index used to build the fallback share text; -1 means not yet resolved, and onCreate
	 * fills it from StationNameResolver.resolveIndex.
	 */
	int themeIndex = -1;
	/**
	 * Text shown in the sections of the track info dialog. onPrepareDialog hides any section whose
	 * value is null or empty, and onSaveInstanceState and onCreate carry these values across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Background colour last applied to the music_controls layout; it is only replaced when
	 * applyThemeColors receives a layout colour other than -1.
	 */
	private int layoutColor;
    /**
     * Ringtone request waiting on a permission: the type is 1, 2 or 3 (ringtone, notification,
     * alarm, matching the context menu group ids) and the code is the track index. Both are -1
     * when nothing is pending, and every denial, cancel or completion resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    
    private static boolean showHints = true;
    
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single toast created lazily by showToast, so a new message replaces the visible one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The light colour tints active controls and time texts, the dark colour the shuffle and
     * repeat indicators when they are off. Both are recomputed by applyThemeColors(int), so these
     * starting values only apply until onCreate calls it.
     */
    private int lightColor = 0xDFFFFFFF;
    private int darkColor = 0xDFFFFFFF;
        
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; it is saved only while the dialog shows
     * and reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is non-null from choosing the menu entry until the
     * result arrives, and it is parcelled into the saved state so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onCreate uses it
     * to load the playlist with no age allowance.
     */
    boolean showingTrackInfo;
    
    /**
     * URL of the last live stream whose metadata fetch failed. isNewTrackInfo compares against it
     * so that stream is not fetched again and shows the empty fallback at once; the value survives
     * recreation through the saved state.
     */
    volatile String lastBad7Html;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop, and onStart
     * registers one only when its field is null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheStatusTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheListener cacheObserver;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceStarting
     * marks a bind that has been requested but not yet connected, so onStart does not issue a
     * second bind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarting = false;
    
    /**
     * Playlist shown by this screen. It may be a separate object from the one the service plays;
     * isSamePlaylist decides whether both describe the same list, and several handlers swap this
     * field for the service's object when they do.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;
    /**
     * Refresh action item, non-null only after onCreateOptionsMenu kept it. startProgressWhenReady
     * records a refresh animation requested before the item existed, so onCreateOptionsMenu can
     * start it once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

	/**
	 * True when the track list has to be expanded by the playlist manager rather than read
	 * straight from resources; it enables the refresh action, the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
    private boolean needRefreshAction;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears it;
	 * onCreate sets it false.
	 */
	private boolean pendingAutoScroll;

	/**
	 * Switches for the context menu entries; both the menu builder and onContextItemSelected check
	 * them, so a disabled entry is neither offered nor acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

    /**
     * Visibility the blinker applies to the current-time text on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created on the main thread with the activity; metadata callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
	/**
	 * Shared by all instances of this activity; shouldShowAds asks it whether ads apply here.
	 */
	private static MivorioActivity.AdHelper monetizationHelper = new MivorioActivity.AdHelper();


    /**
     * Live references obtained from the bound services' binders; null until the connection
     * callbacks run, and audioService is cleared again in onDestroy.
     */
    private AudioService audioService;
    
    private AudioCacheService cacheService;

    /**
     * Receives the AudioService binding; once connected, the playback UI, the blinker and the
     * shared playlist are brought in line with the service's state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance
            // itself, so its methods are called directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            
            // A service that is already paused starts the time text blinking at once, the same
            // signal the Paused broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            } 
                        
            // If the service holds no tracks it takes this playlist. If it already plays the same
            // list, this screen adopts the service's object instead, so the current index and
            // state are shared, and the adapter is pointed at it. A different list in the service
            // is left playing untouched.
            if (playlist != null && audioService != null) {
            	Playlist current = audioService.getPlaylist();
            	if (current == null || current.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 0;
                    audioService.setShouldResume(false);
            	} else {
            		if (playlist.isSamePlaylist(current)) {
                        playlist = current;
            			audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        
    					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.setPlaylist(current);
    					}
            		}
            	}
            	
            	// An auto-start requested before the service was bound is carried out now and
            	// cleared so it runs only once.
            	if (pendingAutoScroll) {
                    playTrack(0);
            		pendingAutoScroll = false;
            	}
            }
            // The indicators follow the stored modes, which may differ from the modes the service
            // had.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding; every connection queues a save of the cache state
     * file and starts a fresh CacheStatusTask over the current rows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio180420_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio180420.this;
            cacheTask.execute();
        }

        // A lost cache connection clears the bound flag and the observer reference.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Toggles the current-time text between visible and invisible on each tick to signal a paused
     * track. It is started on pause and stopped on every other state and in onStop, and each stop
     * is followed by forcing the text visible so it cannot stay hidden mid-blink.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Copies the service position into the seek bar and current-time text, then re-posts itself on
     * the seek bar after 1000 ms while the service is playing, so the updates stop by themselves
     * once playback pauses or stops. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    @Override
    public final String[] getActivityClasses() {
        // Activity class names for the base class come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180420_activity_title);
    }

    @Override
	protected final boolean shouldShowAds() {
		return monetizationHelper.isEnabled(this, "none");
	}

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * A layoutColor of -1 keeps the previous background; the theme colour always goes on to
     * applyThemeColors(int), which recomputes the light and dark colours.
     */
    @Override
    protected final void applyThemeColors(int layoutColor, int themeColor) {
        if (layoutColor != -1) {
    		this.layoutColor = layoutColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.layoutColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row index, which
     * onContextItemSelected reads back. Rows with an invalid index get no entries, and the
     * ringtone entry also requires a telephony radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    	if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
	    		menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	    	} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
			if (ringtoneEnabled && hasPhoneService()) {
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
	}
	
    /**
     * True for a non-null URL other than the last failed one. Example: after a failed fetch for
     * stream U, lastBad7Html is U, so isNewTrackInfo(U) is false and the next request for U skips
     * the fetch, while any other stream is still fetched.
     */
    private boolean isNewTrackInfo(String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastBad7Html);
    }

    
    // Touch events
	@Override
	public final void onItemClick(final int index) {
		// Negative indexes, such as a row without a valid adapter position, are ignored.
		if (index >= 0) {
			playTrack(index);

			getEventName();
			getString(R.string.Audio180420_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180420");
		}
	}
	
    /**
     * The play button hands this playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Prev and next only reach the service when it plays this
     * list; otherwise they just move the local cursor and redraw, so the next play starts from the
     * new position.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
        			
        			getEventName();
        			getString(R.string.Audio180420_activity_title);
        			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180420");
                }
          	} else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
          	} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
          	} else if (id == R.id.prev) {
    			if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
    			} else {
    				if (playlist != null) {
    					playlist.previous();
    					
    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    			}
          	} else if (id == R.id.next) {
      			if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
      			} else {
    				if (playlist != null) {
    					playlist.advance(Playlist.AdvanceReason.MANUAL);
    					
    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
      				} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      				}
      			}
          	} else if (id == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode
                // rather than the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            } else {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
	        } else if (id == R.id.indicator_repeat) {
	        	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
	        	// the new mode.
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
    }

    /**
     * Decodes the context menu: the group id picks the action and the item id is the row index.
     * Groups 1-3 first need WRITE_SETTINGS and, when it is missing, continue through
     * onActivityResult; groups 16 and 17 act only on the service's current track of this list.
     * Every known group returns true even when its switch is off or its checks fail, so the
     * selection is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row index, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemId);
                } else {
                    requestSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemId);
                } else {
                    requestSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemId);
                } else {
                    requestSettingsPermission(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent sendIntent;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        String text = getNowPlayingLabel(trackItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNameResolver.resolve(this, themeIndex));
                        }
                        // The share text goes out as ACTION_SEND with type text/plain, so any app
                        // accepting plain text can take it.
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        sendIntent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    sendIntent = null;
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    // The item is stored before showDialog so that onPrepareDialog of the progress
                    // dialog finds it and starts the fetch.
                    pendingTrackInfoItem = trackItem;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                // Only downloadable, non-live tracks are fetched. With the cache service bound the
                // call is direct; otherwise a DOWNLOAD intent starts the service with autoplay on.
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(trackItem.url, false, true);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getString(R.string.Audio180420_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180420");
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(trackItem.url, false, false);
                        // Leaving the switch here means the intent fallback below only runs when
                        // the cache service is not bound.
                        break;
                    }
                    Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.url);
                }
            }
            break;
        case 14:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio180420_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180420");
            break;
        case 15:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio180420_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180420");
            break;
        case 16:
            // Pause and stop apply only to the row that is the current index of the list the
            // service is playing; any other row does nothing.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed;
                // On the playing track the service seeks to 0 and any stored progress is reset; on
                // another track only the cache progress is reset. Without the cache service
                // nothing changes for other tracks, and the list is redrawn only when something
                // changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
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
        case 19:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    if (cacheService != null) {
                        // When bound the cache service deletes directly; otherwise a DELETE intent
                        // starts it to do so.
                        cacheService.deleteItem(trackItem.url);
                        break;
                    }
                    Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                    startService(intent);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    

	// Lifecycle
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the playlist when it is expandable and no save is running, cancels the cache task,
	 * then unbinds and unregisters what onStart set up. The seek bar and title references are
	 * dropped so updatePlaybackUi looks them up again and reapplies the now-playing text after a
	 * restart.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio180420_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }
        
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
        
        // Clearing serviceStarting as well lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheServiceConnection);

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
        // The blink restarts from onServiceConnected when the service is bound again.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebinds both services and registers the three receivers, each only when not already bound or
     * registered. updatePlaybackUi runs at once, but audioService is usually still null at this
     * point, so the seek bar stays disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        
        // Connect to the audio service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Sign up for updates
        IntentFilter filter;
        
        // Audio service
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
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

        // Ringtone
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }
  
    /**
     * Syncs seek bar, times, title and play/pause buttons with the service. The bar is enabled
     * only while the service plays this playlist, and before the track is prepared its progress is
     * held at 0. A position or duration of -1 shows as 0:00, and the once-per-second updater is
     * scheduled while playing.
     */
    private void updatePlaybackUi() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
        	if (audioService != null && isPlayingThisPlaylist()) {
        		seekBar.setEnabled(true);
	            if (audioService.isPrepared()) {
	                seekBar.setMax(audioService.getDuration());
	                
	                // The title is only reapplied when the view reference was dropped, which
	                // playTrack and onStop do on purpose to force this refresh.
	                if (trackTitleView == null) {
				        setTrackTitle(audioService.getNowPlayingText());
	                }

	                int currentTime = audioService.getPosition();
	                if (currentTime != -1) {
	                    seekBar.setProgress(currentTime);
	                    setCurrentTimeText(TimeFormatter.format(currentTime));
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
	            
	            // A user drag seeks the service only when it plays this list, while the time text
	            // follows the thumb either way; programmatic progress changes arrive with fromUser
	            // false and are ignored.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                
	                public final void onStartTrackingTouch(SeekBar seekBar) { }
	                
	                public final void onStopTrackingTouch(SeekBar seekBar) { }
	                
	                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
	                    if (fromUser && audioService != null) {
	                        if (isPlayingThisPlaylist()) {
			                    audioService.seekTo(progress);
	                        }
		                    setCurrentTimeText(TimeFormatter.format(progress));
	                    }
	                }
	            });
	            
	            updatePlayPauseButtons(audioService.isPlaying());
            } else {
        		seekBar.setEnabled(false);
            }
    	}
    }

    /**
     * True when the service exists and plays the list shown here, judged by isSamePlaylist rather
     * than object identity.
     */
    private boolean isPlayingThisPlaylist() {
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
    
    /**
     * Playing only counts for this playlist, so a different list in the service shows the play
     * button. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= isPlayingThisPlaylist();
        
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
     * The view is looked up once and cached; the text is dropped when the layout has no such view.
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

    /**
     * Moves the playlist's current index even when the service is missing, then starts that row
     * through a play intent carrying the index. If the service is not bound yet, it binds with the
     * same intent so onServiceConnected refreshes the UI; otherwise the refresh happens now.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }
        
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Force an update
            trackTitleView = null;
            // A requested bind is marked with serviceStarting so onStart does not bind a second
            // time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * statusText is updated even when the view is missing, so the saved state holds the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Shows a confirmation dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String typeName;
    	switch (ringtoneType) {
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
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return typeName;
    }
    
	/**
	 * Request code 50 is the return from the system write-settings screen. If writing is now
	 * allowed and a request is still pending, the flow continues to the storage permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestCode != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingRequestCode);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestCode = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Second permission step for setting a sound; the request is stored first so the dialog or the
     * permission callback can finish it. Without WRITE_EXTERNAL_STORAGE it asks, using the type
     * 1-3 as the request code so onRequestPermissionsResult can map it back; with the permission
     * it maps the type to a RingtoneManager type, sets it and clears the pending request.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    	pendingRequestType = ringtoneType;
    	pendingRequestCode = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestType still holds ringtoneType here, so the request
                            // code matches the one the direct path uses.
                            ActivityCompat.requestPermissions(Audio180420.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;

                        default:
                        	pendingRequestType = -1;
                			pendingRequestCode = -1;
                        	break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                    	pendingRequestType = -1;
            			pendingRequestCode = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }            
        } else {
        	switch (ringtoneType) {
        	case 1:
        	    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        	    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        	    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
			pendingRequestType = -1;
			pendingRequestCode = -1;
        }
    }
    
    /**
     * First permission step: stores the request and offers to open the system screen where this
     * package can be allowed to modify system settings; that screen's result comes back to
     * onActivityResult with code 50.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
    	pendingRequestType = ringtoneType;
    	pendingRequestCode = trackIndex;
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
            	        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            	        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
            	        startActivityForResult(intent, 50);
            			break;
                    default:
                    	pendingRequestType = -1;
            			pendingRequestCode = -1;
                    	break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                	pendingRequestType = -1;
        			pendingRequestCode = -1;
                }
            });
    }
    
	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
    }
    
    /**
     * Codes 1, 2 and 3 are the ringtone types used as request codes for the storage permission; a
     * grant sets that type for the pending track index. After any outcome, including other codes,
     * the pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// Permission is granted
            	setRingtoneForTrack(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// Permission is granted
            	setRingtoneForTrack(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// Permission is granted
            	setRingtoneForTrack(pendingRequestCode, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        
        // Reset pending ringtone request info
		pendingRequestType = -1;
		pendingRequestCode = -1;

    }
			
    // Menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	MenuInflater inflater = getMenuInflater(); 
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
			// Adjust sharing options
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
        	if (startProgressWhenReady) {
        		startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, using repeat off
	 * for an unexpected mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItemsItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItemsItem != null) {
			SubMenu subMenu = shuffleItemsItem.getSubMenu();
			if (subMenu != null) {
	            Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeMenuItem = subMenu.findItem(
		            mode == Playlist.ShuffleMode.SEQUENTIAL ?
		            R.id.shuffle_mode_off :
		            R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItemsItem = menu.findItem(R.id.repeat_mode);
		if (repeatItemsItem != null) {
			SubMenu subMenu = repeatItemsItem.getSubMenu();
			if (subMenu != null) {
	            Playlist.RepeatMode mode = getRepeatMode();
	            int modeMenuItemId;
	            switch (mode) {
	            case OFF:
	            	modeMenuItemId = R.id.repeat_mode_off;
	            	break;
	            case ONE_TRACK:
	            	modeMenuItemId = R.id.repeat_mode_single;
	            	break;
	            case ALL_TRACKS:
	            	modeMenuItemId = R.id.repeat_mode_all;
	            	break;
                default:
                	modeMenuItemId = R.id.repeat_mode_off;
                	break;
	            }
				MenuItem modeMenuItem = subMenu.findItem(modeMenuItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries always return false and repeat entries return false without a playlist, so
	 * the base class also receives them. Refresh saves the scroll position and asks the manager to
	 * expand again; share builds its text from the service or from the local playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId(); 
        boolean result = true;
		switch (itemId) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
				break;
				
			case R.id.repeat_mode_off:
                if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
				break;
				
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
				
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

			case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				break;

			case R.id.goto_current_track:
				PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
				break;

			case R.id.refresh:
			{
				// The scroll position is saved first so refreshList can restore it when the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				
                getEventName();
    			getString(R.string.Audio180420_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180420");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
				
				break;
			}
			case R.id.share:
			{
				String text = "";
				// With a prepared track the text comes from the service: the listening_to string
				// for its now-playing text unless that is empty or no_track, plus the item URL
				// when shouldShareUrl allows. Example: now-playing "Song" and a shareable URL u
				// give listening_to("Song"), a space, then u. Without a prepared track the local
				// current item is used, and an empty result falls back to the station name.
				if (audioService != null && audioService.isPrepared()) {
	                String nowPlaying = audioService.getNowPlayingText();
	                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
    	            	text = getString(R.string.listening_to, nowPlaying);
                	}
                	AudioItem serviceItem = audioService.getCurrentItem();
	                if (serviceItem != null && serviceItem.shouldShareUrl()) {
	                	if (text.length() > 0) {
		                	text += " ";
	                	}
	                	text += serviceItem.url;
	                }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNameResolver.resolve(this, themeIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);			 
				startActivity(sendIntent);
				break;
			}
    		default:
    			result = false;
    			break;
		}
		
        return result || super.onOptionsItemSelected(item);
	}
	
    /**
     * OFF and unknown modes show the plain repeat icon in the dark colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the light colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    	ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    	if (imageView != null) {
        	switch (repeatMode) {
        	case OFF:
	    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ONE_TRACK:
	    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
	    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            	imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        		break;
    		default:
	    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
    	}
	}
    
    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE, which getRepeatMode reads back; commit writes synchronously. A
     * null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        
        if (playlist != null) {
        	playlist.repeatMode = newMode;
        }
        
        updateRepeatIndicator(newMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
        if (toastText != null && toastText.length() > 0) {
        	showToast(toastText);
        }
    }
	
    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in the dark colour; SHUFFLE keeps the
     * current icon and tints it light.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    	ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (imageButton != null) {
        	switch (shuffleMode) {
	        case SEQUENTIAL:
	    		imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            imageButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
	            break;
	        case SHUFFLE:
	            imageButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
	            break;
        	default:
	    		imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            imageButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
	            break;
        	}
    	}
	}


	/**
	 * Sets the mode on the local playlist and reshuffles it when shuffle is turned on. The
	 * service's playlist gets the mode too and is shuffled only when its order differs from the
	 * local one, so a list shared by both is not shuffled twice. The mode name is stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !(current.hasSameOrder(playlist)))) {
            	current.shuffle();
            }
        }
        
        updateShuffleIndicator(newMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
        if (toastText != null && toastText.length() > 0) {
        	showToast(toastText);
        }
    }

	/**
	 * Preferences file with a fixed name that holds the repeat and shuffle mode names read by
	 * getRepeatMode and getShuffleMode.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	
    /**
     * The stored name wins, and a missing value reads as OFF, so the playlist and service
     * fallbacks apply only when the preferences object is null. valueOf throws
     * IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
		return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default for a
     * missing value and the same exception for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
		return shuffleMode;
    }
    
    /**
     * Builds "title (artist, album, year)" from the non-empty fields, adds the URL when
     * shouldShareUrl allows, and uses the URL alone when the title is empty. Example: title T,
     * artist A, no album and year Y give "T (A, Y)". The result is always wrapped in the
     * listening_to string, even for a null item, where the inner text is empty.
     */
    private String getNowPlayingLabel(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.year;
            	boolean hasArtist = (artist != null && artist.length() > 0);
            	boolean hasAlbum = (album != null && album.length() > 0);
            	boolean hasYear = (year != null && year.length() > 0);
            	trackInfo = title;
            	if (hasArtist || hasAlbum || hasYear) {
    	        	trackInfo += " (";
                	if (hasArtist) {
    	        		trackInfo += artist;
    	    	        if (hasAlbum) {
    	    	        	trackInfo += ", " + album;
    	    	        }
    	    	        if (hasYear) {
    	    	        	trackInfo += ", " + year;
    	    	        }
                	} else if (hasAlbum) {
    	        		trackInfo += album;
    	    	        if (hasYear) {
    	    	        	trackInfo += ", " + year;
    	    	        }
                	} else if (hasYear) {
    	        		trackInfo += year;
                	}
    	        	trackInfo += ")";
            	}
                if (item.shouldShareUrl()) {
                	if (trackInfo.length() > 0) {
    		        	trackInfo += " ";
                	}
                	trackInfo += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Reuses one toast so repeated messages replace the visible one; null or empty messages are
     * ignored.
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

    // Playlist manager functions
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.action.LOAD", null, this, Audio180420_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180420_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts
	 * the service, so it is there when the action is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.action.SAVE", null, this, Audio180420_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180420_playlist.json");
		Audio180420_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Puts a fresh playlist with no tracks, carrying the current modes and this class name, into
	 * the manager's static slot, then asks the manager to expand the resource arrays into tracks
	 * and save the result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180420_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180420/playlist_555936_531164_180420";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        
        Audio180420_PlaylistManager.setCurrentPlaylist(expander.build());
        
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180420_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180420_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180420_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180420_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180420_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Hands newPlaylist to the service while keeping it on the track it is playing. When the
	 * service's list is not equal to ours but is the same playlist, the index comes from the
	 * service's list if it still points at the playing item, otherwise from a lookup of that item
	 * and then of its URL, and the service state is copied over. If the service plays a different
	 * list, nothing is changed.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.beginComparison();
				if (!current.equals(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1) {
								// No item in the new list equals the playing one, so the match
								// falls back to the URL.
								index = newPlaylist.indexOfUri(nowPlaying.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) leaves newPlaylist's own current index in
					// place.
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
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the row saved by savePlaybackState, or row 0 when none was saved.
	 */
	private void refreshList() {
    	if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    		     recyclerView.setAdapter(new PlaylistAdapter(
                         this,
                         this,
                         this,
                         playlist,
                         R.layout.audio_list_row_audio180420));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
        		int listIndex = prefs.getInt("listIndex", 0);
        		if (layoutManager != null) {
        			layoutManager.scrollToPosition(listIndex);
        		}
			}
			
			// An auto-start plays the first track only when the service is stopped, or paused on
			// another list; the flag is cleared either way.
			if (pendingAutoScroll && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
	                playTrack(0);
				}
        		pendingAutoScroll = false;
			}
    	}
	}

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current track, in this activity's own preferences.
     */
    private void savePlaybackState() {
    	if (layoutManager != null) {
				    	
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == -1) {
	    	    listIndex = 0;
	    	}
	    	
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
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
	protected void onPause() {
		super.onPause();
		
		// The scroll position is saved on every pause so refreshList can restore it later.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
	/**
	 * Saves the track info dialog state and the refresh flags so onCreate can restore them. The
	 * scroll offset is read from the live view and stored only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	
		// Track info
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the control bar, wires the buttons and list, and restores saved state. If the
	 * playlist manager is not already loading, an expandable list is loaded from its saved file
	 * and any other list is built directly from the resource arrays. When a load is already
	 * running, only the flags are set and the spinner restarted if expanding, and the list arrives
	 * later by broadcast.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
    	setActivityTitle(R.string.Audio180420_activity_title);
    	
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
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
    
        // Playback controls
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

        // use this setting to improve performance if you know that changes in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
    		themeIndex = StationNameResolver.resolveIndex(this);
    	}
        
        // A parcelled pending item means a fetch was under way when the previous instance went
        // away.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				pendingTrackInfo = true;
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
		        setTrackTitle(statusText);
            }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
    
		pendingAutoScroll = false;
		boolean loading = Audio180420_PlaylistManager.isLoading(this);
        if (!loading) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio180420_track_types, R.array.Audio180420_track_files);
	        if (playlistExpandable) {
		        needRefreshAction = true;
	        	// Normally a saved list up to one day old is accepted, 24 * 60 * 60 * 1000 =
	        	// 86,400,000 ms; with a track info dialog open or pending, 0 is passed instead.
	        	loadPlaylist(
        			!showingTrackInfo && !pendingTrackInfo ?
        			24 * 60 * 60 * 1000 : // One day
        			0);
	        } else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.key = "Audio180420/playlist_555936_531164_180420";
		        expander = expander.withTracks(
	        		this, 
	    	        R.array.Audio180420_track_files, 
	    	        R.array.Audio180420_track_titles, 
	    	        R.array.Audio180420_track_descriptions, 
	    	        R.array.Audio180420_track_types);
		        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
	        }
        } else {
        	// After recreation the flags restored from the bundle are kept as they were.
        	if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180420_track_types, R.array.Audio180420_track_files);
                needRefreshAction = playlistExpandable; 
    		}
			if (Audio180420_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay(); 
        if (display != null) {
    		displayRotation = display.getRotation();
        }
        
        // -1 makes the colours come from the toolbar theme.
        applyThemeColors(-1);
    }
    

	/**
	 * Sends the track with its playlist folder and type to SetRingtoneService, after checking that
	 * external storage is mounted, the index is valid, the track is not a live stream and, for a
	 * phone ringtone, that the device has telephony. Each failed check shows its own toast.
	 */
	private void setRingtoneForTrack(final int index, final int ringtoneType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    	    AudioItem item = null;
    	    if (playlist != null) {
    	    	// Without braces this guard covers only the assignment; an invalid index leaves
    	    	// item null, which leads to the could-not-get-item toast.
    	    	if (playlist.isValidIndex(index))
    	    	item = playlist.getItem(index);
    	    	if (item != null) {
    	    	    if (!item.type.isLiveStream()) {
        	            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    	    	    	} else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            
                            startService(ringtoneIntent);
    	    	    	}
        	        } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	    	    }
    	    	} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	    }
    	    } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    }
	    } else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
 	}

    /**
     * With -1 the light colour becomes the toolbar theme's text colour when that attribute exists,
     * otherwise the previous value stays; any other value is used as given. The dark colour is the
     * theme's inactive variant of the light one, or equal to it without a toolbar theme. Play,
     * pause, prev, next and the time and title texts get the light colour, shuffle and repeat the
     * dark one.
     */
    private void applyThemeColors(int newLightColor) {
        if (newLightColor == -1) {
			// use default color
			int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarAttr != 0) {
				lightColor = ThemeUtils.getTextColor(
        			ThemeUtils.getThemedContext(this, toolbarAttr));
			}
        } else {
    		lightColor = newLightColor;
        }
        // Darker theme color
        darkColor = lightColor;
		int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarAttr != 0) {
			darkColor = ThemeUtils.getInactiveColor(
    			ThemeUtils.getThemedContext(this, toolbarAttr), lightColor);
		}

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
    	textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
    	textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
    }

	/**
	 * A device without a TelephonyManager service is treated as having phone service.
	 */
	private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
	        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
	}
	
    /**
     * With the refresh item present its action view becomes the progress layout; otherwise the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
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
     * Clears the action view and any remembered start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
	
	/**
	 * Background pass that reconciles each row's cache entry with the disk and the player.
	 * doInBackground reads the activity's fields off the main thread and returns whether any entry
	 * changed, and onPostExecute redraws the list unless the task was cancelled. onStop cancels
	 * it, and both loops check isCancelled on every row.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio180420 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
	    	if (activity.playlist != null && activity.cacheService != null) {
	    		boolean storageReadable = NetworkUtils.isStorageReadable();
	    		boolean storageWritable = NetworkUtils.isStorageWritable();
	    		if (activity.audioService != null) {
            		boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            		// When the service plays another playlist, nowPlaying is AudioItem.empty().
            		// isNowPlaying is then only used together with matches, so no item of this
            		// list is treated as current.
            		AudioItem nowPlaying = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
            		int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
			    		if (item != null) {
			    		    String uri = item.url;
            				boolean isNowPlaying = item.isSameTrack(nowPlaying);
				            if (activity.cacheService.contains(uri)) {
						        CacheItem cacheItem = activity.cacheService.getItem(uri);
						        if (cacheItem.cached) {
						        	// Remove stale content from cache.
						        	boolean keepInCache = storageReadable && isCachedOnDisk(activity, uri); 
						        	if (!keepInCache) {
						        		activity.cacheService.setCached(uri, false);
						        		changed = true;
						        	}
						        }
						        CacheItem.CacheState state = cacheItem.state;
						        // A QUEUED entry is downloaded again only while storage is writable,
						        // and only if the track allows downloads and is not a live stream.
						        // Entries in any other state fall through to the stopped check
						        // below.
						        if (storageWritable && state == CacheItem.CacheState.QUEUED) {
		    			            if (item.isDownloadable() && !item.type.isLiveStream()) {
								        // Complete the download.
					                    activity.cacheService.download(item.url, false, false);
		    			            }
		            		    } else {
		                    	    // A row still marked PLAYING or STREAMING that is not the
		                    	    // service's current track of this list is reset to STOPPED.
		                    	    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isNowPlaying)) {
	    	                			activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
	                					changed = true;
	                				}
		                		}
				            }
    	        	        // The current track is marked STREAMING or PLAYING while playing and
    	        	        // PAUSED while paused; a stopped player leaves the status set above.
    	        	        if (matches && isNowPlaying) {
    	        		        if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
				        	        	activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
				        	        	changed = true;
                                    } else {
				        	        	activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
				        	        	changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
	    	        	        	activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
	    	        	        	changed = true;
                                }
                    	    }
			    		}
					}
	    		} else {
	    			// Without the audio service only the cached marks are checked against the
	    			// disk.
	    			int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
			    		if (item != null) {
			    			String uri = item.url;
            			    if (activity.cacheService.contains(uri)) {
	        			        CacheItem cacheItem = activity.cacheService.getItem(uri);
				        	    if (cacheItem.cached) {
				        		    // Remove stale content from cache.
	                        		boolean keepInCache = storageReadable && isCachedOnDisk(activity, uri); 
				        		    if (!keepInCache) {
	                					activity.cacheService.setCached(uri, false);
	                					changed = true;
	                				}
	                        	}
                            }
		 	    		}
					}
    			}
    	    } else {
    	    	if (activity.playlist != null) {
	    			if (activity.cacheService != null) {
	    			}
	    		}
    	    }
	    	// The result travels as a Boolean object because the raw AsyncTask passes Object to
	    	// onPostExecute, which unboxes it.
	    	return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}	
	
	/**
	 * On returning to the screen an expandable list is rebuilt: expanded again when the manager's
	 * status is EXPANDED, or reloaded from a saved file up to one day old when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio180420_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000); // One day.
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With real metadata the title gets the stream's song title after a blank line, and the stream
	 * section lists online status, current and unique listeners, peak listeners, maximum listeners
	 * and bitrate, one per line. With null or empty metadata only the item title is shown; artist,
	 * album and year are always blank for streams.
	 */
	private void fillStreamTrackInfo(AudioItem item, TrackMetadata2 trackMetadata) {
		if (trackMetadata != null && trackMetadata != TrackMetadata2.empty()) {
			String newline = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
				(trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
				getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)) + newline +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)) + newline +
				getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)) + newline +
				getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item first, so the saved state no longer records a fetch, then
	 * posts to the main thread: the progress dialog is removed, the stream fields filled and the
	 * info dialog opened with its scroll reset.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackMetadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(SHOW_TRACK_INFO_DIALOG);
					fillStreamTrackInfo(item, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG);
					// onError sets lastBad7Html to this URI just before the call, so a
					// failed fetch is logged as "Invalid 7.html".
					if (isNewTrackInfo(item.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
	/**
	 * For the info dialog, each section (artist, album, year, stream, description) shows its
	 * heading, separator line and text only when its value is non-empty and hides all three
	 * otherwise; a missing title shows track_has_no_title. For the progress dialog, preparing it
	 * starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
		case TRACKINFO_DIALOG:
			if (showingTrackInfo) {
    	        if (trackInfoView != null) {
		            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		            if (titleView != null) {
    		            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    	                titleView.setText(trackInfoTitle);
    		            } else {
	    	                titleView.setText(getString(R.string.track_has_no_title));
    		            }
		            }
    	        	View headingView = trackInfoView.findViewById(R.id.artist_heading);
        	    	View spanningLineView = trackInfoView.findViewById(R.id.artist_line);
    	        	TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.VISIBLE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.VISIBLE);
	        	    	}
        	    		if (textView != null) {
        		            textView.setText(trackInfoArtist);
    	        	        textView.setVisibility(View.VISIBLE);
        	    		}
    	            } else {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.GONE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.GONE);
	        	    	}
        	    		if (textView != null) {
        	    	        textView.setVisibility(View.GONE);
        	    		}
    	            }
        	    	
    	        	headingView = trackInfoView.findViewById(R.id.album_heading);
        	    	spanningLineView = trackInfoView.findViewById(R.id.album_line);
    	        	textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.VISIBLE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.VISIBLE);
	        	    	}
        	    		if (textView != null) {
        		            textView.setText(trackInfoAlbum);
    	        	        textView.setVisibility(View.VISIBLE);
        	    		}
    	            } else {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.GONE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.GONE);
	        	    	}
        	    		if (textView != null) {
        	    	        textView.setVisibility(View.GONE);
        	    		}
    	            }
        	    	
    	        	headingView = trackInfoView.findViewById(R.id.year_heading);
        	    	spanningLineView = trackInfoView.findViewById(R.id.year_line);
    	        	textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.VISIBLE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.VISIBLE);
	        	    	}
        	    		if (textView != null) {
        		            textView.setText(trackInfoYear);
    	        	        textView.setVisibility(View.VISIBLE);
        	    		}
    	            } else {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.GONE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.GONE);
	        	    	}
        	    		if (textView != null) {
        	    	        textView.setVisibility(View.GONE);
        	    		}
    	            }
        	    	
    	        	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        	    	spanningLineView = trackInfoView.findViewById(R.id.shoutcast_line);
    	        	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.VISIBLE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.VISIBLE);
	        	    	}
        	    		if (textView != null) {
        		            textView.setText(trackInfoShoutcast);
    	        	        textView.setVisibility(View.VISIBLE);
        	    		}
    	            } else {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.GONE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.GONE);
	        	    	}
        	    		if (textView != null) {
        	    	        textView.setVisibility(View.GONE);
        	    		}
    	            }
        	    	
    	        	headingView = trackInfoView.findViewById(R.id.description_heading);
        	    	spanningLineView = trackInfoView.findViewById(R.id.description_line);
    	        	textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.VISIBLE);
        	        	}
    	    	    	if (spanningLineView != null) {
    	    	    	    spanningLineView.setVisibility(View.VISIBLE);
    	    	    	}
        	    		if (textView != null) {
            		        textView.setText(trackInfoDescription);
        	    	        textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out
                                // and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
        	    		}
    	            } else {
        	        	if (headingView != null) {
	        	            headingView.setVisibility(View.GONE);
        	        	}
	        	    	if (spanningLineView != null) {
	        	    	    spanningLineView.setVisibility(View.GONE);
	        	    	}
        	    		if (textView != null) {
        	    	        textView.setVisibility(View.GONE);
        	    		}
    	            }
        	    }
			}
			break;
		// Live streams fetch stream metadata unless this URL failed before, in which case the
		// empty fallback shows at once. Other tracks read tags from a bundled asset under the
		// playlist folder or from the remote URL. Without a pending item the progress dialog is
		// removed and an error toast shown.
		case SHOW_TRACK_INFO_DIALOG:
	        if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
				if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.url)) {
                    	this.pendingTrackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {

							@Override
                            public final void onTrackInfoLoaded(TrackMetadata2 trackMetadata) {
                                showTrackInfo(item, trackMetadata);
                            }

							@Override
							public final void onError(String url, int code) {
                            	// Recording the failed URL before showTrackInfo makes its
                            	// analytics event report the fetch as invalid and stops later
                            	// fetches for this URL.
                            	lastBad7Html = item.url;
                            	showTrackInfo(item, TrackMetadata2.empty());
							}
                        };
                        
                        RemoteTrackInfoTask2 infoTask = new RemoteTrackInfoTask2(callback);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[] {item.url});
                    } else {
	                	showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
					this.pendingTrackInfoItem = item;
                    final MetadataListener callback = new MetadataListener() {
						
                        @Override
                        public final void onMetadataLoaded(TrackMetadata trackMetadata) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(SHOW_TRACK_INFO_DIALOG);

                            // Metadata without any tag shows the same fallback as no metadata.
                            if (trackMetadata != null && trackMetadata.hasTags()) {
	                            trackInfoAlbum = trackMetadata.album; 
	                            trackInfoArtist = trackMetadata.artist;
	                            trackInfoTitle = trackMetadata.title;
	                            trackInfoYear = trackMetadata.year; 
                            } else {
				                trackInfoTitle = item.title;
				                trackInfoArtist = ""; 
				                trackInfoAlbum = ""; 
				                trackInfoYear = ""; 
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description; 
    			            trackInfoScrollY = 0; 
    			            showingTrackInfo = true;
                            
                            showDialog(TRACKINFO_DIALOG);
                        }
                    };
                    
                    if (item.isAsset()) {
        		        AssetInfoTask infoTask = new AssetInfoTask(callback);
			            this.trackInfoTask = infoTask;
        		        try {
        		        	String path = item.url;
	                        String localFolder = playlist != null ? playlist.folder : null;
	                        if (localFolder != null && !"".equals(localFolder)) {
	                            path = localFolder + "/" + path;
	                        }
	
        		        	// openFd throws IOException when the asset cannot be opened as a file
        		        	// descriptor, and the catch then delivers null metadata so the title
        		        	// fallback still shows.
        		        	infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
        		        } catch (IOException e) {
        		            e.printStackTrace();
        					this.trackInfoTask = null;
        			        this.pendingTrackInfoItem = null;
        			        if (handler != null) {
        			            // Posted so the callback, which removes and shows dialogs, runs
        			            // after onPrepareDialog has returned.
        			            handler.post(new Runnable() {	
        			                @Override
									public void run() {
        						        callback.onMetadataLoaded(null);
        			                }
        			            });
        			        }
        		        }
                    } else {
        		        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
			            this.trackInfoTask = infoTask;
        	            infoTask.execute(new String[] {item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {    
    		      		@Override
						public void run() {
    		      			removeDialog(SHOW_TRACK_INFO_DIALOG);
	   					    Toast.makeText(Audio180420.this,
			        		        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
	}
	
    /**
     * Cancels any running metadata fetch, forgets the pending item and drops the service
     * reference.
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

	/**
	 * The info dialog inflates a new content view into trackInfoView, and both its OK button and
	 * cancel clear showingTrackInfo so a recreated activity does not reopen it. Cancelling the
	 * progress dialog cancels the running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
        case TRACKINFO_DIALOG:
	        LayoutInflater inflater = LayoutInflater.from(this);
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        
	        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
	    	.setCancelable(true)
	    	.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
	    	
			dialog =
	        	builder
                .create();
			
			break;
	    case SHOW_TRACK_INFO_DIALOG:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
		        	    trackInfoTask.cancel(true); 
				    	trackInfoTask = null;
				    	pendingTrackInfoItem = null;
				        removeDialog(SHOW_TRACK_INFO_DIALOG);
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
     * True only for a non-empty URI whose cache path exists as a file while the cache service is
     * bound.
     */
    private static boolean isCachedOnDisk(final Audio180420 activity, final String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }
	
    
    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        /**
         * Mirrors service broadcasts onto the controls, but only while the service plays this
         * playlist; broadcasts about another list are ignored. State changes adjust title,
         * buttons, time text and blinker and then redraw the list; position updates move the seek
         * bar; now-playing text updates the title; errors show their message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
	            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
	    	        String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
	    	        intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
	    	        // valueOf throws IllegalArgumentException for an unknown name and
	    	        // NullPointerException when the state extra is missing.
	    	        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
	    	        switch (playbackState) {
	    	        case Preparing:
	    	            if (audioService != null) {
	    		            setTrackTitle(audioService.getNowPlayingText());
	    	            }
	    	            updatePlayPauseButtons(true);
	    	            
	    	            if (blinker != null && currentTimeView != null) {
	    		            blinker.stop();
	    	            	currentTimeView.setVisibility(View.VISIBLE);
	    	            }
	    	            if (seekBar != null) {
	    			        seekBar.setProgress(0);
	    	            }
	    		        setCurrentTimeText("0:00");
	    		        break;
	    	        case Playing:
	    		        updatePlaybackUi();
	    		        
	    		        updatePlayPauseButtons(true);
	    		        
	    		        if (blinker != null && currentTimeView != null) {
	    		            blinker.stop();
	    	            	currentTimeView.setVisibility(View.VISIBLE);
	    	            }
	    		        break;
	    	        case Paused:
	    	            updatePlayPauseButtons(false);
	    	            if (blinker != null) {
	    	                blinker.start();
	    	            }
	    	            break;
	    		    case Stopped:
	    	            if (seekBar == null) {
	        	            seekBar = (SeekBar) findViewById(R.id.seekbar);
	    	            }
	    	            
	        		    if (seekBar != null) {
	    	                seekBar.setProgress(0);
	        		    }
	                    setCurrentTimeText("0:00");
	 	    	        
	                    updatePlayPauseButtons(false);
	     		        if (blinker != null && currentTimeView != null) {
	    			        blinker.stop();
	            			currentTimeView.setVisibility(View.VISIBLE);
	            		}
	             		
	                    // On stop a real title is blanked, while the no_track placeholder stays.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
	                if (seekBar != null) {
	                    int currentTime = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(currentTime);
		    	        setCurrentTimeText(TimeFormatter.format(currentTime));
	                }
	            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
	                // Empty text becomes no_track; while the service is stopped, a real title
	                // already showing is replaced by an empty one instead of the new text.
	                if (nowPlayingText == null || nowPlayingText.length() == 0) {
		                nowPlayingText = getString(R.string.no_track);
	                } else if (audioService != null) {
	                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
		                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                    	nowPlayingText = "";
			                }
	                    }
	                }
                    setTrackTitle(nowPlayingText);
	            } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
	                String trackTitle = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
	                if (trackTitle != null) {
		                setTrackTitle(trackTitle);
	                }
	            }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };
 

    // Playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        /**
         * Takes the playlist the manager loaded or expanded. playlistMatches is computed against
         * the old playlist before the field is replaced, so a service holding no list or the same
         * list is given the new object; the stored repeat and shuffle modes override the ones in
         * the loaded list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	boolean playlistMatches = false;
    	    	if (audioService != null) {
    	    		if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
		    			playlistMatches = true;
    	    		}
    			}
            	
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist current = Audio180420_PlaylistManager.getCurrentPlaylist();
            	if (current != null) {
            		playlist = current;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
                	syncPlaylist(playlist);
            		
					refreshList();
					
			        updateShuffleIndicator(getShuffleMode());
    			    updateRepeatIndicator(getRepeatMode());
			
            		// The adopted list is handed straight back to the manager to be saved with the
            		// modes just applied.
            		savePlaylist();
    		    
					if (playlistMatches) {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 0;
					}
					
					updatePlaybackUi();
					// A paused service restarts the blinking that onStop had stopped.
					if (audioService != null && isPlayingThisPlaylist()) {
        		        if (audioService.getState() == AudioService.PlaybackState.Paused) {
        		            if (blinker != null) {
        		                blinker.start();
        		            }
        		        }
					}
            	}
            	
            } else if ("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No usable saved list, so the tracks are expanded from the resource arrays
            	// instead.
            	expandPlaylist();
    	        
            } else if ("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean playlistMatches = false;
    	    	if (audioService != null) {
    	    		if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
		    			playlistMatches = true;
    	    		}
    			}
            	
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist current = Audio180420_PlaylistManager.getCurrentPlaylist();
            	if (current != null) {
            		playlist = current;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
		           	syncPlaylist(playlist);
            		
					refreshList();
					
			        updateShuffleIndicator(getShuffleMode());
    			    updateRepeatIndicator(getRepeatMode());
    		        
					if (playlistMatches) {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 0;
					}
            	}
            			
            	// The spinner stops even when the manager had no playlist to hand over.
            	stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    	    	
            } else if ("com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.ERROR".equals(action)) {
    	        String extra = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
    	        if (extra != null) {
		    		// valueOf throws IllegalArgumentException for an unknown status name; only
		    		// ERROR_EXPANDING changes anything here.
		    		PlaylistStatus status = PlaylistStatus.valueOf(extra);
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
    };
    
}
