/*
 * Drives a screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService, while AudioCacheService tracks per-track download and playback state.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Audio180303_PlaylistManager to load or expand it. The manager answers by broadcast, and
 * PlaylistManagerReceiver then installs the new playlist, syncs it into the service and refreshes
 * the RecyclerView. onStart binds both services and registers three receivers, and onStop undoes
 * all of it. AudioServiceReceiver mirrors playback state into the seek bar, time labels,
 * play/pause buttons and a flashing time label while paused, but only while the service plays this
 * activity's playlist. Menus cover shuffle, repeat, share, refresh, a track info dialog and
 * setting a track as ringtone, notification or alarm sound after permission checks.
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
 * Implements the adapter's item click and context menu callbacks, so a row tap starts playback
 * through playTrack and a long press builds the per-track menu that onContextItemSelected later
 * dispatches by group ID.
 */
public class Audio180303 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Name of the SharedPreferences file returned by getPrefs. Shuffle and repeat modes are stored
     * here, while the list index, player state and current track go to the activity's own
     * getPreferences file instead, so the two sets of keys never share a file.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev531164.app555936.AudioActivity";
    /**
     * Both mode keys store an enum constant's name(). The getSaved methods parse them back with
     * valueOf, so a stored name that no longer matches a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, its fields, its scroll offset and any fetch in progress survive recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LASTBAD7 = "LastBad7Html";
    private static final String KEY_SCROLLY7 = "TrackInfoScrollY";
    private static final String KEY_TITLE7 = "TrackInfoTitle";
    private static final String KEY_ALBUM7 = "TrackInfoAlbum";
    private static final String KEY_ARTIST7 = "TrackInfoArtist";
    private static final String KEY_YEAR7 = "TrackInfoYear";
    private static final String KEY_SHOUTCAST7 = "TrackInfoShoutcast";
    private static final String KEY_DESCRIPTION7 = "TrackInfoDescription";

    /**
     * Bundle keys for the refresh-menu flags and the status line, saved in onSaveInstanceState and
     * restored in onCreate before the options menu is built.
     */
    private static final String KEY_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String KEY_SPINNING = "StartProgressWhenActionReady";
    private static final String KEY_CAN_REFRESH = "PlaylistIsExpandable";
    private static final String KEY_TRACK_TITLE = "StatusText";

    /**
     * IDs passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; each ID must match a case there, or the base class is asked for the dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean firstRun = true;

    /**
     * A single helper shared by all instances because it is static; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static MivorioActivity.AdHelper adGate = new MivorioActivity.AdHelper();

    /**
     * Passed to StationNameResolver.resolve when the share text would otherwise be empty; it
     * starts at -1.
     */
    int currentAudioIndex = -1;

    private int toolbarColor;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
     * request is for, so onActivityResult and onRequestPermissionsResult can finish the job after
     * the user answers. A value of -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and the state handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The activity's playlist. It may be replaced by the service's instance on connect, or by the
     * manager's playlist on load or expand, so other code should not hold its own reference across
     * those events.
     */
    private Playlist playlist;
    private CacheListener cacheLoader;
    /**
     * The running cache reconciliation task, started on cache connect and cancelled in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * Set on connect from the binder's serviceReference. It is cleared in onDestroy rather than in
     * onStop, so after unbinding it can still hold the last service instance.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Color for active controls; applyThemeColor overwrites this starting value.
     */
    private int accentColor = -536870913;
    /**
     * Color for inactive shuffle and repeat indicators, derived from accentColor in
     * applyThemeColor.
     */
    private int tintColor = -536870913;

    /**
     * serviceBound is set on connect. serviceStartRequested keeps onStart from issuing a second
     * bind while the first is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean cacheBound = false;

    /**
     * Gate both the context menu entries and their handlers. Ringtone, notification and alarm
     * start false and share starts true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Views looked up lazily by their setters and then cached. onStop nulls trackTitleView and
     * seekBar, so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinkTimer tick, so the elapsed-time label flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Task callbacks post dialog work to it,
     * so that work runs back on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and filled from the
     * trackInfo fields below in onPrepareDialog.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog is fetching. It is saved across recreation so that
     * onCreate can tell a fetch was under way and accept a saved playlist of any age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch in flight. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and set to null when results arrive.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed. isNewTrackInfo compares against it, so
     * reopening info for that same URL skips the network and shows the item's own data.
     */
    volatile String lastBadHtml;   // prevents repeats
    boolean showingTrackInfo;      // are we showing the dialog?

    /**
     * True when the resource arrays require the manager to build the playlist. It enables the
     * refresh item, saving in onStop and the status follow-up in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the service connection or refreshList starts track 0 once and clears the flag;
     * onCreate sets it to false.
     */
    private boolean needsRestoreTrack;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh toolbar item, or null when the menu is not built yet or the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before refreshMenuItem existed. onCreateOptionsMenu
     * replays it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Connection for AudioService. onStart binds it, and so does playTrack when the service is not
     * yet bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // If the service already holds a non-empty playlist that isSamePlaylist the activity's, the
        // activity adopts the service's instance so both share one object, and the adapter is
        // pointed at it. A non-empty but different service playlist is left alone. Only a missing
        // or empty one is replaced by the activity's playlist.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; the cast requires that the
            // bound service returns a ServiceBinder.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;
            // updateSeekBar reads audioService and isPlayingThisPlaylist, so it can only do useful
            // work once the field is set.
            updateSeekBar();

            // Starts the flashing time label for a track that was already paused when the activity
            // connected, matching what the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }

                // A pending restore needs the service, so it is checked here as well as in
                // refreshList; whichever runs first with both playlist and service present starts
                // track 0 and clears the flag.
                if (needsRestoreTrack) {
                    playTrack(0);
                    needsRestoreTrack = false;
                }
            }

            // The indicators reflect the saved preferences, not the modes held by the service's
            // playlist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It is bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

            audioCacheService.queueSave("Audio180303_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheTask = new CacheStateTask();
            // The task reads playlist, audioService and audioCacheService through this reference,
            // so the reference has to be set before execute.
            cacheTask.activity = Audio180303.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flags and loader are cleared; audioCacheService keeps its value until
            // onStop sets it to null.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Flashes the elapsed-time label by flipping its visibility on each tick. Every place that
     * leaves the paused state stops the timer and forces the label visible, so it never stays
     * hidden.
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
     * Reads the service position into the bar and label, then reschedules itself one second later
     * only while the service is playing. Once playback pauses or stops, the chain ends on its own,
     * and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int currentPosition;

                if (seekBar != null) {
                    currentPosition = audioService.getPosition();

                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Each run posts at most one follow-up, so while playing, the label advances
                    // once per second, for example 1:04 then 1:05.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs off the main thread to reconcile each playlist row with the cache. It clears cached
     * flags whose files are gone, starts queued downloads, and rewrites the PLAYING, STREAMING and
     * PAUSED states to match the service. It returns true when anything changed, so onPostExecute
     * redraws the list only then.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by the cache connection before execute.
         */
        Audio180303 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reads the storage state once, then walks the playlist, checking isCancelled before each
         * item so that onStop's cancel ends the loop early. The branch used when a service is
         * present also adjusts playback states; the other branch only verifies cached files.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;
            AudioCacheService cacheService = activity.audioCacheService;

            if (activity.playlist != null && cacheService != null) {
                // Storage readability and writability are sampled once per run, not per item.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                int i, c;
                AudioItem item;
                String url, path;
                CacheItem cacheItem;
                CacheItem.CacheState status;
                boolean ok;
                boolean isCurrentAudioPlaylist;
                boolean isCurrentAudioItem;
                AudioItem playingItem;

                if (activity.audioService != null) {
                    // Rows of another playlist are compared against AudioItem.empty(), so none of
                    // them counts as the current item.
                    isCurrentAudioPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    playingItem = isCurrentAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    c = activity.playlist.size();

                    for (i = 0; i < c; i++) {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.url;
                            isCurrentAudioItem = item.isSameTrack(playingItem);

                            // Items unknown to the cache skip the file and queue checks, but the
                            // current item can still get a playback state further down.
                            if (cacheService.contains(url)) {
                                cacheItem = cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // A cached flag survives only when storage is readable, the
                                    // URL is non-empty and the file at getPath exists. Otherwise
                                    // the flag is cleared and the run is marked as changed.
                                    ok = storageReadable && (cacheService != null) && url != null && url.length() > 0;

                                    if (ok) {
                                        path = cacheService.getPath(url);
                                        ok = new File(path).exists();
                                    }

                                    if (!ok) {
                                        cacheService.setCached(url, false);
                                        result = true;
                                    }
                                }

                                status = cacheItem.state;

                                // Queued downloads start only when storage is writable and only for cacheable,
                                // non-stream items; streams are never downloaded here.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else {
                                    // A leftover PLAYING or STREAMING state on any row other than
                                    // the service's current one is reset to STOPPED. For example,
                                    // if track 2 was streaming and the service has moved to track
                                    // 3, row 2 becomes STOPPED here and row 3 is set below.
                                    if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentAudioPlaylist || !isCurrentAudioItem) {
                                            cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // The current row's state is taken from the service last, so it
                            // overrides whatever the cache held. A service that is neither playing
                            // nor paused leaves the row as it is.
                            if (isCurrentAudioPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                       }
                    }   // for (i...)
                } else {    // no audio service
                    // Without a service, only missing cache files are corrected; playback states
                    // are not touched.
                    c = activity.playlist.size();

                    for (i = 0; i < c; i++) {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.url;

                            if (cacheService.contains(url)) {
                                cacheItem = cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    ok = storageReadable && (cacheService != null) && url != null && url.length() > 0;

                                    if (ok) {
                                        path = cacheService.getPath(url);
                                        ok = new File(path).exists();
                                    }

                                    if (!ok) {
                                        cacheService.setCached(url, false);
                                        result = true;
                                    }
                                }
                            }
                       }
                    }   // for (i...)
                }
            }

            // Boxed because the task is used as a raw AsyncTask with Object results.
            return (new Boolean(result));
        }

        /**
         * Runs on the main thread. A cancelled run, or one that changed nothing, skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            RecyclerView.Adapter adapter;

            if (!isCancelled() && b && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the manager's load, expand and error broadcasts. It is registered in onStart and
     * unregistered in onStop, so results that arrive while stopped are missed; onRestart covers
     * that by checking the manager's status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist savedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. A service with no playlist counts as a match, which means the new
                // playlist is handed to it.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                // The manager hands results over through its static current playlist, not through
                // the intent.
                savedPlaylist = Audio180303_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // The saved preferences win over whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // Runs while the field already holds the new playlist, so the equals check
                    // inside syncServicePlaylist compares the service's playlist with the new one.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the loaded playlist back through the manager with the preference
                    // modes applied.
                    savePlaylist();

                    // Repeats the hand-over for the case where syncServicePlaylist returned early
                    // without giving the service the new playlist.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The playlist may just have become the service's, so the bar, labels and
                    // buttons are refreshed.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                savedPlaylist = Audio180303_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager produced no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, ending the spinner started by expandPlaylist.
                String statusText = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Mirrors the service's broadcasts into the controls. Every action is ignored while the
     * service plays a different playlist, so playback started elsewhere never changes this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            final String action = i.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = i.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    AudioService.PlaybackState newState;

                    i.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    // A missing extra makes valueOf throw NullPointerException, and an unknown
                    // name makes it throw IllegalArgumentException.
                    newState = AudioService.PlaybackState.valueOf(stateText);
                    switch (newState) {
                        case Stopped:
                            // onStop nulls seekBar, so it may have to be looked up again before
                            // being reset.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clears the title after a stop unless it already shows the no_track
                            // text, so a stopped player shows an empty line instead of the last
                            // track's name.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        // Preparing shows the new title, shows pause at once and resets the
                        // position to 0:00 before playback actually starts, so the previous
                        // track's time does not linger.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track state, so the whole list is redrawn after each state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String npText = i.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped unless the title already reads no_track, matching the Stopped case
                    // above.
                    if (npText == null || npText.length() == 0) {
                        npText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    npText = "";
                            }
                        }
                    }

                    setTrackTitle(npText);
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and label directly, independently of the
                    // once-a-second progressUpdater.
                    if (seekBar != null) {
                        int seekPosition = i.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }

                else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String errorMessage = i.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "Live", no artist and
     * year "1999" give "Song (Live, 1999)", followed by " " and the URI when shouldShareUrl(). An
     * item with no title yields just its URI. The result is always wrapped in the listening_to
     * format string; a null item wraps "".
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            s = item.title;

            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Set after the first part is written, so every later part is preceded by a comma;
                // with album and year only, the result is "(Live, 1999)".
                boolean needsComma = false;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";

                    if (hasAlbum) {
                        s += album;
                        needsComma = true;
                    }

                    if (hasArtist) {
                        if (needsComma)
                            s += ", ";

                        s += artist;
                        needsComma = true;
                    }

                    if (hasYear) {
                        if (needsComma)
                            s += ", ";

                        s += year;
                    }

                    s += ")";
                }

                if (item.shouldShareUrl()) {
                    if (s.length() > 0)
                        s += " ";

                    s += item.url;
                }
            } else {
                // An untitled item shares just its URL, or an empty string when the URL is missing
                // too.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                } else {
                    s = "";
                }
            }
        }

        s = getString(R.string.listening_to, s);

        return s;
    }

    /**
     * Lowercases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * WRITE_SETTINGS needs an explicit user grant only from API 23 (M) onward; earlier versions
     * always pass this check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports that
     * there is no phone, and that hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        String s;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    /**
     * When the menu has not been built yet, the request is remembered in startProgressWhenReady
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Replacing the item's action view with the refresh_progress layout shows a spinner in
            // place of the icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restoring a null action view brings back the icon. The pending flag is cleared either way,
     * so a stop before the menu exists cancels a queued start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Pause is shown only while playing and while the service plays this playlist; otherwise play
     * is shown. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses one Toast so that rapid messages replace each other instead of queueing. Null or
     * empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot must be set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.SAVE",
                null, this, Audio180303_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180303_playlist.json");
        Audio180303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts an asynchronous rebuild from the track resource arrays. Unlike the fixed path in
     * onCreate, withTracks is not called on this expander; the resource IDs travel in the
     * intent, and SAVE_AFTER_EXPANDING asks the manager to save the result. PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status ends the spinner started below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180303_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.key = "Audio180303/playlist_555936_531164_180303";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        // The manager receives the expander's playlist through its static slot, and the track
        // arrays follow in the intent.
        Audio180303_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180303_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180303_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180303_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180303_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180303_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * playlist no longer matches the activity's one, its index is carried over only when it
     * isSamePlaylist newPlaylist. Otherwise the method returns without replacing the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.beginComparison();

                // Carry the service's current track over to the updated playlist
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only when its item still matches the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by URL. For example, if service index 4 no longer holds
                    // the playing item X and X is found at 2 in newPlaylist, then 2 becomes
                    // current.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The player state is copied whenever the service had a playlist, including when
                // that playlist equals the activity's.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Creates the adapter on first use, and on later calls swaps its playlist. It then scrolls
     * back to the saved row, and if a restore is pending, starts track 0 when the service is
     * stopped or paused on another playlist. The pending flag is cleared even when nothing is
     * played.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio180303));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved row comes from the activity's own preferences, written by
            // saveListPosition; the default of 0 is the top of the list.
            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null) {
                int index = state.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (needsRestoreTrack && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                needsRestoreTrack = false;
            }
        }
    }

    /**
     * Uses the service's now-playing text and URL when the service has a prepared track, and
     * otherwise the playlist's current item. If both give nothing, it falls back to a station
     * name. The first branch does not check isPlayingThisPlaylist, so it reports whatever the
     * service holds.
     */
    private String getTrackDetails() {
        String s = "";

        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();

            // The no_track placeholder is left out, so nothing is shared for an empty player.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                s = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
                if (item.shouldShareUrl()) {
                    if (s.length() > 0)
                        s += " ";

                    s += item.url;
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();

            s = getNowPlayingText(item);
        }

        if (s.length() == 0)
            s = getString(R.string.listening_to, StationNameResolver.resolve(this, currentAudioIndex));

        return s;
    }

    /**
     * Stores the pending action, then offers to open the system write-settings screen for this app
     * under request 50. onActivityResult resumes with the stored values. Declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this specific app
                        // instead of a generic list.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. When it is granted, the action runs at
     * once and the pending values are cleared. When it is not, a rationale dialog or the system
     * prompt follows, and onRequestPermissionsResult finishes the job using pendingTrackIndex. The
     * request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestWriteStorageAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio180303.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Both time setters look their view up once and cache it; a missing view is silently skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * True only when the service's playlist isSamePlaylist this one; controls that would disturb
     * playback check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Always looks the seek bar up again, then enables it only when the service plays this
     * playlist. With a prepared track it sets the maximum to the duration, shows position and
     * total, starts progressUpdater if playing and installs the drag listener. An unprepared track
     * gets progress 0. For another playlist the bar is disabled.
     */
    private void updateSeekBar() {
        int currentPosition;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Set seek bar max and current progress
                    seekBar.setMax(audioService.getDuration());

                    // Sets the title only when the view has not been looked up yet, for example
                    // after onStop or playTrack cleared it, so a newly started track gets its name
                    // here.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    // A duration of -1 means unknown, and the total then shows 0:00.
                    if (totalDuration != -1)
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-a-second refresh, which keeps itself going only while
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Change mediaplayer position whenever user
                //  drags seek bar thumb
                seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar sb,
                                int progress, boolean fromUser) {
                            // Only user drags seek. The updater's own setProgress calls also reach
                            // this listener, with fromUser false, and must not send the player
                            // back.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        // The label follows the drag even if the service has
                                        // switched playlists since the listener was set, although
                                        // no seek is sent then.
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                    }
                );

                // Every call replaces the listener and updates the buttons, so repeated calls
                // leave one listener in place.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * statusText is recorded even when the view is missing, so the text is still saved across
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Checks for mounted external storage, a valid index, a non-stream item and, for ringtones,
     * telephony, in that order. It then hands the item, playlist folder and type to
     * SetRingtoneService. Each failed check shows its own toast and starts nothing.
     */
    private void setTrackAsSound(int id, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes id the playlist's current index, hands the playlist to the service and starts the play
     * action with that index. If the service is not bound yet, the same intent is used to bind;
     * otherwise the seek bar is refreshed. When the adapter has no item at id or there is no
     * service, nothing starts, but the current index has still moved.
     */
    private void playTrack(int id) {
        if (playlist != null)
            playlist.setCurrentIndex(id);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(id) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", id);
            startService(playIntent);

            // Clearing the cached title view lets updateSeekBar write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * A value of -1 means the accent is taken from the toolbar theme's text color; any other value
     * is used as the accent directly. The tint for inactive indicators is then derived from the
     * accent through the toolbar theme, and without a toolbar theme both colors stay equal.
     */
    private void applyThemeColor(int themeColorId) {
        if (themeColorId == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            accentColor = themeColorId;
        }

        tintColor = accentColor;

        // Get theme colors
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint; the indicator updaters switch them to the
        // accent when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null)
            titleView.setTextColor(accentColor);
    }

    /**
     * SEQUENTIAL, and through the default fall-through any other value, resets the icon and uses
     * the inactive tint. SHUFFLE keeps the current icon and uses the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, persists it,
     * updates the indicator and shows the toast if one is given. Choosing SHUFFLE reshuffles the
     * activity's playlist each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service playlist is reshuffled only when its order differs from the freshly
            // shuffled activity playlist, so a playlist whose order already matches is left as it
            // is.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences state = getPrefs();

        if (state != null) {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF uses the plain repeat icon and the inactive tint, ONE_TRACK uses the repeat-one icon,
     * and ALL_TRACKS uses the plain icon. Both active modes end with the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            Drawable drawable;

            switch (mode) {
                default:
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

            indicator.setImageDrawable(drawable);
        }
    }

    /**
     * The service receives the mode through its setter, the activity's playlist through its field,
     * and the preference keeps it for the next launch and for the indicator's click cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences state = getPrefs();

        if (state != null) {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default. valueOf never returns null, so the fallbacks
     * to the playlist or service apply only when getPrefs returns null, and a stored name matching
     * no constant throws.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences state = getPrefs();

        if (state != null)
            mode = Playlist.RepeatMode.valueOf(state.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));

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
     * Works like getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences state = getPrefs();

        if (state != null)
            mode = Playlist.ShuffleMode.valueOf(state.getString(
                    PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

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
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index, in the activity's own preferences. refreshList later scrolls
     * back to that row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences state = this.getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // name() is called on playerState, so the playlist must have a non-null
                        // player state at this point.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog. The single click handler receives both buttons and tells them
     * apart by its which argument, while back presses and outside taps go to cancelHandler.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dlg = builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create();

        dlg.show();
    }

    /**
     * Asks the manager to load the saved JSON playlist. MAX_AGE_MILLISECS bounds how old the file
     * may be, and onCreate passes 0 to accept any age. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.LOAD", null,
                this, Audio180303_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180303_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from the live-stream fetch callbacks. It clears the fetch state, then on the
     * handler's thread closes the progress dialog, fills the trackInfo fields and shows the info
     * dialog. With metadata, the stream's song title goes under the item title after two line
     * separators, and the listener figures fill the Shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String sep = System.getProperty("line.separator");

                    // Empty metadata is detected by identity with TrackMetadata2.empty(), so only
                    // null or that exact instance counts as missing.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // online is read as a flag: any nonzero value shows as online.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    // A URL that just failed reports as not new, because onError stores it in
                    // lastBadHtml before calling showTrackInfo.
                    if (isNewTrackInfo(item.url))
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL is never new.
     */
    private boolean isNewTrackInfo(String html) {
        boolean flag;

        flag = html != null && !html.equals(lastBadHtml);

        return flag;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the dialog and refresh state,
     * then obtains the playlist. If the manager is idle, an expandable playlist is loaded
     * asynchronously and a fixed one is built here from the resource arrays. If the manager is
     * busy, only the spinner is resumed when it is expanding.
     */
    @Override								// android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180303_activity_title);
        ViewStub viewStub;

        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LASTBAD7);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch in progress or a visible dialog at save time both count as pending track
            // info.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TITLE7);
            trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM7);
            trackInfoArtist = savedInstanceState.getString(KEY_ARTIST7);
            trackInfoYear = savedInstanceState.getString(KEY_YEAR7);
            trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST7);
            trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION7);
            trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLLY7, 0);
            statusText = savedInstanceState.getString(KEY_TRACK_TITLE);

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_SPINNING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_CAN_REFRESH);
        } else {
            trackInfoPending = false;
        }

        needsRestoreTrack = false;

        // A load or expand that is already running is not restarted; its broadcast delivers the
        // playlist instead.
        if (!Audio180303_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180303_track_types, R.array.Audio180303_track_files);

            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;

                // If track info is being shown or loaded, accept a saved playlist of any age
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180303/playlist_555936_531164_180303";
                expander = expander.withTracks(this, R.array.Audio180303_track_files, R.array.Audio180303_track_titles, R.array.Audio180303_track_descriptions, R.array.Audio180303_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();

                // A fixed playlist is ready at once, so the list is filled directly without the
                // manager.
                playlist = expander.build();

                refreshList();
            }
        } else {
            // After recreation these flags came from the bundle. On a fresh start they are
            // computed here, so the refresh item appears for an expandable playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180303_track_types, R.array.Audio180303_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio180303_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null)
            displayRotation = d.getRotation();

        // Passing -1 makes applyThemeColor derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel, and
     * cancelling the progress dialog stops the running fetch.
     */
    @Override								// android.app.Activity
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        // Only a running task is cancelled and cleared, along with the pending
                        // item, so onSaveInstanceState will not report a fetch as under way.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text when the
     * value is empty. For the progress dialog, starts the fetch for pendingTrackInfoItem. Live
     * streams use RemoteTrackInfoTask2 unless their URL failed before, assets use AssetInfoTask,
     * and other items use RemoteTrackInfoTask.
     */
    @Override								// android.app.Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else
                        titleText.setText(trackInfoTitle);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading!=null)
                        heading.setVisibility(View.VISIBLE);
                    if (line!=null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null)
                        heading.setVisibility(View.GONE);
                    if (line!=null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading!=null)
                        heading.setVisibility(View.VISIBLE);
                    if (line!=null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null)
                        heading.setVisibility(View.GONE);
                    if (line!=null)
                        line.setVisibility(View.GONE);
                    if (textView!=null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear!=null && trackInfoYear.length() > 0) {
                    if (heading!=null)
                        heading.setVisibility(View.VISIBLE);
                    if (line!=null)
                        line.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null)
                        heading.setVisibility(View.GONE);
                    if (line!=null)
                        line.setVisibility(View.GONE);
                    if (textView!=null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast!=null && trackInfoShoutcast.length() > 0) {
                    if (heading!=null)
                        heading.setVisibility(View.VISIBLE);
                    if (line!=null)
                        line.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null)
                        heading.setVisibility(View.GONE);
                    if (line!=null)
                        line.setVisibility(View.GONE);
                    if (textView!=null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading!=null)
                        heading.setVisibility(View.VISIBLE);
                    if (line!=null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can actually be applied.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading!=null)
                        heading.setVisibility(View.GONE);
                    if (line!=null)
                        line.setVisibility(View.GONE);
                    if (textView!=null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.url)) {
                        pendingTrackInfoItem = item;

                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void onError(String url, int code) {
                                // Remembers the failing URL, so reopening info for the same stream
                                // skips the fetch and shows the item's own data.
                                lastBadHtml = url;
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };

                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        // A URL that failed last time goes straight to the dialog with empty
                        // metadata.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataListener callback = new MetadataListener() {
                        public void onMetadataLoaded(final TrackMetadata trackInfo) {
                            // Field and dialog updates are posted to the handler, so they run on
                            // the thread that created it.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(PROGRESS_DIALOG);

                                        String title = trackInfo != null ? trackInfo.title : null;
                                        // Falls back to the item's title when the metadata has
                                        // none. Artist, album and year come from the metadata, or
                                        // are empty when there is none.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets inside a playlist folder are opened as folder/url; for
                            // example, folder "tracks" and url "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            // openFd throws for a missing asset and for one stored compressed; the
                            // catch then drops the task and removes the progress dialog.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                });
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed right after being shown,
                // and the case is logged.
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });

                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Cancels an unfinished fetch and drops the pending item and the service reference.
     */
    @Override								// android.app.Activity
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
     * A themeColor of -1 leaves the controls' background unchanged. The accent goes to
     * applyThemeColor, where -1 means derive it from the toolbar theme.
     */
    @Override								// com.mivorio.dev531164.app555936.MivorioActivity
    protected final void applyThemeColors(int themeColor, int accentColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(accentColor);
    }

    @Override								// com.mivorio.dev531164.app555936.MivorioActivity
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override								// com.mivorio.dev531164.app555936.MivorioActivity
    protected final String getActivityType() {
        return "Audio";
    }

    @Override								// com.mivorio.dev531164.app555936.MivorioActivity
    protected final String getActivityTitle() {
        return getString(R.string.Audio180303_activity_title);
    }

    @Override								// com.mivorio.dev531164.app555936.MivorioActivity
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override								// com.mivorio.dev531164.app555936.MivorioActivity
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission is now held and a sound action is pending, the storage check continues it;
     * otherwise the pending values are dropped.
     */
    @Override								// android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestWriteStorageAndSet(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service once per start cycle with the START action and player type 0, binds
     * the cache service every time, registers the three receivers if they are not registered yet,
     * and refreshes the seek bar.
     */
    @Override								// android.app.Activity
    protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and serviceConnection then fills
            // audioService.
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache task, unbinds both services and unregisters the receivers. It then drops cached views
     * and stops the flashing, so the time label is left visible.
     */
    @Override								// android.app.Activity
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save is not started on top of a
        // running save or expand.
        if (playlistExpandable && !Audio180303_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Unbound unconditionally because onStart binds the cache service on every start.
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

        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        stopRefreshAnimation();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override								// android.app.Activity
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override								// android.app.Activity
    protected void onUserLeaveHint() {
    }

    @Override								// android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

// ActionBar

    @Override								// android.app.Activity
    public boolean onPrepareOptionsMenu(Menu m) {
        // Checks the submenu entries that match the saved shuffle and repeat modes, with repeat
        // OFF as the fallback for any other mode.
        MenuItem item;
        SubMenu subMenu;
        item = m.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu
                        .findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = m.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;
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
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(m);
        return result;
    }

    /**
     * Keeps or removes the share and refresh items according to their flags. If a spinner was
     * requested before the menu existed, it starts now on the refresh item.
     */
    @Override								// android.app.Activity
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, m);

        // Find share menu item
        if (shareActionEnabled) {
            MenuItem item = m.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            m.removeItem(R.id.share);

        // Find refresh item
        if (needRefreshAction) {
            refreshMenuItem = m.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }

        boolean result = super.createOptionsMenu(mi, m);

        return result;
    }

    /**
     * Items left unhandled fall through to the base class. The shuffle choices leave handled false
     * and so reach it too. The repeat choices count as handled only when a playlist exists.
     */
    @Override								// android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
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

            case R.id.share:
                // Shares the getTrackDetails text as plain text through ACTION_SEND.
                String trackDetails = getTrackDetails();

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDetails);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                //  Save and expand the playlist
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityName = getString(R.string.Audio180303_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180303");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

// ClickListener

    @Override								// android.view.View.OnClickListener
    public void onClick(View view)
    {
        // Play always hands the activity's playlist to the service and starts its current index,
        // or 0 without a playlist. Next and previous go through the service only when it plays
        // this playlist; otherwise they just move the activity playlist's current row and redraw.
        // The shuffle indicator toggles the saved mode, and the repeat indicator cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Start playback
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() :
                            0);
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    String eventName = getEventName();
                    String activityName = getString(R.string.Audio180303_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180303");

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Moves the highlighted row without starting playback.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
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

//
//  ItemClickListener
//

    @Override								// PlaylistAdapter.ItemClickListener
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);

            String eventName = getEventName();
            String activityName = getString(R.string.Audio180303_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180303");
        }
    }

