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
 * Acts as click listener for the control buttons and as the context-menu and row-click listener
 * handed to PlaylistAdapter, so taps on rows and long-press menus both come back into this
 * activity.
 */
public class Audio180355 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean initialFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are on for the key "none".
     */
    private static MivorioActivity.AdHelper adController = new MivorioActivity.AdHelper();

    /**
     * Station key passed to StationNameResolver when a share text would otherwise be empty; it
     * starts at -1.
     */
    int sourceId = -1;
    /**
     * Last non-default background colour applied to the music controls by applyThemeColors; a
     * caller value of -1 leaves it untouched.
     */
    private int controlsColor;

    /**
     * Receiver fields are created and registered in onStart and unregistered and set back to null
     * in onStop, so a null value means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created each time the cache service connects and cancelled in onStop, so at most the latest
     * sync keeps running while the activity is visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog (id 2) is on screen; saved as "ShowingTrackInfo" so the
     * dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description inside dialog 2; reset to 0 for each new dialog
     * and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2; filled by one of the showTrackInfoDialog overloads, saved in
     * onSaveInstanceState and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3); non-null means a fetch
     * is wanted or running, and onCreate uses it to detect an interrupted fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and set back to null once a result is shown.
     */
    Cancelable trackInfoTask;
    /**
     * URL of a live stream whose status page failed with code -1 or -3; that URL is not fetched
     * again. Volatile so a write from the fetch callback is visible to later reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, stored even when the view is missing; the stop handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once the item is there; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 starts as soon as both the playlist and the playback service are ready;
     * whichever of onServiceConnected or updateList sees both first consumes it.
     */
    private boolean pendingAutoPlay;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener playerLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone request waiting on a permission: type 1, 2 or 3 (ringtone, notification, alarm) and
     * the track position, or -1 for none. They carry the request across the confirm dialog, the
     * system settings screen and the permission prompt.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyColors, called at the end of onCreate, replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set when the playback service connects; kept after a disconnect and only cleared in
     * onDestroy, so a non-null value does not prove the binding is still live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is started, before the connection callback, so onStart does not start
     * a second bind while one is pending.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Switches for the context menu: ringtone, notification and alarm entries are off, share
     * entries are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding to the playback service; on connect it decides which playlist object the activity
     * and the service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object itself, so calls go straight to
            // it without messaging.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Now that the service can be queried, the seek bar, times, title and buttons are
            // brought up to date.
            refreshPlayerUi();
            // A paused player shows its current time flashing.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // The service already holds a non-empty playlist: if it is this playlist, the
                // activity adopts the service's object so both see the same current index and
                // order; a different playlist is left playing.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // From here on the activity and the service share one Playlist instance,
                        // so index changes made by either are seen by the other.
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }

                if (pendingAutoPlay)
                {
                    // A deferred auto-play request is served here when the service connected after
                    // the playlist was ready.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService still points at the old object.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to persist its data under this activity's own file name.
            cacheService.queueSave("Audio180355_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheSyncTask.activity = Audio180355.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // A lost cache connection also drops playerLoader.
            cacheBound = false;
            playerLoader = null;
        }
    };

    /**
     * Flashes the current-time label while playback is paused: each tick swaps it between visible
     * and invisible. Callers stop it and force the label visible when leaving the paused state.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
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

    /**
     * Updates seek bar and current time once, then reposts itself after 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the player has none to report; the label then shows
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that makes cache entries match storage and playback. doInBackground returns
     * a Boolean telling whether anything changed; onPostExecute redraws the list only then, and
     * only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio180355 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;

            // Nothing can be checked without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Readable storage is required to keep a cached flag; writable storage is required
                // to resume queued downloads.
                boolean keepFiles = NetworkUtils.isStorageReadable();
                boolean startQueued = NetworkUtils.isStorageWritable();

                if (activity.audioService != null)
                {
                    // The service's current track only matters when the service is playing this
                    // playlist; otherwise an empty item is used, which matches no row.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks for cancellation on each row so onStop can end a long pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String url = track.url;
                            boolean isCurrent = track.isSameTrack(current);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    // A cached flag is cleared when storage cannot be read or the
                                    // cached file is gone, e.g. after the user deleted it.
                                    if (!keepFiles || !activity.cachedFileExists(url))
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries resume downloading only when storage is writable
                                // and the track can be downloaded and is not a live stream.
                                if (startQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.download(track.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playing || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player sets
                            // nothing here. Each of these writes counts as a change even if the
                            // status was already the same.
                            if (playing && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the cached-file check runs; play states are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.cacheService.contains(url))
                            {
                                if (activity.cacheService.getItem(url).cached)
                                {
                                    if (!keepFiles || !activity.cachedFileExists(url))
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask is used raw here, so the result travels as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task must not touch the list, which may already belong to a stopped
            // activity.
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results; the manager publishes the playlist itself through
     * its static getCurrentPlaylist slot, and the broadcast only says which step finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: the service gets the new list only
                // if it had none or was playing the old version of this list.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored shuffle and repeat choices are read first and copied onto the loaded
                // list so the file's own modes do not override the user's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio180355_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's position onto the new list and hands it to the service,
                    // unless the service is playing some other playlist.
                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager so the file reflects the
                    // modes just applied.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The UI is refreshed and the paused-time flashing restored, since the loaded
                    // list may be the one the service is playing.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the tracks are expanded from resources; the result
                // comes back as PLAYLIST_EXPANDED.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded list, but without saving or refreshing the player
                // UI; the spinner is stopped even if no new list arrived.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio180355_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        // Only a failed expansion needs UI work here: the spinner started by
                        // refreshPlaylist has to stop.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the extra is missing or not a known state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing: the title comes from the service, the pause button shows,
                        // flashing stops and the position resets to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        // Playing: refreshPlayerUi sets the seek range to the duration and starts
                        // the one-second progress updates.
                        case Playing:
                            refreshPlayerUi();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused: the play button shows and the current time starts flashing.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }

                            break;
                        case Stopped:
                            // onStop clears the cached seek bar, so it is looked up again before
                            // use.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn so their play-state markers match the new state;
                    // recyclerView is set in onCreate, before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String currentTrackName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty title is replaced by no_track; a real title arriving while the
                    // player is stopped is blanked unless the label already shows no_track.
                    if (currentTrackName == null || currentTrackName.length() == 0)
                    {
                        currentTrackName = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                currentTrackName = "";
                            }
                        }
                    }
                    setTrackTitle(currentTrackName);
                }
                else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action))
                {
                    // An error broadcast replaces the title with its message; without a message
                    // the title is kept.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title followed by whichever of artist, album and
     * year exist in brackets, then the URL when the item allows sharing it, all wrapped in the
     * listening_to string. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". With no title the URL alone is used, without details; with neither the format
     * gets an empty name.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackName = "";

        if (item != null)
        {
            trackName = item.title;

            if (trackName == null || trackName.length() <= 0)
            {
                if (item.url != null && item.url.length() > 0)
                {
                    trackName = item.url;
                }
                else
                {
                    trackName = "";
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistFound = artist != null && artist.length() > 0;
                boolean albumFound = album != null && album.length() > 0;
                boolean yearFound = year != null && year.length() > 0;

                if (artistFound || albumFound || yearFound)
                {
                    trackName += " (";

                    if (artistFound)
                    {
                        trackName += artist;
                        if (albumFound)
                        {
                            trackName += ", " + album;
                        }
                        if (yearFound)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (albumFound)
                    {
                        trackName += album;
                        if (yearFound)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (yearFound)
                    {
                        trackName += year;
                    }
                    trackName += ")";
                }

                if (item.shouldShareUrl())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A null URL counts as bad, so no fetch is started for it.
     */
    private boolean isNotLastBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs or defers a ringtone request of type 1, 2 or 3 for one track position. The request is
     * stored first so the permission callbacks can finish it. With storage permission it runs at
     * once and the stored request is cleared; otherwise the permission is requested with the type
     * as request code, which onRequestPermissionsResult maps back.
     */
    private void setAudioWithPermission(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Already have permission; do it
            switch (type)
            {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending action
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // The system wants an explanation first, so a confirm dialog asks before the
            // permission prompt; declining or cancelling drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int value)
                    {
                        switch (value)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, matching cases 1 to
                                // 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio180355.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Before Android M the settings write permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean retValue = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            retValue = Settings.System.canWrite(this);
        }

        return retValue;
    }

    /**
     * Stores the request, then offers to open the system screen that lets this package change
     * system settings. The screen is started with request code 50, which onActivityResult checks
     * before resuming the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // list of all apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A device reporting no phone type cannot ring, so ringtone options are refused there; a
     * missing telephony service counts as having a radio.
     */
    private boolean hasPhoneRadio()
    {
        boolean retValue = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            retValue = false;
        }

        return retValue;
    }

    /**
     * Swaps the refresh menu item for a progress view; before the menu exists the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any remembered request, so a late menu creation will not start
     * it again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The core test used across this activity: the service exists and its playlist is the same
     * playlist as this one.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and shows an optional message. When the two are one object, or already share
     * an order, the service list is not shuffled a second time, which keeps both on the same
     * order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes the preference synchronously, so getShuffleMode reads the new value right
        // after.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's default preferences,
     * along with the playlist's player state and current index. updateList scrolls back to the
     * stored row.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int mPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (mPosition == RecyclerView.NO_POSITION)
            {
                mPosition = 0;
            }

            // Saving the values
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", mPosition);
                    if (playlist != null)
                    {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value, so callers
     * pass only the three ringtone types.
     */
    private String getTypeName(int ringtoneType)
    {
        String retValue;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                retValue = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retValue = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retValue = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return retValue;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is enabled only while the
     * service plays this playlist; when the player is prepared its range becomes the track
     * duration and the current position and total time are shown. A new change listener is
     * installed on each call.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only pulled from the service when no title view is cached, e.g.
                    // right after playTrack cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second updater; it stops itself once playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the updater and the receivers also call
                        // setProgress and must not send the player back to where it already is.
                        if (fromUser && audioService != null)
                        {
                            // Dragging while another playlist is playing moves only the label, not
                            // the player.
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Buttons follow the service's current play state once the service plays this
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this playlist. Buttons are looked up lazily and skipped if the layout has none.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThis = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingThis)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingThis)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on only recolours the icon; the drawable set for sequential is kept.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored; valueOf
     * throws if the stored name is not a mode. The playlist, the service and SEQUENTIAL are only
     * consulted when the preferences file cannot be opened.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the repeat mode on the service and this playlist, redraws the indicator, stores it
     * under REPEAT_MODE and shows an optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save preference
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // One-track repeat uses its own icon; all-tracks repeat uses the plain repeat icon
                // in the active colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A named file, unlike getPreferences used for the list position, so the modes are kept under
     * that name independent of the activity's default preferences.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the service on its
     * current track. If the service plays another playlist nothing happens at all. The service's
     * index is reused when its item there is still the current item; otherwise the current item is
     * searched in the new list, first as an item and then by URI. Example: service at index 3 on a
     * stale entry, current track found at 5 in the new list, so the new list's current index
     * becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginComparison();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The service is playing a different playlist, so it keeps its own list.
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the new list's end leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so saveListState stores
                // the right state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist; the service is given the new list
            // directly.
            audioService.setPlaylist(newPlaylist);

            // Clear the track position
            audioService.playerType = 0;
        }
    }

    /**
     * Colours the control icons and labels. A value of -1 takes the text colour of the toolbar
     * theme; any other value is used as is. The inactive colour is derived from the active one
     * through the toolbar theme, and equals it when no toolbar theme is set. Shuffle and repeat
     * start inactive here.
     */
    private void applyColors(int newColor)
    {
        if (newColor == -1)
        {
            // Get the theme's primary color to use for active/inactive colors
            int toolbar_theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_id));
            }
        }
        else
        {
            // Use passed color for active/inactive colors
            activeColor = newColor;
        }

        // Starting point for the inactive colour when the theme gives none.
        inactiveColor = activeColor;

        // Get the theme's inactive color to use for inactive colors
        int toolbar_theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme_id), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null)
        {
            track_title.setTextColor(activeColor);
        }

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null)
        {
            time_current.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null)
        {
            time_total.setTextColor(activeColor);
        }
    }

    /**
     * Called with the theme's colours; -1 for the controls colour keeps the layout's background.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int foregroundColor)
    {
        // If the controls color is non-default, save it and apply it
        if (controlsColor != -1)
        {
            this.controlsColor = controlsColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.controlsColor);
            }
        }

        // Apply icon and text colors
        applyColors(foregroundColor);
    }

    /**
     * Empty or null messages are ignored, so callers can pass no message to update silently.
     */
    private void showToast(String value)
    {
        if (value != null && value.length() > 0)
        {
            // Reuse a single toast so repeated messages replace each other
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(value);
                toast.show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches control taps by view id. Play hands this playlist to the service and starts it at
     * the current index. Pause and stop go to the service. Previous and next go to the service
     * only when it plays this playlist; otherwise they just move the local selection and redraw
     * the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio180355.this, audioService.getClass());
                    // With no playlist the index falls back to 0.
                    int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", selectedTrack);
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio180355_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180355");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio180355.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio180355.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio180355.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = Audio180355.this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio180355.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = Audio180355.this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between sequential and shuffle.
                Playlist.ShuffleMode mode = getShuffleMode();

                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(mode, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
     * Runs the context menu action chosen for a track. The group id picks the action and the item
     * id is the track position, as set up by the menu builders. A known group counts as handled
     * even when its action was switched off or its data was missing; an unknown group or an item
     * id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm each first need the settings-write permission,
                // then storage permission through setAudioWithPermission.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAudioWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAudioWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAudioWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    // Shares the track's text, falling back to the station name when the built
                    // text is empty.
                    if (shareEnabled)
                    {
                        Intent send;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                String trackName = getNowPlayingText(track);
                                String extraText = trackName.length() == 0 ? getString(R.string.listening_to, StationNameResolver.resolve(this, sourceId)) : trackName;
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, extraText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                send = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            send = null;
                        }

                        if (send != null)
                        {
                            startActivity(send);
                        }
                    }
                    break;
                // Track info: the item is remembered and the progress dialog opened;
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play when done; the service intent used when the cache service is
                // not bound carries AUTOPLAY true, matching the third argument.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.url, false, true);
                            }
                            else
                            {
                                // Without a bound cache service the request is sent by starting
                                // the service with an intent instead.
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio180355_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180355");
                        }
                    }
                    break;
                // Download only, without autoplay, by direct call or by intent like the case
                // above.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.url, false, false);
                                break;
                            }

                            Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                // Cancel needs a bound cache service; without one nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);

                    getEventName();
                    getString(R.string.Audio180355_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180355");
                    break;
                case 15:
                    playTrack(itemId);

                    getEventName();
                    getString(R.string.Audio180355_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180355");
                    break;
                // Pause and stop only act when the chosen row is the service's current track of
                // this playlist.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart from the beginning: the current track is also seeked to 0, and the
                // cached progress for the row is reset to 0 when the cache service is bound. Rows
                // are redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track, directly or through a DELETE intent to the
                // cache service.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(track.url);
                                break;
                            }

                            Intent deleteIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Looks the label up once and reuses it; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts a full rebuild of the list from resources. An empty list carrying the key, current
     * modes and class name is placed in the manager's static slot, and the manager is told which
     * resource arrays hold files, titles, descriptions and types and to save the result. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180355_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180355/playlist_555936_531164_180355";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio180355_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180355_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180355_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180355_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180355_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180355_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager saves whatever sits in its static slot, so this list is put there before the
     * service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.action.SAVE", null, this, Audio180355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180355_playlist.json");
        Audio180355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved list if it is no older than the given age; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationMillis)
    {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.action.LOAD", null, this, Audio180355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180355_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist: the adapter is created on first use and handed the new list
     * afterwards. The list scrolls back to the row stored by saveListState. A deferred auto-play
     * starts track 0 only if the service is stopped, or paused on another playlist, and the
     * request is dropped either way.
     */
    private void updateList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180355));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Makes a track current and plays it. The item is taken from the adapter, so the list must be
     * shown first; without an item or a service only the selection changes. The service gets this
     * playlist and an index, the cached title view is cleared so the next refresh sets the title,
     * and the service is bound again with the play intent if the binding was lost.
     */
    private void playTrack(int selectedTrack)
    {
        // Select the playlist
        if (playlist != null)
        {
            playlist.setCurrentIndex(selectedTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(selectedTrack) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio180355.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", selectedTrack);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound)
            {
                // Ignore multiple requests
                serviceBindRequested = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Sends one track to SetRingtoneService as ringtone, notification or alarm sound. External
     * storage must be mounted, the position must be valid, live streams are refused, and a
     * ringtone is refused on a device without a phone radio; each refusal shows a toast.
     */
    private void setTrackAs(int selectedTrack, int ringtoneType)
    {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mExternalStorageAvailable = true;
        }
        else
        {
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable)
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(selectedTrack) ? playlist.getItem(selectedTrack) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Inform the user
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(Audio180355.this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio180355.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set ringtone
                        Intent setIntent = new Intent(Audio180355.this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                }
                else
                {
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
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the long-press menu for one row; every entry uses the row position as its item id and
     * a group id that onContextItemSelected maps to an action. Positions outside the playlist get
     * no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't show ringtone option on devices without a radio
            if (ringtoneEnabled && hasPhoneRadio())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);

            getEventName();
            getString(R.string.Audio180355_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180355");
        }
    }

    /**
     * Sets up the screen in order: controls stub and listeners, the list view, restored dialog and
     * toolbar state, then the playlist. The playlist comes from the manager when it is expandable,
     * straight from resources when it is not, and is left to the manager's pending broadcast when
     * the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180355_activity_title);

        // The controls are inflated from a stub; with NO_ID as inflated id the inflated view keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubSubView = stub.inflate();
            if (stubSubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list view must exist before updateList or playTrack run, as both read its adapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check for state to restore
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the URL whose status page failed, so it is still not fetched again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track info fetch was running when the activity was
            // destroyed.
            gettingTrackInfo = pendingTrackInfoItem != null;

            // Restore Track Info dialog state
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore toolbar refresh state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // The manager is idle, so this activity decides where the playlist comes from.
        if (!Audio180355_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180355_track_types, R.array.Audio180355_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The saved list is used if it is at most a day old; when a track info dialog or
                // fetch is being restored the age passed is 0 instead.
                long expirationMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    expirationMillis = 0;
                }
                loadPlaylist(expirationMillis);
            }
            else
            {
                // A list that needs no expansion is built directly from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180355/playlist_555936_531164_180355";
                expander = expander.withTracks(this, R.array.Audio180355_track_files, R.array.Audio180355_track_titles, R.array.Audio180355_track_descriptions, R.array.Audio180355_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                updateList();
            }
        }
        else
        {
            // The manager is still working for an earlier instance; its broadcast will deliver the
            // list. Expandability is only recomputed on a fresh start because restored state
            // already holds it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180355_track_types, R.array.Audio180355_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio180355_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Make sure that the hardware volume controls affect music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        // Save the current device orientation so we'll know if it changes later
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // The theme's own colours are applied until applyThemeColors passes others.
        applyColors(-1);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio180355_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Keeps the share item pinned to the action bar when sharing is on, and keeps the refresh item
     * only when the list can be refreshed. A spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only show the refresh action if the playlist is refreshable
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Handles the toolbar actions. Refresh stores the scroll position first so updateList can
     * restore it after the list is rebuilt. Share uses the service's now-playing text when the
     * player is prepared, otherwise this list's current item. The shuffle entries leave handled
     * false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // Save the current list state (scroll position)
                saveListState();

                // Start the refresh
                refreshPlaylist();

                // Log analytics event
                getEventName();
                getString(R.string.Audio180355_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180355");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.share:
                String trackName = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.shouldShareUrl())
                    {
                        if (trackName.length() > 0)
                        {
                            trackName += " ";
                        }
                        trackName += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackName = getNowPlayingText(playlist.getCurrentItem());
                }

                // Without any track text the share names the station instead.
                String extraText = trackName.length() == 0 ? getString(R.string.listening_to, StationNameResolver.resolve(this, sourceId)) : trackName;

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(send);

                handled = true;
                break;
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio180355.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleSubMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId;
                switch (mode)
                {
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

                MenuItem menuItem = repeatSubMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the playback and cache services, registers the three receivers and refreshes the
     * controls. onStop undoes each step, so they hold only while the activity is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the current podcast player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound only once even if an earlier bind from playTrack is still
        // pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, Audio180355.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for service broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        // Register for ringtone service broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for podcast manager service broadcasts
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is the progress
     * shown while info is fetched; cancelling it cancels the running fetch and removes the dialog
     * so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Nothing is cancelled when no fetch has started yet.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Dialog 2: fills each section from the trackInfo fields; a heading, its line and its text are
     * shown only when the value is non-empty. Dialog 3: starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A missing title is shown as a placeholder rather than hiding the
                        // section.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is applied after layout, when the description's height is
                            // known, so the restored offset is not cut to zero.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams read their status page unless its URL failed before, in which case
                // an empty result is shown at once.
                if (item.type.isLiveStream())
                {
                    // Remote (probably Shoutcast)
                    if (isNotLastBadHtml(item.url))
                    {
                        final AudioItem fItem = item;
                        pendingTrackInfoItem = fItem;
                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2()
                        {
                            @Override
                            public final void onTrackInfoLoaded(final TrackMetadata2 trackInfo)
                            {
                                showTrackInfoDialog(fItem, trackInfo);
                            }

                            // An unreadable status page (codes -1 and -3) is not asked again.
                            @Override
                            public final void onError(final String html, final int code)
                            {
                                // Only codes -1 and -3 mark the URL as bad; other errors still
                                // show an empty result but allow a later retry.
                                if (code == -1 || code == -3)
                                {
                                    lastBadHtml = fItem.url;
                                }
                                showTrackInfoDialog(fItem, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 infoTask2 = new RemoteTrackInfoTask2(callback);
                        trackInfoTask = infoTask2;
                        infoTask2.execute(new String[] { item.url });
                    }
                    else
                    {
                        showTrackInfoDialog(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    final AudioItem fItem = item;
                    pendingTrackInfoItem = fItem;
                    MetadataListener callback = new MetadataListener()
                    {
                        @Override
                        public final void onMetadataLoaded(final TrackMetadata metadata)
                        {
                            showTrackInfoDialog(fItem, metadata);
                        }
                    };
                    // Bundled tracks are read from the app's assets; the playlist folder, when
                    // set, is prefixed, e.g. folder "music" and URL "a.mp3" open "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Not remote or asset
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                // No item to fetch, e.g. after the fetch state was cleared; the progress dialog is
                // removed through a post and the case is logged.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }

                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Shows the status page result of a live stream. The fetch state is cleared at once; the
     * dialog work is posted to the main thread. The title gets the current song after a blank
     * line, and the status text lists online state, listeners and bitrate. Artist, album and year
     * are always blank for this source.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Run on the main (UI) thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Empty results are recognised by identity with TrackMetadata2.empty(), as the
                    // error paths pass that exact object.
                    if (trackInfo != null && trackInfo != TrackMetadata2.empty())
                    {
                        String ls = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + ls + ls + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls
                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + ls
                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ls
                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ls
                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the stream's status page is marked bad.
                    if (isNotLastBadHtml(item.url))
                    {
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

    /**
     * The tag result of the asset and remote tasks: title and description come from the item,
     * artist, album and year from the tags. A null result leaves those three blank.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        // Fetch state is cleared before posting, so a later cancel or onSaveInstanceState no
        // longer sees this fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                    trackInfoYear = (metadata != null) ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 returns from the write-settings screen. If permission is now granted, the
     * stored request continues through setAudioWithPermission, which may still ask for storage
     * permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * When the activity comes back, an expandable list is refreshed according to the manager's
     * stored status: expanded lists are rebuilt from resources, saved lists are reloaded if at
     * most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio180355_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the dialog, title and toolbar state read back in onCreate; the description scroll
     * offset is only taken while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

    /**
     * The scroll position is stored each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();

        configurationChanging = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     * Flashing and the spinner stop, and the time label is left visible for the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio180355_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop listening for service notifications
        if (serviceBound)
        {
            // serviceBindRequested is cleared with the binding so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);

        // Unregister for service broadcasts
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for ringtone service broadcasts
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for podcast manager service broadcasts
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Don't keep references to views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        if (blinker != null)
        {
            blinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any running info fetch and drops the service object, which onServiceDisconnected
     * leaves in place.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions; a grant finishes
     * the stored request with the matching RingtoneManager type. The stored request is cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
}
