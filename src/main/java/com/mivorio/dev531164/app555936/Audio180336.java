/*
 * Shows one audio playlist, drives a bound playback service and a bound cache service, and opens a
 * track-info dialog for a chosen row. onCreate either builds the playlist straight from resource
 * arrays or asks Audio180336_PlaylistManager to load or expand it. The manager's broadcasts reach
 * PlaylistManagerReceiver, which installs the list, hands it to AudioService through
 * syncServicePlaylist and rebinds the RecyclerView. onStart binds both services and registers
 * three receivers, and onStop undoes all of it; playback broadcasts then drive the seek bar, play
 * and pause buttons, title and a blink timer. The fields playlist and audioService are shared by
 * nearly every method, and pendingRingtoneType and pendingRingtoneIndex carry a ringtone request
 * through the permission dialogs, the system permission prompt and the write-settings screen.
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
 * AudioActivity
 */
public class Audio180336 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Used only as the station argument to StationNameResolver.resolve when share text comes out
     * empty; nothing in this class changes it from its starting value of -1.
     */
    int lastSelectedIndex = -1;
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads are on.
     */
    private static MivorioActivity.AdHelper sAdGate = new MivorioActivity.AdHelper();

    /**
     * Set only when applyThemeColors receives a playlist color other than 0xffffffff, and then
     * applied as the background of the music controls bar.
     */
    private int controlsBackgroundColor;

    /*
     * Dialog event data.
     */

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view and onPrepareDialog scrolls back to it, so an open dialog keeps its place
     * across rotation; each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These five strings are the sections of dialog 2. onPrepareDialog shows a heading, a line and
     * a text for each non-empty one and hides all three when the value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo" so a fetch
     * survives rotation, and it is cleared once a result is shown or the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose metadata could not be read; isNotLastBadHtml checks it so
     * that stream is not fetched again. volatile because the listener callbacks that write it and
     * the main thread that reads it may run on different threads; the value also survives rotation
     * through the saved state.
     */
    volatile String lastBadTrackInfoHtml;

    /*
     * Audio (playback-related) data
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onServiceConnected. onServiceDisconnected and the unbind in onStop leave it set, and
     * only onDestroy clears it, so callers test it for null rather than testing serviceBound.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;

    // The audio cache service
    private AudioCacheService audioCacheService;

    /**
     * The activity's working list. It can be replaced by the service's own instance in
     * onServiceConnected, by the manager's list in PlaylistManagerReceiver, or by a freshly built
     * list in onCreate.
     */
    private Playlist playlist;

    private CacheListener pendingCacheLoad;

    // Reflects whether our refresh MenuItem should start spinning
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for an expandable
     * playlist and is saved across rotation so the menu looks the same afterwards.
     */
    private boolean needRefreshAction;

    // Some values for restoring instance state after orientation
    // change
    ///////////////////////////////////////////////////////////////////

    // True if showing track info
    boolean showingTrackInfo;

    /**
     * True when the track arrays describe a list that must be expanded by the manager. It gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears it. While true, the first moment both the list and the service exist
     * (onServiceConnected or refreshPlaylistView) starts track 0 and clears it again.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The last text passed to setTrackTitle. It is saved across rotation and compared with the
     * no_track string so that a Stopped state does not blank a "no track" message.
     */
    private String statusText;

    // Used to determine if a retaining orientation transition is occurring
    private boolean retainingInstance;

    protected RecyclerView playlistView;

    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the item is
     * removed; startRefreshSpinner records a deferred request in startProgressWhenReady while it
     * is null.
     */
    private MenuItem refreshMenuItem;

    // The seekbar
    private SeekBar seekBar;

    // The 'time current' TextView
    private TextView currentTimeView;

    // The 'time total' TextView
    private TextView totalTimeView;

    // The track title TextView
    private TextView trackTitleView;

    // The MusicController play button
    private ImageButton playButton;

    // The MusicController pause button
    private ImageButton pauseButton;

    // Values set by a context menu option
    private int pendingRingtoneType = -1;
    /**
     * The value -1 in either pending field means no ringtone request is in progress; every path
     * that finishes or abandons a request sets both back to -1.
     */
    private int pendingRingtoneIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * Both colors are recomputed by applyToolbarColor, which onCreate calls; the indicators use
     * activeColor when a mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff; // Toolbar foreground

    private int inactiveColor = 0xdfffffff; // Toolbar foreground

    // Are we bound to the audio service?
    private boolean serviceBound = false;
    // Have bound to the audio service but haven't received callback yet
    private boolean serviceBindRequested = false;

    /**
     * Runs when the bindService calls in onStart or playTrack connect, and reconciles the
     * activity's list with whatever the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;

            // Save a reference to the audio service
            audioService = (AudioService) typedBinder.serviceReference.get();

            // Set before the UI update below, but updateSeekBar and the code after it test
            // audioService, not this flag.
            serviceBound = true;

            // Show any corresponding playback status
            updateSeekBar();

            // If the service was already paused when the activity attached, start the blink timer
            // just as a Paused broadcast would, because no state broadcast is sent for the
            // existing state.
            AudioService.PlaybackState currentState = audioService.getState();
            if (currentState == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Maintain current playlist associated with an activity
            // sharing an AudioService instance.
            if (playlist != null && audioService != null) {
                // Three cases. If the service has no list or an empty one, it takes ours. If it
                // holds the same list, we adopt its instance so both sides share one object, and
                // the adapter is pointed at it. If it holds a different list, it is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet, set it to our current
                    // playlist.
                    audioService.setPlaylist(playlist);
                    // playerType 0 and setShouldResume(false) are set together every time this
                    // class hands the service a list or a command, so the service treats the
                    // request the same way on each path.
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service already holds the same list, switch to it
                    playlist = servicePlaylist;
                    // After adopting the service's instance, any later change to playlist, such as
                    // a shuffle, is visible to the service as well.
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    // playlistView is set in onCreate before any bind happens, so it is not null
                    // here, though the adapter may not exist yet.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that was waiting for the service starts playing from the first track
                // now that both sides are ready.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators follow the stored preferences rather than the service's own modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the app's ServiceBinder, as it is for the audio service
            // connection above.
            ServiceBinder typedBinder = (ServiceBinder) binder;

            // Save a reference to the audio cache service
            audioCacheService = (AudioCacheService) typedBinder.serviceReference.get();

            // Nothing in the shown code reads this flag.
            cacheServiceBound = true;

            // Asks the cache service to persist its state under this activity's file name.
            audioCacheService.queueSave("Audio180336_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            playlistCacheTask = new CacheSyncTask();
            // The task reaches the activity through this field rather than through execute()
            // parameters, so the field must be set before execute(). Each connect starts a new
            // task, and onStop cancels the one stored in playlistCacheTask.
            playlistCacheTask.activity = Audio180336.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service reference is left as it is; a later onStart binds again and
            // replaces it.
            cacheServiceBound = false;

            pendingCacheLoad = null;
        }
    };

    // Are we bound to the audio cache service?
    private boolean cacheServiceBound;

    // Blinks the current time while paused
    ///////////////////////////////////////////////////////////////////

    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and hidden; the tick interval
            // belongs to RepeatingTask. The null check matters because onStop does not clear this
            // view but the view may not have been looked up yet.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after it is applied, so it always names the state the next
                // tick will show.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time; the second shows it, and so on. Every path
     * that stops the timer also forces the view visible, so the time is never left hidden.
     */
    private boolean blinkVisible = false;

    // Toolbar menu items
    ///////////////////////////////////////////////////////////////////

    // Values set if the corresponding context menu items are included
    private boolean ringtoneMenuEnabled = false;

    /**
     * With these starting values, onCreateItemContextMenu adds only Track info and Share; the
     * ringtone, notification and alarm items need their flag switched on first.
     */
    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    /**
     * Also gates the Share branch in onContextItemSelected, so switching it off hides the item and
     * ignores any stale selection.
     */
    private boolean shareMenuEnabled = true;

    // Value that determines if share option will appear just
    // on the toolbar or in the menu as well
    private boolean shareActionVisible = true;

    /* Misc variables */
    ///////////////////////////////////////////////////////////////////

    private final Handler uiHandler = new Handler();

    // The rotation of the device display when the activity was created.
    private int lastDisplayRotation = -1;

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and the time once a second. It reposts itself only while the
        // service reports isPlaying, so a pause or stop ends the loop by itself, and updateSeekBar
        // starts it again when playback resumes.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has no position; the time then shows
                    // "0:00" while the bar is given the raw value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // Make sure playback is still going.
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own handler. The loop lives as long as that
                        // view keeps posting, so it is the only thing driving the per-second
                        // updates between broadcasts.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // The 'CacheSyncTask' instance for 'playlist'
    private CacheSyncTask playlistCacheTask;

    /* Services/broadcasts */
    ///////////////////////////////////////////////////////////////////

    /**
     * Plays the track at the given playlist position.
     *
     * @param index the position of the item in the playlist.
     */

    void playTrack(int index) {
        // playTrack sets the index on the playlist, hands the list to the service, starts playback
        // with an explicit intent, and binds if not yet bound.
        if (playlist != null) {
            // The index moves even if no item is found below, so a later Play button press starts
            // from this row.
            playlist.setCurrentIndex(index);
        }

        // playlistView must already be set, as it is once onCreate has run; the item comes from
        // the adapter, not from playlist directly.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Without a service or a resolvable row, nothing is sent; a row the adapter cannot supply
        // stops the request here.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            // An explicit intent to the service's own class with its play action; the track index
            // extra tells it which row to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);

            /*
             * Reset the title so that it can be set to the most recent title
             * when broadcast receiver receives notice.
             */
            trackTitleView = null;

            // startService alone would let the service outlive the activity unbound; binding ties
            // it to this activity, and serviceBindRequested stops onStart from sending a second
            // bind before the callback arrives.
            if (!serviceBound) {
                // Need to bind the service to the activity so that the service
                // doesn't keep running when the activity is finished.
                serviceBindRequested = true;
                // The play intent doubles as the bind intent, so the binding targets the same
                // service class.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: refresh the bar now, because the Preparing and Playing broadcasts
                // update it again later.
                updateSeekBar();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the state, position, text and error broadcasts of {@link AudioService}.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings({"deprecation", "ConstantConditions"})
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another screen's playback cannot move this screen's controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String serializedState = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so the service must
                    // always send a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serializedState);

                    switch (state) {
                        // Preparing: title from the service, pause button shown, blink stopped
                        // with the time forced visible, and position reset to 0:00 until real
                        // progress arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // The blink may have left the time hidden, so stopping the timer alone
                            // is not enough; the view is also set visible.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        // onStop nulls seekBar, so it is looked up again before the bar is reset.
                        case Stopped:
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

                            // The title is blanked on stop unless it already reads no_track; for
                            // example, after an empty now-playing broadcast has set no_track, a
                            // later stop keeps that text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Paused keeps the time but blinks it; the Preparing, Stopped and Playing
                        // branches stop the blink.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        // updateSeekBar resets the bar's maximum to the track length and restarts
                        // progressUpdater, which ended itself when playback last stopped.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        default:
                            break;
                    }

                    /*
                     * Whenever the playback state changes, the playing row
                     * is refreshed to reflect the state change.
                     */
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // A full rebind, because the row that shows the playing marker can change on
                    // any state change.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar and the time between progressUpdater
                        // ticks, such as right after a seek.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. A non-empty text while the
                    // service is stopped becomes "" unless the status already reads no_track, so a
                    // stopped player does not keep showing a stale title.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");

                    String title;
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        } else {
                            title = nowPlayingText;
                        }
                    }

                    Audio180336.this.setTrackTitle(title);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Errors take the title slot; a broadcast without a message changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of {@link SetRingtoneService}.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the manager's saved copy replaces the current list.
            if ("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it asks whether the service held
                // nothing or the old list; only then is the new list forced onto the service
                // below.
                boolean handleCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                /*
                 * Preserve some values loaded from preferences
                 */
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Preferences win over the values stored in the saved list; both modes are copied
                // onto the loaded list.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                /*
                 * Retrieve from PlaylistManager
                 */
                Playlist loadedPlaylist = Audio180336_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves everything unchanged, including the blink state.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync first so the service's current track index is copied into the new list
                    // before the view rebinds and scrolls.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded list straight back through the manager, with the modes
                    // from preferences applied.
                    savePlaylist();

                    // Also covers the case where the service held no list, which
                    // syncServicePlaylist handles too; the playerType reset keeps both paths
                    // alike.
                    if (handleCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // State from the service decides whether the time should blink; a list the
                    // service is not playing never blinks.
                    updateSeekBar();

                    AudioService.PlaybackState currentState = null;
                    if (audioService != null && isPlayingThisPlaylist()) {
                        currentState = audioService.getState();
                    }

                    boolean isPaused = currentState == AudioService.PlaybackState.Paused;
                    if (isPaused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /*
                 * No saved playlist could be loaded. Just start a 'refresh'.
                 */

                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the loaded path, but does not save here, since the
                // EXPAND intent asked the manager to save after expanding.
                boolean handleCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                /*
                 * Preserve some values loaded from preferences
                 */
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                /*
                 * Retrieved expanded from a PlaylistManager
                 */
                Playlist expandedPlaylist = Audio180336_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (handleCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; an unknown name makes valueOf throw.
                String serializedStatus = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (serializedStatus != null) {
                    // Only ERROR_EXPANDING needs handling, to stop the spinner started by
                    // expandPlaylist; other error statuses leave the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(serializedStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the player
     * and with the files on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); the task reads the activity's fields directly.
         */
        Audio180336 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed, so onPostExecute
         * knows whether the list needs redrawing.
         */
        @SuppressWarnings({"deprecation", "ConstantConditions"})
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            // Needs both a list and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // saveToDisk reflects readable storage and gates the file-exists check;
                // autoPlaybackCaching reflects writable storage and gates starting queued
                // downloads.
                boolean saveToDisk = NetworkUtils.isStorageReadable();
                boolean autoPlaybackCaching = NetworkUtils.isStorageWritable();

                if (activity.audioService != null) {
                    // isActive means the service is on this list; otherwise the empty item stands
                    // in for the current item, so isCurrentItem stays false for every row unless
                    // an empty item matches a row.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop also stops at cancellation, which onStop requests through
                    // cancel(true).
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Cache entries are keyed by the item's URL.
                        String cacheKey = item.url;

                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.contains(cacheKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                            // An entry marked cached is reset when its file is gone, or when
                            // storage is unreadable. For example, with storage unmounted every
                            // cached entry is marked not cached and dataChanged becomes true.
                            if (cacheItem.cached) {
                                boolean fileExists = saveToDisk
                                        && activity.audioCacheService != null
                                        && cacheKey != null
                                        && cacheKey.length() > 0
                                        && new File(activity.audioCacheService.getPath(cacheKey)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setCached(cacheKey, false);
                                    dataChanged = true;
                                }
                            }

                            CacheItem.CacheState cachingState = cacheItem.state;
                            // QUEUED entries start downloading only when storage is writable and
                            // the item is a downloadable non-live track; the two false flags match
                            // the plain Download menu item.
                            if (autoPlaybackCaching && cachingState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url, false, false);
                                }
                            } else if (cachingState == CacheItem.CacheState.PLAYING || cachingState == CacheItem.CacheState.STREAMING) {
                                if (!(isActive && isCurrentItem)) {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        /*
                         * Mark the item that the service is playing.
                         */
                        if (isActive && isCurrentItem) {
                            // The current row's state then follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged
                            // otherwise. This runs after the reset above, so a stale state on the
                            // current row is overwritten here.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);

                                    dataChanged = true;
                                } else {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);

                                    dataChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);

                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the missing-file check runs; no downloads
                    // start and no play states change.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String cacheKey = item.url;

                        if (activity.audioCacheService.contains(cacheKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                            if (cacheItem.cached) {
                                boolean fileExists = saveToDisk
                                        && activity.audioCacheService != null
                                        && cacheKey != null
                                        && cacheKey.length() > 0
                                        && new File(activity.audioCacheService.getPath(cacheKey)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setCached(cacheKey, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // Boxed because the raw AsyncTask passes an Object to onPostExecute.
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws. onPostExecute runs on the main thread, where adapter
            // notifications belong.
            boolean dataChanged = !isCancelled() && ((Boolean) result).booleanValue();
            if (dataChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing
        }
    }

    /**
     * Builds the share text for an item. For example, title "Song", album "A", artist "B" and year
     * "2001" give "Song (A, B, 2001)"; title "Song" with year "2001" only gives "Song (2001)"; an
     * item with no title gives just its URL. The result is formatted into listening_to.
     */
    private String describeItem(AudioItem item) {
        // Build the play status message
        StringBuilder sb = new StringBuilder();
        String trackName = "";
        if (item != null) {
            // The title decides the layout; without one, only the URL is used.
            String serializedType = item.title;
            if (serializedType != null && serializedType.length() > 0) {
                trackName = item.title;

                String albumName = item.album;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;

                String artistName = item.artist;
                boolean hasArtistName = artistName != null && artistName.length() > 0;

                String albumYear = item.year;
                boolean hasAlbumYear = albumYear != null && albumYear.length() > 0;

                // Each extra part is added only when non-empty and parts are joined by ", ", so
                // there is never an empty pair of brackets or a stray comma.
                if (hasAlbumName || hasArtistName || hasAlbumYear) {
                    sb.append(trackName).append(" (");
                    if (hasAlbumName) {
                        sb.append(albumName);

                        if (hasArtistName) {
                            sb.append(", ").append(artistName);
                        }
                        if (hasAlbumYear) {
                            sb.append(", ").append(albumYear);
                        }
                    } else if (hasArtistName) {
                        sb.append(artistName);

                        if (hasAlbumYear) {
                            sb.append(", ").append(albumYear);
                        }
                    } else if (hasAlbumYear) {
                        sb.append(albumYear);
                    }

                    sb.append(")");
                } else {
                    sb.append(trackName);
                }

                // When shouldShareUrl is set, the URL follows the text after a space.
                if (item.shouldShareUrl()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.url);
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    sb.append(item.url);
                }
            }
        }

        return getString(R.string.listening_to, !("".equals(sb.toString())) ? sb.toString() : "");
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis - the maximum age of the saved data; zero ignores
     *                     the age of the saved data.
     */

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to read the saved playlist file. The receiver registered in
        // onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.action.LOAD", null, this, Audio180336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180336_playlist.json");
        // For example, onCreate passes DAY_IN_MILLIS normally and 0 while track info is involved.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the playlist over to the service, keeping the service's current
     * track when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new list exist; otherwise it hands
        // newPlaylist to the service and sets playerType to 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // When the service's list equals the field playlist, the current index is left
                // alone. Otherwise a service list with different tracks makes the method return
                // without handing over, so another screen's playback is not replaced.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the service list's index still points at the service's current item, that
                    // index is reused. Otherwise the item is looked up in newPlaylist, first as an
                    // item and then by URL, and -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An invalid index such as -1 leaves newPlaylist's own current index. For
                    // example, a current item at index 4 in the service's list and also at 4 in
                    // the new list makes 4 current in the new list.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's state; savePlaylistPosition later stores it
                // under "playerState".
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both after a matching comparison and when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Fills the dialog-2 fields for an item plus optional stream metadata and opens the dialog. It
     * is called from fetch listeners, so the work is posted to the main thread.
     */
    final private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The fetch is over, so the task and pending item are cleared right away; a later
        // progress-dialog cancel then finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog so the info dialog replaces it.
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // With no metadata, only the item's title is shown and the stream section is
                    // emptied, which hides it in onPrepareDialog.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title follows the item title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Five lines joined by the system line separator with none after the last:
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // from a format string.
                        sb.append(metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)).append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // Streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether this URL is the last one whose metadata
                    // failed.
                    if (isNotLastBadHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and preferences,
     * in that order, then shows the optional feedback.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local list at once; switching back only changes
            // the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when hasSameOrder reports its
                // order differs from the local list; when it reports the same order, the shuffle
                // above is taken to cover it. With no local list the result is false, so the
                // service shuffles its own.
                boolean activePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!activePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads, so the toggle in onClick
        // sees the new value next time.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a read right after sees the new mode.
                editor.commit();
            }
        }

        // Menu choices pass null and get no toast; the indicator tap passes a message.
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Called by the base activity to pick this screen's layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the pending request, then goes one of three ways: ask with an explanation dialog,
     * ask directly, or set the sound at once if storage access is already granted. The request
     * code of the system prompt is the ringtone type, 1, 2 or 3, which onRequestPermissionsResult
     * maps back.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = position;

        // Checked at runtime; ContextCompat handles older systems.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain first when the system says a rationale should be shown, typically after an
            // earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // OK sends the system prompt with pendingRingtoneType as the request
                            // code, for example 2 for a notification sound.
                            case DialogInterface.BUTTON_POSITIVE:
                                // 'pendingRingtoneType' set via context menu
                                ActivityCompat.requestPermissions(Audio180336.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            // default falls into the negative case, so any button other than OK
                            // abandons the request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also abandons the request.
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            } else {
                // 'pendingRingtoneType' set via context menu
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted, set the sound now.
            switch (ringtoneType) {
                // Maps the menu's type numbers to RingtoneManager types: 1 ringtone, 2
                // notification, 3 alarm; any other value does nothing.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is complete, so the pending pair is cleared.
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings changes. OK opens the system screen and leaves the
     * pending pair set for onActivityResult; Cancel or dismiss clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings page for this app only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));

                        // Request code 50 is what onActivityResult checks to resume the ringtone
                        // flow.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty messages are ignored; the first real message creates the toast and later ones
     * reuse it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the view up lazily because onStop and the layout can leave the field unset.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode use the normal icon with inactiveColor; SHUFFLE keeps the
     * current icon and only changes its tint to activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the repeat icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This second setColorFilter call replaces the one above it, so the indicator
                    // ends up tinted activeColor.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the local list, indicator and preferences; the service and
     * local list are changed separately because they may be different objects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE", which loadRepeatMode reads when cycling modes.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(message);
        b.setPositiveButton(android.R.string.ok, clickListener);
        b.setNegativeButton(android.R.string.cancel, clickListener);
        b.setOnCancelListener(cancelListener);
        b.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this activity's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // For example, another screen's playback reports isPlaying true, yet this screen still
        // shows play because the list differs.
        boolean allowPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (allowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (allowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the URL isn't the last one whose track info failed
    private boolean isNotLastBadHtml(String html) {
        // Null is never "not bad", so an item without a URL takes the path of a known bad stream
        // and shows its own info.
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Derives the active and inactive colors and tints every control.
     */
    private void applyToolbarColor(int toolbarColor) {
        // 0xffffffff means derive activeColor from the toolbar theme's text color; with no theme
        // attribute, activeColor keeps its current value. onCreate passes 0xffffffff, so the theme
        // decides there.
        if (toolbarColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarColor;
        }

        /*
         * by default, just choose the active color for the inactive color
         */
        inactiveColor = activeColor;

        /*
         * if a toolbar theme was specified, use it to generate a slightly different
         * inactive color.
         */
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // With a toolbar theme, the inactive color is derived from that theme and the active
        // color; otherwise both colors stay equal.
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Every lookup is null-checked because the controls come from a ViewStub that onCreate may
        // hide.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive; the update methods recolor them once the modes are
        // known.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a track that is not a
     * live stream, and a radio for the ringtone type. Each failure shows its own long toast. Only
     * a passing item is sent to SetRingtoneService with the playlist's folder.
     */
    private void setRingtone(int index, int ringtoneType) {
        // An index of -1, which the pending fields hold after being cleared, fails isValidIndex
        // and shows the selected-item error.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // describeRingtoneType throws for types other than ringtone, notification and
                    // alarm, so callers pass only RingtoneManager's three types.
                    if (item.type.isLiveStream()) {
                        // This is a live stream, it can't be used
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set a ringtone without a radio
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let SetRingtoneService set the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item goes as an extra, so AudioItem must be Parcelable or
                        // Serializable, as the putParcelable call in onSaveInstanceState shows.
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio180336.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio180336.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Lazy lookup so the value is set even when onStop or the constructor left the field null.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts a refresh: a skeleton list with this screen's key, modes and class name is published
     * to the manager, then the EXPAND intent sends the resource ids of four parallel arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio180336_PlaylistManager.class);

        // The expander is given no tracks here; the arrays travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180336/playlist_555936_531164_180336";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Playlist currentPlaylist = expander.build();
        // Set before startService, so the manager's current list is already this skeleton when it
        // handles EXPAND.
        Audio180336_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // Four arrays indexed in parallel: files, titles, descriptions and types of the same
        // tracks.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180336_track_files);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180336_track_titles);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180336_track_descriptions);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180336_track_types);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180336_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The application context is used for the intent.
        startService(intent);

        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops the spinner.
        startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list view and restores the saved list position.
     */

    private void refreshPlaylistView() {
        // Needs playlistView; the first call creates the adapter with this activity as its
        // context-menu and click listener, and later calls only swap the list.
        if (playlistView != null) {
            PlaylistAdapter adapter;
            if (playlistView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180336);

                playlistView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from
            // getActivityPreferences, and "listIndex" is written by savePlaylistPosition.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first visible row saved before a refresh or pause; 0 if nothing is
                // stored.
                int index = prefs.getInt("listIndex", 0);
                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(index);
                }
            }

            /*
             * After a refresh, start playing from the top unless the service
             * is busy with another list.
             */
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped OR (paused AND not playing this
                // list). For example, a paused service on this list does not restart at track 0,
                // while a stopped one does.
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaying) {
                    playTrack(0);
                }

                // Cleared whether or not playback started, so one refresh restarts at most once.
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Named file used for the shuffle and repeat keys.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The fallback chain runs only when prefs is
     * null, because valueOf never returns null; an unknown stored name makes it throw instead.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String serializedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(serializedMode);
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
     * Same pattern for shuffle, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first fully visible row and the list's state and current index in the activity's
     * private preferences, synchronously.
     */
    private void savePlaylistPosition() {
        if (playlistLayoutManager != null) {
            // NO_POSITION occurs for an empty list or when no row is fully visible, and is stored
            // as 0.
            int firstPosition = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        // playerState must not be null here, since name() is called on it
                        // directly.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses isSamePlaylist rather than identity, so a loaded copy with the same tracks counts as
     * this list.
     */
    private boolean isPlayingThisPlaylist() {
        // True when the audio service holds this activity's playlist
        return ((audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M (API 23) the write-settings permission needs no user grant, so the result
     * is true.
     */
    private boolean canWriteSettings() {
        // Convenience method
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts.
     */
    private String describeRingtoneType(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            // TYPE_ALL and any unknown value throw IllegalArgumentException.
            case RingtoneManager.TYPE_ALL:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
        }

        return result;
    }

    /**
     * A device with no TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item's icon for a progress layout. Before the menu exists it sets
     * startProgressWhenReady, which onCreateOptionsMenu and the saved state carry forward.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            /*
             * Start the spinner once the refresh menu item exists.
             */
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the item's icon, and the deferred flag is dropped in every
     * case.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * 0xffffffff for the playlist color leaves the controls background unchanged; the toolbar
     * color is always applied.
     */
    @Override
    protected final void applyThemeColors(int playlistColor, int toolbarColor) {
        if (playlistColor != 0xffffffff) {
            controlsBackgroundColor = playlistColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Row taps from the adapter; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getString(R.string.Audio180336_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180336");
        }
    }

    @Override
    final protected boolean shouldShowAds() {
        // The "none" argument is passed straight to the shared gate.
        return sAdGate.isEnabled(this, "none");
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, and restarts the
     * per-second loop while playing.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Seeking is enabled only while the service holds this list; otherwise the bar is
            // disabled and nothing else changes.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before preparation the duration is unknown, so the bar is just reset to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack nulls trackTitleView, which makes this the point where the new
                    // track's title is set.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Every call while playing posts another progressUpdater run one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call; only user drags seek, so the progress set by the code
                // does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time follows the drag even when the service is on another list, but
                        // the seek is sent only for this list.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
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

                // isPlaying decides the buttons here, with updatePlayPauseButtons also checking
                // that the list matches.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the playlist to the playlist manager to be saved.
     */

    private void savePlaylist() {
        // The intent carries only the file name, so the list is handed over through
        // setCurrentPlaylist first, before the service starts.
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.action.SAVE", null, this, Audio180336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180336_playlist.json");
        Audio180336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Group id is the action and item id is the row index; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid row gets no menu items at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs both the flag and a cellular radio, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id is the row index from onCreateItemContextMenu, and -1 goes to the base class. Group
     * ids 11 to 19 are handled here as well, while onCreateItemContextMenu adds only groups 1 to 4
     * and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // When settings can already be written, go straight to the storage check;
                        // otherwise the write-settings screen comes first and onActivityResult
                        // continues to the storage check.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // The flag is checked again so a menu built before it changed does nothing.
                case 4: { // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String nowPlaying = describeItem(item1);
                                // Falls back to the resolved station name when the item yields
                                // empty text.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNameResolver.resolve(this, lastSelectedIndex));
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
                }
                break;

                // Records the row and shows progress dialog 3; onPrepareDialog starts the actual
                // fetch.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();

                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Only downloadable, non-live items are fetched; live streams and others
                        // are ignored quietly.
                        boolean stream = (item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream();
                        if (stream) {
                            if (audioCacheService != null) {
                                // The third argument true matches the AUTOPLAY extra of the intent
                                // path below, while plain Download passes false.
                                audioCacheService.download(item1.url, false, true);
                            } else {
                                // No audio cache connection, let the service handle the request
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio180336_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180336");
                        }
                    }
                }
                break;

                case 12: { // Download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        boolean stream = (item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream();
                        if (stream) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, the same request goes as an
                                // intent so the service can start and handle it.
                                audioCacheService.download(item1.url, false, false);
                            } else {
                                // No audio cache connection, let the service handle the request
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13: { // Cancel caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                }
                break;

                case 14: { // Play
                    playTrack(index);

                    getEventName();
                    getString(R.string.Audio180336_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180336");
                }
                break;

                case 15: { // Play
                    playTrack(index);

                    getEventName();
                    getString(R.string.Audio180336_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180336");
                }
                break;

                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, Stop and Restart act only when the service holds this list and
                        // the row is its current one.
                        boolean servicePlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (servicePlayingThisItem) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean servicePlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (servicePlayingThisItem) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // Restart seeks to 0 only on the playing row, but resets the saved cache progress
                // of any row while the cache service is bound.
                case 18: { // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean dataChanged;
                        boolean servicePlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (servicePlayingThisItem) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // The cache key is the row's URI, the same key CacheSyncTask uses
                                // through item.url.
                                String cacheKey = playlist.getUri(index);
                                audioCacheService.setProgress(cacheKey, 0);
                            }

                            dataChanged = true;
                        } else if (audioCacheService != null) {
                            String cacheKey = playlist.getUri(index);
                            audioCacheService.setProgress(cacheKey, 0);

                            dataChanged = true;
                        } else {
                            dataChanged = false;
                        }

                        // Redraws so the row's progress shows zero.
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes through the bound cache service, or sends a DELETE intent when not
                // bound.
                case 19: { // Delete cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Click handler for the control bar and the two indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play sends the current index, or 0 without a list, together with player type 0;
                // there is no bind here, unlike playTrack.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio180336_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180336");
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

                // When the service is on this list it moves tracks itself; otherwise only the
                // local index moves and the rows redraw, without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        /*
                         * The service isn't playing this playlist, so
                         * just move the playlist's current position.
                         */
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        /*
                         * The service is playing this playlist, the action
                         * is handled by the service.
                         */
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        /*
                         * The service isn't playing this playlist, so
                         * just move the playlist's current position.
                         */
                        if (playlist != null) {
                            // MANUAL tells the playlist that the user, not the end of a track,
                            // asked for the next item.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The toggle reads the stored mode, not the list's field, so it stays in step with
                // preferences.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode currentMode = loadShuffleMode();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode currentMode = loadRepeatMode();

                    switch (currentMode) {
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
                break;
            }
        }
    }

    /**
     * Title shown by the base activity.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180336_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menuSub = item.getSubMenu();
            if (menuSub != null) {
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                boolean shuffleOff = currentMode == Playlist.ShuffleMode.SEQUENTIAL;

                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                subMenuItem = menuSub.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menuSub = item.getSubMenu();
            if (menuSub != null) {
                Playlist.RepeatMode currentMode = loadRepeatMode();

                int selectedModeId;
                switch (currentMode) {
                    // default falls into OFF, so an unexpected mode checks the off item.
                    default:
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                }

                subMenuItem = menuSub.findItem(selectedModeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, Share is always an action button with its own icon; otherwise it is removed.
        if (shareActionVisible) {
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

        // The refresh item exists only for expandable lists, and a spinner requested earlier
        // starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base createOptionsMenu decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Sets up the controls, restores saved state, then gets the list one of three ways: wait for a
     * manager that is already busy, load the saved copy of an expandable list, or build a fixed
     * list from the arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180336_activity_title);

        ViewStub viewStub;

        // The controls come from a ViewStub; NO_ID keeps the inflated view's own id,
        // music_controls, which applyThemeColors looks up.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // playlistView is assumed present in the layout; many methods call it without a null
        // check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // True when the previous instance showed track info or was fetching it.
        boolean historyAgeIgnored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A track info request that was in progress
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            historyAgeIgnored = showingTrackInfo || pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back on the title at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Never restored from saved state, so a refresh waiting before rotation does not auto-play
        // afterwards.
        pendingPlaylistRefresh = false;

        // A load or expansion already under way will broadcast its result, so no new request is
        // sent.
        if (Audio180336_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Flags are computed only on a fresh start; after rotation they come from the
                // saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180336_track_types, R.array.Audio180336_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the spinner; a plain load does not.
            if (Audio180336_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }

        } else {
            // Whether the list is expandable is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180336_track_types, R.array.Audio180336_track_files);
            if (playlistExpandable) {
                /*
                 * The playlist is dynamic. Load the saved copy; while track
                 * info is involved, accept saved data of any age.
                 */
                needRefreshAction = true;

                // A normal start accepts a saved copy up to a day old; with track info showing or
                // pending, the maximum age is 0, which accepts a copy of any age.
                long maxAgeMillis = !showingTrackInfo
                        && !(historyAgeIgnored)
                                ? DateUtils.DAY_IN_MILLIS
                                : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built synchronously from the four arrays and bound right away;
                // the manager is not involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180336/playlist_555936_531164_180336";

                expander = expander.withTracks(this,
                        R.array.Audio180336_track_files,
                        R.array.Audio180336_track_titles,
                        R.array.Audio180336_track_descriptions,
                        R.array.Audio180336_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Capture initial rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // 0xffffffff lets applyToolbarColor take the theme's colors.
        applyToolbarColor(0xffffffff);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows progress while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // An indeterminate progress dialog; cancelling it stops the fetch.
            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; the pending item is cleared so
                        // onSaveInstanceState drops it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels a running fetch, stops the blink and drops the service reference held since
     * onServiceConnected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // The one place audioService is cleared.
        audioService = null;
    }

    /**
     * handled makes the base class skip the item; the shuffle items leave it false, so the base
     * class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first so refreshPlaylistView scrolls back to it after
                // the expanded list arrives.
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio180336_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180336");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, playlistLayoutManager);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items do nothing without a list.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.share: {
                String nowPlaying = "";

                // A prepared service supplies the text, skipping no_track, with the item's URL
                // appended when shouldShareUrl allows it; otherwise the local current item is
                // described.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Local current item, used when the service has nothing prepared.
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }

                // The last fallback names the station resolved for lastSelectedIndex.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNameResolver.resolve(this, lastSelectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again just before a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info
                // Needs the view created in onCreateDialog and the showing flag.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section's heading, line and text are shown or hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description section restores the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text has been laid out;
                                // scrolling earlier could be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the fetch for the pending item: stream metadata for live streams not known
            // bad, the item's own info for known-bad streams, and file metadata from an asset or
            // URL for other tracks.
            case 3: { // Getting track info
                // Copied into a final local so the listeners keep this item even if the field
                // changes.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A stream whose last attempt failed skips the network fetch.
                        if (isNotLastBadHtml(trackItem.url)) {
                            pendingTrackInfoItem = trackItem;

                            RemoteTrackInfoTask2.DownloadListener2 infoListener = new RemoteTrackInfoTask2.DownloadListener2() {
                                @Override
                                public void onError(String html, int code) {
                                    // Codes -1 and -3 mean invalid html: remember the stream and
                                    // show the item's own info.
                                    if (code == -1 || code == -3) {
                                        lastBadTrackInfoHtml = trackItem.url;
                                    }
                                    showTrackInfo(trackItem, TrackMetadata2.empty());
                                }

                                @Override
                                public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                    // Remember a stream whose metadata couldn't be read
                                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                                        lastBadTrackInfoHtml = trackItem.url;
                                    }

                                    showTrackInfo(trackItem, metadata);
                                }
                            };

                            // Stored before execute so cancelling the progress dialog can reach
                            // it.
                            RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        } else {
                            /*
                             * Metadata of this stream couldn't be read before,
                             * show the item's own info.
                             */

                            showTrackInfo(trackItem, TrackMetadata2.empty());
                        }
                    } else {
                        // File tracks get title, album, artist and year from the metadata, with no
                        // stream section.
                        pendingTrackInfoItem = trackItem;

                        MetadataListener infoListener = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // Null metadata leaves every field null, so the dialog falls back
                                // to the item's title and description.
                                final String title = metadata != null ? metadata.title : null;
                                final String album = metadata != null ? metadata.album : null;
                                final String artist = metadata != null ? metadata.artist : null;
                                final String year = metadata != null ? metadata.year : null;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // The listener may run off the main thread, so dialog changes are
                                // posted to uiHandler.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // An empty metadata title falls back to the item's
                                            // title.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are read through a file descriptor; any other track is
                        // fetched by URL.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            trackInfoTask = task;

                            try {
                                String url = trackItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and URL "a.mp3" give "audio/a.mp3";
                                // a null or empty folder uses the URL alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;

                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            Toast.makeText(Audio180336.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With no pending item, for example after cancellation, the dialog closes with
                    // an error.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                Toast.makeText(Audio180336.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed in requestStoragePermission; they map to
     * RingtoneManager types and the sound is set only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the prompt was cancelled, which is treated as a denial.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the ringtone.
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the notification sound.
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the alarm sound.
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, and for other request
        // codes too.
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not checked; canWrite is asked again, and on success the flow
            // continues to the storage permission with the stored pair.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                // Still not allowed: abandon the request.
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For expandable lists on return from the background, an EXPANDED status triggers a new
     * expansion, a SAVED status loads a copy up to a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180336_PlaylistManager.readStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retaining configuration change; onPause clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending fetch, the bad stream URL, the dialog
     * state and text, the spinner and menu flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when non-null; onCreate then reads null, which is the same result.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog only while it shows; otherwise the key is not
        // written and onCreate defaults it to 0.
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

        // onCreate puts this text back on the title.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers; the audio service binding is skipped when
     * already bound or requested.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Loads the 'preferredStreamType'
        preferredStreamType = PodcastPreferences.getPlayerType(this);

        // Other actions occur when the service is bound. For example,
        // the activity view is updated from the service.
        //=======================================================
        if (!serviceBound && !serviceBindRequested) {
            // Start the service and bind
            serviceBindRequested = true;
            // The START action and player type 0 go with the bind intent.
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop; each connect starts
        // a fresh CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        //=======================================================
        if (audioServiceReceiver == null) {
            // All five playback actions share one receiver, and the DEFAULT category is added to
            // the filter.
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

        //=======================================================
        if (setRingtoneReceiver == null) {
            // The ringtone receiver listens for both of SetRingtoneService's actions.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        //=======================================================
        if (playlistManagerReceiver == null) {
            // Every manager result has an action here; PLAYLIST_SAVED is received but needs no
            // work.
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Show any corresponding playback status
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves if needed, cancels the cache task, unbinds both services, unregisters
     * the receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips saving while the manager is saving or expanding, so this save does not overlap
        // that work.
        if (playlistExpandable && !Audio180336_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the loop early and makes onPostExecute skip the redraw.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // serviceBindRequested is cleared only together with serviceBound.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;

            serviceBindRequested = false;
        }
        // Unbound without a flag check, matching the unconditional bind in onStart.
        unbindService(cacheServiceConnection);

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

        // The next use looks these views up again; a null trackTitleView also lets updateSeekBar
        // set the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped and any deferred start is dropped.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the text even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
