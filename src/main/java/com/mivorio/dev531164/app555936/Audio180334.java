/*
 * Runs an audio playlist screen. The playlist comes from Audio180334_PlaylistManager, either
 * loaded from a JSON file or expanded from resource arrays, or it is built directly from those
 * arrays; it is shown in a RecyclerView and played through a bound AudioService that is driven by
 * intents. onStart binds AudioService and AudioCacheService and registers the broadcast receivers,
 * and onStop unregisters them again. Manager broadcasts install new Playlist objects and pass them
 * to the service, while service broadcasts move the seek bar, play/pause buttons, blinking time
 * and title. Shuffle and repeat modes persist in shared preferences and are copied into both
 * playlists.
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
 * The activity is its own click listener for the control bar and is passed to PlaylistAdapter as
 * both its item-click listener and its context-menu listener. Row taps therefore arrive in
 * onItemClick, and long presses arrive in onCreateItemContextMenu, which encodes the action as the
 * menu group id and the playlist index as the item id.
 */
public class Audio180334 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles every playlist row's cache entry with the files on disk and with the bound player
     * on a background thread. doInBackground returns a Boolean telling whether any entry changed,
     * and onPostExecute uses it to redraw the list. The task is created and started by
     * cacheServiceConnection each time the cache service connects, and onStop cancels it.
     */
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Owning activity, read directly from the background thread. It must be assigned before
         * execute(), because doInBackground dereferences it without a null check;
         * cacheServiceConnection sets it just before starting the task.
         */
        Audio180334 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            // Both the playlist and the connected cache service are required. Without either one
            // no entry is touched and the task reports false, so onPostExecute does nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // storageReady decides whether an on-disk check can be trusted: when storage
                // cannot be read, every entry marked cached is downgraded. downloadAllowed only
                // gates restarting queued downloads further down.
                boolean storageReady = NetworkUtils.isStorageReadable();
                boolean downloadAllowed = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    // If the service is playing a different playlist, currentItem becomes
                    // AudioItem.empty(), so no row matches as the current track. Any row still
                    // marked PLAYING or STREAMING is then reset to STOPPED below.
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so onStop's cancel(true) ends the
                    // scan early instead of finishing the whole playlist.
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentItemSame = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry flagged cached is cleared when storage is unreadable or
                                // no file exists at audioCacheService.getPath(url). For example, a
                                // file deleted outside the app with storage mounted gives
                                // isCachedOnDisk false, so setCached(url, false) runs and changed
                                // becomes true.
                                if (cacheItem.cached && !(storageReady && activity.isCachedOnDisk(url))) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is restarted only when storage is writable and
                                // the item is downloadable and not a live stream. In every other
                                // case the queued state is left as it is.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !currentItemSame)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs after the reset above, so the current track's row always ends
                            // with the live service state: STREAMING or PLAYING while playing,
                            // PAUSED while paused. changed is set even when the state was already
                            // the same, so the list is redrawn after every scan while the current
                            // track is playing or paused.
                            if (isSame && currentItemSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the on-disk check is made. Playback states
                    // stay as stored because there is no player to compare them with.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).cached
                                    && !(storageReady && activity.isCachedOnDisk(url))) {
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The raw AsyncTask type makes the result an Object, so the flag travels boxed and
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists. notifyDataSetChanged rebinds every row, so row icons pick up
            // the new cache states.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED starts an expansion from resources, and ERROR with ERROR_EXPANDING stops the
     * refresh spinner. The receiver is registered in onStart and unregistered in onStop, so
     * results that arrive while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // svcPlayingPl starts true and becomes false when there is no service, or when the
            // service holds a non-null playlist that is not this one. A service with no playlist
            // at all therefore also receives the new playlist.
            boolean svcPlayingPl = true;
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio180334.this.audioService == null
                        || Audio180334.this.audioService.getPlaylist() != null && !Audio180334.this.audioService.getPlaylist().isSamePlaylist(Audio180334.this.playlist)) {
                    svcPlayingPl = false;
                }
                // The modes are read before this.playlist is replaced, because loadRepeatMode and
                // loadShuffleMode fall back to this.playlist's modes when preferences are
                // unavailable. The stored user choice then overrides whatever modes the loaded
                // file carried.
                Playlist.RepeatMode repeatMode = Audio180334.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio180334.this.loadShuffleMode();
                // The manager exposes its result through a static current playlist. When that is
                // null nothing is installed and the screen keeps its old list.
                Playlist newPl = Audio180334_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    Audio180334.this.playlist = newPl;
                    Audio180334.this.playlist.repeatMode = repeatMode;
                    Audio180334.this.playlist.shuffleMode = shuffleMode;
                    // this.playlist already refers to newPl here, so inside syncServicePlaylist
                    // the equality check compares the service's old playlist with the new one. The
                    // service's current track index is carried over before the list is redrawn
                    // from the new object.
                    Audio180334.this.syncServicePlaylist(Audio180334.this.playlist);
                    Audio180334.this.refreshPlaylistView();
                    Audio180334.this.updateModeIndicators();
                    // Only a load triggers a save here. The expand request in expandPlaylist
                    // already asks the manager to save after expanding.
                    Audio180334.this.savePlaylist();
                    // Re-handing the playlist resets playerType to 0 even when syncServicePlaylist
                    // returned early because the service held an unrelated playlist that
                    // svcPlayingPl did not exclude.
                    if (svcPlayingPl) {
                        Audio180334.this.audioService.setPlaylist(Audio180334.this.playlist);
                        Audio180334.this.audioService.playerType = 0;
                    }
                    // The seek bar is refreshed against the new playlist. If the service is paused
                    // on it, the time label resumes blinking, because a swap can follow a pause
                    // that was shown before the activity restarted.
                    Audio180334.this.updateSeekBar();
                    if (Audio180334.this.audioService != null && Audio180334.this.isPlayingPlaylist()
                            && Audio180334.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio180334.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist shows the refresh spinner, and the EXPANDED or ERROR
                // branch hides it again.
                Audio180334.this.expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover test as for a load: the service keeps its own playlist only when
                // that playlist is non-null and different from this one.
                if (Audio180334.this.audioService == null
                        || Audio180334.this.audioService.getPlaylist() != null && !Audio180334.this.audioService.getPlaylist().isSamePlaylist(Audio180334.this.playlist)) {
                    svcPlayingPl = false;
                }
                Playlist.RepeatMode repeatMode = Audio180334.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio180334.this.loadShuffleMode();
                Playlist newPl = Audio180334_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    Audio180334.this.playlist = newPl;
                    Audio180334.this.playlist.repeatMode = repeatMode;
                    Audio180334.this.playlist.shuffleMode = shuffleMode;
                    Audio180334.this.syncServicePlaylist(Audio180334.this.playlist);
                    Audio180334.this.refreshPlaylistView();
                    Audio180334.this.updateModeIndicators();
                    if (svcPlayingPl) {
                        Audio180334.this.audioService.setPlaylist(Audio180334.this.playlist);
                        Audio180334.this.audioService.playerType = 0;
                    }
                }
                // Runs even when the manager has no current playlist, so an expansion that yields
                // nothing still ends the spinner started by expandPlaylist.
                Audio180334.this.hideRefreshSpinner();
            } else if (!"com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; SAVED needs no UI change. The status
                // extra must be the exact name of a PlaylistStatus constant, because valueOf
                // throws for any other non-null string.
                String statusStr = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio180334.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Reacts to AudioService broadcasts: state changes, position ticks, now-playing text and
     * errors. Registered in onStart with the DEFAULT category and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are ignored entirely, so another screen's
            // playback cannot move this screen's seek bar or title.
            if (!Audio180334.this.isPlayingPlaylist()) return;

            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops and the position resets to 0:00 before the first
                    // POSITION_CHANGED tick arrives.
                    case Preparing:
                        if (Audio180334.this.audioService != null) {
                            Audio180334.this.setTrackTitle(Audio180334.this.audioService.getNowPlayingText());
                        }
                        Audio180334.this.updatePlayPauseButtons(true);
                        Audio180334.this.stopBlinking();
                        if (Audio180334.this.seekBar != null) {
                            Audio180334.this.seekBar.setProgress(0);
                        }
                        Audio180334.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the seek bar and time return to zero, the play button shows and the
                    // title is blanked. A title already showing the no_track text is kept, so the
                    // empty-playlist hint stays visible.
                    case Stopped:
                        Audio180334.this.resetSeekBar();
                        Audio180334.this.updatePlayPauseButtons(false);
                        Audio180334.this.stopBlinking();
                        if (Audio180334.this.statusText != null && !Audio180334.this.statusText.equals(Audio180334.this.getString(R.string.no_track))) {
                            Audio180334.this.setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-reads duration and position and, while the service is
                    // playing, schedules seekBarUpdater for the next second.
                    case Playing:
                        Audio180334.this.updateSeekBar();
                        Audio180334.this.updatePlayPauseButtons(true);
                        Audio180334.this.stopBlinking();
                        break;
                    // A pause shows the play button and starts blinking the current time until a
                    // later Preparing, Playing or Stopped state stops it.
                    case Paused:
                        Audio180334.this.updatePlayPauseButtons(false);
                        Audio180334.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so the adapter can mark the playing or
                // paused track.
                RecyclerView.Adapter adapterx = Audio180334.this.recyclerView.getAdapter();

                if (adapterx != null) {
                    adapterx.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as AudioService.getDuration, which
                // updateSeekBar uses as the seek bar maximum. A missing extra reads as 0.
                if (Audio180334.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    Audio180334.this.seekBar.setProgress(pos);
                    Audio180334.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. A real text arriving while
                // the service is stopped is blanked instead, unless the title currently shows
                // no_track. Example: service Stopped, title "Song A", text "Song B" gives an empty
                // title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio180334.this.audioService != null
                            && Audio180334.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio180334.this.statusText != null
                            && !Audio180334.this.statusText.equals(Audio180334.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio180334.this.getString(R.string.no_track);
                }
                Audio180334.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and TRACK_CHANGED needs nothing here. The error
                // message replaces the title, and a missing message leaves the current title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    Audio180334.this.setTrackTitle(errorMessage);
            }
        }
    }

    private static boolean showLoadingHint = true;
    /**
     * Shared by all instances of this activity; shouldShowAds asks it whether ads are enabled for
     * the "none" key.
     */
    private static MivorioActivity.AdHelper adManager = new MivorioActivity.AdHelper();
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread. Track info
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Index passed to StationNameResolver when share text has to fall back to a station name; it
     * stays -1 unless something else assigns it.
     */
    int lastRequestedIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * URL of the last live stream whose track info came back unusable. isNewBadTrackInfoHtml uses
     * it to skip fetching that stream again, and it survives recreation under the "LastBad7Html"
     * key. It is volatile so a write in a task callback is seen by later reads.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Vertical scroll of the track info dialog. It is read from the live view in
     * onSaveInstanceState and re-applied by a post in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private int barColor;
    /**
     * Both colors start as white with 0xdf alpha until applyThemeColors derives them from the
     * toolbar theme. defaultTextColor tints active controls and accentColor tints inactive mode
     * indicators.
     */
    private int defaultTextColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with no_track, and it is saved across recreation as "StatusText".
     */
    private String statusText;
    private AudioService audioService;
    /**
     * audioServiceBound becomes true only in onServiceConnected. bindRequested stops onStart from
     * calling bindService a second time while a bind is still pending; onStop resets both after
     * unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Context menu switches: groups 1 to 3 (ringtone, notification, alarm) are added only when
     * these are true, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Background reconciliation task started on each cache-service connection and cancelled in
     * onStop. Null when none is running.
     */
    private CacheCleanupTask cacheCleanupTask;
    private CacheListener cacheWatcher;
    /**
     * True when the playlist is managed by Audio180334_PlaylistManager rather than built directly
     * from resources. It decides whether onStop saves and onRestart reloads or re-expands, and it
     * is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection plays track 0 and clears it;
     * onCreate starts it as false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The activity's playlist. After the service connects it can be the very instance the service
     * holds (see onServiceConnected), so a change made here is then a change to the service's
     * playlist too.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created lazily by showToast and reused for every mode-change message.
     */
    private Toast toast = null;

    /**
     * Called from CacheCleanupTask's background thread. Without a cache service, or with a null or
     * empty URL, the item counts as not on disk; otherwise the file at the service's path for the
     * URL must exist.
     */
    private boolean isCachedOnDisk(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getPath(url)).exists();
    }

    /**
     * Stored under "REPEAT_MODE" in the mode preferences, with OFF as the default when nothing is
     * stored. The later fallbacks (playlist, then service, then OFF) apply only when the
     * preferences object is null. A stored string that is not a constant name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, but the key is "PLAYLIST_MODE" and the default is SEQUENTIAL.
     * Example: with nothing stored, getString returns "SEQUENTIAL" and valueOf gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and the playlist's player state and current track in this
     * activity's private preferences. refreshPlaylistView reads "listIndex" back to restore the
     * scroll. Runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example in an empty list or a single
            // row taller than the screen; that is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also decides whether prev and next go through the service or only move the playlist's own
     * index, and whether the seek bar accepts drags.
     */
    private boolean isPlayingPlaylist() {
        // The playlist counts as playing only when the bound service holds a playlist that
        // isSamePlaylist this one. The play/pause state, seek bar and broadcasts all depend on this.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver. ageMillis goes
     * out as MAX_AGE_MILLISECS: onCreate passes a day, or 0 while a track info dialog is being
     * restored, and onRestart passes a day.
     */
    private void requestPlaylistLoad(long ageMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.action.LOAD", null, this, Audio180334_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180334_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        this.startService(intent);
    }

    /**
     * Running track info fetch. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared when a result is shown.
     */
    Cancelable trackInfoTask;
    /**
     * Item whose info the progress dialog (id 3) is loading. onPrepareDialog reads it to start the
     * fetch, and it is saved as a Parcelable so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Cleared by its OK button and
     * its cancel listener, and saved across recreation.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;

    /**
     * True for a non-null URL other than the last one that gave bad info. Example:
     * lastBadTrackInfoHtml "X" and url "X" gives false, so the stream's info is shown from the
     * empty sentinel without another fetch. A null url gives false.
     */
    private boolean isNewBadTrackInfoHtml(String htmlInfo) {
        return htmlInfo != null && !htmlInfo.equals(this.lastBadTrackInfoHtml);
    }

    /**
     * Contents of the track info dialog. They are filled just before showDialog(2), read by
     * onPrepareDialog, and saved across recreation so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Layout inflated in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position from it.
     */
    private View trackInfoView;

    /**
     * The inactive accent tint marks shuffle off. Shuffle on uses the normal text tint and keeps
     * whatever drawable the button already shows. Any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist, updates the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows the optional toast. Choosing
     * SHUFFLE reshuffles immediately; choosing SEQUENTIAL only changes the flag here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is not ordered like the activity's
            // playlist. That includes the case where both fields refer to one instance already
            // shuffled above, which is therefore not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !svcPlaylist.hasSameOrder(this.playlist))) {
                svcPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The stored mode is what loadShuffleMode, the indicator click and onPrepareOptionsMenu
        // read back later, so it must be written even when neither playlist exists yet.
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive accent tint. ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both with the normal text tint. Any other value is drawn
     * like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service, then on the activity's playlist, updates the indicator and
     * stores it under "REPEAT_MODE" for loadRepeatMode. The indicator button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title gains the current
     * song and the stream section lists status, listeners, peak, maximum and bitrate. Example:
     * title "Radio" and song "Foo" give "Radio", two line separators, then "Foo". Artist, album
     * and year are always blanked because streams do not supply them.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        // TrackMetadata2.empty() is a shared sentinel compared by identity. Any other instance
        // counts as real metadata.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String eol = System.getProperty("line.separator");
            // An empty song title leaves only the item's own title, with no trailing separators.
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(eol)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(eol)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(eol)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(eol)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // These three are cleared on both paths so values left over from an earlier file-based
        // lookup do not appear for a stream.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for live-stream results from RemoteTrackInfoTask2 callbacks. The task and
     * pending item are cleared at once so onSaveInstanceState no longer saves a pending fetch. The
     * dialog work is posted to the main-thread handler, where it swaps the progress dialog for the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog discards the progress dialog so a later showDialog(3) builds a
                    // new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Evaluated inside the posted runnable, after onError or onTrackInfoLoaded may
                    // have stored this URL as bad, so a failed fetch is logged under the second
                    // label.
                    if (isNewBadTrackInfoHtml(audioItem.url))
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * One listener serves both buttons and callers branch on which (BUTTON_POSITIVE or -2 for
     * BUTTON_NEGATIVE). The cancel listener covers the back key and touches outside the dialog, so
     * each caller can clear its pending request on every way out.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * From API 23 (M) changing system sounds needs the user's WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite. On older versions the grant comes with installation, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Request code (1 ringtone, 2 notification, 3 alarm) and playlist index awaiting a permission result.
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 when no ringtone request is in progress; onActivityResult resumes the chain
     * only when both are set.
     */
    private int pendingItemIndex = -1;

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest title. The view is looked up once and cached until onStop
     * or playTrack clears it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * First step of the ringtone chain when the app may not change system settings. The pending
     * code and index are stored before the dialog opens because the answer comes back later in
     * onActivityResult.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String text = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(text, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen that lets the user allow this package to modify
                        // settings. Request code 50 is what onActivityResult checks before
                        // resuming.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        Audio180334.this.startActivityForResult(intent, 50);
                        break;
                    }
                    // -2 is DialogInterface.BUTTON_NEGATIVE. Declining, any other button and
                    // cancelling all drop the pending request.
                    case -2: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * PHONE_TYPE_NONE (0) marks a device without telephony. A missing TelephonyManager is treated
     * as having telephony. The ringtone menu item is hidden, and setRingtone refuses the ringtone
     * type, when this returns false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Second step of the ringtone chain, after settings access: the track file needs
     * WRITE_EXTERNAL_STORAGE. Without it the user is asked, with a rationale dialog when Android
     * suggests one, using requestCode 1 to 3 so onRequestPermissionsResult knows which sound to
     * set. With it the sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String text = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(text, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the code stored at the top of
                                // this method, unless another request replaced it while the
                                // rationale dialog was open.
                                ActivityCompat.requestPermissions(Audio180334.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The request code is the sound type code (1 ringtone, 2 notification, 3 alarm),
                // which onRequestPermissionsResult maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the request code to the matching RingtoneManager type; any other code does
            // nothing.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Null or empty text shows nothing. Rapid mode toggles keep updating one toast rather than
     * stacking several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // A single Toast is reused, so rapid toggles replace the text instead of queueing
                // toasts.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Control bar labels looked up on first use and cached. A null field means it is looked up
     * again next time; onStop and playTrack reset trackTitleView for that reason.
     */
    private TextView timeTotalView;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Sets the total duration label, silently doing nothing when the layout has no such view.
     */
    private void setTotalTimeText(String timeText) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeText);
        }
    }

    /**
     * -1 means no explicit text color, so one is taken from the theme named by the toolbar_theme
     * attribute. accentColor is an inactive variant of that color, used for the off state of the
     * mode indicators. Example: textColor -1 and a zero attribute leave defaultTextColor at its
     * initial value and accentColor equal to it.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.defaultTextColor = textColor;
        }
        this.accentColor = this.defaultTextColor;
        // The accent is recomputed from the theme even for an explicit textColor, so it is always
        // derived from the final defaultTextColor.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultTextColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.defaultTextColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.defaultTextColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the accent tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the text color when a mode is on.
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.defaultTextColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and for ringtones that the device has
     * telephony. Each failure shows a long toast. On success SetRingtoneService receives the item,
     * the playlist's asset folder and the RingtoneManager type, and reports back by broadcast.
     */
    private void setRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file that could be turned into a sound.
                    if (item.type.isLiveStream()) {
                        String text = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!this.isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException, which would reach the caller's toast code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Sets the current position label; setCurrentTimeText, stopBlinking and blinkTimer all rely on
     * the same cached view.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Makes the tapped row current and asks the service to play it. The item is fetched through
     * the adapter, so recyclerView must already exist. Without a service or with no item at that
     * position, only the playlist's current index changes.
     */
    private void playTrack(int index) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            // The service receives the activity's playlist first so the TRACK_INDEX extra refers
            // to the same track order shown on screen.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setShouldResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar take the title from the service,
            // because it sets the title only while this field is null.
            this.trackTitleView = null;
            // The intent already started the service. If no binding is connected yet it is bound
            // now and onServiceConnected refreshes the seek bar; otherwise the seek bar is
            // refreshed right away.
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Builds the share sentence for one item. Example: title "Song", artist "A", no album, year
     * "2000" gives "Song (A, 2000)", followed by a space and the URL when shouldShareUrl is true.
     * Without a title the URL alone is used; with neither, the listening_to format receives an
     * empty string.
     */
    private String buildListeningText(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                desc = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the parts present are joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    desc = desc + " (";
                    if (hasArtist) {
                        desc = desc + artist;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                    }
                    desc = desc + ")";
                }
                if (item.shouldShareUrl()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    desc = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{desc});
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist shell carrying
     * the key, modes and activity class is stored as the manager's current playlist first, because
     * the manager starts from it. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio180334_PlaylistManager.class);
        // Unlike onCreate this builder gets no withTracks call; the track arrays travel only as
        // resource IDs in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180334/playlist_555936_531164_180334";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio180334_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180334_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180334_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180334_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180334_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180334_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner now, or, when the menu does not exist yet, records it in
        // startProgressWhenReady so onCreateOptionsMenu starts it.
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, passing this activity as context and as both
     * listeners, and later only swaps in the new playlist. It then scrolls to the row saved by
     * savePlaybackState, 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio180334));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastIndex);
                }
            }
            // Only runs when a refresh is pending and both the playlist and the service exist;
            // otherwise the flag stays set for onServiceConnected.
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean sameAsSvc = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A pending refresh restarts at track 0 when the service is stopped, or is
                // paused on a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsSvc) {
                    this.playTrack(0);
                }
                // The flag is cleared even when no track was started, so a pending refresh plays
                // at most once.
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Mode preferences live in a named file, unlike savePlaybackState's per-activity
     * getPreferences file.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPl) {
        // With no service or no new playlist nothing is handed over. A service without a playlist
        // simply receives newPl.
        if (this.audioService != null && newPl != null) {
            Playlist oldPl = this.audioService.getPlaylist();
            if (oldPl != null) {
                Playlist.beginComparison();
                // When the service already holds a playlist equal to this.playlist, the track
                // search is skipped and only the player state is copied.
                if (!oldPl.equals(this.playlist)) {
                    // A service busy with an unrelated playlist keeps it: the method returns
                    // without touching the service.
                    if (!oldPl.isSamePlaylist(newPl)) {
                        return;
                    }
                    int trackIndex = oldPl.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URL. Example: the service plays "b.mp3" at old index 2 and the
                    // new list has it at 4, so trackIndex becomes 4.
                    if (trackIndex == -1 || !AudioItem.sameTrack(oldPl.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem curSvcItem = this.audioService.getCurrentItem();
                        if (curSvcItem != null) {
                            trackIndex = newPl.indexOf(curSvcItem);
                            if (trackIndex == -1) {
                                trackIndex = newPl.indexOfUri(curSvcItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // -1 or any index outside the new playlist leaves its current index unchanged.
                    if (newPl.isValidIndex(trackIndex)) {
                        newPl.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state so rows and the saved
                // "playerState" match what is really happening.
                newPl.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPl);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Play and pause occupy one slot: exactly one of the two is visible. Both buttons are looked
     * up lazily and missing views are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service is playing this playlist.
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // The bar is enabled only when the service is playing this playlist; otherwise it is
            // greyed out and keeps its last position.
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are valid only once the service has prepared the track;
                // before that the bar sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means not known yet and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling loop; seekBarUpdater reschedules itself while
                    // the service keeps playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. User drags seek only while this playlist
                // is playing, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Brings the play/pause buttons in line with the service, for example after the
                // activity restarts mid-track.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Unlike updateSeekBar this keeps an existing seek bar reference and only zeroes the bar and
     * the time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The blink timer runs blinkTimer's runnable repeatedly; stopBlinking stops it again.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink that ended on an invisible phase does not
     * leave the time hidden. Nothing happens before the time label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Phase of the blink; it flips on each tick, so the label shows and hides on alternate ticks.
     */
    private boolean blinkOn = false;

    // Blinks the current time while playback is paused.
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the label's space so the controls do not shift
                    // while blinking.
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing and copies the position into the bar and
     * the label. It does not reschedule after a pause or stop; updateSeekBar starts it again. An
     * unknown position (-1) shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio180334.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Connection to AudioCacheService, bound in every onStart and unbound in every onStop. Each
     * connection queues a save of the cache index file and starts a new reconciliation task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service instance; calling it directly works
            // because the service runs in this process.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueSave("Audio180334_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheCleanupTask = new CacheCleanupTask();
            cacheCleanupTask.activity = Audio180334.this;
            cacheCleanupTask.execute();
        }

        // Called when the service is lost unexpectedly, not on unbindService; audioCacheService
        // keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Connection to AudioService. On connect it settles which playlist object both sides use,
     * plays track 0 if a refresh is pending, and redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder svc) {

            audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();

            audioServiceBound = true;
            // The seek bar is refreshed first because audioService was null until now, so earlier
            // calls left the bar disabled.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service playlist with no tracks counts as none.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // For the same playlist the activity adopts the service's instance, so current
                    // index and order changes made by the service show up directly in the list.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's, so the
                    // play button works at once. A different non-empty service playlist is left
                    // untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                if (pendingPlaylistRefresh) {
                    Audio180334.this.playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn from stored preferences, since loadRepeatMode and
            // loadShuffleMode can now fall back to the service.
            Audio180334.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * The manager reads the playlist from its static current-playlist slot, so the slot must be
     * set before startService. The file name must match the one used by requestPlaylistLoad and
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.action.SAVE", null, this, Audio180334_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180334_playlist.json");
        Audio180334_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 for barColor leaves the control bar background unchanged; the text color goes through the
     * one-argument overload, where -1 means take it from the theme.
     */
    @Override
    protected final void applyThemeColors(int barColor, int textColor) {
        if (barColor != -1) {
            this.barColor = barColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.barColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * Group id encodes the action and item id the playlist index, which onContextItemSelected
     * decodes. Nothing is added for an invalid index. The track info entry is added only when the
     * item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony; notification and alarm sounds need only their switches.
            if (this.ringtoneEnabled && this.isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) during a layout change, are
        // ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getString(R.string.Audio180334_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180334");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio180334_activity_title);
    }

    /**
     * The decision is delegated to the shared AdHelper with the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adManager.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. The grant
     * is checked with canWriteSettings rather than from resultCode. When granted and a request is
     * still pending, the chain moves on to the storage permission; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop send intents to the service. Prev and next go
     * through the service when it plays this playlist and otherwise only move the playlist's
     * index. The shuffle and repeat indicators step through the modes.
     */
    @Override
    public void onClick(View v) {

        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // The activity's playlist replaces the service's before playing, so play starts
                // this screen's current track even if the service held another list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Without a playlist track 0 is requested.
                int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getString(R.string.Audio180334_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180334");
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When this playlist is not playing, prev only moves the selection in the list;
            // nothing starts playing.
            if (this.isPlayingPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle works from the stored mode, not from the playlist object, so it also
            // works before a playlist exists.
            Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
            String text;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                text = this.getString(R.string.audio_shuffle_is_on);
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
            } else {
                text = this.getString(R.string.audio_shuffle_is_off);
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
            }
        } else if (viewId == R.id.indicator_repeat) {
            String text;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; each step shows a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    text = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                    break;
                }
                case ONE_TRACK: {
                    text = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                    break;
                }
                case ALL_TRACKS: {
                    text = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(Playlist.RepeatMode.OFF, text);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Decodes menu items built by onCreateItemContextMenu and possibly by the adapter: the item id
     * is the playlist index and the group id selects the action. An id of -1 and unknown groups go
     * to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // Sound changes need settings access first (requestSettingsPermission), then
                    // storage access (requestRingtonePermission). The same order applies to groups
                    // 2 and 3.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, index);
                    } else {
                        this.requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, index);
                    } else {
                        this.requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, index);
                    } else {
                        this.requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares a "listening to" text for the row's item through the system chooser of
            // ACTION_SEND handlers; a missing item or playlist shows a toast instead.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(index);
                        if (shareItem != null) {
                            String shareBody = this.buildListeningText(shareItem);
                            if (shareBody.length() == 0) {
                                shareBody = this.getString(R.string.listening_to, StationNameResolver.resolve(this, this.lastRequestedIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only records the item and opens the progress dialog. onPrepareDialog(3) starts the
            // actual fetch, so the fetch also restarts when the dialog is restored.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingTrackInfoItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to choose the fetch path.
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Downloads the row's file with the service's third flag set, or, when the cache
            // service is not connected, sends a DOWNLOAD intent with AUTOPLAY true. Live streams
            // and non-downloadable items are skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getString(R.string.Audio180334_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180334");
                    }
                }
                break;
            }
            // Same as group 11 but with the third flag false and AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the connected cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14: {
                this.playTrack(index);
                getEventName();
                this.getString(R.string.Audio180334_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180334");
                break;
            }
            case 15: {
                this.playTrack(index);
                getEventName();
                this.getString(R.string.Audio180334_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180334");
                break;
            }
            // Pause and stop (group 17) act only on the row that is the current track of the
            // playlist the service is playing. Other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setShouldResume(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setShouldResume(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // Rewinds a track. The playing current track is sought to 0 and its cached progress
            // reset; any other row only has its cached progress reset. The list is redrawn when
            // something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 0;
                        this.audioService.setShouldResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly through the connected cache service, or else
            // through a DELETE intent to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.url);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                        this.startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and spinner state from the bundle, and obtains
     * the playlist. An expandable playlist is loaded through the manager unless the manager is
     * already busy; a fixed one is built straight from the resource arrays. Services and receivers
     * are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Audio180334_activity_title);
        // The control bar is a ViewStub. After inflate() the stub is gone, so the buttons below
        // are found in the inflated layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorBtn != null) {
            shuffleIndicatorBtn.setOnClickListener(this);
        }

        ImageButton repeatIndicatorBtn = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicatorBtn != null) {
            repeatIndicatorBtn.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // saving a relayout on each notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch was pending or the info dialog was showing. Either case
            // loads the playlist with a max age of 0 instead of a day.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.pendingPlaylistRefresh = false;
        // While the manager is still working on a request (for example after rotation), no new one
        // is sent; its broadcast will install the playlist.
        if (!Audio180334_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable is decided from the track type and file arrays, and it also decides
            // whether the refresh menu action exists.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180334_track_types, R.array.Audio180334_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180334/playlist_555936_531164_180334";
                // A fixed playlist is built synchronously from the four parallel arrays (files,
                // titles, descriptions, types), so no broadcast round trip is needed.
                Playlist.PlaylistExpander withResources = expander.withTracks(this, R.array.Audio180334_track_files, R.array.Audio180334_track_titles, R.array.Audio180334_track_descriptions, R.array.Audio180334_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.loadShuffleMode();
                withResources.repeatMode = this.loadRepeatMode();
                withResources.className = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags would otherwise keep their false defaults, so both
                // are recomputed from the arrays.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180334_track_types, R.array.Audio180334_track_files);
            }

            // An expansion still running after recreation shows the spinner again.
            if (Audio180334_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for the text color to be taken from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs. Id 2 shows track info in a layout kept in trackInfoView, and id 3 is an
     * indeterminate progress dialog for the fetch. onPrepareDialog fills or starts them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag, so onSaveInstanceState stops saving
                        // the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // new one. Nothing happens if the fetch has already finished and cleared
                // trackInfoTask.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Inflates the options menu. Share is kept and always shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS) when showShareAction is true. Refresh is kept only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here because the spinner helpers need it; a spinner
        // requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Refresh action item, or null when there is none or before the menu is created; the spinner
     * helpers then only record startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cancels any running track info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. Anything not marked handled goes to the superclass, including the
     * two shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position before expanding so refreshPlaylistView returns to it
                // once the new playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio180334_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180334");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // While a track is prepared the share text uses the service's now-playing text,
                // unless it is the no_track string, plus the item URL when shouldShareUrl is true.
                // Otherwise the playlist's current item is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                // An empty result falls back to the station name from StationNameResolver for
                // lastRequestedIndex.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{StationNameResolver.resolve(this, this.lastRequestedIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // Scrolling is delegated to the adapter, which gets the service and layout manager to
            // find the current row.
            case R.id.goto_current_track: {
                handled = true;

                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and playback state on every pause so they survive the process
     * being killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the fetch for
     * pendingTrackInfoItem. A live stream goes to RemoteTrackInfoTask2 unless it is the last bad
     * URL, an asset goes to AssetInfoTask, and any other URL goes to RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (heading, divider line and text) is shown only when its string is non-empty
        // and hidden with GONE otherwise, so empty sections take no space.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post so it runs after the dialog has
                        // laid out its text; scrolling earlier would stop at the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local so the listeners below still see this item after the field
            // is cleared.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream already known to give bad info is shown at once from the empty
                    // sentinel without a network call.
                    if (this.isNewBadTrackInfoHtml(item.url)) {
                        this.pendingTrackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public final void onError(String html, int code) {
                                // Codes -1 and -3 mean invalid html: the stream is not fetched
                                // again, and its info is shown with the empty sentinel.
                                if (code == -1 || code == -3) {
                                    lastBadTrackInfoHtml = item.url;
                                }
                                showTrackInfo(item, TrackMetadata2.empty());
                            }

                            @Override
                            public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                // Remember a stream whose status page gave no usable metadata.
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastBadTrackInfoHtml = item.url;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        // The task is stored so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // Goes straight to the info dialog; showTrackInfo posts the switch from
                        // the progress dialog.
                        this.showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // Tracks in the app package and remote files are read for embedded tags
                    // instead of a stream status page.
                    this.pendingTrackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public final void onMetadataLoaded(TrackMetadata metadata) {
                            // The tags fill the artist, album and year sections and the stream
                            // section stays blank. Without tags only the item's own title shows.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    // Assets are opened through AssetManager.openFd, which gives the tag reader a
                    // file descriptor into the package.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String assetPath = item.url;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + assetPath : assetPath;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog removed in a post; no info dialog appears.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other URL is read remotely for its tags with the same listener.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to load, for example after a restore without one, the progress
                // dialog is removed in a post instead of spinning forever.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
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

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes every time the
     * menu opens, so they follow changes made from the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem shuffleModeItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int repeatModeMenuItemId;
                switch (repeatMode) {
                    case OFF: {
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatModeMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission and pick the sound type; the track is the
     * stored pendingItemIndex. The pending request is cleared afterwards whatever the outcome,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted. Any result other than
                // PERMISSION_GRANTED leaves the ringtone unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only manager-backed playlists are refreshed after a restart. A playlist last expanded is
     * expanded again, and one last saved is reloaded with a day's max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus plStatus = Audio180334_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, spinner and playlist flags under the keys onCreate reads back; renaming a key
     * here breaks restoring it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // A pending fetch is saved so onCreate can reopen the progress dialog and fetch again.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Attaches to both services and registers the three receivers; onStop undoes each of these.
     * The receiver fields double as registration flags: they are null only while unregistered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binding uses BIND_AUTO_CREATE, so the service is created if needed without being
            // started. The play intents later start it explicitly.
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so the two calls
        // must stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            // The DEFAULT category is added to each filter; broadcasts are sent app-wide and
            // matched by their action strings.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The seek bar is redrawn from the service if it is still connected; otherwise the
        // connection callback does it.
        this.updateSeekBar();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services and unregisters the receivers, so no callback
     * reaches a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids sending a second request that would
        // race the running one.
        if (this.playlistExpandable && !Audio180334_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }
        // Unbinding is done only for a connected binding, and bindRequested is reset so the next
        // onStart binds again.
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheServiceConnection);
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink timer is stopped here. onServiceConnected starts it again after the next
        // start when playback is still paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The cached title and seek bar views are dropped so they are looked up again after
        // restart; updateSeekBar also re-sets the title when trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner stops while stopped. startProgressWhenReady is reset, so a running expansion
        // shows no spinner after a plain restart.
        this.hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Seek bar view, re-found by updateSeekBar and resetSeekBar and cleared in onStop.
     */
    private SeekBar seekBar;

    /**
     * Replaces the refresh item with a progress layout. Before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu honours and onSaveInstanceState keeps
     * across recreation.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon by removing the action view, and clears the deferred request so a
     * later menu creation does not start a spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
}
