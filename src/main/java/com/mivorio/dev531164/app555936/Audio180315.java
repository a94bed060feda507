/*
 * Displays one fixed playlist of audio tracks as rows and drives playback through a bound
 * AudioService, with a second bound AudioCacheService that keeps per-track download and play
 * status. The playlist is built in place from resource arrays, or requested from
 * Audio180315_PlaylistManager through LOAD, EXPAND and SAVE intents, and the result comes back as
 * broadcasts to PlaylistManagerReceiver. Buttons and row menus send startService intents to the
 * services using action strings read from AudioService, and state comes back as broadcasts that
 * AudioServiceReceiver turns into seek bar, time, title and play/pause updates. onStart binds both
 * services and registers the three receivers; onStop saves, unbinds and unregisters them, so these
 * two methods must stay paired. Shuffle and repeat modes live in one shared-preferences file and
 * are re-read on each use, so the preferences, not the playlist objects, decide which mode is
 * active.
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

public class Audio180315 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: 2 is the
     * filled-in track info dialog and 3 is the indeterminate progress dialog that stays up while
     * metadata is fetched.
     */
    private static final int AMIDS_DIALOG_TRACK_INFO = 2;
    private static final int AMIDS_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for ActivityCompat.requestPermissions, also kept in pendingPermissionCode
     * across the write-settings screen; requestRingtonePermission and onRequestPermissionsResult
     * map 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdHelper themeHelper = new MivorioActivity.AdHelper();

    // Track Info dialog fields
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the view, onCreate restores it with a default of 0, onPrepareDialog reapplies it, and each
     * fresh load of track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Row texts for the track info dialog. onPrepareDialog hides a whole row (heading, divider
     * line and text) when its value is null or empty, except the title, which falls back to a "no
     * title" string; all six travel through the saved-instance bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null means the progress dialog is in play; it is
     * saved under "GettingTrackInfo" so onCreate can tell that a fetch was cut short, and it is
     * cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, whichever of the three task types it is; the progress dialog's
     * cancel listener and onDestroy cancel it with interruption and drop the reference.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose remote info request failed. isNewBadHtml compares against
     * it so the same stream is not queried again, and it survives rotation under the
     * "LastBad7Html" key; volatile so a write on one thread is seen on another.
     */
    volatile String lastBadHtml;

    // The playlist and its state
    private Playlist playlist;

    // UI widgets and data
    private int displayRotation = -1;
    /**
     * Progress is the playback position and max is the service's duration for the current track.
     * The field is nulled in onStop and re-found in updateSeekState, so code that runs while
     * stopped sees null and skips updating the bar.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText, setTotalTimeText and setTrackTitle. trackTitleView
     * is also nulled in onStop and playTrack, which makes updateSeekState read the now-playing
     * text from the service again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * At most one of these is visible: updatePlayPauseButtons shows pause only while the service
     * is playing this playlist, and play in every other case.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Row list; setupTrackList sets its adapter only once and afterwards swaps the playlist inside
     * the adapter, so every later adapter cast assumes a PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toolbar data
    private int controlsBackgroundColor;

    // Menu and action bar settings
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu then shows the spinner. It is saved in the bundle so a refresh that is
     * running survives rotation.
     */
    private boolean progressStartPending;
    /**
     * The menu's refresh item, kept so showRefreshSpinner can swap in a progress view; null until
     * the menu is built, or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the track arrays describe a playlist that the manager must expand. It decides
     * between load and in-place build in onCreate, whether onStop saves the playlist file, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or track list setup starts track 0 and clears the
     * flag.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    // Misc
    private String statusText;
    /**
     * Passed to StationNameResolver.resolve to build the fallback share text when no track label
     * is available.
     */
    int shareTextIndex = -1;
    /**
     * Remember which sound type and which row a permission flow is for while the user is away in a
     * dialog or the system settings screen; -1 means no flow is pending, and every path out of the
     * flow resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    // Services
    private AudioService audioService;
    /**
     * Set when the cache service connects and nulled in onStop; several row actions fall back to a
     * startService intent when it is null.
     */
    private AudioCacheService cacheService;

    // Tracking for pending operations
    private CacheListener pendingCacheTask;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reconciliation task started on every cache service connection and cancelled in onStop, so it
     * does not outlive the binding it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * serviceBinding stops onStart and playTrack from issuing a second bindService while one is
     * still in flight; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    // Stream type
    private PlayerType streamType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Palette values
    private int normalColor = 0xDFFFFFFF;
    /**
     * Colors for the music controls, recomputed by applyThemeColor. Plain controls use
     * normalColor; the shuffle and repeat indicators use normalColor when their mode is on and
     * activeColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;

    // Flags for context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Gate the row context menu entries. onCreateItemContextMenu decides what is offered and
     * onContextItemSelected checks the same flag again before acting; ringtone also needs
     * telephony.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is forced into the action bar with its icon; when false the share
     * item is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    // Track info status
    boolean showingTrackInfo;

    // Used to blink the current time while a track is paused
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, which for an activity is the
     * main thread; task callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * On connection takes the service from the binder, syncs the seek bar and blink state, then
     * reconciles playlists: a nonempty service playlist that isSamePlaylist as ours replaces our
     * object so both share position and progress, an empty or missing one receives ours, and a
     * different nonempty one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; any
            // other binder type throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekState();
            // A connection made while the service is paused restarts the blinking current time,
            // because onStop stopped the timer.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciliation needs both our playlist and the service; when the playlist is still
            // loading, PlaylistManagerReceiver does the handoff through updateServicePlaylist
            // instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Continue with the service's copy of this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Our field, the service and the adapter now hold one object, so index
                        // changes made by the service show up in the rows.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes our playlist; each handoff also
                    // sets playerType to 0 and turns off resume.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                // A refresh that was waiting for the service starts the first track now that a
                // service exists.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the stored preferences once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so checks on that
            // field alone still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: on connect it stores the service, queues a save under
     * "Audio180315_cache.dat" and starts a new CacheSyncTask; on disconnect it clears the bound
     * flag and pendingCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection: the service is read from the
            // ServiceBinder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueSave("Audio180315_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio180315.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips the current time between invisible and visible; blinkVisible starts false,
     * so the first tick hides the text, the second shows it, and so on. Callers that stop the
     * timer set the view visible again, since it may have stopped while hidden.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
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
     * Polls the service once a second while it plays: each run copies the position into the bar
     * and time text and posts itself again only if isPlaying is still true, so the loop ends on
     * pause or stop and updateSeekState restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar still receives -1, which
                    // SeekBar clamps to 0, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost is tied to the bar, so with the bar nulled in onStop the next run
                    // skips both the update and the repost.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#setContentLayout()
     */
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#getActivityType()
     */
    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#getActivityTitle()
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio180315_activity_title);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#applyThemeColors(int, int)
     */
    @Override
    protected void applyThemeColors(int controlsBgColor, int themeColor) {
        // -1 means keep the current controls background; the theme color is always applied, and -1
        // there makes applyThemeColor take the toolbar theme's text color.
        if (controlsBgColor != -1) {
            controlsBackgroundColor = controlsBgColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#shouldShowAds()
     */
    @Override
    protected boolean shouldShowAds() {
        // Ads follow whatever the shared helper reports for this activity under "none".
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored, so a click on a row
        // that is being removed starts nothing.
        if (position >= 0) {
            playTrack(position);
            // Log analytics event
            buildEventName();
            getString(R.string.Audio180315_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180315");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows that no longer map to a playlist entry get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem selectedTrack = playlist.getItem(position);
        if (selectedTrack != null) {
            menu.setHeaderTitle(selectedTrack.title);
            // Every entry carries the row position as its item id and the action as its group id
            // (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected
            // decodes both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone radio; setRingtone checks again and
        // shows a toast otherwise.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#getActivityClasses()
     */
    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission's startActivityForResult. The
     * result code is ignored and canWriteSettings is read again: if writing is now allowed and a
     * flow is pending, it goes on to the storage permission step, otherwise the pending flow is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Perform the operation associated with our request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play needs a bound service; without one the tap does nothing. It hands our playlist
            // to the service and starts it at our current index, or 0 when there is no playlist.
            if ( id == R.id.play ) {
                // If there's a service, play the current item
                if (audioService != null) {
                    // Handing the playlist over first makes the service play this list even if it
                    // last played another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Start the player service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log analytics event
                    buildEventName();
                    getString(R.string.Audio180315_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180315");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the step goes to the service; otherwise
                // only our playlist's cursor moves and the rows are redrawn, and nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }  else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, using the stored preference to decide which mode
                // is current.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Decodes the entries added in onCreateItemContextMenu and the row menus: the item id is the
     * row position and the group id selects the action. Each known group returns true even when
     * its flag or a null check stops the action, so the menu is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // An id of -1 does not come from a row, so it goes to the superclass.
        int position = item.getItemId();

        if (position == -1) { return super.onContextItemSelected(item); }

        switch (item.getGroupId()) {
            // Sound entries need two permissions in turn: write settings first, through the system
            // settings screen, then storage through requestRingtonePermission. The row position is
            // kept in pendingPermissionTrack for the steps that finish later.
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    // Write settings permission is needed to set ringtones and notification sounds
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                result = true;
                break;
            case 2:
                // Set notification sound
                if (notificationSoundEnabled) {
                    // Write settings permission is needed to set ringtones and notification sounds
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                result = true;
                break;
            case 3:
                // Set alarm sound
                if (alarmSoundEnabled) {
                    // Write settings permission is needed to set alarm sounds
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                result = true;
                break;
            // Share sends a plain-text SEND intent with the row's label. A null playlist or item
            // produces a toast and no intent.
            case 4:
                // Share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            // An empty label falls back to "listening to" plus the resolved
                            // station name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNameResolver.resolve(this, shareTextIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                result = true;
                break;
            // The item is parked in pendingTrack and only the progress dialog is shown here;
            // onPrepareDialog for that dialog starts the actual fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(AMIDS_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                result = true;
                break;
            // Play cached file: downloads the item with autoplay. The third argument of download
            // matches the AUTOPLAY extra that the fallback intent sends when the cache service is
            // not bound.
            case 11: // Play cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams can be stored for
                        // offline use; anything else is ignored without a message.
                        boolean offlineAvailable = audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream();
                        if (offlineAvailable) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // Without a bound cache service the request goes out as a DOWNLOAD
                                // intent to AudioCacheService with the item URL.
                                Intent serviceIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            // Log analytics event
                            buildEventName();
                            getString(R.string.Audio180315_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180315");
                        }
                    }
                }
                result = true;
                break;
            // Download only: same as the cached-play group but with autoplay off in both paths.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean offlineAvailable = audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream();
                        if (offlineAvailable) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                result = true;
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback, so
            // the tap does nothing while the cache service is unbound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                result = true;
                break;
            // Groups 14 and 15 both start streaming the row through playTrack.
            case 14: // Play (streaming)
                playTrack(position);
                // Log analytics event
                buildEventName();
                getString(R.string.Audio180315_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180315");
                result = true;
                break;
            case 15: // Play (streaming)
                playTrack(position);
                // Log analytics event
                buildEventName();
                getString(R.string.Audio180315_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180315");
                result = true;
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; on any other row the entry does nothing.
            case 16: // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;
            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;
            // Restart: if the row is the track the service is on, playback seeks to 0; in every
            // case the cache's saved progress for the row is reset when the cache service is
            // bound. Rows are redrawn only if something was reset.
            case 18: // Restart
                if (audioService != null && playlist != null) {
                    boolean update;
                    // If the selected track is the service's track, seek back to the start
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Resume is turned off before seeking, like every other direct command to
                        // the service.
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        update = true;
                    } else if (cacheService != null) {
                        // Not the playing track: only the stored progress goes back to 0, so the
                        // next play of that row starts at the beginning.
                        cacheService.setProgress(playlist.getUri(position), 0);
                        update = true;
                    } else {
                        update = false;
                    }

                    // If the item was updated, refresh the list
                    if (update) {
                        // notifyDataSetChanged redraws every row because the progress shown on a
                        // row comes from the cache.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                result = true;
                break;
            // Delete the cached copy, directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                result = true;
                break;
            // Unknown groups go to the superclass, which decides the return value.
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores dialog and menu state from the bundle, then obtains the
        // playlist: built in place from the resource arrays when the list is not expandable,
        // loaded by the manager when it is, or left to the manager's broadcast when a load is
        // already running.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180315_activity_title);

        // Hook up the ViewStub for the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced by the music controls layout; a failed inflate hides the stub
            // so no empty placeholder remains.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                // Something has gone wrong inflating, so hide the ViewStub
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up the play button
        if (playButton == null) {
            // Buttons are looked up only when still null; updatePlayPauseButtons uses the same
            // lazy pattern.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the prev button
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        // Set up the next button
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Set up the shuffle button
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        // Set up the repeat button
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the list, so the RecyclerView can skip measuring itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine whether a track info dialog is still showing or pending
        boolean trackInfoPending;
        // Restores the track info dialog state, the last bad stream, the title and the
        // refresh-menu flags saved by onSaveInstanceState; the key names must match those written
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running or a dialog that was showing both count as pending info,
            // which changes the playlist max age below.
            trackInfoPending = pendingTrack != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once so the controls are not blank until the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            // On a fresh start nothing about track info can be pending.
            trackInfoPending = false;
        }

        // Start loading the playlist file
        pendingRefresh = false;
        // When Audio180315_PlaylistManager.isLoading reports false, the list is either loaded from
        // its saved file or built from the resource arrays. Otherwise the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio180315_PlaylistManager.isLoading(this)) {
            // Asks Playlist whether the type and file arrays need expansion; the answer also
            // decides whether the refresh action stays in the menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180315_track_types,
                    R.array.Audio180315_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally, and 0 when a track
                // info dialog is showing or pending, passed to the manager along with the file
                // name.
                long maxAgeMillisecs = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist, so both paths describe the same
                // playlist.
                expander.key = "Audio180315/playlist_555936_531164_180315";
                Playlist.PlaylistExpander tracks = expander.withTracks(this,
                        R.array.Audio180315_track_files,
                        R.array.Audio180315_track_titles,
                        R.array.Audio180315_track_descriptions,
                        R.array.Audio180315_track_types);
                // Modes come from preferences, not from the arrays, so the built list starts in
                // the user's last shuffle and repeat setting.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                // A list built here never goes through the manager, so onStop does not save it,
                // since playlistExpandable is false.
                playlist = tracks.build();

                // Update the track list
                setupTrackList();
            }
        } else {
            // The manager is busy: on a fresh start the expandability flags are computed here,
            // after a rotation the restored values stay, and the playlist itself arrives later by
            // broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180315_track_types, R.array.Audio180315_track_files);
            }
            // An expansion already running shows the spinner now, or once the menu exists through
            // progressStartPending.
            if (Audio180315_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Make sure that the phone's music volume buttons work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout once the view tree exists.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Capture the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is read once at creation; a null display leaves it at -1.
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case AMIDS_DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog owns the view.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo so a later rotation does not bring the
                // dialog back.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            } break;

            case AMIDS_DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog for the metadata fetch; the fetch itself starts in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and forgets the item; removeDialog throws the
                        // dialog away so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(AMIDS_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

            } break;

            default:
                // Any other id is left to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu and adjusts it to the flags: share is pinned or removed, and the
     * refresh item is kept, with any spinner that was waiting, or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The null check is repeated inside, so a null item is skipped and a present one is pinned
        // with the share icon.
        if (shareMenuEnabled) {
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
        // refreshMenuItem is the only handle showRefreshSpinner and hideRefreshSpinner use;
        // clearing it when refresh is removed makes both treat the spinner as absent.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and menu go to the superclass's createOptionsMenu, whose value is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev531164.app555936.MivorioActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so it cannot post into a destroyed activity, and
        // the item and service references are dropped.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles the action bar items. The shuffle entries leave handled false, so the superclass
     * also receives them; the repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the track the service is on, passing whether that track
                // belongs to this playlist.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            // Repeat entries from the menu pass no text, so no toast is shown, unlike the repeat
            // button.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shuffle entries change the mode without a toast and are still handed on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // If there's a service, stop any streaming audio being played
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Refresh saves the scroll position and playback state first, then asks the manager to
            // expand the list again; the spinner runs until the manager reports.
            case R.id.refresh:
                handled = true;
                savePlaybackState();

                // Refresh
                expandPlaylist();

                // Log analytics event
                buildEventName();
                getString(R.string.Audio180315_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180315");

                // Send a Google Analytics event
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);

                break;
        // Share text prefers the service: if it is prepared, "listening to" plus its now-playing
        // text unless that text is empty or the "no track" string, with the item URL added when
        // the item allows it. Otherwise the current row's label is used, and last the station
        // name.
        case R.id.share:
                handled = true;
                String shareText = "";

                // A prepared service is used even when it plays another playlist, so the shared
                // text always names what is heard.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    // Get the now playing text
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    // If the audio item that's playing is a web file, append
                    // the track URI.
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: text "Listening to X" and a shareable URL gives "Listening to X"
                    // followed by a space and the URL; with no text, only the URL.
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.url;
                    }
                } else if (playlist != null) {
                    // -1 means no row is current, so the station-name fallback is used.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildTrackLabel(audioItem);
                    }
                }
                // Still empty here means neither source gave text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, shareTextIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);

                break;
            default:
                break;
        }

        // An unhandled item, or one left unhandled on purpose, goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the scroll position, player state and current index, so a later start
     * resumes the list where it was.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the dialog each time it is shown. The info dialog is filled from the trackInfo fields
     * only while showingTrackInfo is true; the progress dialog starts the metadata fetch for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Both cases use the same id constants that onCreateDialog built the dialogs with.
        switch (id) {
            case AMIDS_DIALOG_TRACK_INFO: {
                // A dialog restored by the system after rotation while the flag is false is left
                // unfilled.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTextView;

                        // Display the name in the title
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoTextView != null) {
                            // The title row is never hidden; a missing title shows the "no title"
                            // string instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                trackInfoTextView.setText(trackInfoTitle);
                            } else {
                                // No metadata
                                trackInfoTextView.setText(
                                        getString(R.string.track_has_no_title));
                            }
                        }

                        // Display the artist in the artist line
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // The artist, album, year, Shoutcast and description rows follow one
                        // pattern: heading, divider line and text are hidden together when the
                        // value is null or empty, and shown with the text otherwise.
                        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                            if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoArtist);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Display the album in the album line
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                            if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                            if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                            if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoAlbum);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Display the year in the year line
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() == 0) {
                            if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                            if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                            if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoYear);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Display the Shoutcast information line
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        } else {
                           if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoShoutcast);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Display the description in the description line
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // The description row also restores the saved scroll, so the scroll offset
                        // is reapplied only when a description is shown.
                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                            if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                            if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoDescription);
                                trackInfoTextView.setVisibility(View.VISIBLE);

                                // Restore saved scroll position after the view is ready
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the ScrollView has been laid
                                    // out; scrolling before layout has no content height to move
                                    // into.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } break;

            // Starts the fetch for pendingTrack. Live streams go to RemoteTrackInfoTask2 unless
            // the URL already failed once; other items read tag metadata from an asset or a remote
            // URL. Every path ends in showTrackInfo or the listener, which close the progress
            // dialog.
            case AMIDS_DIALOG_GETTING_TRACK_INFO: {
                // Copied into a final local so the callbacks keep the item even after the field is
                // cleared.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {

                    // Live streams have no file tags, so only the remote stream info can add to
                    // the name.
                    if (audioItem.type.isLiveStream()) {
                        // Only a URL that differs from lastBadHtml is queried; a repeat request
                        // for a stream that failed goes straight to the name-only display.
                        if (isNewBadHtml(audioItem.url)) {
                            pendingTrack = audioItem;

                            // On success the song title and listener figures are shown; on failure
                            // the URL is stored in lastBadHtml and the name alone is shown.
                            RemoteTrackInfoTask2 remoteTask = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.DownloadListener2() {
                                @Override
                                public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // This stream is not asked again; only the name shows.
                                    lastBadHtml = url;
                                    // The empty metadata makes showTrackInfo show the item title
                                    // with no Shoutcast row.
                                    showTrackInfo(audioItem, TrackMetadata2.empty());
                                }
                            });
                            // Stored so the progress dialog's cancel and onDestroy can stop it.
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        } else {
                            // We already know that this one is bad, so just do a simple display
                            // of the name
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {

                        // Tag-based path for stored files: the same listener serves both the asset
                        // and the remote task.
                        pendingTrack = audioItem;
                        // Runs when tags are read: closes the progress dialog, fills the fields
                        // and shows the info dialog.
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // The task and item are cleared before the dialog is removed, so a
                                // cancel arriving now finds nothing to cancel.
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(AMIDS_DIALOG_GETTING_TRACK_INFO);
                                // Without tags the artist, album and year are blanked, so an
                                // earlier track's details never show.
                                trackInfoTitle = audioItem.title;
                                // A null metadata object blanks artist, album and year, so values
                                // from an earlier track cannot show through.
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                // Stored files never have a Shoutcast row.
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                // showingTrackInfo is set first so onPrepareDialog fills the view.
                                showDialog(AMIDS_DIALOG_TRACK_INFO);
                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Assets are opened through the AssetManager; anything else is fetched by
                        // URL.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = audioItem.url;
                                // The asset path is the playlist folder plus the item URL.
                                // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + assetName : assetName;
                                // openFd throws IOException for a missing asset, and also for an
                                // asset stored compressed.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the state is cleared at once, and the dialog change
                                // is posted so it runs after this onPrepareDialog call returns.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // The fallback shows the name-only info dialog instead of
                                    // leaving the progress dialog up.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(AMIDS_DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, TrackMetadata2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items read their tags from the URL in the background.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // No item to fetch, for example after the progress dialog is restored without
                    // one: the dialog is removed on the next pass and the miss is logged to
                    // analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(AMIDS_DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            } break;

            default:
                break;
        }
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens; an unknown repeat mode marks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "shuffle off" and every other mode checks "shuffle on".
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step. A grant for one of the three codes sets the sound for
     * pendingPermissionTrack; an empty result array counts as denied. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                // The position comes from the pending field because the callback carries no row.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending flow ends here whatever the answer, including codes that are not ours.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed on return; the manager's stored status chooses the
     * action.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // See if we need to load or expand the playlist
            PlaylistStatus playlistStatus = Audio180315_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion; SAVED reloads the saved file if it is younger than
            // a day; any other status does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The reload uses the same one-day limit as onCreate when no dialog is involved.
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

    /**
     * The flag marks that a configuration change is in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the fetch in progress, the last failed stream, the dialog
     * texts and scroll, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Set everything up for the pending operations
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Written even when null; onCreate then gets null back and every URL counts as new.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read from the view only while the dialog is showing; otherwise no offset is
        // stored and onCreate gets 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Dialog texts are saved even when the dialog is closed; onPrepareDialog only uses them
        // while showingTrackInfo is true.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether or not we need to enable the progress bar in the action bar
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds both services, registers the three receivers and
     * syncs the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get and save the stream type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so a second onStart or playTrack does not issue another bind
            // while this one is pending.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, which the service sees
            // when it binds.
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create a receiver to receive status updates
        if (serviceReceiver == null) {
            IntentFilter i;
            // Service broadcasts for state, now-playing text, position, track and errors;
            // AudioServiceReceiver ignores them unless the service plays this playlist.
            i = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The null check after new always passes; registration happens together with creation.
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, i);
            }
        }

        // Create a receiver to receive setRingtone responses
        if (ringtoneReceiver == null) {
            IntentFilter i;
            i = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, i);
            }
        }

        // Create a receiver to receive playlist manager events
        if (playlistReceiver == null) {
            IntentFilter i;
            // Manager results for load, not-loaded, save, expand and error reach
            // PlaylistManagerReceiver.
            i = new IntentFilter("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, i);
            }
        }

        // Adjust the state of widgets to match the state of the service
        updateSeekState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers, and resets views and timers so nothing
     * touches the hidden UI.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio180315_PlaylistManager.isSaving(this)) {
            // Saved only for expandable playlists, and skipped while isSaving reports the manager
            // busy.
            saveToPlaylistFile();
        }

        // Cancel any pending cache check
        if (cacheTask != null) {
            // Cancelled before unbinding so the task stops reading the cache service.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceBound) {
            // Unbinds only after a completed connection; a bind still in flight is not unbound
            // here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Always unbinds the cache connection because onStart always binds it.
        unbindService(cacheConnection);
        cacheService = null;

        // Unregister the receivers
        if (serviceReceiver != null) {
            // Each receiver is nulled after unregistering so onStart registers a fresh one.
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

        // Views are nulled so later updates re-find them or skip, and updateSeekState reloads the
        // title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        // The timer stops and the time is made visible, since the blink may have stopped while
        // hidden.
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
     * Shows live stream info. The task and pending item are cleared at once; the dialog work is
     * posted to the main thread, where the progress dialog is removed, the fields are filled from
     * the item and metadata, and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Cleared before posting so a cancel from the progress dialog finds no task.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Posted because the remote task callbacks and the asset failure path can run while
            // onPrepareDialog is still active.
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is discarded, so the next request builds it again.
                    removeDialog(AMIDS_DIALOG_GETTING_TRACK_INFO);

                    // Update variables holding the track information
                    final String line = System.getProperty("line.separator");
                    // Metadata is compared by reference against TrackMetadata2.empty(); the empty
                    // case shows the item title with no Shoutcast row.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A known song title is added below the station name. Example: station
                        // "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status row lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line. Any nonzero online value counts
                        // as online.
                        trackInfoShoutcast =
                                ((metadata.online != 0) ? getString(
                                        R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        line +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        line +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        line +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        line +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Live streams have no artist, album or year, so these rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Display the dialog
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(AMIDS_DIALOG_TRACK_INFO);

                    // Send an event to analytics tracking
                    if (isNewBadHtml(item.url)) {
                        // At this point a stream that just failed has its URL in lastBadHtml, so
                        // isNewBadHtml is false and it logs as "Invalid 7.html".
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to our playlist and the service's, redraws the icon, stores the mode
     * under "PLAYLIST_MODE" and shows the text as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String infoText) {
        if (playlist != null) {
            // Switching to SHUFFLE reorders our list at once; switching back only changes the mode
            // field.
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                // Randomize the list
                playlist.shuffle();
            }
        }
        // The service's list gets the same mode and is shuffled only if hasSameOrder reports an
        // order different from ours, or if we have no playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(value);
        // Stored so getShuffleMode, which reads preferences first, returns the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                // commit writes synchronously, so the next getShuffleMode read sees the value.
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the button passes a message.
        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * Shuffle on tints the current image with normalColor; shuffle off also resets the image to
     * the plain shuffle icon and tints it with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode value) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (value) {
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted normalColor;
     * OFF and anything else show the repeat icon tinted activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode value) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (value) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    button.setColorFilter(primaryColor);
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and our playlist, redraws the icon, stores the mode
     * under "REPEAT_MODE", and shows a toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String infoText) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on the button id; back or outside
     * touch goes to the cancel listener.
     */
    private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(confirmText).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    /**
     * One Toast is kept and reused, so each new message replaces the text of the same toast; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created with empty text and filled on each call.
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
     * Shows pause and hides play only when the caller says playing and the service is playing this
     * playlist; otherwise play shows. Example: the service plays another playlist, so play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Both conditions are needed, because the service may play a different playlist.
        boolean hasAudioService = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasAudioService)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasAudioService)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     *
     * @param html URL of the stream to check
     * @return Whether the URL differs from the last one whose 7.html could not be used
     */
    private boolean isNewBadHtml(String html) {
        // A null URL counts as already bad, so no request is made for it.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Whether the file cached for the given URI is still present.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String uri) {
        // False without a cache service or for a null or empty URI. The file is checked on
        // disk only when both are present.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * See if the user has granted write settings permission.
     *
     * @return Whether we have permission to set ringtones.
     */
    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings needs the user's special grant, checked with
        // Settings.System.canWrite; earlier versions are treated as always allowed.
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Reports a phone radio: a missing TelephonyManager counts as present, and PHONE_TYPE_NONE, as
     * on a device without one, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Makes sure we can set ringtones and notification sounds.  If permission has been granted,
     * it proceeds with the appropriate method, otherwise it shows a dialog asking to grant
     * permission.
     *
     * @param code Permission request code for {@link ActivityCompat#requestPermissions}
     * @param position Item position
     */
    private void requestRingtonePermission(int code, int position) {
        // Stored first so the rationale dialog and the permission callback can finish the flow for
        // the same row and type.
        pendingPermissionCode = code;
        pendingPermissionTrack = position;
        // Storage permission comes second in the flow, after write settings is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog's OK requests the permission with the stored code; Cancel
                // or back ends the flow and resets the pending fields.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        ActivityCompat.requestPermissions(Audio180315.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                    default:
                                        // Cancel falls through to the reset, like any unexpected
                                        // button id.
                                        pendingPermissionCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing by back or outside touch also ends the flow.
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Already have the required permission, so just do the thing
            switch (code) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission was already granted, so the sound is set now and the flow ends; an
            // unknown code sets nothing.
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the user to grant write settings permission and, on confirmation, opens the
     * system settings screen for it.
     *
     * @param code Permission request code for {@link ActivityCompat#requestPermissions}
     * @param position Item position
     */
    private void requestWriteSettingsPermission(int code, int position) {
        // Asks to open the system write-settings screen for this package; onActivityResult with
        // code 50 resumes the flow when the user returns.
        pendingPermissionCode = code;
        pendingPermissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev531164.app555936"));
                                // Code 50 must match the check in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                            default:
                                // Cancel ends the flow at once, so onActivityResult never sees a
                                // pending request.
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The view is found on first use and cached, and updates are skipped if it is absent.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Same lazy lookup as the total time; onStop does not null this field, so the blink timer can
     * keep using it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Applies a theme color to the music controls.
     *
     * @param themeColor The theme color to use or -1 to use the toolbar theme's color
     */
    private void applyThemeColor(int themeColor) {
        // Picks normalColor from the argument or, for -1, from the toolbar theme's text color;
        // with no toolbar theme attribute, normalColor keeps its earlier value.
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            normalColor = themeColor;
        }

        // activeColor is derived from normalColor as the theme's inactive shade, and equals
        // normalColor when no toolbar theme exists.
        activeColor = normalColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            activeColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), normalColor);
        }

        // Update music control color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, title and both times get normalColor; the shuffle and
        // repeat indicators get activeColor until their mode sets another tint.
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Sets the ringtone, notification sound or alarm sound to the specified track.
     *
     * @param position Playlist item position
     * @param type {@link RingtoneManager#TYPE_RINGTONE},
     * {@link RingtoneManager#TYPE_NOTIFICATION}, or
     * {@link RingtoneManager#TYPE_ALARM}
     */
    private void setRingtone(int position, int type) {
        // First, verify that external storage is mounted
        boolean secStorageExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Checks in order: external storage mounted, playlist present, valid row, item found, not
        // a live stream, and a phone radio for the ringtone type. Each failure shows its own
        // toast, and only a full pass sends the item, folder and type to SetRingtoneService.
        if (secStorageExists) {
            // Next, verify that we have a valid playlist reference
            if (playlist != null) {
                // Next, verify that we can retrieve the selected track
                AudioItem audioItem = null;
                // Out-of-range positions leave the item null and give the "could not get item"
                // toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound file; the toast names the sound type
                    // through getTypeLabel.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // This is all we need, so just pass the request to the service
                        Intent i = new Intent(this, SetRingtoneService.class);
                        // The folder goes with the item because the item URL alone is relative for
                        // assets.
                        i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        // The service does the work; its results come back as the two
                        // SetRingtoneService broadcasts.
                        startService(i);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also stores the text in statusText, which onSaveInstanceState keeps and the receivers
     * compare against the "no track" string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks the row current and, when the adapter has the item and the service is bound, hands our
     * playlist to the service and starts it at that row. With no service or item only the cursor
     * moves.
     */
    private void playTrack(int position) {
        // The index is set even when nothing will play, so the row still shows as current.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item is taken from the adapter, so before setupTrackList runs nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                    position);
            startService(intent);
            // The title view is nulled so updateSeekState fetches the now-playing text again.
            trackTitleView = null;
            // An unbound service is bound with the play intent so the connection callback syncs
            // the UI; a bound one is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Update the seek / play / pause state
                updateSeekState();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the toasts.
     */
    private String getTypeLabel(int type) {
        final String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws IllegalArgumentException; setRingtone only passes the
                // three known types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the service's
     * current track selected when the service plays the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service on the track it already has.
        // Both callers assign playlist = newPlaylist just before calling, so the equals test
        // below asks whether the service already holds the new object. In that case the current
        // index is left as it is.
        if (audioService != null && newPlaylist != null) {
            // With no service playlist the new one is handed over as is, with no index adjustment.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.equals(playlist)) {
                    // The service is playing a different playlist, so it is left untouched and
                    // nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is still the one being played;
                    // otherwise the playing item is looked up in the new list.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        // Find the position of the playing track in the updated playlist
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            // Looked up first by item, then by URL alone. Example: a service at
                            // index 4 whose playing item now sits at 6 in the new list gets index
                            // 6.
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            // The current track wasn't found by the object, so
                            //  try again with the URI alone
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's player state, so rows show the right play
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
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
     * Applies manager results. LOADED and EXPANDED replace our playlist with the manager's current
     * one and re-sync the service and UI; LOADED also saves it and resumes blinking; NOT_LOADED
     * starts an expansion; an ERROR status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlayingSelectedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            // A loaded list adopts the manager's playlist, keeps the stored modes, hands it to the
            // service, rebuilds rows and icons, and saves it for the next session.
            if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced. It is false when there is no service
                // or the service plays another list, and true when the service has no playlist or
                // the same one.
                wasPlayingSelectedPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // A null result leaves the current playlist and UI as they were.
                Playlist expandedPlaylist = Audio180315_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Start with a new playlist that holds the playlist progress
                    playlist = expandedPlaylist;
                    // The manager's copy may carry other modes, so the stored preference modes are
                    // put back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new object to the service while keeping its current track.
                    updateServicePlaylist(playlist);
                    setupTrackList();

                    // Now that the UI has been updated, update the shuffle and repeat indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // And save the playlist for future sessions
                    saveToPlaylistFile();

                    // If the service was on this list it gets the new object, so the service and
                    // the rows share one list.
                    if (wasPlayingSelectedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update the seek / play / pause state
                    updateSeekState();

                    // Blink the current time if the track is paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused track blinks again after the reload rebuilt the rows.
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Refresh the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as LOADED, but without saving the file and without re-syncing the
                // seek bar or blink.
                wasPlayingSelectedPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio180315_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Start with a new playlist that holds the playlist progress
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    setupTrackList();

                    // Now that the UI has been updated, update the shuffle and repeat indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingSelectedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops whether or not the manager had a playlist.
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into a PlaylistStatus; an unknown name makes valueOf
                // throw IllegalArgumentException.
                String statusText = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another list's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name; a missing extra makes valueOf throw.
                String playbackState = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Stopped: bar and time go to zero, play shows, the blink stops, and the title
                    // is cleared unless it already reads "no track".
                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused: play shows and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Playing: updateSeekState restarts the progress polling and reads the
                    // duration.
                    case Playing:
                        updateSeekState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing: the title comes from the service and pause shows at once, so a
                    // second tap on play is not offered while buffering.
                    case Preparing:
                        if (audioService != null) {
                            String displayText = audioService.getNowPlayingText();
                            setTrackTitle(displayText);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        // Do nothing
                        break;
                }
                // Rows are redrawn for every state change so the row status icons follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the bar is detached, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the now playlist title to the appropriate now playing text
                String nowPlaybackText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; real text that arrives while the service is stopped
                // clears the title, unless it already reads "no track".
                if (nowPlaybackText == null || nowPlaybackText.length() == 0) {
                    // If no text is available, show the no track text
                    nowPlaybackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while the service is stopped
                    nowPlaybackText = "";
                }
                setTrackTitle(nowPlaybackText);
            } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves it.
                String errorText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's own preferences, a different file from getPrefs.
     */
    private void savePlaybackState() {
        // Save the current playlist index for resuming the playlist state when the
        // application is restarted
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and 0 is stored
            // instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and index are stored only when a playlist exists; the
                        // scroll position is stored even without one.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays: a fresh expander playlist
     * becomes the manager's current one, the intent carries the array ids and file name, and the
     * spinner shows until an EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio180315_PlaylistManager.class);

        // Create the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key and mode settings as the in-place build in onCreate.
        expander.key = "Audio180315/playlist_555936_531164_180315";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Hand the playlist to the manager
        Audio180315_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell the intent where the track data are located
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180315_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180315_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180315_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180315_track_types);
        // Same file name as the LOAD and SAVE intents, so one file holds the playlist for every
        // path.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180315_playlist.json");
        // The expanded list is saved by the manager, which is why the EXPANDED branch does not
        // save.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh spinner
        showRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, scrolls to the stored row, and starts track 0 when a
     * refresh is pending and the service is free.
     */
    private void setupTrackList() {
        // Set up the track list
        if (recyclerView != null) {
            // The adapter is created once with this activity as its context, context-menu and
            // click listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                this, playlist,
                                R.layout.audio_list_row_audio180315));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Resume at the previous track index.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the row stored by savePlaybackState, 0 if none.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh plays track 0 only when the service is stopped, or paused on
                // another list; a paused track on this list is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch)) {
                    // Play the first track of the playlist
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF when absent; a stored name that is not a RepeatMode
     * makes valueOf throw. The playlist and service fallbacks apply only if no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Asks the manager to load the saved playlist file; the result comes back as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.LOAD", null,
                this, Audio180315_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180315_playlist.json");
        // The age limit goes to the manager with the file name; onCreate passes a day or 0, and
        // onRestart a day.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True only when both the service and our playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the spinner on the refresh item, or, before the menu exists, sets progressStartPending
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag in every case so a later menu build does not show a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Syncs the bar, times, title and play/pause buttons with the service, and re-enables seeking,
     * but only while the service plays this playlist; otherwise the bar is disabled.
     */
    private void updateSeekState() {
        // Set up the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The bar is looked up on every call, which also reattaches it after onStop nulled it.
        if (seekBar != null) {
            // Check that there's an active playlist item
            if (audioService != null && isPlayingThisPlaylist()) {
                // Set up the seek bar, play button, and pause button
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so the bar is only reset to
                // 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when the view has not been found
                    // yet, as after playTrack or onStop.
                    if (trackTitleView == null) {
                        String displayText = audioService.getNowPlayingText();
                        setTrackTitle(displayText);
                    }
                    // -1 means the position is unknown, shown as "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Service is in unknown state, so display the initial value
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Display the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling loop; it stops by itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Service is in unknown state, so display the initial value
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call; it seeks only for touches from the
                // user, so programmatic progress updates never cause seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            // If the audio service is playing music when the user changes the
                            // progress, have it seek to the new position
                            if (audioService != null) {
                                // A user drag while another playlist plays only changes the time
                                // text and does not seek.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                // Update the play and pause buttons so that they represent the initial state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable play / pause / seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes our playlist as the manager's current one, then sends SAVE with the shared file
     * name; the manager reads the playlist from there.
     */
    private void saveToPlaylistFile() {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.SAVE", null,
                this, Audio180315_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180315_playlist.json");
        // Set before the intent is sent so the manager saves this object.
        Audio180315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always returns "audio_event": "Audio" lowered to "audio" plus the suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "listening to" text for one item. A titled item gives the title plus any album,
     * artist and year in parentheses and, when allowed, the URL; an untitled item gives only its
     * URL. Example: title "Song", artist "B", year "1999" gives "Song (B, 1999)".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        // Use the track label for the share string
        if (item != null) {
            // An empty or null detail is left out, together with its comma.
            if (item.title != null && item.title.length() > 0) {
                // Use the title and any additional information
                // that's available
                String album = item.album != null && item.album.length() > 0 ? item.album : "";
                String artist = item.artist != null && item.artist.length() > 0 ? item.artist : "";
                String year = item.year != null && item.year.length() > 0 ? item.year : "";
                boolean hasAlbum = album.length() > 0;
                boolean hasArtist = artist.length() > 0;
                boolean hasYear = year.length() > 0;
                boolean hasDetails = hasAlbum || hasArtist || hasYear;
                trackLabel = item.title;
                // Album first when present: "A" and "B" give "Song (A, B)".
                if (hasDetails) {
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // The URL follows after a space, and only for items that allow sharing it.
                if (item.shouldShareUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.url;
                }
            } else {
                // Use the URI
                trackLabel = (item.url != null && item.url.length() > 0) ?
                        item.url : "";
            }
        }
        // The result always goes through the listening_to string, so a null item still yields that
        // text with an empty label.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Reconciles the cache service's records with the playlist in the background; the activity
     * field must be set before execute. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and views the task reads and updates.
         */
        Audio180315 activity;

        /**
         * For each row present in the cache: a cached file that is gone, or any cached file when
         * storage is unreadable, is marked uncached; a QUEUED download restarts when storage is
         * writable; PLAYING or STREAMING on a row that is not the current track becomes STOPPED.
         * Then the current track's status is set from the service.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            // Read once, since onStop may clear the field while this runs
            final AudioCacheService cacheService = activity.cacheService;
            // Without a playlist or cache service nothing is checked and the result is false.
            if (activity.playlist != null && cacheService != null) {
                // Storage state is read once for the whole pass.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, the current item is AudioItem.empty(), so the
                    // isSameTrack tests below compare each row against an empty item.
                    AudioItem currentAudioItem =
                            playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Iterate through the playlist and update the cache list
                    // with the correct status
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row so onStop stops the loop quickly.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromURI = audioItem.url;
                            boolean isPlayingItem = audioItem.isSameTrack(currentAudioItem);

                            // Rows without a cache record are skipped for cache checks but can
                            // still get a play status below.
                            if (cacheService.contains(fromURI)) {
                                CacheItem item = cacheService.getItem(fromURI);
                                // Verify that the file hasn't been deleted by some external method
                                if (item.cached && !(storageReadable && activity.cacheFileExists(cacheService, fromURI))) {
                                    // The file is not available, so clear it from the database
                                    cacheService.setCached(fromURI, false);
                                    changed = true;
                                }
                                // QUEUED downloads restart only for downloadable, non-live items.
                                CacheItem.CacheState state = item.state;
                                // With read-only storage a QUEUED row is instead checked by the
                                // PLAYING and STREAMING branch, which leaves it unchanged.
                                if (storageWritable &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    boolean offlineAvailable = audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream();
                                    if (offlineAvailable) {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    // Change the track from playing to stopped unless
                                    // this track is playing
                                    cacheService.setStatus(fromURI,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Check the current playlist item URI against the URI
                            // of the currently playing item
                            if (playingThisPlaylist && isPlayingItem) {
                                // The currently playing track matches this one, so see if it is
                                // playing or paused
                                if (activity.audioService.isPlaying()) {
                                    // The playing track is marked STREAMING or PLAYING depending
                                    // on how the service plays it, and PAUSED when paused; a
                                    // stopped service leaves its status unchanged.
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(fromURI,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(fromURI,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Paused also counts as a change, so the rows are redrawn.
                                    cacheService.setStatus(fromURI,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Iterate through the playlist and update the statuses in the cache list
                    int size = activity.playlist.size();
                    changed = false;
                    // Without a player service only the missing-file check runs.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromURI = audioItem.url;

                            // Uncached only when the record says cached and storage is unreadable
                            // or the file is missing.
                            if (cacheService.contains(fromURI)
                                    && cacheService.getItem(fromURI).cached
                                    && !(storageReadable && activity.cacheFileExists(cacheService, fromURI))) {
                                // The file is not available, so clear it from the database
                                cacheService.setCached(fromURI, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // Nothing was checked in this branch, so nothing changed.
                changed = false;
            }
            // Boxed so the untyped AsyncTask can pass the flag to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when some status changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The recycler view is checked in case the view tree is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