//
//  ContextMenuListener
//

    @Override								// PlaylistAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry's group ID names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // info) and its item ID carries the row index, which onContextItemSelected reads back. An
        // invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group ID, with the row index carried as the item ID. Groups 11 to 19
     * handle cache and playback actions that onCreateItemContextMenu does not add. An item ID of
     * -1 goes straight to the base class.
     */
    @Override								// android.app.Activity
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // Need the tag from the menu item
        int tag = item.getItemId();

        if (tag != -1) {
            AudioItem audioItem;

            switch (item.getGroupId()) {
                case 1:	// Set ringtone
                    if (ringtoneMenuEnabled) {
                        // Writing system sounds needs WRITE_SETTINGS first and then storage
                        // access. The same request code carries the sound type through both steps.
                        if (canWriteSettings())
                            requestWriteStorageAndSet(1, tag);
                        else
                            requestWriteSettingsPermission(1, tag);
                    }
                    break;

                case 2:	// Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestWriteStorageAndSet(2, tag);
                        else
                            requestWriteSettingsPermission(2, tag);
                    }
                    break;

                case 3:	// Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestWriteStorageAndSet(3, tag);
                        else
                            requestWriteSettingsPermission(3, tag);
                    }
                    break;

                case 4:	// Share menu
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        String trackDetails;

                        if (playlist != null) {
                            audioItem = playlist.getItem(tag);
                            if (audioItem != null) {
                                trackDetails = getNowPlayingText(audioItem);

                                if (trackDetails.length() == 0)
                                    trackDetails = getString(R.string.listening_to, StationNameResolver.resolve(this, currentAudioIndex));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDetails);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                case 6:	// Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(tag);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:	// cache, play
                    if (playlist != null) {
                        audioItem = playlist.getItem(tag);

                        if (audioItem != null) {
                            // Only downloadable, non-stream items are cached. Without a bound
                            // cache service the request is sent as a DOWNLOAD intent with AUTOPLAY
                            // true.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String activityName = getString(R.string.Audio180303_activity_title);
                                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180303");
                            }
                        }
                    }
                    break;

                case 12:	// cache, download
                    if (playlist != null) {
                        audioItem = playlist.getItem(tag);

                        if (audioItem != null) {
                            // Same as group 11 but without autoplay, in both the bound and intent
                            // paths.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:	// cache, cancel items
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(tag);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;

                case 14:	// play
                    playTrack(tag);

                    String eventName = getEventName();
                    String activityName = getString(R.string.Audio180303_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180303");
                    break;

                case 15:	// play
                    playTrack(tag);

                    eventName = getEventName();
                    activityName = getString(R.string.Audio180303_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180303");
                    break;

                case 16:	// pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service plays this playlist and the
                        // chosen row is its current index; any other row is ignored.
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(tag);

                        if (isPlayingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:	// stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(tag);

                        if (isPlayingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                // Stored progress is reset under getUri even when the track is not playing,
                // but only through a bound cache service.
                case 18:	// reset progress
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(tag);

                        if (isPlayingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            // Seek to 0
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(tag), 0);
                            }

                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(tag), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:	// remove cache item
                    if (playlist != null) {
                        audioItem = playlist.getItem(tag);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

// Permissions

    @Override														// android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestWriteStorageAndSet. A grant sets
        // the remembered row, a denial does nothing, and the pending values are cleared in every
        // case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Saves what onCreate restores: the track info fields and scroll offset, the pending fetch
     * item, the failed URL, the refresh flags and the status text.
     */
    @Override								// android.app.Activity
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);

        savedInstanceState.putString(KEY_LASTBAD7, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing; otherwise it is not
        // saved, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_SCROLLY7, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TITLE7, trackInfoTitle);
        savedInstanceState.putString(KEY_ALBUM7, trackInfoAlbum);
        savedInstanceState.putString(KEY_ARTIST7, trackInfoArtist);
        savedInstanceState.putString(KEY_YEAR7, trackInfoYear);
        savedInstanceState.putString(KEY_SHOUTCAST7, trackInfoShoutcast);
        savedInstanceState.putString(KEY_DESCRIPTION7, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_SPINNING, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEEDS_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(KEY_CAN_REFRESH, playlistExpandable);
        savedInstanceState.putString(KEY_TRACK_TITLE, statusText);
    }

    @Override								// android.app.Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, refreshes ads and follows up on the manager's last status, since
     * broadcasts were missed while stopped. EXPANDED expands again, and SAVED reloads a saved
     * playlist with a one-day age limit.
     */
    @Override								// android.app.Activity
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180303_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override								// android.app.Activity
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback index each time the activity leaves the foreground.
     */
    @Override								// android.app.Activity
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Flag that a config change is NOT pending
        retainingInstance = false;
    }

}
