/*
 * Drives a playlist screen for audio tracks. It shows the list in a RecyclerView, mirrors playback
 * state from a bound AudioService and cache state from a bound AudioCacheService, and sends user
 * commands to both as start intents or direct calls. The playlist is built either at once from
 * resource arrays or asynchronously by Audio180304_PlaylistManager, whose broadcasts replace the
 * playlist field and push it into the player service. onStart binds both services and registers
 * three receivers, and onStop undoes each step, so service and view fields are only dependable
 * between those calls. Shuffle and repeat modes live in a shared preferences file and are copied
 * onto the local and the service playlist whenever they change, while track details, ringtones and
 * sharing run from the row context menu through managed dialogs 2 and 3 and permission callbacks
 * that pass state through fields.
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

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;
import com.mivorio.dev531164.app555936.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the play bar click handler and both PlaylistAdapter callbacks, so the adapter reports
 * row taps to onItemClick and builds each row's long-press menu through onCreateItemContextMenu,
 * whose choices come back in onContextItemSelected.
 */
public class Audio180304 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Set once in onCreate. Its adapter is always the PlaylistAdapter created by refreshList, and
     * several methods cast getAdapter() to that type, so another adapter type would make those
     * casts fail.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. After onServiceConnected adopts the service copy it is the very
     * object the service plays; otherwise it is a separate object that isSamePlaylist may still
     * match. It stays null for expandable lists until the manager's load or expand broadcast
     * arrives, so most methods check it.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Only read when share text comes out empty; it is then passed unchanged to
     * StationNameResolver.resolve.
     */
    int themeIndex = -1;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Ringtone request waiting on a permission: type 1, 2 or 3 here and its row in
     * pendingTrackIndex, with -1 in both meaning none. They outlive the request so
     * onRequestPermissionsResult and onActivityResult can finish it after the system dialog or the
     * settings screen returns.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Full-strength tint for the play bar controls and for an active shuffle or repeat indicator;
     * applyColors replaces it during onCreate and again on every theme color change.
     */
    private int defaultColor = 0xdfffffff;
    /**
     * Dimmer tint for inactive indicators. applyColors first copies defaultColor here and then,
     * when a toolbar theme resolves, replaces it with the theme's inactive variant.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the toast created
     * the first time instead of building another one.
     */
    private Toast toast = null;
    /**
     * These four flags gate both the row menu entries and their handlers. With the values shown
     * here and no other assignment in this class, share is the only one of the four actions that
     * ever appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Next visibility for the blinking time: true means the next tick makes it visible again.
     */
    private boolean blinkOn = false;
    /**
     * Read in onCreateOptionsMenu to either pin the share action to the bar or remove it.
     */
    private boolean shareMenuVisible = true;
    private boolean playlistExpandable;
    private boolean scrollOnLoad;
    /**
     * Text for the track info dialog (id 2). showTrackInfo or the tag metadata listener fills
     * these fields, onPrepareDialog copies them into the views, and onSaveInstanceState keeps them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2's scroll view; saved in onSaveInstanceState and reapplied
     * after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Set when startRefreshAction runs before the options menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable list; keeps the refresh item in the options menu instead of removing
     * it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 should be on screen; its OK and cancel handlers clear it, and onCreate
     * restores it from saved state.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. The state and text receivers compare it with the no_track
     * string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Url of the last live stream whose metadata fetch failed, or an empty string after a success.
     * Fetch callbacks write it, so it is volatile, and isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched for dialog 3, paired with the running fetch in
     * pendingTask. Every success, error or cancel path clears both.
     */
    AudioItem pendingItem;
    Cancelable pendingTask;
    private CacheListener pendingDialog;

    /**
     * Service object taken from the binder in onServiceConnected; null before the first connection
     * and after onDestroy, so most uses check it first.
     */
    private AudioService audioService;
    private boolean retainingInstance;
    /**
     * serviceBound is true from connection until unbind; serviceBinding marks a bind already
     * requested, so onStart and playTrack do not bind the player twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reconciliation task started on each cache connection; onStop cancels and drops it.
     */
    private CacheCheckTask cacheCheckTask;

    private static boolean initialLoad = true;

    /**
     * Created with the activity on its thread, so runnables posted here from fetch callbacks run
     * on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Shared by all instances of this screen; shouldShowAds asks it whether ads are enabled.
     */
    private static MivorioActivity.AdHelper consentHelper;

    static {
        consentHelper = new MivorioActivity.AdHelper();
    }

    /**
     * On connection, hands the local playlist to the player or adopts the player's copy when it
     * holds the same playlist, then brings the seek bar, buttons and mode indicators in line with
     * the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds a reference to the service object; it is read once here and cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player shows a blinking time, so the timer restarts whenever the activity
            // reconnects to a paused service.
            if (audioService.getState() == PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list means nothing is queued yet, so the local list
                // becomes the service list and playback is not resumed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else {
                    // For the same playlist the service copy replaces the local one, bringing its
                    // current index and state, and the adapter switches to that object so rows
                    // show live playback. A different playlist is left alone, so another screen's
                    // playback keeps running undisturbed.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (scrollOnLoad) {
                    playTrack(0);
                    scrollOnLoad = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service, so every
            // reconnect shows the user's saved choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cache binder exposes the service object the same way as the player binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Queues a save of the cache index under this screen's file name as soon as the cache
            // service is reachable.
            cacheService.queueSave("Audio180304_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheCheckTask = new CacheCheckTask();
            // The task reads the playlist and both services only through this field, so it has to
            // be set before execute.
            cacheCheckTask.activity = Audio180304.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheServiceBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Each tick flips the current-time view. The player state receiver starts it on pause and
     * stops it on prepare, play and stop; onServiceConnected also starts it for a paused service.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Toggles between VISIBLE and INVISIBLE on each tick. INVISIBLE keeps the
            // view's space, so the controls do not shift while the time blinks.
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
     * Refreshes seek bar and elapsed time once a second. It reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop after at most one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service knows none, and the time shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs off the main thread to bring each row's cache entry in line with the disk and with the
     * player, and returns whether anything changed so onPostExecute redraws the list at most once.
     */
    final class CacheCheckTask extends AsyncTask<Object, Void, Boolean> {
        Audio180304 activity;

        @Override
        protected final Boolean doInBackground(Object... objArr) {
            boolean changed;
            AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                // Readable storage is needed to keep a cached flag; writable storage is needed to
                // restart queued downloads.
                boolean isCacheOn = NetworkUtils.isStorageReadable();
                boolean isDownloadOn = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    // When another playlist plays, itemPlaying cannot affect any result below,
                    // since each test that uses it also tests isPlaying.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so the cancel issued in onStop stops
                    // the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean itemPlaying = item.isSameTrack(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A row marked cached loses the mark when storage is unreadable or
                                // its file is gone. Example: cached true, storage readable, file
                                // missing gives setCached false and changed true.
                                if (cacheItem.cached && !(isCacheOn && activity.isFileCached(cacheService, uri))) {
                                    cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row restarts its download only if it is downloadable
                                // and not a live stream. With storage not writable a queued row
                                // falls through to the next test, which does nothing for it.
                                if (isDownloadOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !itemPlaying)) {
                                    // A row still shown as playing or streaming that the player is
                                    // not on is reset to stopped.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the player is on gets its live status: streaming or playing
                            // while playing, paused while paused. A player that is neither leaves
                            // the row as the steps above set it.
                            if (isPlaying && itemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are checked, using the same disk test
                    // as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).cached
                                    && !(isCacheOn && activity.isFileCached(cacheService, uri))) {
                                cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            Boolean changed = bool;
            // A cancelled task or an unchanged result skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts on player broadcasts only while the service plays this playlist, so another list's
     * playback never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String str = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws for a missing or unknown name, so every state
                    // broadcast has to carry a valid state extra.
                    switch (PlaybackState.valueOf(str)) {
                        // Preparing shows the pause button and a steady 0:00 before any position
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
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
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the last position on screen and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it may need looking up again before
                            // the reset.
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
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show player state, so every state broadcast redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String now_playing_text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text is blanked while the service is
                    // stopped, unless the title already reads no_track, matching the stop handling
                    // above.
                    if (now_playing_text == null || now_playing_text.length() == 0) {
                        now_playing_text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        now_playing_text = "";
                    }
                    setTrackTitle(now_playing_text);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // An error replaces the title only when the broadcast carries a message.
                    String msg = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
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
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcomes of loadPlaylist, expandPlaylist and savePlaylist from the playlist
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needInit is computed against the old list, before playlist is replaced. It is
                // true only when a service exists and holds either no list or the same playlist.
                // Example: service list null gives true; service on another playlist gives false;
                // no service gives false.
                boolean needInit = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences and put on the loaded list, so a fresh list
                // keeps the user's shuffle and repeat choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio180304_PlaylistManager.currentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When the service plays the same playlist, the new list goes to the service
                    // with its current track found again.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load writes the list back and refreshes the seek bar and blink state;
                    // an expand instead ends the refresh spinner.
                    savePlaylist();
                    if (needInit) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so it is built by expanding the resource tracks.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needInit = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio180304_PlaylistManager.currentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needInit) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAction();
            } else if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING has
                    // an effect, and a missing status extra is ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Builds share text for a row. An untitled item falls back to its url, or to nothing, even if
     * shouldShareUrl is false; a titled item gets a bracketed list of album, artist and year, then
     * its url when shouldShareUrl allows. The result always goes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String msg;
        if (item != null) {
            msg = item.title;
            if (msg == null || msg.length() <= 0) {
                String file = item.url;
                if (file == null || file.length() <= 0) {
                    msg = "";
                } else {
                    msg = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas appear only between parts that are present. Example: title Song, album A,
                // artist B and no year give Song (A, B); artist B and year Y with no album give
                // Song (B, Y).
                if (hasAlbum || hasArtist || hasYear) {
                    msg = msg + " (";
                    if (hasAlbum) {
                        msg = msg + album;
                        if (hasArtist) {
                            msg = msg + ", " + artist;
                        }
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasArtist) {
                        msg = msg + artist;
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasYear) {
                        msg = msg + year;
                    }
                    msg = msg + ")";
                }
                // The url is separated by one space, e.g. Song (A, B) u.
                if (item.shouldShareUrl()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + item.url;
                }
            }
        } else {
            msg = "";
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Asks the manager to load the saved list from the json file; the result comes back to
     * PlaylistManagerReceiver as loaded or not loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.LOAD", null, this, Audio180304_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180304_playlist.json");
        // Callers pass either one day, 1000*60*60*24 = 86,400,000 ms, or 0; the value is handed to
        // the manager unchanged.
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Fills dialog 2's fields from the item and optional stream metadata, then closes dialog 3 and
     * opens dialog 2. The work is posted to handler so fetch callbacks update dialogs on the
     * activity thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata2) {
        // Clearing these ends the fetch, so a state save afterwards no longer carries pendingItem
        // into a new activity.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackMetadata2.empty() is compared by identity; the error path passes that
                    // object, which skips the stream section.
                    if (metadata2 != null && metadata2 != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata2.getSongTitle().length() > 0) {
                            // Example: item title Radio and song title Tune give Radio, a blank
                            // line, then Tune.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata2.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value shows the online text; the listener counts and
                        // bitrate follow, each on its own line.
                        trackInfoShoutcast = (metadata2.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata2.currentListeners), Integer.valueOf(metadata2.uniqueListeners));
                        trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata2.peakListeners));
                        trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata2.maxListeners));
                        trackInfoShoutcast = trackInfoShoutcast + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata2.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag fields, so artist, album and year are blanked to hide
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label follows isNewBadHtml: after a failed fetch lastBadHtml holds this
                    // url, so the invalid label is logged.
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
     * SHUFFLE keeps the current drawable and paints it with defaultColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and use the dimmer accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a mode to the local and the service list, then updates the icon, stores the mode
     * name under PLAYLIST_MODE and toasts msg when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode newMode, String msg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            // Only SHUFFLE reorders the tracks; SEQUENTIAL just changes the flag.
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                boolean needShuffle;
                if (playlist != null) {
                    // The service list is shuffled only when hasSameOrder says it differs from the
                    // local one, so a list shared with the service is not shuffled twice.
                    needShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    needShuffle = true;
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes before returning, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share okAction, which tells them apart by its which argument; cancelAction runs
     * when the dialog is dismissed without either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okAction).setNegativeButton(android.R.string.cancel, okAction).setOnCancelListener(cancelAction).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; otherwise
     * the play button shows. When both buttons exist, exactly one is VISIBLE and the other
     * GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actuallyPlaying;
        if (!playing || !isPlayingThisPlaylist()) {
            actuallyPlaying = false;
        } else {
            actuallyPlaying = true;
        }
        // Both buttons sit in the inflated control bar, so they are looked up on first use and
        // skipped if absent.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the dim accentColor; ONE_TRACK and ALL_TRACKS use defaultColor, and ONE_TRACK swaps
     * in the repeat-one icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Returns true for any non-null url that differs from lastBadHtml. Example: after a failed
     * fetch lastBadHtml equals that stream's url, so the same url returns false while any other
     * url returns true.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Returns false whenever the cache service is null or the uri is null or empty. Otherwise
     * it checks for the cache file on disk.
     */
    private boolean isFileCached(AudioCacheService cacheService, String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Gives newPlaylist to the service. When the service holds another object for the same
     * playlist, its current track is first found again in newPlaylist; when it holds a different
     * playlist the method returns without changing anything.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // Compared with the playlist field, which both callers set to newPlaylist just
                // before; an equal list needs no index recovery.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item there is the service's current
                    // item. Otherwise the current item is looked up in the new list by item, then
                    // by url.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, or out of range leaves newPlaylist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no list, which simply gives it newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    /**
     * Stores the request, then either asks for storage permission or, if already granted, sets the
     * sound at once. The type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestWritePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        // Without the permission, a request has to come first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for OK in the confirm dialog; any other
            // button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE.
                            case -1:
                                ActivityCompat.requestPermissions(Audio180304.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set; onRequestPermissionsResult reads the track index and
            // then clears both.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Other type values set nothing but still clear the pending request.
        switch (type) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used on API 23 and later when the app may not write system settings. After OK the settings
     * screen opens with request code 50, and onActivityResult continues with the stored type and
     * row.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens this app's own entry on that settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * textColor -1 derives the text color from the toolbar theme, if one resolves; any other value
     * is used as given. As an int, opaque white is also -1 and takes the theme path. accentColor
     * then becomes the theme's inactive variant of defaultColor, or equals defaultColor when no
     * toolbar theme resolves.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultColor = textColor;
        }
        accentColor = defaultColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
        }
        // Main controls take defaultColor and the mode indicators accentColor; the indicator
        // updates later raise an active indicator to defaultColor.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Checks external storage, the row and its type, then sends the item, the playlist folder and
     * the type to SetRingtoneService; each failure shows a long toast instead.
     */
    private void setAsRingtoneOrSound(int trackIndex, int typeCode) {
        String type;
        // mounted is the value of Environment.MEDIA_MOUNTED; any other state falls through to the
        // message at the end.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused, with the message naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(typeCode)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || typeCode != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", typeCode);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Only the unmounted path checks typeCode here; an unknown code throws
        // IllegalArgumentException.
        switch (typeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Selects trackIndex locally, then, when the adapter has that row and the service is known,
     * hands the list to the service and starts playback at that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The selection moves even when no item or service is available.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            // The play intent targets the service's own class and action and carries the track
            // index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar set the title again from the
            // service, since it only does so when this field is null.
            trackTitleView = null;
            // An unbound service is bound with the same intent, and onServiceConnected then syncs
            // the controls; a bound one is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    private void setTrackTitle(String message) {
        // Stored even when the view is missing, so onSaveInstanceState keeps it.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when service and local list exist and isSamePlaylist matches them; the two may
        // be different objects.
        return (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) ? false : true;
    }

    /**
     * Gives the display name for a ringtone type, used in the live-stream refusal; unknown codes
     * throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeCode) {
        switch (typeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
    }

    /**
     * A runtime grant for system settings exists only from API 23 (M); earlier versions always
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static String analyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows a spinner in place of the refresh item. Before the menu exists the request is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds an empty expander playlist with the stored modes, gives it to the manager as its
     * current list, then asks the manager to fill it from the four resource arrays and save it.
     * The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180304_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio180304/playlist_555936_531164_180304";
        pe.expandMode = ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        // Must come before startService so the manager finds the list to expand.
        Audio180304_PlaylistManager.setCurrentPlaylist(pe.build());
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180304_track_files);
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180304_track_titles);
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180304_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180304_track_types);
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180304_playlist.json");
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAction();
    }

    /**
     * Puts the playlist into the list view, creating the adapter only once, then scrolls to the
     * row saved by savePosition, or row 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter gets this activity as context, as context menu listener and as click
                // listener.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180304);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is the activity's private store, separate from the mode store
            // behind getPrefs.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (scrollOnLoad && playlist != null && audioService != null) {
                boolean needInit = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && needInit)) {
                    playTrack(0);
                }
                scrollOnLoad = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Holds the two modes under PLAYLIST_MODE and REPEAT_MODE, in private mode 0.
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf either returns a constant or throws for an
     * unknown name, so the fallbacks below only apply when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String repeatModeName = sp.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name throws.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String shuffleModeName = sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row plus the player state and current track in the activity's
     * own preferences. NO_POSITION, -1, for example with an empty list, is saved as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist field as the manager's current list, then asks the manager to write
     * it to the json file; the list must be set before the service starts.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.SAVE", null, this, Audio180304_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180304_playlist.json");
        Audio180304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Looks the seek bar up again, then either enables it for this playlist's playback and fills
     * range, position and both times from the service, or disables it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the service duration, so getPosition values serve as
                    // progress unchanged.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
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
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // An unprepared player leaves the bar at 0 with its old range and times.
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only while this playlist plays.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; a tap plays that row and logs a play event.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getString(R.string.Audio180304_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180304");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, which
        // onContextItemSelected switches on. The track info entry appears only for a non-null
        // item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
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

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index set by onCreateItemContextMenu; the group id picks the
        // action. Groups 1 to 3 go through the permission chain, with the settings grant first
        // where needed and storage second. Unmatched groups go to the super implementation.
        int listIndex = menuItem.getItemId();
        if (listIndex != -1) {
            AudioItem selectedItem;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With system settings already writable, only the storage permission
                        // remains.
                        if (canWriteSettings()) {
                            requestWritePermission(1, listIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, listIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, listIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, listIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, listIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, listIndex);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                String trackDescription = describeItem(selectedItem);
                                // An empty description is replaced by a station text built from
                                // themeIndex.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, StationNameResolver.resolve(this, themeIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Dialog 3 reads pendingItem in onPrepareDialog and starts the fetch
                            // there.
                            pendingItem = selectedItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(listIndex);
                        // Live streams and items that are not downloadable are skipped. This entry
                        // passes true as the last download argument, or AUTOPLAY true by intent
                        // when the cache service is not bound; group 12 passes false for both.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio180304_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180304");
                            break;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                            break;
                        }
                    }
                    break;
                case 14:
                    playTrack(listIndex);
                    analyticsEventName();
                    getString(R.string.Audio180304_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180304");
                    break;
                case 15:
                    playTrack(listIndex);
                    analyticsEventName();
                    getString(R.string.Audio180304_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180304");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the row is the current one of the
                        // playlist the service plays.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        // For the current row the player also seeks to 0; any other row only has
                        // its stored progress reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listIndex), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Without the bound cache service, the delete goes out as a start
                                // intent instead.
                                cacheService.deleteItem(selectedItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hadTrackInfo;
        // Inflates the control bar, wires clicks, restores saved fields, then gets the playlist
        // one of three ways before applying colors.
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180304_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id its layout declares.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        hadTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; a restored pendingItem means a track
        // info fetch was cut off by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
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
        scrollOnLoad = false;
        // A load or expand already running will answer through the receiver, so none is started;
        // only a running expand restarts the spinner.
        if (Audio180304_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180304_track_types, R.array.Audio180304_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio180304_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180304_track_types, R.array.Audio180304_track_files);
            if (playlistExpandable) {
                long maxAgeMillis;
                needRefreshAction = true;
                // When track info was showing or being fetched, the load passes 0 instead of one
                // day, 1000*60*60*24 = 86,400,000 ms.
                if (showingTrackInfo || hadTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that cannot expand is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio180304/playlist_555936_531164_180304";
                Playlist.PlaylistExpander loaded = pe.withTracks(this, R.array.Audio180304_track_files, R.array.Audio180304_track_titles, R.array.Audio180304_track_descriptions, R.array.Audio180304_track_types);
                loaded.expandMode = ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which pins share to the bar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable lists; a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu;
        // Checks the submenu entries that match the stored modes each time the menu opens;
        // shuffleMenu is reused below for the repeat submenu.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleModeResId;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleModeResId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeResId = R.id.shuffle_mode_on;
                }
                MenuItem selectedChild = shuffleMenu.findItem(shuffleModeResId);
                if (selectedChild != null) {
                    selectedChild.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            shuffleMenu = repeatModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int repeatModeResId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedChild = shuffleMenu.findItem(repeatModeResId);
                if (selectedChild != null) {
                    selectedChild.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list.
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio180304_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180304");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share: {
                String trackDescription = "";
                AudioItem selectedItem;
                String trackTitle;
                // Without a prepared player the text comes from the local current item; otherwise
                // from the now-playing text plus the url when shouldShareUrl allows. Example: now
                // playing Tune with shareable url u gives the listening_to text for Tune, a space,
                // then u.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        selectedItem = playlist.getCurrentItem();
                        trackDescription = describeItem(selectedItem);
                    }
                } else {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.shouldShareUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + selectedItem.url;
                    }
                }
                trackTitle = trackDescription;
                // Empty text is replaced by a station text built from themeIndex.
                if (trackDescription.length() == 0) {
                    trackTitle = getString(R.string.listening_to, StationNameResolver.resolve(this, themeIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // handled stays false for both shuffle items, so the super implementation also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist loaded; without one nothing
                // is stored.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog state, the failed-stream url, the status text and the refresh
        // flags so onCreate can restore them.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds the player once, binds the cache service, registers the three receivers that are
        // not yet registered, then syncs the seek bar.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 reaches the service, and BIND_AUTO_CREATE
            // creates it if needed.
            Intent msgIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            msgIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            this.bindService(msgIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each connection starts a new CacheCheckTask, so every start reconciles the rows again.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Receivers are nulled in onStop, so each start registers fresh ones and none is
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position whenever the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // After returning, an expandable list follows the manager's last status: EXPANDED expands
        // again, SAVED reloads with a one-day limit, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180304_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves the list unless the manager is saving or expanding it, cancels
        // reconciliation, unbinds both services, unregisters the receivers and forgets cached
        // views.
        super.onStop();
        if (playlistExpandable && !Audio180304_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheService = null;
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
        // Nulled so lookups after a restart find the current views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time view is made visible in case the blink left it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the references it and the service left
        // behind.
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop go to the service as start intents. Previous and next go to the
        // service only when it plays this list; otherwise they move the local selection and redraw
        // rows.
        if (v != null) {
            int i = v.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the local current index, or from 0 without a playlist.
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getString(R.string.Audio180304_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180304");
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and toasts the new one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        // A background of -1 keeps the current bar color; other values color the control bar and
        // are kept in toolbarColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180304_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Unlike setShuffleMode, the mode goes to the service itself, then to the local list, the
        // icon and REPEAT_MODE; showToast ignores a null message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    @Override
    protected final boolean shouldShowAds() {
        return consentHelper.isEnabled(this, "none");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. With the grant, the stored
        // request continues to the storage permission step; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestType == -1 || pendingTrackIndex == -1)) {
                    requestWritePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Creates managed dialog 2 for track info and dialog 3 for fetch progress; other ids go to
        // super.
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling dialog 3 cancels the fetch, clears the pending item and removes the
                // dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the track info fields each time it shows; dialog 3 starts the
        // fetch for pendingItem.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            trackTitle.setText(getString(R.string.track_has_no_title));
                        } else {
                            trackTitle.setText(trackInfoTitle);
                        }
                    }

                    TextView artistText;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, line and text when its value is null or
                    // empty, and shows all three otherwise.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the current
                                // view pass; it only runs when a description is shown.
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
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, metadata is fetched remotely unless this uri is the one
                // stored in lastBadHtml. A failed fetch stores the uri, so the next request for
                // it shows the dialog without fetching. A result clears the stored value.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 result) {
                                lastBadHtml = "";
                                showTrackInfo(item, result);
                                pendingTask = null;
                                pendingItem = null;
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = item.url;
                                showTrackInfo(item, TrackMetadata2.empty());
                                pendingTask = null;
                                pendingItem = null;
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        pendingTask = task;
                        String url = item.url;
                        task.execute(new String[]{url});
                    } else {
                        TrackMetadata2 metadata;
                        metadata = TrackMetadata2.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    // Local and remote files use tag metadata: assets through AssetInfoTask,
                    // others through RemoteTrackInfoTask.
                    pendingItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata result) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // Without tags the artist, album and year are blanked, so an earlier
                            // track's details never show.
                            trackInfoTitle = item.title;
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String file = item.url;
                            // Assets live under the playlist folder when it is non-empty, e.g.
                            // folder f and url a.mp3 open f/a.mp3.
                            String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null) {
                                if (!"".equals(trackFolder)) {
                                    file = trackFolder + "/" + file;
                                }
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        String url = item.url;
                        task.execute(new String[]{url});
                    }
                }
            } else {
                // With no item the progress dialog is closed at once and the failure logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever the code and result, the pending request is cleared at the end.
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted.
                // Request codes 1, 2 and 3 map to ringtone codes 1, 2 and 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
}
