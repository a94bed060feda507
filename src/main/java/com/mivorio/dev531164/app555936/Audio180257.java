/*
 * An Android activity that lists one playlist's tracks and drives playback through a bound
 * AudioService. It also binds an AudioCacheService to track each row's download and cache state,
 * and it hands playlist loading, expanding and saving to Audio180257_PlaylistManager through
 * intents and a static handoff field. Broadcast receivers registered in onStart and unregistered
 * in onStop keep the seek bar, time labels, play and pause buttons and row list in step with the
 * service, and react when the manager finishes loading or expanding. The activity also fetches and
 * shows track info dialogs, and sets tracks as ringtone, notification or alarm sounds after asking
 * for permissions. Repeat and shuffle modes are kept in shared preferences and pushed to both the
 * activity's playlist and the service's playlist.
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

/**
 * Implements the button click listener and the PlaylistAdapter row callbacks, so the adapter built
 * in refreshList reports row taps and context menu requests straight back to this activity.
 */
public class Audio180257 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Resource id handed to StationNameResolver.resolve when share text comes out empty; within
     * this class it is only read, so it stays View.NO_ID unless set from outside.
     */
    int fallbackStringRes = View.NO_ID;
    private static boolean firstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are enabled.
     */
    private static MivorioActivity.AdHelper sharedBase = new MivorioActivity.AdHelper();

    /**
     * Holds the last non -1 background colour passed to applyThemeColors(int, int), which also
     * paints the music controls bar with it.
     */
    private int toolbarColor;

    /**
     * Set to true when the activity hands back a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * shareAllowed gates the Share entry in each row's context menu and its handler;
     * shareMenuVisible decides whether the options menu keeps the share action.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Playlist shown in the list; it can be replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; nearly every caller
     * checks it for null because the binding is asynchronous.
     */
    private AudioService audioService;

    /**
     * Turns the service's playback broadcasts into changes to the seek bar, time labels, title
     * text, play and pause buttons and row list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the displayed playlist is the one the service is
            // playing, so playback of another list never changes these controls.
            if (!isServicePlaylist()) return;
            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is loading: show the title the service reports, show the pause
                    // button, and reset the position to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        if (timeLabelTicker != null && timeCurrentView != null) {
                            // Stopping the ticker alone could leave the label in its hidden half
                            // of the blink, so it is made visible again explicitly.
                            timeLabelTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here to reset the bar
                        // after the activity has restarted.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (timeLabelTicker != null && timeCurrentView != null) {
                            timeLabelTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title on stop unless the status already reads the no-track
                        // text, so the last song title does not linger after playback ends.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Re-reads duration and position from the service and restarts the
                        // once-a-second seekBarUpdater.
                        updateSeekBarAndLabels();
                        updateControlButtons(true);
                        if (timeLabelTicker != null && timeCurrentView != null) {
                            timeLabelTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused no position updates arrive, so the elapsed time label blinks
                    // instead, and the play button is shown.
                    case Paused:
                        updateControlButtons(false);
                        if (timeLabelTicker != null) timeLabelTicker.start();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws them;
                // recyclerView is assigned in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBarAndLabels sets from audioService.getDuration().
                    int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text is shown as the no-track string rather than
                // leaving the title blank.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // while stopped, keep the status text from being replaced by the track title
                    s = "";
                }
                // Also stores the text in statusText so it survives a configuration change through
                // onSaveInstanceState.
                setTrackTitle(s);
            } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; an error broadcast without
                // a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cache service reference taken from the binder; onStop sets it to null and onStart binds
     * again.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Connection for AudioCacheService; once it connects, the cached state of each row can be
     * checked against files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // service instance in this process.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Queues a save of the cache index under this activity's own cache file name.
            audioCacheService.queueSave(Audio180257_CACHE_FILENAME);
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new ActivityCacheSyncTask();
            // The task reads the activity's playlist and service fields directly, so it is given
            // the activity before execute; onStop cancels it.
            cacheSyncTask.activity = Audio180257.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheItemHolder are cleared here; audioCacheService itself is
            // dropped in onStop.
            cacheServiceBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Created and registered in onStart for the set-ringtone service's result actions, and
     * unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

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
     * Created in onStart and unregistered in onStop, so manager results are only handled while the
     * activity is started.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the shown one, a
     * not-loaded result starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service must be given the new list when
                // it has none or is playing the same playlist as the old one.
                boolean needServiceSync = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        needServiceSync = true;
                    }
                }
                // Modes are read from preferences before the swap so the user's saved choices
                // override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static field rather than in the
                // intent; null leaves the current list untouched.
                Playlist playlistFromManager = Audio180257_PlaylistManager.getPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track index into the new
                    // list before refreshList rebinds the adapter to it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager with the current
                    // modes applied.
                    savePlaylistService();
                    if (needServiceSync) {
                        // needServiceSync is only true when audioService was non-null, so this
                        // call cannot reach a null service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBarAndLabels();
                    // After a load, a paused service gets the blinking time label, as it does when
                    // the service first connects.
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeLabelTicker != null) {
                            timeLabelTicker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the track
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without saving from here, since expandPlaylist
                // asks the manager to save after expanding.
                boolean needServiceSync = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        needServiceSync = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio180257_PlaylistManager.getPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the spinner never keeps spinning
                // after an expansion reply.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // hands the given playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when there is no service or no new playlist; when the service has no
        // playlist yet, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                // Playlist.beginComparison is called before each comparison of the service's
                // playlist with the shown one.
                Playlist.beginComparison();
                // When the service's playlist equals the shown one, index matching is skipped and
                // only the player state is copied.
                if (!playlistFromService.equals(playlist)) {
                    // A service playing a different playlist keeps it; the method returns without
                    // handing anything over.
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list is at index 3 and that item is the service's
                    // current track, so index 3 carries over; with index -1 and the current track
                    // at row 5 of the new list, indexOf gives 5.
                    int serviceItemIndex = playlistFromService.getCurrentIndex();
                    if (serviceItemIndex == -1 || !AudioItem.sameTrack(playlistFromService.getItem(serviceItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceItemIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceItemIndex == -1) {
                                // Falls back to matching by URL when the track object is not
                                // found, for a rebuilt list whose items are new objects.
                                serviceItemIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceItemIndex)) {
                        newPlaylist.setCurrentIndex(serviceItemIndex);
                    }
                }
                // Copies the live playback state into the playlist so its rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service's player type is reset to 0 each time it receives a playlist from this
            // activity.
            audioService.playerType = 0;
        }
    }

    /**
     * Row tap callback from PlaylistAdapter; the position is the row index in the shown playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // if the item was clicked, attempt to play it
        if (position >= 0) {
            playTrack(position);
            // Logs a labelled Audio/Play event through AnalyticsHelper after playback is
            // requested.
            logAudioEvent();
            getString(R.string.Audio180257_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180257");
        }
    }

    /**
     * State of the track info dialogs, saved and restored across configuration changes: whether
     * the result dialog is open, its scroll offset, the text fields, and the item whose info is
     * still being fetched.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScroll;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; kept so cancelling the progress dialog, or onDestroy, can cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last stream whose info request failed; volatile so writes are visible across
     * threads.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * Builds the share text "listening to" for one item: the title followed by whichever of album,
     * artist and year are present in parentheses, then the URL when the item allows sharing it.
     * Example: title Song, artist Band, year 1999 and no album give "Song (Band, 1999)". With no
     * title the URL alone is used, and a null item formats an empty name.
     */
    private String buildTrackTitle(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between present parts, so album with year but no artist gives
                // "(Album, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            s += artist;
                            if (hasYear) {
                                s += ", " + year;
                            }
                        } else if (hasYear) {
                            s += year;
                        }
                    }
                    s += ")";
                }
                // The URL is appended after a space only when shouldShareUrl allows it.
                if (item.shouldShareUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                } else {
                    s = "";
                }
            }
        }
        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, s);
    }

    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists so it can be saved and
     * compared with the no-track string.
     */
    private String statusText;

    /**
     * playlistExpandable marks a playlist that is built through the manager and persisted;
     * restoreListIndex, when true, makes the next bind or list refresh start track 0 and then
     * clears itself.
     */
    private boolean playlistExpandable;
    private boolean restoreListIndex;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ringtone request waiting on a permission step: the sound type and row index, both -1 when
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * refreshMenuItem is the Refresh action when it is shown; refreshSpinnerActive records a
     * spinner request made before that item existed; needRefreshAction decides whether the menu
     * keeps Refresh at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerActive;
    private boolean needRefreshAction;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tints used for controls; applyThemeColors replaces both from the theme during onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceStarting is set while a bind is in flight so onStart does not bind a second time
     * before the connection arrives.
     */
    private boolean audioServiceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the ringtone, notification and alarm entries in the row context menu and
     * their handlers.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private ActivityCacheSyncTask cacheSyncTask;

    /**
     * Visibility phase of the blinking elapsed time label; flipped on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // called to flash the label displaying the elapsed time
    private RepeatingTask timeLabelTicker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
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

    // called to update the seek bar progress
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // A position of -1 means none is known; the bar gets -1 and the label shows
                    // 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Bundle keys for the status text and the track info scroll offset; the other keys are written
     * inline.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // The item being fetched is stored as a Parcelable so onCreate can restart the fetch
        // dialog after rotation.
        if (pendingTrackInfoItem != null) b.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        b.putString("LastBad7Html", lastBadTrackInfoHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog at save time so the description
            // reopens at the same place.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScroll = scrollView.getScrollY();
                b.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScroll);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under StartProgressWhenActionReady and restored into refreshSpinnerActive, so a
        // pending spinner request survives rotation.
        b.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Builds the controls and list, restores dialog and spinner state, then either joins a manager
     * load already in progress, asks the manager to load the saved playlist, or builds a
     * non-expandable playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180257_activity_title);
        // The controls come from a ViewStub; an inflate that yields null hides the stub.
        ViewStub layout = (ViewStub) findViewById(R.id.music_controls);
        if (layout != null) {
            layout.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its layout, which applyThemeColors
            // relies on to find music_controls.
            layout.setInflatedId(View.NO_ID);
            if (layout.inflate() == null) layout.setVisibility(View.GONE);
        }
        // Each control is optional in the layout; the buttons that are present send their clicks
        // to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The list view must exist in audio_main; setHasFixedSize tells RecyclerView that item
        // changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored open dialog or a pending fetch both count as track info in use, which
            // later keeps the playlist load from using a day-old saved copy.
            pendingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScroll = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text goes back into the title view straight away, before any
            // service broadcast.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        restoreListIndex = false;
        // After rotation the manager may still be busy; a second request is not started, and the
        // spinner is shown only for an expansion.
        if (Audio180257_PlaylistManager.isLoadingOrExpanding(this)) {
            // resume in progress playlist refresh
            if (savedInstanceState == null) {
                // Only on a fresh start does the expandable flag need computing from the track
                // type and file arrays; otherwise it was restored.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180257_track_types, R.array.Audio180257_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio180257_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180257_track_types, R.array.Audio180257_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // maxAge stays 0 while a track info dialog is being restored, otherwise one day
                // (86,400,000 ms) is passed to the manager as MAX_AGE_MILLISECS.
                if (!showingTrackInfo && !pendingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the file, title,
                // description and type arrays, with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180257/playlist_555936_531164_180257";
                expander = expander.withTracks(this, R.array.Audio180257_track_files, R.array.Audio180257_track_titles, R.array.Audio180257_track_descriptions, R.array.Audio180257_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 tells applyThemeColors to take the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache sync, unbinds both services,
     * unregisters all three receivers and drops cached views so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding, since an expansion already
        // saves when done.
        if (playlistExpandable && !Audio180257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistService();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceStarting = false;
        }
        // Unbound on every stop because onStart binds the cache service on every start.
        unbindService(cacheServiceConnection);
        audioCacheService = null;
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
        // Also clears refreshSpinnerActive, so a stale spinner request is not replayed on the next
        // menu creation.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service unless bound or already binding, binds the cache service,
     * registers the receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is created and registered only when missing, so a repeated onStart
            // does not register twice.
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Shows whatever the service was doing when the activity was away.
        updateSeekBarAndLabels();
    }

    /**
     * Re-finds the seek bar on every call; the bar is enabled only when the service is playing
     * this playlist, and then gets the service's duration as maximum, its position and the time
     * labels, plus a listener that seeks on user drags.
     */
    private void updateSeekBarAndLabels() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isServicePlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A cleared title view, after onStop or playTrack, means the title may be
                    // stale, so it is fetched from the service again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is shown as 0:00 in the total label.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The position updater runs only while playing; a paused service relies on
                        // the blinking label instead.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code also calls this
                        // listener and would otherwise seek back on every update.
                        if (!fromUser) return;
                        if (audioService == null) return;
                        if (isServicePlaylist()) {
                            // Seeking is only sent when the service plays this playlist, but the
                            // label follows the drag in any case.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Aligns the play and pause buttons with the service's playing state.
                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Produces "audio_event" by lowercasing "Audio" and adding "_event".
     */
    private static String logAudioEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the options menu, keeps or removes Share and Refresh according to the flags, and
     * starts the spinner if it was requested before Refresh existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share is always shown as an action with the share icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested while the menu did not yet exist is started now that
            // refreshMenuItem is set.
            if (refreshSpinnerActive) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu receives the inflater and the menu and gives the
        // result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Starts at "off" so an unmatched mode still checks a valid entry.
                int submenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        submenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles Refresh, Share, Stop, the repeat and shuffle choices and jump to current track;
     * anything not handled here falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                logAudioEvent();
                getString(R.string.Audio180257_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180257");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle entries, so the item is also passed on to
                // the superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String title = "";
                // While the service has a track prepared, the share text uses its now-playing
                // text, skipped when it is the no-track string, plus the current item's URL if it
                // may be shared.
                if (audioService != null && audioService.isPrepared()) {
                    String station = audioService.getNowPlayingText();
                    if (station != null && station.length() > 0 && !station.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, station);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null) {
                    // Without a prepared service, the playlist's selected item is described
                    // instead; no selection (-1) leaves the text empty.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        title = buildTrackTitle(playlist.getCurrentItem());
                    }
                }
                // An empty text falls back to the station name that StationNameResolver gives for
                // fallbackStringRes.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNameResolver.resolve(this, fallbackStringRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes as a started-service intent with the service's stop action rather than
                // a direct call.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls the list to the track the service is playing when it plays this
                // playlist.
                PlaylistAdapter.scrollToCurrentTrack(this, isServicePlaylist(), audioService, layoutManager);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills the track info dialog from the saved fields, or, for the progress dialog, starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are only filled while the dialog is meant to be showing and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        v.setText(trackInfoTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so a
                // missing field leaves no empty header.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the multi-line stream status text built in showTrackInfo.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the view has been laid out with
                        // the new description text.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScroll);
                            }
                        });
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch depends on the item: live streams use RemoteTrackInfoTask2 on the stream
            // URL, assets are read through AssetInfoTask, and anything else uses
            // RemoteTrackInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last request failed is not requested again; it shows the
                    // empty metadata at once.
                    if (isNewTrackInfoHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        // Both outcomes go through showTrackInfo; a failure also records the URL
                        // so the next request for it is skipped.
                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadTrackInfoHtml = item.url;
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Fills the fields from file metadata; with null metadata it falls back to the
                    // item title and blanks the rest.
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // The progress dialog is removed before the result dialog is shown.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (metadata != null) {
                                trackInfoTitle = metadata.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScroll = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and URL a.mp3 give music/a.mp3; a null or
                            // empty folder uses a.mp3 alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed open clears the fetch state and still shows the dialog with
                            // only the item's own title and description.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Posted so the switch to the result dialog runs after
                                // onPrepareDialog returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item the progress dialog cannot fetch anything, so its removal is posted
                // to run after it appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread swaps the progress dialog for the
     * result dialog with the stream's title and status lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Empty metadata is detected by reference against TrackMetadata2.empty(); then
                // only the item title is shown.
                if (metadata == null || metadata == TrackMetadata2.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String nl = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // Example: item title Radio X with song title Tune gives "Radio X", a
                        // blank line, then "Tune".
                        trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Five lines joined by the line separator: online or offline (online non-zero
                    // means online), current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Streams have no artist, album or year, so those sections are hidden by
                // onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScroll = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // The analytics label records whether this stream's URL is the one that last
                // failed.
                if (isNewTrackInfoHtml(item.url)) {
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * True for a non-null URL that differs from the last failed one; example: after "u1" failed,
     * "u1" gives false and "u2" gives true.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * A track counts as cached only if the cache service is bound, the URI is non-empty and the
     * file at the cache's path for it exists.
     */
    private boolean isCached(AudioCacheService audioCacheService, String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the one shown.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant; from API 23 on it depends on
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing TelephonyManager still counts as telephony; only PHONE_TYPE_NONE reports a device
     * without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Selects the row, hands this playlist to the service and starts the play action with the row
     * index; the service is bound if needed, otherwise the seek bar is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The selection moves even when the service is not bound or the adapter has no item.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = null;
        // The item is taken from the adapter, which must be a PlaylistAdapter; no item or no
        // service means nothing is played.
        if (adapter != null) newItem = adapter.getItem(index);
        if (newItem != null && audioService != null) {
            // set the service playlist to the list currently displayed in this activity
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // Resume is turned off so the service plays the requested track rather than resuming
            // an earlier one.
            audioService.setShouldResume(false);
            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(startServiceIntent);
            // Clearing the cached title view makes updateSeekBarAndLabels fetch the new
            // now-playing text.
            trackTitleView = null;
            if (!audioServiceBound) {
                serviceStarting = true;
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndLabels();
            }
        }
    }

    /**
     * Stores the text first so it is kept even if the title view is absent, then shows it when the
     * view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; example: the service playing
     * another playlist still shows play here.
     */
    private void updateControlButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts, so the
     * manager can find it when it runs.
     */
    private void savePlaylistService() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.action.SAVE", null, this, Audio180257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180257_playlist.json");
        Audio180257_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, 0 when none is fully
     * visible, plus the playlist's player state name and current index; refreshList reads the row
     * back.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollIndex == -1) scrollIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", scrollIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the activity can be
                // stopped.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private CacheListener cacheItemHolder;
    /**
     * File name given to the cache service's queueSave when it connects.
     */
    private static final String Audio180257_CACHE_FILENAME = "Audio180257_cache.dat";

    /**
     * Creates the two dialogs for this activity: the track info view and the indeterminate
     * getting-info progress dialog.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancelling clears showingTrackInfo, so the dialog is
                        // not saved and restored again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and drops the
                        // pending item so no result dialog follows.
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
     * Handles the playback service binding: refreshes the controls, shares or hands over the
     * playlist, and updates the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // track that my service is bound
            audioServiceBound = true;
            updateSeekBarAndLabels();
            // while paused the labels are not updated, so let the elapsed time blink instead
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeLabelTicker != null) timeLabelTicker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the shown playlist without
                // resuming.
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else {
                    // if the service holds the same playlist, use the service's instance
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter moves to the service's instance too, so rows show the
                        // service's selection and order.
                        if (adapter != null) adapter.setPlaylist(playlistFromService);
                    }
                }
                // When restoreListIndex is set, playback starts from track 0 once, then the flag
                // is cleared.
                if (restoreListIndex) {
                    playTrack(0);
                    restoreListIndex = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Brings the cache service's per-track flags in line with files on disk and with the player,
     * on a background thread; the result says whether anything changed so the rows can be redrawn.
     */
    final class ActivityCacheSyncTask extends AsyncTask {
        Audio180257 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Fields are read once at the start; the loops check isCancelled on each item so
            // cancellation in onStop ends them early.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Storage readability decides whether cached files can count; writability decides
                // whether queued downloads may start.
                boolean cacheUsable = NetworkUtils.isStorageReadable();
                boolean autoDownload = NetworkUtils.isStorageWritable();
                if (audioService != null) {
                    boolean serviceInUse = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item and the final status block is skipped because serviceInUse is
                    // false.
                    AudioItem currentItem = serviceInUse ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    changed = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String audioItemUrl = playlistItem.url;
                            boolean itemIsCurrent = playlistItem.isSameTrack(currentItem);
                            if (audioCacheService.contains(audioItemUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioItemUrl);
                                // A track marked cached is unmarked when storage is unreadable or
                                // its file is missing.
                                if (cacheItem.cached && !(cacheUsable && activity.isCached(audioCacheService, audioItemUrl))) {
                                    audioCacheService.setCached(audioItemUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when storage is writable, but
                                // only downloadable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.download(playlistItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!serviceInUse || !itemIsCurrent)) {
                                    audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its status
                            // unchanged.
                            if (serviceInUse && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are repaired.
                    int playlistSize = playlist.size();
                    changed = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String audioItemUrl = playlistItem.url;
                            if (audioCacheService.contains(audioItemUrl) && audioCacheService.getItem(audioItemUrl).cached
                                    && !(cacheUsable && activity.isCached(audioCacheService, audioItemUrl))) {
                                audioCacheService.setCached(audioItemUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed because this raw AsyncTask returns Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped once cancelled or when nothing changed; otherwise every row is redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to rebuild the playlist from the track resources, save it afterwards, and
     * shows the spinner until the PLAYLIST_EXPANDED or ERROR reply.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180257_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180257/playlist_555936_531164_180257";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // An expander carrying only the key, modes and class name goes into the manager's static
        // slot; the track arrays travel as resource ids in the intent.
        Audio180257_PlaylistManager.setPlaylist(expander.build());
        expanderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180257_track_files);
        expanderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180257_track_titles);
        expanderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180257_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180257_track_types);
        expanderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180257_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        // If the Refresh item does not exist yet, this only records the request for
        // onCreateOptionsMenu.
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time, then scrolls to the
     * row saved by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // create the adapter to the playlist, having "this" as the click listener
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180257));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no index was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (restoreListIndex && playlist != null && audioService != null) {
            boolean playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // With restoreListIndex set, track 0 starts when the service is stopped, or paused on
            // some other playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame)) {
                playTrack(0);
            }
            restoreListIndex = false;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences with OFF as the default, so the fallbacks to
     * the playlist, the service, then OFF are only reached when no preferences object is returned;
     * a stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Named preferences file holding the repeat and shuffle modes; scroll row and current track
     * live in the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, the shown playlist, the indicator and preferences; the
     * toast shows only for non-empty text, so menu choices passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // An ImageView holds one colour filter, so this call replaces the one set just
                    // above and primaryColor is what shows.
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the shown playlist and the service's playlist, shuffling each when SHUFFLE
     * is chosen, then updates the indicator and preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistFromService = null;
        if (audioService != null) playlistFromService = audioService.getPlaylist();
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If both are the same instance, it was just shuffled and now has the same order,
                // so it is not shuffled a second time; a separate service list whose order differs
                // is shuffled on its own.
                if (playlist == null || !playlistFromService.hasSameOrder(playlist)) {
                    playlistFromService.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Only the tint changes for SHUFFLE, keeping the current drawable; SEQUENTIAL and others reset
     * the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * For expandable playlists, refreshes ads and picks up where the manager left off: an EXPANDED
     * status triggers another expansion, and SAVED reloads a saved copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180257_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and current track on every pause so refreshList can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the blink, cancels any track info fetch and drops the service reference; both services
     * were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeLabelTicker != null) timeLabelTicker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the transport and indicator buttons; prev and next go to the service only when it
     * plays this playlist, otherwise they move the shown playlist's selection locally.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // set the service playlist to the list currently displayed in this activity
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current track, or index 0 when there is no playlist.
                startServiceIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                startService(startServiceIntent);
                logAudioEvent();
                getString(R.string.Audio180257_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180257");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Without the service, only the selection moves and the rows are redrawn;
                    // nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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

    /**
     * Asks the manager to load the saved playlist file no older than maxAge; its PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED reply is handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loaderIntent = new Intent("com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.action.LOAD", null, this, Audio180257_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180257_playlist.json");
        loaderIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loaderIntent);
    }

    /**
     * Shows the progress view on Refresh when it exists; otherwise sets refreshSpinnerActive so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    /**
     * Restores the Refresh icon when the item exists and always clears any pending spinner
     * request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerActive = false;
    }

    /**
     * A primaryColor of -1 means use the toolbar theme's text colour; when that theme attribute is
     * missing the previous value stays. secondaryColor starts equal to primary and becomes the
     * theme's inactive variant when available.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int resId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId2 != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId2), this.primaryColor);
        }
        // Transport buttons and time labels use the primary colour; the shuffle and repeat
        // indicators use the secondary one.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(this.primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(this.primaryColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(this.primaryColor);
    }

    /**
     * Colours pushed from the base activity: a background other than -1 paints the controls bar,
     * and the control colour goes to the single-argument overload.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Relies on the ViewStub inflation in onCreate keeping the music_controls id on the
            // inflated root.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180257_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared helper with the fixed key "none".
        return sharedBase.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's context menu; each entry's item id is the row index and its group id selects
     * the action in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since setRingtone refuses ringtones on
            // devices without it.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) contextMenu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) contextMenu.add(MENU_GROUP_SHARE_AUDIO_ITEM, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row index; -1 marks an entry not added by this class and is passed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // With system settings writable the flow goes on to the storage permission;
                    // otherwise the user is first sent to the write-settings screen.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE_AUDIO_ITEM:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Share text for the chosen row, falling back to the station name when
                            // empty.
                            String title = buildTrackTitle(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNameResolver.resolve(this, fallbackStringRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // The pending item is set before showDialog so onPrepareDialog knows which
                        // track to fetch.
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_PLAY_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem cachedTrackItem = playlist.getItem(index);
                    // Only downloadable tracks that are not live streams can be played from cache.
                    if (cachedTrackItem != null && cachedTrackItem.isDownloadable() && !cachedTrackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A bound cache service is called directly with autoplay on; otherwise
                            // it is started with the DOWNLOAD action, the URI and AUTOPLAY true.
                            audioCacheService.download(cachedTrackItem.url, false, true);
                        } else {
                            Intent playCachedItemIntent = new Intent(Audio180257_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            playCachedItemIntent.putExtra(Audio180257_EXTRA_FROM_URI, cachedTrackItem.url);
                            playCachedItemIntent.putExtra(Audio180257_EXTRA_AUTOPLAY, true);
                            startService(playCachedItemIntent);
                        }
                        logAudioEvent();
                        getString(R.string.Audio180257_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180257");
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem cachedTrackItem = playlist.getItem(index);
                    if (cachedTrackItem != null && cachedTrackItem.isDownloadable() && !cachedTrackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same route as playing from cache, but with autoplay off so the file
                            // is only downloaded.
                            audioCacheService.download(cachedTrackItem.url, false, false);
                        } else {
                            Intent playCachedItemIntent = new Intent(Audio180257_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            playCachedItemIntent.putExtra(Audio180257_EXTRA_FROM_URI, cachedTrackItem.url);
                            playCachedItemIntent.putExtra(Audio180257_EXTRA_AUTOPLAY, false);
                            startService(playCachedItemIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_TRACK:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cachedTrackItem = playlist.getItem(index);
                    if (cachedTrackItem != null) {
                        // Needs a bound cache service; without one this entry does nothing.
                        audioCacheService.cancelDownload(cachedTrackItem.url);
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
                playTrack(index);
                logAudioEvent();
                getString(R.string.Audio180257_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180257");
                break;
            case MENU_GROUP_PLAY_TRACK_NO_SERVICE:
                playTrack(index);
                logAudioEvent();
                getString(R.string.Audio180257_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180257");
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop only act when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
                if (audioService != null && playlist != null) {
                    boolean cancelled;
                    // For the current track, playback seeks to 0 and the cached progress is reset;
                    // for other rows only the progress is reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        cancelled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        cancelled = true;
                    } else {
                        cancelled = false;
                    }
                    // Rows are redrawn only when a reset happened.
                    if (cancelled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem cachedTrackItem = playlist.getItem(index);
                    if (cachedTrackItem != null) {
                        // Deletes through the bound cache service, or starts it with the DELETE
                        // action and the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(cachedTrackItem.url);
                        } else {
                            Intent deleteCachedItemIntent = new Intent(Audio180257_CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteCachedItemIntent.putExtra(Audio180257_EXTRA_FROM_URI, cachedTrackItem.url);
                            startService(deleteCachedItemIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Request code tying the write-settings screen result to onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Records the pending request, then asks for confirmation; OK opens the system screen to let
     * this package write settings, and decline or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Records the pending request; without WRITE_EXTERNAL_STORAGE it either explains first or asks
     * directly, using the sound type (1 to 3) as request code; with the permission granted it sets
     * the sound at once and clears the pending request.
     */
    private void requestRingtonePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(Audio180257.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio180257.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type stored above, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio180257.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio180257.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Used both as sound type arguments here and as permission request codes matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * A grant for one of the three sound codes sets that sound for the pending row; the pending
     * request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // An empty result array, which happens when the request is interrupted, counts as
                // not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending,
     * continue with the storage permission step; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device has telephony, showing a toast for
     * the first check that fails; otherwise it starts SetRingtoneService with the item, folder and
     * type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(index)) selectedItem = playlist.getItem(index);
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Ids for the deprecated showDialog/onCreateDialog mechanism.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; onContextItemSelected dispatches on these and reads the row index
     * from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_AUDIO_ITEM = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHED_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_DELETE_TRACK = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_NO_SERVICE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Action and extra names used to start AudioCacheService directly when it is not bound.
     */
    private static final String Audio180257_CACHE_ACTION_DOWNLOAD = "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD";
    private static final String Audio180257_CACHE_ACTION_DELETE = "com.mivorio.dev531164.app555936.AudioCache.action.DELETE";
    private static final String Audio180257_EXTRA_FROM_URI = "com.mivorio.dev531164.app555936.extra.FROM_URI";
    private static final String Audio180257_EXTRA_AUTOPLAY = "com.mivorio.dev531164.app555936.extra.AUTOPLAY";
}
